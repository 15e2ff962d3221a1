/*
 * Robolectric tests follow floating icons from the wallpaper browser to the separate helper app,
 * whose services are only recorded, not run. Checks read the one-value text files under the
 * external storage's .dtemp/drop_settings and drain the service start and stop intents the shadow
 * application recorded. FlowiconData is reset by reflection before each test so it uses that
 * test's storage. The tests cover choosing and configuring an icon, downloading a missing helper,
 * the keep-alive FlowiconService with its broadcasts and restart alarm, and making an icon from a
 * gallery picture through the crop and frame screens.
 */
package com.norlanix.manping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.norlanix.manping.data.FlowiconData;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.services.FlowiconService;
import com.norlanix.manping.ui.WallpaperBrowserActivity;
import com.peldatia.punchpangpang.ImageCropActivity;
import com.peldatia.punchpangpang.ImageIconDecorateActivity;
import com.peldatia.utillity.imageeditor.ImageIconDecorateView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Floating icons. The helper app that draws them is followed through the settings
 * files under /sdcard/.dtemp and the service intents the app sends it.
 */
public class FlowiconTest extends AppTestBase {
    /**
     * Class-name prefix of the helper's services; services() keeps only intents to these and to
     * FlowiconService.
     */
    static final String HELPER = "com.sunny.flowconhelper.services.";

    @Before
    public void freshSettings() throws Exception {
        // it keeps the external storage of its first use; each test has its own
        Field instance = FlowiconData.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static String setting(String name) throws Exception {
        // Each setting is a file name.txt holding its value as text, such as "true" for enable; it
        // is read whole, with the platform charset.
        return new String(Files.readAllBytes(Paths.get(Environment.getExternalStorageDirectory() + "/.dtemp/drop_settings/" + name + ".txt")));
    }

    /** The helper's services and FlowiconService started (stopped) since the last call. */
    List<String> services(boolean started) {
        List<String> names = new ArrayList<>();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent i;
        // Drains the recorded queue, so a second call sees only later intents; unrelated services
        // are consumed and dropped.
        while ((i = started ? app.getNextStartedService() : app.getNextStoppedService()) != null) {
            String name = i.getComponent().getClassName();
            if (name.startsWith(HELPER) || name.equals(FlowiconService.class.getName())) {
                names.add(name);
            }
        }
        return names;
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    ActivityManager activities() {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Only the package name is registered; tests that skip this see the helper download prompt
     * instead.
     */
    void installHelper() {
        PackageInfo helper = new PackageInfo();
        helper.packageName = "com.sunny.flowconhelper";
        shadowOf(context.getPackageManager()).installPackage(helper);
    }

    /**
     * Returns the clicked view so callers can look inside it.
     */
    static View click(View root, int id) {
        View v = root.findViewById(id);
        v.performClick();
        return v;
    }

    /**
     * The decor view lets findViewById reach the latest dialog's content.
     */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void iconsSetStopAndSettings() throws Exception {
        importData();
        installHelper();
        WallpaperBrowserActivity browser = WallpaperTest.openBrowser();
        View page = browser.getWindow().getDecorView();
        PullToRefreshGridView grid = browser.findViewById(R.id.grid);
        GridView icons = grid.getRefreshableView();
        // The default order is Star, Heart.
        assertEquals(Arrays.asList("Star", "Heart"), WallpaperTest.titles(icons));
        // sorted through the bottom menu shown after a pull to refresh
        View menu = ((View) grid.getParent()).findViewById(R.id.bottom_menu_layout);
        // The bottom menu shows only after a pull to refresh.
        WallpaperTest.pull(grid);
        waitFor(() -> menu.getVisibility() == View.VISIBLE);
        click(menu, R.id.bottom_menu_child_layout1); // recent
        assertEquals(Arrays.asList("Heart", "Star"), WallpaperTest.titles(icons));
        ItemBase heart = (ItemBase) icons.getAdapter().getItem(0);
        // The tap copies Heart's picture, so its file must be downloaded first.
        waitFor(() -> heart.getIconFileInfo().exists());

        // a tap makes the picture the floating icon, and the helper draws it
        icons.performItemClick(null, 0, 0);
        // Tapping sets Heart's picture as the image, writes enable as "true", starts DropService
        // and schedules the restart alarm.
        FlowiconData data = FlowiconData.getInstance();
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/images/flow_heart.png")),
                Files.readAllBytes(Paths.get(data.getImagePath())));
        assertEquals("true", setting("enable"));
        assertEquals(Arrays.asList(HELPER + "DropService"), services(true));
        assertNotNull(alarms().peekNextScheduledAlarm()); // the keep-alive's restart alarm

        click(page, R.id.confirm); // the settings dialog
        View settings = dialog();
        // Gravity writes trans "5" and starts GravityService.
        click(settings, R.id.kind_ll2); // gravity
        assertEquals("5", setting("trans"));
        assertEquals(Arrays.asList(HELPER + "GravityService"), services(true));
        // Values are read back only after all the clicks, so each file must hold the last choice
        // made for it.
        int[] choices = {R.id.kind_ll1, R.id.left_ll, R.id.size_ll3, R.id.speed_ll1, R.id.rotate_ll3, R.id.plus_btn,
                R.id.randomsize_ll1, R.id.tab2, R.id.floating_size_ll3, R.id.floating_animation_ll1, R.id.floating_minus_btn};
        for (int id : choices) {
            click(settings, id);
        }
        assertEquals(Arrays.asList("3", "30", "5", "3", "9", "true", "3", "1", "9"), Arrays.asList(setting("trans"),
                setting("size"), setting("speed"), setting("turn"), setting("count"), setting("randomsize"),
                setting("floating_size"), setting("floating_animation"), setting("floating_transparency")));
        // floating_transparency 9 is shown as 90%.
        assertEquals("90%", ((TextView) settings.findViewById(R.id.floating_tra_tv)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // stop, while the helper runs
        ActivityManager.RunningServiceInfo floting = new ActivityManager.RunningServiceInfo();
        // A running FlotingService is faked so the stop path finds it; button1 confirms the stop
        // dialog.
        floting.service = new ComponentName("com.sunny.flowconhelper", HELPER + "FlotingService");
        shadowOf(activities()).setServices(Collections.singletonList(floting));
        click(page, R.id.cancel);
        click(dialog(), R.id.button1);
        assertEquals("false", setting("enable"));
        assertFalse(data.getEnable());
        assertTrue(services(false).contains(HELPER + "FlotingService"));
        // Stopping also cancels the restart alarm.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void missingHelperIsDownloadedAndInstalled() throws Exception {
        importData();
        WallpaperBrowserActivity browser = WallpaperTest.openBrowser();
        View page = browser.getWindow().getDecorView();
        // With no helper installed, make_ll asks to install it; button1 accepts and starts the
        // download.
        click(page, R.id.make_ll);
        assertEquals("Floating icons need the ManPing helper app. Install it now?",
                ((TextView) dialog().findViewById(R.id.content)).getText().toString());
        click(dialog(), R.id.button1);
        Intent[] installer = {null};
        // The array carries the started intent out of the lambda.
        waitFor(() -> (installer[0] = shadowOf(browser).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/flowconhelper.apk")),
                Files.readAllBytes(Paths.get(installer[0].getData().getPath())));

        // a failed download hands nothing to the installer
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A local server answers 404 to every path; port 0 takes any free port, and pointAt points
        // the app's downloads at it.
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        failing.start();
        try {
            pointAt("http://127.0.0.1:" + failing.getAddress().getPort() + "/");
            click(page, R.id.make_ll);
            click(dialog(), R.id.button1);
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog closing marks the end of the failed download.
            waitFor(() -> !progress.isShowing());
            assertNull(shadowOf(browser).getNextStartedActivity());
        } finally {
            // stop(0) shuts the server down without a grace delay.
            failing.stop(0);
        }
    }

    @Test
    public void keepAliveRestartsHelperWhileEnabled() throws Exception {
        // Turning on the stored switch is all the keep-alive checks; no icon is chosen here.
        FlowiconData.getInstance().setOnOff(true); // an icon has been set
        // Each broadcast must start FlowiconService and then FlotingService, in that order.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT,
                "com.norlanix.manping.action.Restart_PersistentService"}) {
            // setPackage limits the broadcast to the app's own receivers, and idling the main
            // looper runs them.
            context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, Arrays.asList(FlowiconService.class.getName(), HELPER + "FlotingService"), services(true));
        }
        // the service keeps the restart alarm, which restarts the helper again
        Robolectric.buildService(FlowiconService.class).create().startCommand(0, 1);
        // Firing the scheduled alarm restarts both services.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(FlowiconService.class.getName(), HELPER + "FlotingService"), services(true));

        // the app itself on top leaves the overlay on; the helper's own screen on top means it crashed
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(context, WallpaperBrowserActivity.class);
        shadowOf(activities()).setTasks(Collections.singletonList(top));
        Robolectric.buildService(FlowiconService.class).create().startCommand(0, 1);
        assertEquals("true", setting("enable"));
        // With the helper's crash screen on top, the service turns the setting off, shows a toast
        // and stops ServiceOnOFF.
        top.topActivity = new ComponentName("com.sunny.flowconhelper", "com.sunny.flowconhelper.CrashActivity");
        Robolectric.buildService(FlowiconService.class).create().startCommand(0, 1);
        assertEquals("false", setting("enable"));
        assertEquals("The floating icon helper stopped.", ShadowToast.getTextOfLatestToast());
        assertTrue(services(false).contains(HELPER + "ServiceOnOFF"));
        // The fake tasks are cleared so later runs are not read as a crash.
        shadowOf(activities()).setTasks(Collections.emptyList());

        // disabled: nothing restarts, and a running keep-alive stops the helper and its alarm
        FlowiconData.getInstance().setEnable(false);
        // Once disabled, boot starts nothing.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(services(true).isEmpty());
        // A keep-alive started while disabled stops DropService and leaves no alarm.
        Robolectric.buildService(FlowiconService.class).create().startCommand(0, 1);
        assertTrue(services(false).contains(HELPER + "DropService"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownPictureIsCroppedFramedAndApplied() throws Exception {
        importData();
        installHelper();
        WallpaperBrowserActivity browser = WallpaperTest.openBrowser();
        View page = browser.getWindow().getDecorView();
        ShadowActivity shadow = shadowOf(browser);
        // the gallery app: it returns a content Uri that gives the picture's file path
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/city.png");
        // The picture is copied under DCIM in external storage so its path can be served.
        picture.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/data/images/wall_city.png"), picture.toPath());
        Uri uri = Uri.parse("content://gallery/images/7");
        RoboCursor cursor = new RoboCursor();
        // The cursor gives the file path in the DATA column for the gallery Uri.
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][] {{picture.getPath()}});
        shadowOf(context.getContentResolver()).setCursor(uri, cursor);

        click(page, R.id.make_ll);
        ImageCropActivity cropper = null;
        for (int button : new int[] {R.id.button1, R.id.button2}) { // "Gallery" picks again, then "Next"
            // Each round answers the pick with the Uri, then runs the crop screen the answer
            // starts.
            Intent pick = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            Intent crop = shadow.getNextStartedActivityForResult().intent;
            cropper = start(ImageCropActivity.class, crop);
            // In the crop screen, button1 goes back to the gallery for another round and button2
            // moves on.
            click(cropper.getWindow().getDecorView(), button);
            shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        }

        // the frame: transparency, width and colour
        Intent decorate = shadow.getNextStartedActivityForResult().intent;
        ImageIconDecorateActivity decorator = start(ImageIconDecorateActivity.class, decorate);
        ImageIconDecorateView preview = decorator.findViewById(R.id.decoratePreview);
        SeekBar alpha = decorator.findViewById(R.id.seekAlpha), width = decorator.findViewById(R.id.seekStrokeWidth);
        // 255 − 51 = 204, and 51 of 255 is the 20 % shown.
        assertEquals(204, preview.getStrokeAlpha()); // as the slider at 51 shows
        assertEquals("Frame transparency 20 %", ((TextView) decorator.findViewById(R.id.seekAlphaText)).getText().toString());
        width.setProgress(20);
        // Reset brings the width back to 10 and the alpha to 204.
        decorator.onClickBack(null); // "Reset"
        assertEquals(10, preview.getStrokeWidth());
        assertEquals(204, preview.getStrokeAlpha());
        // Alpha 0 and width 20 make a wide frame, so the pixel checked below lies in the stroke.
        alpha.setProgress(0);
        width.setProgress(20);
        AdapterView<?> colours = decorator.findViewById(R.id.gridViewColors);
        // The cell's tag holds the colour at position 1.
        View cell = colours.getAdapter().getView(1, null, colours);
        colours.performItemClick(cell, 1, 1);
        decorator.onClickConfirm(null); // "Apply"
        shadow.receiveResult(decorate, shadowOf(decorator).getResultCode(), shadowOf(decorator).getResultIntent());
        Bitmap icon = BitmapFactory.decodeFile(FlowiconData.getInstance().getImagePath());
        // Row 3 at mid-width lies inside the frame; the colour is ORed with 0xFF000000 to compare
        // it as opaque.
        assertEquals((Integer) cell.getTag() | 0xFF000000, icon.getPixel(icon.getWidth() / 2, 3));

        // Accepting the new icon starts DropService and writes enable as "true".
        click(dialog(), R.id.button1); // use it
        assertEquals(Arrays.asList(HELPER + "DropService"), services(true));
        assertEquals("true", setting("enable"));
        String title = ((TextView) page.findViewById(R.id.review_tv)).getText().toString();
        // The title shows a time of day, two digits each for hours, minutes and seconds.
        assertTrue(title, title.matches("\\d\\d:\\d\\d:\\d\\d"));
    }
}
