/*
 * Exercises the app's start, from the launcher activity to the home screen, against the stub
 * server. launch() builds an intent for an action, resolves the component the manifest maps it to,
 * and starts LauncherActivity with that intent; next() and started() then follow the screens each
 * step opens. The tests cover the app's own MAIN action importing the server's data into the home
 * headers, the event page's tap areas and its "not today" memory, the new-client dialog and its
 * don't-ask-again box, and an offline start. For the offline start, last_host is set to a host
 * that is down, so home can only show data imported earlier.
 */
package com.norlanix.manping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.ui.LauncherActivity;
import com.norlanix.manping.ui.MainActivity;
import com.norlanix.manping.ui.NewStartEventActivity;
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.util.SettingHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Launch with the server's data, the event page, the client update prompt, offline start. */
public class LaunchTest extends AppTestBase {

    /**
     * Only the standard MAIN action gets the LAUNCHER category, so the app's own action resolves
     * on the action alone; the resolved component is set on the intent, which is then handed to
     * LauncherActivity.
     */
    private Activity launch(String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (action.equals(Intent.ACTION_MAIN)) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setComponent(context.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    /**
     * Keeps only the Button children of the event layout, in child order; the event test depends
     * on that order being close_today, close, URL.
     */
    private static List<Button> areas(Activity event) {
        List<Button> buttons = new ArrayList<>();
        ViewGroup areas = event.findViewById(R.id.absoluteLayout);
        for (int i = 0; i < areas.getChildCount(); i++) {
            if (areas.getChildAt(i) instanceof Button) {
                buttons.add((Button) areas.getChildAt(i));
            }
        }
        return buttons;
    }

    /**
     * The import may still be running, so the test first waits for the header gallery to hold
     * three entries, then checks their keys in order and that the page indicator has one child per
     * header.
     */
    private static void assertHeaders(MainActivity home) throws Exception {
        SpinnerAdapter gallery = ((Gallery) home.findViewById(R.id.header_list)).getAdapter();
        waitFor(() -> gallery.getCount() == 3);
        String[] keys = {"hd_theme", "hd_wallpaper", "hd_couple"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], ((ItemBase) gallery.getItem(i)).getKey());
        }
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.header_page_idt)).getChildCount());
    }

    @Test
    public void launchImportsServerDataAndHomeShowsIt() throws Exception {
        MainActivity home = next(launch("com.norlanix.manping.action.MAIN"));
        // the gallery pages by itself every 3 s; under Robolectric, whose clock stands still while
        // the looper runs, a started fling would never end
        home.playHeaderView(false);
        // the home screen starts the import of the update zip; the gallery is refreshed from it
        waitFor(SettingHelper::isVersionListsDownloaded);
        assertHeaders(home);
        // a menu tile opens the server's category
        home.findViewById(R.id.menu_couple).performClick();
        Activity couple = next(home);
        assertEquals("category,couple", couple.getIntent().getStringExtra("extra_keys"));
    }

    @Test
    public void eventPageShowsNoticeAndItsAreasAct() throws Exception {
        // With the standard launcher start, the event page comes before home.
        NewStartEventActivity event = next(launch(Intent.ACTION_MAIN));
        ImageView image = event.findViewById(R.id.event_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // the server's areas: close_today, close, URL
        List<Button> buttons = areas(event);
        assertEquals(3, buttons.size());
        // Index 2 is the URL area: it starts a VIEW intent for the help page and leaves the event
        // page open.
        buttons.get(2).performClick();
        Intent url = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals(HostUtils.getHost() + "client_help.php?v=2", url.getDataString());
        assertFalse(event.isFinishing());
        // Index 1 is close: it starts home and finishes the event page.
        buttons.get(1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(event).getNextStartedActivity().getComponent().getClassName());
        assertTrue(event.isFinishing());

        // closed (not for today): the next start shows it again; "Not today" hides it for the day
        event = next(launch(Intent.ACTION_MAIN));
        // Area 0 ("Not today") also moves on to home, and the launch straight after it starts home
        // without showing the event page.
        areas(event).get(0).performClick();
        assertEquals(MainActivity.class.getName(), started(event).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), started(launch(Intent.ACTION_MAIN)).getComponent().getClassName());
    }

    @Test
    public void newerClientOnServerBringsUpdateDialog() throws Exception {
        importData();
        // The controller is kept so this home can be paused, stopped and destroyed before the
        // second start.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        MainActivity home = controller.get();
        home.playHeaderView(false);   // see launchImportsServerDataAndHomeShowsIt
        // The dialog appears only after the client version has been checked against the server's,
        // so it is polled for.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.dialog_title_new_version), shadowOf(dialog).getTitle().toString());
        ((CheckBox) dialog.findViewById(R.id.dialog_checkbox)).setChecked(true);
        // Ticking the box already writes false under key_version_update_hint, before any button is
        // pressed.
        assertFalse(SettingHelper.getValue("key_version_update_hint", true));
        // Yes opens the release page of the server's client
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent release = started(home);
        assertEquals(Intent.ACTION_VIEW, release.getAction());
        // The URL is checked by host prefix and apk suffix; passing it as the message shows the
        // actual URL if either check fails.
        assertTrue(release.getDataString(), release.getDataString().startsWith(HostUtils.getHost()));
        assertTrue(release.getDataString(), release.getDataString().endsWith("apks/manping.apk"));

        // with the hint off, the next home screen asks no more
        controller.pause().stop().destroy();
        // Clearing the record of shown dialogs makes the null check below see only dialogs from
        // the second home.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        // Runs the main looper's tasks due in the next 1.5 s so the new home's delayed work is
        // done before the check that no dialog appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineStartReachesHomeWithWhatItHolds() throws Exception {
        importData();
        // Stores the unreachable host as last_host; restartApp then makes the app start with it.
        context.getSharedPreferences("settings", 0).edit().putString("last_host", downHost()).commit();
        restartApp();
        Activity screen = launch(Intent.ACTION_MAIN);
        // The launcher may pass through other screens, such as the event page, first; following
        // next() until home appears keeps the test independent of how many.
        while (!(screen instanceof MainActivity)) {
            screen = next(screen);
        }
        ((MainActivity) screen).playHeaderView(false);   // see launchImportsServerDataAndHomeShowsIt
        assertHeaders((MainActivity) screen);
        screen.findViewById(R.id.menu_couple).performClick();
        assertEquals("category,couple", started(screen).getStringExtra("extra_keys"));
    }
}
