/*
 * Drives the icon-pack browser under Robolectric after importing the sample server data. The first
 * test registers a fake app that answers the share-icons action and opens the browser with the
 * intent the home tile fires. It then checks the strip of pack icons: the remote list comes first
 * and is selected, and the installed app comes next. It downloads a remote pack, deletes the
 * pack's extracted icons so they must be unpacked again, and rebuilds the browser to see the last
 * choice restored. The second test writes a zip whose only icon sits in a folder, records it as a
 * downloaded set, and checks that the strip draws that icon.
 */
package com.norlanix.manping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.ui.IconPackBrowserActivity;
import com.norlanix.manping.ui.MainActivity;
import com.norlanix.manping.ui.StylePackSettingActivity;
import com.norlanix.manping.ui.fragments.LocalPackageGridListFragment;
import com.norlanix.manping.ui.fragments.PackageIconGridListFragment;
import com.norlanix.manping.ui.fragments.TwoColsGridListFragment;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.IntentHelper;
import com.norlanix.manping.widget.GalleryFling;
import com.norlanix.manping.widget.PackageNaviIcon;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The icon-pack browser, opened from the home screen's "Icon packs" tile. */
public class IconPackTest extends AppTestBase {

    /**
     * A click only queues its fragment transaction; running the pending ones first makes the
     * lookup return the fragment the click asked for, not the one it replaced.
     */
    private static Fragment shown(IconPackBrowserActivity browser) {
        browser.getSupportFragmentManager().executePendingTransactions();
        return browser.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** The strip's icon of the downloaded "Basic icons" set (other tests may add sets). */
    private static PackageNaviIcon basicSet(LinearLayout strip) {
        // Walks the whole strip, casting each child to PackageNaviIcon, and returns the first
        // whose match key starts with "2:0:" and whose package name ends with the pack's file
        // name; it returns null when none does, so waitFor can poll it.
        for (int i = 0; i < strip.getChildCount(); i++) {
            PackageNaviIcon icon = (PackageNaviIcon) strip.getChildAt(i);
            if (icon.getMatchKeyString().startsWith("2:0:") && icon.getPackageName().endsWith("/iconpack_basic")) {
                return icon;
            }
        }
        return null;
    }

    @Test
    public void browserShowsRemoteInstalledAndDownloadedPacks() throws Exception {
        importData();
        // An activity with an intent filter for ACTION_SHARE_ICONS makes the package manager
        // report this app, so the browser lists it in the strip right after the remote entry,
        // matched below by the key "0:0:com.example.icons".
        ComponentName app = new ComponentName("com.example.icons", "com.example.icons.Share");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, new IntentFilter(IntentHelper.ACTION_SHARE_ICONS));
        MainActivity home = start(MainActivity.class, null);
        ((GalleryFling) home.findViewById(R.id.header_list)).stop();
        // The intent the tile starts is captured and reused to build the browser, so the browser
        // gets the same extras a real start would give it.
        home.findViewById(R.id.menu_creative_mix).performClick();
        Intent intent = started(home);
        assertEquals(IconPackBrowserActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<IconPackBrowserActivity> c = Robolectric.buildActivity(IconPackBrowserActivity.class, intent);
        IconPackBrowserActivity browser = c.setup().get();

        // the remote packs (first, and shown) and the installed icon-pack app
        LinearLayout strip = browser.findViewById(R.id.packageList);
        assertTrue(strip.getChildAt(0).isSelected());
        assertTrue(shown(browser) instanceof TwoColsGridListFragment);
        GridView remote = ((PullToRefreshGridView) browser.findViewById(R.id.app_list)).getRefreshableView();
        // The imported remote list holds two packs, and "Basic icons" is the first of them.
        assertEquals(2, remote.getAdapter().getCount());
        assertEquals("Basic icons", ((ItemBase) remote.getAdapter().getItem(0)).getTitle());
        assertTrue(((PackageNaviIcon) strip.getChildAt(1)).matched("0:0:com.example.icons"));
        strip.getChildAt(1).performClick();
        assertTrue(shown(browser) instanceof LocalPackageGridListFragment);

        // a pack taken from the remote list is downloaded (and opened), then listed as a set
        strip.getChildAt(0).performClick();
        // The grid is looked up again inside the view of the fragment now shown, since the earlier
        // reference was taken before switching to the installed tab and back.
        remote = ((PullToRefreshGridView) shown(browser).getView().findViewById(R.id.app_list)).getRefreshableView();
        remote.performItemClick(null, 0, 0);
        // Tapping the pack opens StylePackSettingActivity; the pause and resume that follow stand
        // for coming back to the browser, after which the downloaded set shows up in the strip.
        assertTrue(next(browser) instanceof StylePackSettingActivity);
        c.pause().resume();
        waitFor(() -> basicSet(strip) != null);

        // its icons, extracted again when they are no longer on disk
        PackageNaviIcon set = basicSet(strip);
        // Removes every file in the set's cache folder and then the folder itself, so the grid can
        // only fill by extracting the icons again; the sample pack holds three icons.
        File cache = FileHelper.getCacheFolder(set.getPackageName());
        for (File f : cache.listFiles()) {
            f.delete();
        }
        cache.delete();
        set.performClick();
        GridView icons = shown(browser).getView().findViewById(R.id.app_list);
        waitFor(() -> icons.getAdapter().getCount() == 3);

        // the choice is remembered
        IconPackBrowserActivity again = Robolectric.buildActivity(IconPackBrowserActivity.class, intent).setup().get();
        // A new browser built from the same intent opens straight on this set's icon grid, so the
        // choice outlives the activity that made it.
        assertTrue(shown(again) instanceof PackageIconGridListFragment);
        assertTrue(basicSet((LinearLayout) again.findViewById(R.id.packageList)).isSelected());
    }

    @Test
    public void setWithItsIconsInAFolderShowsItsFirstIcon() throws Exception {
        importData();
        File zip = new File(context.getCacheDir(), "iconpack_folder.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry comes before the one PNG inside it, so a first icon is found only
            // if the code reads entries that sit in a folder.
            out.putNextEntry(new ZipEntry("icons/"));
            out.putNextEntry(new ZipEntry("icons/icon_phone.png"));
            out.write(Files.readAllBytes(Paths.get("stubs/server/data/images/iconpack_basic_icon.png")));
        }
        // Records the zip the way a finished download is recorded; the browser built next lists it
        // as the strip's last icon.
        DataManager.saveFile(zip.getPath(), 0, 2);   // as a downloaded set is recorded
        LinearLayout strip = Robolectric.buildActivity(IconPackBrowserActivity.class).setup().get().findViewById(R.id.packageList);
        PackageNaviIcon set = (PackageNaviIcon) strip.getChildAt(strip.getChildCount() - 1);
        assertEquals(zip.getPath(), set.getPackageName());
        // A non-null bitmap shows that the PNG inside the folder was decoded into the strip icon's
        // drawable.
        assertNotNull(((BitmapDrawable) set.getDrawable()).getBitmap());
    }
}
