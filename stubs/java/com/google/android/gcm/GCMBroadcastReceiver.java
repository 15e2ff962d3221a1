/*
 * Stand-in for the push client's receiver (Google's GCM client library, not served by any
 * registry): hands registration and message intents on to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(toService(context, intent));
    }

    static Intent toService(Context context, Intent intent) {
        return new Intent(intent).setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
    }
}
