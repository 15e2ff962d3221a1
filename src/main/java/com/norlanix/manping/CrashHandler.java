package com.norlanix.manping;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.norlanix.manping.util.NotificationHelper;
import com.peldatia.utillity.StringUtils;
import com.peldatia.utillity.imageeditor.Util;

import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Default uncaught-exception handler. It saves the crash as a Properties file "crash-<time>.cr" in
 * the app files directory, posts the error notification that opens SendErrorActivity with that
 * bare file name, then hands the exception on to the previous default handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String FILE_PREFIX = "crash-";
    private static final String FILE_SUFFIX = ".cr";

    private static CrashHandler instance;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();

        return instance;
    }

    public void initialize(Context ctx) {
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Calling it twice must not make this handler its own previous handler.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            String fileName = saveCrashInfo(thread, ex);
            if (fileName != null)
                NotificationHelper.sendErrorMessage(mContext, fileName);
        } catch (Throwable e) {
            // the report is best effort; the crash itself must still go on
        }

        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * Returns the bare file name (SendErrorActivity opens it with openFileInput), or null when it
     * could not be written.
     */
    private String saveCrashInfo(Thread thread, Throwable ex) {
        long time = System.currentTimeMillis();
        Properties info = new Properties();
        info.setProperty("TIME", String.valueOf(time));
        info.setProperty("STACK_TRACE", StringUtils.getStackTrace(ex));
        info.setProperty("THREAD", String.valueOf(thread.getName()));

        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            info.setProperty("VERSION_NAME", String.valueOf(pi.versionName));
            info.setProperty("VERSION_CODE", String.valueOf(pi.versionCode));
        } catch (Exception e) {
        }

        info.setProperty("MODEL", String.valueOf(Build.MODEL));
        info.setProperty("MANUFACTURER", String.valueOf(Build.MANUFACTURER));
        info.setProperty("BRAND", String.valueOf(Build.BRAND));
        info.setProperty("DEVICE", String.valueOf(Build.DEVICE));
        info.setProperty("PRODUCT", String.valueOf(Build.PRODUCT));
        info.setProperty("DISPLAY", String.valueOf(Build.DISPLAY));
        info.setProperty("FINGERPRINT", String.valueOf(Build.FINGERPRINT));
        info.setProperty("RELEASE", String.valueOf(Build.VERSION.RELEASE));
        info.setProperty("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));

        String fileName = FILE_PREFIX + time + FILE_SUFFIX;
        FileOutputStream out = null;
        try {
            out = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            info.store(out, null);
            out.flush();
            return fileName;
        } catch (Exception e) {
            return null;
        } finally {
            Util.closeSilently(out);
        }
    }
}
