/*
 * Follows a pack from the icon-pack browser to the style screen and its make step, recording side
 * effects instead of touching the system. Wallpapers replaces WallpaperManager.setStream so the
 * chosen wallpaper's bytes land in a static field. launcherApp registers launcher activities for
 * the app picker to list, assign drives one row's picker and rename dialogs, and make taps confirm
 * and turns the shortcut broadcasts into short strings. make runs twice on the same screen, with
 * the second row off and then on, so the switch's effect on the broadcasts can be compared.
 */
package com.norlanix.manping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.text.SpannedString;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.norlanix.manping.ui.IconPackBrowserActivity;
import com.norlanix.manping.ui.StylePackSettingActivity;
import com.norlanix.manping.util.FileHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** A style pack downloaded in the icon-pack browser, set up and made. */
@Config(shadows = StylePackTest.Wallpapers.class)
public class StylePackTest extends AppTestBase {

    /** Records the wallpaper; Robolectric 4.18.1's own ShadowWallpaperManager can't load on SDK 35. */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Static because Robolectric creates the shadow instance itself; it holds the bytes of the
         * last wallpaper set and is shared by every test in this class.
         */
        static byte[] set;

        @Implementation
        protected int setStream(InputStream data, Rect crop, boolean backup, int which) throws Exception {
            // Reads the whole stream so the test can compare bytes with the pack's files; crop,
            // backup and which are ignored, and 1 is returned as the wallpaper id setStream
            // reports.
            set = data.readAllBytes();
            return 1;
        }
    }

    /**
     * Adds an activity named pkg.Main with the given label and a MAIN/LAUNCHER filter, so a query
     * for launcher activities lists it like an installed app.
     */
    private void launcherApp(String pkg, CharSequence label) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        // nonLocalizedLabel is a CharSequence, which lets the test pass styled text as well as a
        // String.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    /** In the row's app picker: types search, picks position, then names the shortcut. */
    private static void assign(ViewGroup row, String search, int position, String name) {
        // Each step takes ShadowDialog.getLatestDialog, so the picker must be the newest dialog
        // after the icon tap, and picking an app must open the rename dialog straight away.
        row.findViewById(R.id.app_icon).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.search)).setText(search);
        ((ListView) picker.findViewById(R.id.installapp_list)).performItemClick(null, position, position);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editor)).setText(name);
        // In the checks below, a typed name still reaches the shortcut, e.g. "My Cam", while an
        // empty name leaves the app's own label.
        rename.findViewById(R.id.cancel).performClick();
    }

    /** Taps "make", waits for its progress dialog to close, returns the broadcasts sent. */
    private List<String> make(StylePackSettingActivity style) throws Exception {
        // Clearing first makes the list hold only this make's broadcasts, so the second call does
        // not see the first one's.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        style.findViewById(R.id.confirm_tv).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // progress is captured before waiting, because a later dialog would change what
        // getLatestDialog returns.
        waitFor(() -> !progress.isShowing());
        List<String> sent = new ArrayList<>();  // each shortcut is removed, then added again
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            String name = i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            Intent target = i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // Every broadcast must target the app it names: "My Cam" the camera package, any other
            // name the mail package.
            assertEquals(name.equals("My Cam") ? "com.example.camera" : "com.example.mail",
                    target.getComponent().getPackageName());
            // endsWith("INSTALL_SHORTCUT") alone would also match UNINSTALL_SHORTCUT, hence the
            // second test; only installs must carry the isShortcutType flag and an icon.
            if (i.getAction().endsWith("INSTALL_SHORTCUT") && !i.getAction().endsWith("UNINSTALL_SHORTCUT")) {
                assertTrue(i.getBooleanExtra("isShortcutType", false));
                assertNotNull(i.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
            }
            // Strips the launcher action prefix, e.g. com.android.launcher.action.INSTALL_SHORTCUT
            // with name Mail becomes "INSTALL_SHORTCUT Mail".
            sent.add(i.getAction().replace("com.android.launcher.action.", "") + " " + name);
        }
        return sent;
    }

    @Test
    public void makeSetsWallpaperAndSendsShortcuts() throws Exception {
        importData();
        launcherApp("com.example.camera", "Camera");
        // a label the package manager gives as styled text, not a String
        launcherApp("com.example.mail", new SpannedString("Mail"));
        IconPackBrowserActivity browser = Robolectric.buildActivity(IconPackBrowserActivity.class,
                new Intent(context, IconPackBrowserActivity.class)).setup().get();
        // Runs the pending fragment transactions so the pack grid is in the view tree before it is
        // looked up.
        browser.getSupportFragmentManager().executePendingTransactions();
        GridView packs = ((PullToRefreshGridView) browser.findViewById(R.id.app_list)).getRefreshableView();
        packs.performItemClick(null, 1, 1);  // "Pastel style": 2 icons and 2 wallpapers
        StylePackSettingActivity style = next(browser);
        ViewGroup rows = style.findViewById(R.id.parentView);
        // One row per icon of the pack, and a second background view for its second wallpaper.
        assertEquals(2, rows.getChildCount());
        assertNotNull(style.findViewById(R.id.background_2));

        // "cam" leaves Camera of Camera, Mail, ManPing: renamed; Mail keeps its label
        assign((ViewGroup) rows.getChildAt(0), "cam", 0, "My Cam");
        assign((ViewGroup) rows.getChildAt(1), "", 1, "");
        // With the second row off, the first make sends only the first row's pair.
        rows.getChildAt(1).findViewById(R.id.enable_btn).performClick();  // turned off
        style.findViewById(R.id.confirm2).performClick();
        assertEquals(Arrays.asList("UNINSTALL_SHORTCUT My Cam", "INSTALL_SHORTCUT My Cam"), make(style));
        // the second wallpaper shown (the pack's files come in directory order)
        File pack = FileHelper.getCacheFolder(style.getIntent().getStringExtra("extra_filepath"));
        // Wallpapers.set stays null if make set no wallpaper, and Arrays.equals then fails both
        // comparisons.
        assertTrue(Arrays.equals(Wallpapers.set, Files.readAllBytes(new File(pack, "wallpaper_1.png").toPath()))
                || Arrays.equals(Wallpapers.set, Files.readAllBytes(new File(pack, "wallpaper_2.png").toPath())));

        // The switch takes effect on the next make without reopening the screen: the list grows to
        // both rows' remove-then-add pairs, in row order.
        rows.getChildAt(1).findViewById(R.id.enable_btn).performClick();  // on again
        assertEquals(Arrays.asList("UNINSTALL_SHORTCUT My Cam", "INSTALL_SHORTCUT My Cam",
                "UNINSTALL_SHORTCUT Mail", "INSTALL_SHORTCUT Mail"), make(style));
    }
}
