/*
 * Splash screen that shows a spinning progress image while it fetches the update list, then moves
 * on to either the event notice page or the main activity. onResume starts the fetch together with
 * a 10-second timeout. Whichever finishes first calls startNextProcess, whose mProcNext flag lets
 * startNextPage run only once. When the update list reports a new notify event, a second request
 * fetches its details and caches its image first. startNextPage picks the next activity and hands
 * it to mHandler, which starts it and finishes this screen.
 */
package com.norlanix.manping.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norlanix.manping.ManPing;
import com.norlanix.manping.R;
import com.norlanix.manping.services.DownloadService;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.util.ImageHelper;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.util.VersionManager;

import java.io.File;

import org.json.JSONObject;

public class LauncherActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to be called before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.launcher_app);
		// Kept for the download callback, where this would refer to the callback object instead.
		mContext = this;
		
		// Only starts registration in the background; the splash flow does not wait for it.
		checkToken();
		
		mScreenWidth = DisplayHelper.getWidth();
		mScreenHeight = DisplayHelper.getHeight();
		
		// Whole days since the epoch in UTC, at 86,400,000 ms per day, turned into a string so it
		// can be compared with the saved close date.
		mToday = String.valueOf(System.currentTimeMillis() / (24*60*60*1000));
		
		ImageView bgimg = (ImageView) findViewById(R.id.launcher_background);
		if (bgimg != null) {
			ImageHelper.setImage(this, bgimg, R.drawable.bgimg_launcher, false, 2);
		}
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.starting_layout);
		if (ll != null) {
			// Keeps a 480:600 ratio to the screen width, multiplying before dividing so integer
			// math stays exact: a 720-wide screen gives 900.
			int h = mScreenWidth*600/480; 
			ViewGroup.LayoutParams lllp = ll.getLayoutParams();
			if (lllp == null) {
				lllp = new ViewGroup.LayoutParams(mScreenWidth, h);
			} else {
				lllp.height = h;
			}
			ll.setLayoutParams(lllp);
		}
		
		mImageView = (ImageView) findViewById(R.id.iv);
		mImageView.setImageResource(R.drawable.progress1);
		
		mAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
		mAnimation.setFillAfter(true);
		// Restarts and repeats without end, so the image keeps spinning until this activity leaves
		// the screen.
		mAnimation.setRepeatMode(Animation.RESTART);
		mAnimation.setRepeatCount(Animation.INFINITE);
		mImageView.setAnimation(mAnimation);
		mImageView.startAnimation(mAnimation);
		
		return;
	}
	
    private static final int MSG_TIMEOUT = 1;
    private static final int MSG_VERSION_UPDATE_COMPLETED = 2;
    private static final int MSG_VERSION_UPDATE_FAIL = 3;

	@Override
	public void onResume(){
		super.onResume();
		checkNewDatas();
	}

	@Override
	public void onPause(){
		super.onPause();
		// Drops a pending timeout while paused; onResume posts a fresh one along with a new
		// request.
		mHandler.removeCallbacks(mWaitTimeout);
	}

	/**
	 * (初めの行動、)バージョンから最近のデータをダウンロードする。
	 */
    private void checkNewDatas() {
    	// Posted before the request so that a slow or silent server still leads on after 10
    	// seconds.
    	mHandler.postDelayed(mWaitTimeout, 10000);
        DownloadHelper.openUrl(HostUtils.getUrlUpdateList(), new DownloadHelper.JSONCallback() {
            @Override
            public void onComplete(JSONObject data) {
            	// Removed on any reply, a null one included.
            	mHandler.removeCallbacks(mWaitTimeout);
            	
            	VersionManager.initialize(data);
            	
            	if(VersionManager.hasNewestNotifyEvent() ){
                	downloadNewestNotifyEvent();
            	}else{
                	// A null reply counts as a failed update.
                	startNextProcess( data == null ? MSG_VERSION_UPDATE_FAIL : MSG_VERSION_UPDATE_COMPLETED);
            	}
            }
        });
    }

    Animation mAnimation;
    Display mDisplay;
    
    /**
     * Set by the first caller of startNextProcess and never cleared, so a later timeout or
     * callback is ignored.
     */
    private boolean mProcNext = false;

    private Runnable mWaitTimeout = new Runnable() {
        @Override
        public void run() {
    		startNextProcess(MSG_TIMEOUT);
        }
    };

    private void startNextProcess(int state) {
    	if (! mProcNext) {
    		mProcNext = true;
    		startNextPage(state);
    	}
    }

    private void downloadNewestNotifyEvent() {
        DownloadHelper.openUrl(HostUtils.getUrlEventInfo(), new DownloadHelper.JSONCallback() {
            @Override
            public void onComplete(JSONObject data) {
            	VersionManager.setNotifyEvents(data);
            	if (data != null) {
            		// NewStartEventActivity shows the notice from these settings: its image file and
            		// "version{;}image{;}actions".
            		String url = data.optString("url");
            		String path = FileHelper.getCacheImagePath(url);
            		// The settings are written only when the download returns a positive value;
            		// otherwise any notice saved earlier stays as it was.
            		if (DownloadHelper.downloadToDisk(mContext, FileHelper.getRemotePath(url), path) > 0) {
            			SettingHelper.setValue("event_notify_image", path);
            			SettingHelper.setValue("event_notify_infos", data.optString("version") + "{;}" + url + "{;}" + data.optString("infos"));
            		}
            	}
            	
            	// The timeout was already removed in checkNewDatas' callback, so this step waits
            	// as long as the second request takes.
            	startNextProcess( data == null ? MSG_VERSION_UPDATE_FAIL : MSG_VERSION_UPDATE_COMPLETED);
            }
        });
    }

	/**
	 * 画面遷移作業をする Handler
	 */
    private Handler mHandler = new Handler(){
        boolean mWaitComplete = false;
        boolean mDownloadComplete = false;
        Intent mIntent = null; 

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_VERSION_UPDATE_COMPLETED:
            case MSG_TIMEOUT:
            	// Both cases take the next activity's Intent from msg.obj; with a null obj nothing
            	// is started.
            	mIntent = (Intent) msg.obj;
            	break;

            // Shows the connection error and closes the splash screen.
            case MSG_VERSION_UPDATE_FAIL:
            	Toast.makeText(	LauncherActivity.this,
            			getString(R.string.error_connect_fail), Toast.LENGTH_LONG).show();
            	finish();
            	break;
            }

            if (mIntent != null) {
            	CommonUtils.LOGI("mIntent="+mIntent);
                startActivity(mIntent);
                
                finish();
            }
        };
    };

    /**
	 * 最初の項目を準備する。
     */
    private void startNextPage(int state) {
    	
    	CommonUtils.LOGD("start next page enter");

		Intent intent = null;
		Intent nextIntent = null;
		String pre_close_date = SettingHelper.getValue("event_notify_close_date", "");
		
		CommonUtils.LOGD("close date = " + pre_close_date + " today = " + mToday);
		
		intent = getIntent();
		// When launched with this action, the event page is skipped.
		if( intent != null && intent.getAction() != null && getIntent().getAction().equals("com.norlanix.manping.action.MAIN")){
			
		}else{
			boolean show_today = SettingHelper.getValue("key_show_today", false);
			// Skips the event page when it was closed today and key_show_today is off; an empty
			// saved date always shows it.
			if( !pre_close_date.equals("") && pre_close_date.equals( mToday ) && !show_today ){
				
			}else{
				// 広告ページを表示
				nextIntent = new Intent(this, NewStartEventActivity.class);
			}
		}
		
		CommonUtils.LOGI( "updateEvent StartEvent" );
		
		if (nextIntent == null) {
			nextIntent = new Intent(this, ManPing.getMainActivity());
		}
		
		CommonUtils.LOGD("start next page leave");

        // Always sent as MSG_VERSION_UPDATE_COMPLETED whatever state was passed in, so the handler
        // starts nextIntent and finishes.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_VERSION_UPDATE_COMPLETED, nextIntent));
        
        return;
    }
    
    private void checkToken() {
    	File file = new File(CommonUtils.getTokenFilePath());
    	// A missing token file, or a non-file at that path, starts registration through
    	// DownloadService.
    	if (!file.isFile()) {
			DownloadService.start(this, "com.norlanix.manping.action.REGIST_C2DM");
    	}
	}

	private static final String TAG = "ThemePark";
	public static boolean mLog = false;
	public static String mToken = "";
	private Context mContext;
	int mScreenWidth, mScreenHeight;
	String mToday;
	
	ImageView mImageView = null;
	boolean stop = true;
	int mProcessStep = MSG_HANDLE_BOOTUP;
	private static final int MSG_HANDLE_BOOTUP = 100;
	private static final int MSG_HANDLE_INIT_DATA = 101;
	private static final int MSG_HANDLE_LOAD_DATA = 102;
	private static final int MSG_HANDLE_CHECK_HEADAD_DATA = 103;
	private static final int MSG_HANDLE_CHECK_CATEGORY_DATA = 104;
	private static final int MSG_HANDLE_CHECK_OTHER_DATA = 105;
	private static final int MSG_HANDLE_CHECK_FILTER_DATA = 106;
	private static final int MSG_HANDLE_NEXT_PAGE = 107;

	private JSONObject mInitObject = null;
}
