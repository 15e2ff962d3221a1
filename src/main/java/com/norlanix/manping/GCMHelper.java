/*
 * Registers the device with the app's server and keeps the GCM registration id and the server's
 * token in settings. setRegistraionID posts device details with the id and saves both values.
 * getRegistrationID and getTokenId read them back, and clearRegistrationId blanks only the id. The
 * key and type strings here are the extras that the intent service matches incoming messages
 * against.
 */
package com.norlanix.manping;

import android.content.Context;
import android.os.Build;

import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.util.VersionManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GCMHelper {
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String FROM_GCM = "gcm_notification";
    public static final String FROM_ERROR = "error_notification";
    public static final String MESSAGE_KEY = "message";
    public static final String TYPE_KEY = "type";
    public static final String TITLE_KEY = "title";
    public static final String PARM1_KEY = "parm1";
    public static final String PARM2_KEY = "parm2";
    public static final String TYPE_UPDATE = "update";
    public static final String TYPE_NEW_CLIENT = "client";
    public static final String TYPE_NEW_ITEMS = "items";
    public static final String TYPE_NOTIFY = "notify";

    /**
     * Posts model, SDK, release, app version and the id as form pairs, then stores the id and the
     * POST result; both are saved after the call returns, whatever it returned.
     */
    public static void setRegistraionID(Context context, String rid) {
        List<BasicNameValuePair> out = new ArrayList<BasicNameValuePair>();
        String result = null;
        out.add(new BasicNameValuePair("model", Build.MODEL));
        out.add(new BasicNameValuePair("sdk", Build.VERSION.SDK));
        out.add(new BasicNameValuePair("release", Build.VERSION.RELEASE));
        out.add(new BasicNameValuePair("version", VersionManager.getVersionName()));
        out.add(new BasicNameValuePair("rid", rid));
        result = DownloadHelper.submitPost(HostUtils.getUrlInsertToken(), out);

        SettingHelper.setValue("registration_id", rid);
        SettingHelper.setValue("token_id", result);
    }

    public static String getRegistrationID(Context context) {
        return SettingHelper.getValue("registration_id", "");
    }

    public static int getTokenId() {
        return SettingHelper.getValue("token_id", 0);
    }

    /**
     * Leaves token_id untouched, so getTokenId still returns the last saved token after the id is
     * cleared.
     */
    static void clearRegistrationId(Context context) {
        SettingHelper.setValue("registration_id", "");
    }
}
