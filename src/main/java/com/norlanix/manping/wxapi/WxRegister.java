/*
 * Receives a broadcast and re-registers the shared WeChat handle, creating it without an app id.
 */
package com.norlanix.manping.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WxRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WxApiHelper.getInstance().register(context, true);
    }
}
