/*
 * Handles WeChat callbacks for this app. The shared WxApiHelper is registered and passed each
 * incoming intent, and it calls back into onReq or onResp. Fetch requests, or an extra_from of 9,
 * open an emoticon picker. Show requests close the screen. Send results end it too, with failed
 * sends falling back to DataHelper.doShare.
 */
package com.norlanix.manping.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.ui.SelectEmoticonActivity;
import com.norlanix.manping.ui.SelectEmoticonRelAppActivity;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DataHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	WxApiHelper mWxHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWxHelper = WxApiHelper.getInstance();
		mWxHelper.register(this);
		mWxHelper.handleIntent(getIntent(), this);

		// extra_from defaults to 3 when absent, so only an explicit 9 opens the picker here; any
		// other value leaves the work to the callbacks.
		int from = getIntent().getIntExtra("extra_from", 3);
		switch (from) {
		case 9:
			goToGetMsg();
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent makes a later getIntent, such as the extras copy in
		// goToGetMsg, read this intent rather than the one that started the activity.
		setIntent(intent);
		mWxHelper.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		CommonUtils.LOGD("onReq req type=" + req.getType());
		switch (req.getType()) {
		case 3: // get message from WeChat
			goToGetMsg();
			break;
		case 4: // show message from WeChat
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		int errCode = resp.errCode;
		CommonUtils.LOGI("onResp errCode=" + errDesc(resp.errCode));
		// Only a failed send falls back to the share held by DataHelper.doShare.
		if (errCode != BaseResp.ErrCode.ERR_OK) {
			DataHelper.doShare(this);
		}
		finish();
	}

	/**
	 * Used only for logging: an unlisted code such as 7 comes back as errCode(7).
	 */
	public String errDesc(int errCode) {
		String result;
		switch (errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "OK";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "USER_CANCEL";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "AUTH_DENIED";
			break;
		default:
			result = "errCode(" + errCode + ")";
			break;
		}

		return result;
	}

	private void goToGetMsg() {
		DataManager.getInstance(this);
		Class<?> cls;
		if (DataManager.checkInstalledEmoticonAppInfos()) {
			cls = SelectEmoticonRelAppActivity.class;
		} else {
			cls = SelectEmoticonActivity.class;
		}
		Intent intent = new Intent(this, cls);
		Intent origintent = this.getIntent();
		// extra_from is rewritten to 3 on the incoming intent before all its extras, WeChat's
		// request data included, are copied, so the picker sees 3 even when this path began with
		// 9.
		origintent.putExtra("extra_from", 3);
		intent.putExtras(origintent);
		startActivity(intent);

		finish();
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		// The request is not read; the activity just logs and closes.
		CommonUtils.LOGD("goToShowMsg unsupported!!!");
		finish();
	}

}
