package com.norlanix.manping;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.norlanix.manping.data.CacheManager;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DialogManager;
import com.norlanix.manping.data.FileDownloadManager;
import com.norlanix.manping.database.ManPingSQLiteOpenHelper;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.util.ImageDownloader;
import com.norlanix.manping.util.ResourceManager;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.util.VersionManager;
import com.norlanix.manping.wxapi.WxApiHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app under Robolectric against the replacement content server (stubs/server), started
 * once per test JVM on a free port, unless -Dmanping.host names a running one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static String sHost;

    protected Context context;

    static synchronized String host() throws Exception {
        if (sHost == null) {
            sHost = System.getProperty("manping.host");
            if (sHost == null) {
                String java = System.getProperty("java.home") + "/bin/java";
                final Process server = new ProcessBuilder(java, "stubs/server/ContentServer.java", "stubs/server/data", "0")
                        .redirectErrorStream(true).start();
                final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
                String line;
                while ((line = out.readLine()) != null && !line.startsWith("ContentServer listening on port ")) {
                }
                sHost = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1) + "/";
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                Thread drain = new Thread(() -> {
                    try {
                        String l;
                        while ((l = out.readLine()) != null) {
                            sServerLog.add(l);
                        }
                    } catch (Exception e) {
                    }
                });
                drain.setDaemon(true);
                drain.start();
            }
        }
        return sHost;
    }

    /** The content server's log, one line per request ("POST /client_feedback.php?v=2 -> 200 2 form={...}"). */
    protected static final List<String> sServerLog = Collections.synchronizedList(new ArrayList<String>());

    /** Whether the content server has logged a request starting with start and containing part. */
    protected static boolean serverGot(String start, String part) {
        synchronized (sServerLog) {
            return sServerLog.stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
        }
    }

    /** Points the app at the content server, where HostUtils reads the host. */
    @Before
    public void pointAtServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sServices.clear();
        pointAt(host());
        restartApp();
    }

    /** Points the app at host, where HostUtils reads it. */
    protected void pointAt(String host) {
        context.getSharedPreferences("settings", 0).edit().putString("last_host", host).commit();
        HostUtils.detectHost(context);
    }

    /** A host on this machine where no server listens (a port just freed). */
    protected static String downHost() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            return "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
    }

    /**
     * Starts the app's process state over on the test's Application, as Android does for a new
     * process: Robolectric makes a new Application per test, but the app's singletons would keep
     * the first test's one (ManPing.onCreate only takes the first). Called again within a test,
     * it is an app restart that keeps the data. The platform's default crash handler, which the
     * app's CrashHandler hands on to, only prints here.
     */
    protected void restartApp() throws Exception {
        for (Class<?> c : new Class<?>[] {ManPing.class, CrashHandler.class, SettingHelper.class, VersionManager.class,
                ResourceManager.class, DataManager.class, CacheManager.class, DialogManager.class, FileDownloadManager.class,
                ManPingSQLiteOpenHelper.class, ImageDownloader.class, WxApiHelper.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        CommonUtils.mCheckedVersionList = false;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        ((ManPing) context).onCreate();
    }

    /**
     * Runs the main looper, while background threads work, until the condition holds; services
     * the app starts meanwhile are run as Android would.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runStartedServices();
            Thread.sleep(20);
        }
    }

    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();

    @SuppressWarnings("unchecked")
    protected static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<? extends Service> service = sServices.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                sServices.put(name, service);
            }
            service.withIntent(intent).startCommand(0, sServices.size());
        }
    }

    /** Loads the server's data as the app does at its first start: the update list, then the update zip. */
    protected void importData() throws Exception {
        final boolean[] listed = {false};
        DownloadHelper.openUrl(HostUtils.getUrlUpdateList(), data -> {
            VersionManager.initialize(data);
            listed[0] = true;
        });
        waitFor(() -> listed[0]);
        DownloadHelper.downloadVersionList(context);
        waitFor(SettingHelper::isVersionListsDownloaded);
    }

    /** Runs the main looper until the activity starts another one (or another app); returns its Intent. */
    protected static Intent started(Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper until the activity starts another one, and brings that one up. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = started(from);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return start(cls, intent);
    }

    private static final List<ActivityController<? extends Activity>> sActivities = new ArrayList<>();

    /**
     * Brings up the activity for the intent; it is destroyed after the test (list items keep
     * their views, so two live lists of the same items would take them from each other).
     */
    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        sActivities.add(controller);
        return controller.setup().get();
    }

    /** Leaves the activities brought up by start or next, newest first, as Back does. */
    protected static void close(Activity... activities) {
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = sActivities.get(i);
            if (activities.length == 0 || Arrays.asList(activities).contains(c.get())) {
                sActivities.remove(i);
                if (!c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                }
            }
        }
    }

    @After
    public void closeActivities() {
        close();
    }
}
