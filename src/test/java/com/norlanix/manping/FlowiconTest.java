package com.norlanix.manping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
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
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.util.ResourceManager;
import com.peldatia.punchpangpang.ImageCropActivity;
import com.peldatia.punchpangpang.ImageIconDecorateActivity;
import com.peldatia.utillity.imageeditor.ImageIconDecorateView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 11: floating icons. The overlay is drawn by the helper app com.sunny.flowconhelper, which
 * is not here: its part is followed through the settings files under /sdcard/.dtemp and the
 * service intents the app sends it.
 */
public class FlowiconTest extends AppTestBase {
    static final String HELPER = "com.sunny.flowconhelper";

    @Before
    public void freshSettings() throws Exception {
        // FlowiconData keeps its paths from the external storage of its first use; each test has
        // its own external storage.
        Field instance = FlowiconData.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static String setting(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get(Environment.getExternalStorageDirectory() + "/.dtemp/drop_settings/" + name + ".txt")));
    }

    /** The helper's services and FlowiconService started since the last call; none is run. */
    static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.startsWith(HELPER) || name.equals(FlowiconService.class.getName())) {
                names.add(name);
            }
        }
        return names;
    }

    static List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE));
    }

    void installHelper() {
        PackageInfo helper = new PackageInfo();
        helper.packageName = HELPER;
        shadowOf(context.getPackageManager()).installPackage(helper);
    }

    static void setHelperRunning(boolean running) {
        ActivityManager.RunningServiceInfo floting = new ActivityManager.RunningServiceInfo();
        floting.service = new ComponentName(HELPER, HELPER + ".services.FlotingService");
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(floting) : Collections.emptyList());
    }

    static WallpaperBrowserActivity openBrowser() throws Exception {
        Activity home = Robolectric.setupActivity(Activity.class);
        ResourceManager.openPage(home, "category,wallpaper", 0);
        return next(home);
    }

    static View click(View root, int id) {
        View v = root.findViewById(id);
        v.performClick();
        return v;
    }

    static View button(View view, String text) {
        if (view instanceof android.widget.Button && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = button(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View latestDialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void iconsSetStopAndSettings() throws Exception {
        importData();
        installHelper();
        WallpaperBrowserActivity browser = openBrowser();
        View page = browser.findViewById(R.id.grid).getRootView();
        PullToRefreshGridView grid = browser.findViewById(R.id.grid);
        GridView icons = grid.getRefreshableView();
        assertEquals(Arrays.asList("Star", "Heart"), WallpaperTest.titles(icons));
        // sorted through the bottom menu shown after a pull to refresh
        View menu = ((View) grid.getParent()).findViewById(R.id.bottom_menu_layout);
        WallpaperTest.pull(grid);
        waitFor(() -> menu.getVisibility() == View.VISIBLE);
        menu.findViewById(R.id.bottom_menu_child_layout1).performClick(); // recent
        assertEquals(Arrays.asList("Heart", "Star"), WallpaperTest.titles(icons));
        ItemBase heart = (ItemBase) icons.getAdapter().getItem(0);
        waitFor(() -> heart.getIconFileInfo().exists());

        // tap: the picture becomes the floating icon and the helper draws it
        icons.performItemClick(null, 0, 0);
        FlowiconData data = FlowiconData.getInstance();
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/images/flow_heart.png")),
                Files.readAllBytes(Paths.get(data.getImagePath())));
        assertEquals("true", setting("onoff"));
        assertEquals("true", setting("enable"));
        assertEquals(Arrays.asList(HELPER + ".services.DropService"), startedServices());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals("com.norlanix.manping.action.Restart_PersistentService",
                shadowOf(alarm.operation).getSavedIntent().getAction());

        // the settings dialog
        click(page, R.id.confirm);
        View dialog = latestDialog();
        click(dialog, R.id.kind_ll2); // gravity
        assertEquals("5", setting("trans"));
        assertEquals(Arrays.asList(HELPER + ".services.GravityService"), startedServices());
        click(dialog, R.id.kind_ll1); // normal
        click(dialog, R.id.left_ll);
        click(dialog, R.id.size_ll3);
        click(dialog, R.id.speed_ll1);
        click(dialog, R.id.rotate_ll3);
        click(dialog, R.id.plus_btn);
        click(dialog, R.id.randomsize_ll1);
        click(dialog, R.id.tab2);
        click(dialog, R.id.floating_size_ll3);
        click(dialog, R.id.floating_animation_ll1);
        click(dialog, R.id.floating_minus_btn);
        assertEquals(Arrays.asList("3", "30", "5", "3", "9", "true", "3", "1", "9"), Arrays.asList(setting("trans"),
                setting("size"), setting("speed"), setting("turn"), setting("count"), setting("randomsize"),
                setting("floating_size"), setting("floating_animation"), setting("floating_transparency")));
        assertEquals("9", ((TextView) dialog.findViewById(R.id.flowcon_count_tv)).getText().toString());
        assertEquals("90%", ((TextView) dialog.findViewById(R.id.floating_tra_tv)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        startedServices();

        // stop
        setHelperRunning(true);
        click(page, R.id.cancel);
        click(latestDialog(), R.id.button1);
        assertEquals("false", setting("enable"));
        assertFalse(data.getEnable());
        assertTrue(stoppedServices().contains(HELPER + ".services.FlotingService"));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void missingHelperIsDownloadedAndInstalled() throws Exception {
        importData();
        WallpaperBrowserActivity browser = openBrowser();
        View page = browser.findViewById(R.id.grid).getRootView();

        click(page, R.id.make_ll);
        assertEquals("Floating icons need the ManPing helper app. Install it now?",
                ((TextView) latestDialog().findViewById(R.id.content)).getText().toString());
        click(latestDialog(), R.id.button1);
        Intent[] installer = {null};
        waitFor(() -> (installer[0] = shadowOf(browser).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/flowconhelper.apk")),
                Files.readAllBytes(Paths.get(installer[0].getData().getPath())));

        // a failed download hands nothing to the installer
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        failing.start();
        try {
            context.getSharedPreferences("settings", 0).edit()
                    .putString("last_host", "http://127.0.0.1:" + failing.getAddress().getPort() + "/").commit();
            HostUtils.detectHost(context);
            click(page, R.id.make_ll);
            click(latestDialog(), R.id.button1);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            waitFor(() -> !progress.isShowing());
            assertNull(shadowOf(browser).getNextStartedActivity());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void keepAliveRestartsHelperWhileEnabled() throws Exception {
        FlowiconData.getInstance().setOnOff(true); // an icon has been set
        String[] restarts = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT,
                "com.norlanix.manping.action.Restart_PersistentService"};
        for (String action : restarts) {
            context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, Arrays.asList(FlowiconService.class.getName(), HELPER + ".services.FlotingService"),
                    startedServices());
        }
        // the service keeps the restart alarm, which restarts the helper again
        Robolectric.buildService(FlowiconService.class).create().startCommand(0, 1);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedServices().contains(HELPER + ".services.FlotingService"));
        assertEquals("true", setting("enable"));

        // the app itself on top leaves the overlay on; the helper's own screen on top means it crashed
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(context, WallpaperBrowserActivity.class);
        ActivityManager am = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(top));
        Robolectric.buildService(FlowiconService.class).create().startCommand(0, 1);
        assertEquals("true", setting("enable"));
        top.topActivity = new ComponentName(HELPER, HELPER + ".CrashActivity");
        Robolectric.buildService(FlowiconService.class).create().startCommand(0, 1);
        assertEquals("false", setting("enable"));
        assertEquals("The floating icon helper stopped.", ShadowToast.getTextOfLatestToast());
        assertTrue(stoppedServices().contains(HELPER + ".services.ServiceOnOFF"));
        shadowOf(am).setTasks(Collections.emptyList());

        // disabled: nothing restarts, and a running keep-alive stops the helper and its alarm
        stoppedServices();
        FlowiconData.getInstance().setEnable(false);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedServices().isEmpty());
        Robolectric.buildService(FlowiconService.class).create().startCommand(0, 1);
        assertTrue(stoppedServices().contains(HELPER + ".services.DropService"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownPictureIsCroppedFramedAndApplied() throws Exception {
        importData();
        installHelper();
        WallpaperBrowserActivity browser = openBrowser();
        View page = browser.findViewById(R.id.grid).getRootView();
        ShadowActivity shadowBrowser = shadowOf(browser);
        // the gallery app: a picture it returns as a content Uri with its file path
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/city.png");
        picture.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/data/images/wall_city.png"), picture.toPath());
        Uri uri = Uri.parse("content://gallery/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][] {{picture.getPath()}});
        shadowOf(context.getContentResolver()).setCursor(uri, cursor);

        click(page, R.id.make_ll);
        Intent pick = shadowBrowser.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowBrowser.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent crop = shadowBrowser.getNextStartedActivityForResult().intent;
        // "Gallery" in the crop screen picks another picture
        ImageCropActivity cropper = start(ImageCropActivity.class, crop);
        click(cropper.getWindow().getDecorView(), R.id.button1);
        shadowBrowser.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        pick = shadowBrowser.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowBrowser.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        crop = shadowBrowser.getNextStartedActivityForResult().intent;
        cropper = start(ImageCropActivity.class, crop);
        click(cropper.getWindow().getDecorView(), R.id.button2); // next
        shadowBrowser.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // the frame: colour, width and transparency
        Intent decorate = shadowBrowser.getNextStartedActivityForResult().intent;
        ImageIconDecorateActivity decorator = start(ImageIconDecorateActivity.class, decorate);
        View screen = decorator.getWindow().getDecorView();
        ImageIconDecorateView preview = decorator.findViewById(R.id.decoratePreview);
        SeekBar alpha = decorator.findViewById(R.id.seekAlpha), width = decorator.findViewById(R.id.seekStrokeWidth);
        assertEquals(204, preview.getStrokeAlpha()); // as the slider at 51 shows
        assertEquals("Frame transparency 20 %", ((TextView) decorator.findViewById(R.id.seekAlphaText)).getText().toString());
        width.setProgress(20);
        button(screen, "Reset").performClick();
        assertEquals(10, preview.getStrokeWidth());
        assertEquals(204, preview.getStrokeAlpha());
        alpha.setProgress(0);
        assertEquals(255, preview.getStrokeAlpha());
        width.setProgress(20);
        AdapterView<?> colours = decorator.findViewById(R.id.gridViewColors);
        View cell = colours.getAdapter().getView(1, null, colours);
        colours.performItemClick(cell, 1, 1);
        int colour = (Integer) cell.getTag();
        button(screen, "Apply").performClick();
        shadowBrowser.receiveResult(decorate, shadowOf(decorator).getResultCode(), shadowOf(decorator).getResultIntent());
        Bitmap icon = BitmapFactory.decodeFile(FlowiconData.getInstance().getImagePath());
        assertEquals(colour | 0xFF000000, icon.getPixel(icon.getWidth() / 2, 3));

        // apply it
        click(latestDialog(), R.id.button1);
        assertEquals(Arrays.asList(HELPER + ".services.DropService"), startedServices());
        assertEquals("true", setting("enable"));
        String title = ((TextView) page.findViewById(R.id.review_tv)).getText().toString();
        assertTrue(title, title.matches("\\d\\d:\\d\\d:\\d\\d"));
    }
}
