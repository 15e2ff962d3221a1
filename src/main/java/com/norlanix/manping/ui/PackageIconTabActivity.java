/*
 * Hosts two tabs. The first shows the local grid of EmoticonRelAppGridActivity, and the second
 * shows PackageListActivity for the keys "category,theme". Both tabs receive the "extra_from"
 * value read from the launching intent, or 4 when it is absent. onNewIntent reads that value
 * again, and the first tab is opened when the activity is created.
 */
package com.norlanix.manping.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.norlanix.manping.R;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DataHelper;

public class PackageIconTabActivity extends BaseTabActivity {
	private static final int MSG_INITIALIZE_DATA = 0;
	private static final int MSG_INITIALIZE_DATA_SUCCESS = 1;

    public static final String TAB_SPEC_LOCAL = "content_local";
	
	public static final String TAB_SPEC_CLOUD = "content_cloud";

	private Bundle mBundle = null;
	
	private int mFromWeixin = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The window features are requested before setContentView, since Android rejects feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		setContentView(R.layout.tab_package_icon);				
				
		super.onCreate(savedInstanceState);

		mFromWeixin = getIntent().getIntExtra("extra_from", 4);

		getIntent().getStringExtra("extra_keys");
		handleIntent(getIntent());		
		
		initializeDisplayInfos();

		selectTab(R.id.radio_button0);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		mBundle = intent.getExtras();
		
		// When the intent has no extras, the previous mFromWeixin value is kept.
		if (mBundle != null) {
		
		mFromWeixin = mBundle.getInt("extra_from", 4);
	
		}
		
		CommonUtils.LOGD("From Weixin " + mFromWeixin);	
	
	}
	
	

	private void initializeDisplayInfos() {
	}

	@Override
	protected ViewGroup getContainer() {
		return (ViewGroup) findViewById(R.id.container);
	}

	@Override
	protected void initRadioBtns() {
		initRadioBtn(R.id.radio_button0);
		initRadioBtn(R.id.radio_button1);
	}

	@Override
	public void switchTab(int checkedId) {
		Intent intent;
		switch (checkedId) {
		case R.id.radio_button0:
			intent = initIntent(EmoticonRelAppGridActivity.class);
	   		intent.putExtra("extra_from", mFromWeixin);
			setContainerView("TAB_SPEC_LOCAL", intent);
			break;
	
		case R.id.radio_button1:
			// initialize intent
			intent = initIntent(PackageListActivity.class);
	   		intent.putExtra("extra_from", mFromWeixin);
			
			// These keys tell PackageListActivity which category list to load.
			intent.putExtra("extra_keys", "category,theme");

			// CLEAR_TOP brings back an existing PackageListActivity instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			setContainerView("TAB_SPEC_CLOUD", intent);
			break;

		default:
			break;
		}
	}

	public void onMenuItemClick(View target) {
		// The clicked view's id selects the menu action.
		DataHelper.openMenu(this, target.getId());
	}
}
