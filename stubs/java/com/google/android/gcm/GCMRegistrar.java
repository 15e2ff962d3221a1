/*
 * Stand-in for the push client's GCMRegistrar (Google's GCM client library, not served by any
 * registry). Written from the app's callers (DownloadService): the push service itself is not
 * rebuilt. register() makes a registration id and hands it to the app's GCMIntentService as the
 * push service would; the id is kept in this stand-in's own preferences.
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    /** Throws when the manifest does not declare the push receiver. */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_META_DATA).isEmpty()) {
            throw new IllegalStateException("No receiver for " + ACTION_REGISTRATION);
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = "stub-" + senderIds.length + "-" + UUID.randomUUID();
        Intent intent = new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId);
        context.startService(GCMBroadcastReceiver.toService(context, intent));
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
