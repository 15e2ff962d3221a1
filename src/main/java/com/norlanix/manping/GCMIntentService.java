/*
 * Receives GCM callbacks and turns them into local effects. Registration results go to GCMHelper
 * for storage, while unregistration and errors clear the stored id. Each message is dispatched on
 * its type extra. The client and items types raise notifications with fallback text, update
 * fetches the version list again, and notify shows a notification only when it carries a title or
 * a message.
 */
package com.norlanix.manping;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.NotificationHelper;
import com.norlanix.manping.util.SettingHelper;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        GCMHelper.clearRegistrationId(context);
    }

    @Override
    protected void onError(Context context, String errorId) {
        CommonUtils.LOGD("GCMReceiver Error with the reason: " + errorId);
        GCMHelper.clearRegistrationId(context);
        "SERVICE_NOT_AVAILABLE".equals(errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        CommonUtils.LOGD("C2DMReceiver Message");
        Bundle extras = intent.getExtras();
        // Messages with no extras or no type are ignored, as are types other than the four matched
        // below.
        if(extras != null) {
            String type = (String)extras.get(GCMHelper.TYPE_KEY);
            String title = (String)extras.get(GCMHelper.TITLE_KEY);
            String message = (String)extras.get(GCMHelper.MESSAGE_KEY);
            if(type != null) {
                if(type.equals(GCMHelper.TYPE_NEW_CLIENT)) {
                    if(message == null) {
                        message = getString(R.string.notification_client);
                    }
                    // Each type posts under its own fixed id: 10001 here, 10002 for items and
                    // 10003 for notify. A null title is passed through unchanged.
                    NotificationHelper.sendMessage(this, 10001, title, message);
                } else if(type.equals(GCMHelper.TYPE_NEW_ITEMS)) {
                    if(message == null) {
                        message = getString(R.string.notification_items);
                    }
                    NotificationHelper.sendMessage(this, 10002, title, message);
                } else if(type.equals(GCMHelper.TYPE_UPDATE)) {
                    // Clearing the downloaded flag first marks the cached list stale before the
                    // fresh download starts.
                    SettingHelper.setVersionListDownloaded(false);
                    DownloadHelper.downloadVersionList(context);
                } else if(type.equals(GCMHelper.TYPE_NOTIFY)) {
                    if(title != null || message != null)
                        NotificationHelper.sendMessage(this, 10003, title, message);
                }
            }
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        CommonUtils.LOGD("GCM registrationId="+registrationId);
        GCMHelper.setRegistraionID(context, registrationId);
    }

    @Override
    protected String[] getSenderIds(Context context) {
        String[] senderID = new String[]{String.valueOf(GCMHelper.SENDER_ID)};
        return senderID;
    }

}
