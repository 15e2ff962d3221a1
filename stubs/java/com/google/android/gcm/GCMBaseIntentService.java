/*
 * Stand-in for the push client's GCMBaseIntentService (Google's GCM client library, not served by
 * any registry). Hands each intent to onRegistered, onUnregistered, onError or onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected String[] getSenderIds(Context context) {
        throw new IllegalStateException("getSenderIds() not overridden");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any action other than registration goes to onMessage in this stub, unlike the GCM
        // library, which handles its retry intents and deleted-message notices separately.
        if (!GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            onMessage(this, intent);
            return;
        }
        String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");
        if (regId != null) {
            GCMRegistrar.setRegistrationId(this, regId);
            onRegistered(this, regId);
        } else if (unregistered != null) {
            GCMRegistrar.setRegistrationId(this, "");
            onUnregistered(this, unregistered);
        } else {
            onError(this, error);
        }
    }
}
