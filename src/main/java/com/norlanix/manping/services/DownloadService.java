/*
 * A sticky background service that sends every start intent to its main-thread Handler, which
 * dispatches on the action string. By action, it waits for files from the system DownloadManager,
 * runs version-list updates and download-progress workers on threads, batches hit and download
 * count reports to the server, or exits. mState is a bit mask shared by the handler and worker
 * threads through synchronized setState, unsetState and checkState. Workers clear their own bit
 * and post HANDLE_CHECK_STATE, so the service stops itself only when STATE_EXIT is the sole bit
 * left. Completed downloads arrive through a dynamically registered receiver, are looked up by id
 * and handed to the package installer.
 */
package com.norlanix.manping.services;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.norlanix.manping.GCMHelper;
import com.norlanix.manping.R;
import com.norlanix.manping.data.FileDownloadManager;
import com.norlanix.manping.database.DbUtils;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.util.StringHelper;
import com.norlanix.manping.util.VersionManager;
import com.norlanix.manping.wxapi.WxApiHelper;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import junit.framework.Assert;

@SuppressLint("NewApi")
public class DownloadService extends Service {
	private static final String TAG = "ManPing";

	private static final int STATE_IDLE = 0;
	
	private static final int STATE_DOWNLOAD_LIST = 1;
	
	/**
	 * Each of the three progress slots is its own bit, so at most three
	 * HandleDownloadProgressRunnable threads run at once.
	 */
	private static final int STATE_DOWNLOAD_FILES0 = 2;
	private static final int STATE_DOWNLOAD_FILES1 = 4;
	private static final int STATE_DOWNLOAD_FILES2 = 8;
	
	/**
	 * handleState compares mState to this value exactly, so exit waits until every other bit is
	 * cleared. For example, with FILES0 running, mState is 4098 and nothing happens; after the
	 * worker unsets 2, mState is 4096 and the service stops.
	 */
	private static final int STATE_EXIT      = 4096;

	private static final int HANDLE_DOWNLOAD_COMPLETED 	= 1;
	private static final int HANDLE_MARK_ROW_DELETED 	= 2;
	private static final int HANDLE_RETRY_DOWNLOAD 		= 3;
	private static final int HANDLE_START_INTENT 		= 4;
	private static final int HANDLE_CHECK_STATE 		= 5;
	
	
	/**
	 * Stays null when the platform lacks the DownloadManager class; handleDownloadComplete then
	 * does nothing.
	 */
	private static DownloadManager mDownloadManager = null;
	/**
	 * Holds the names of files awaited from DownloadManager; the completion receiver stays
	 * registered while this list is non-empty.
	 */
	private ArrayList<String> mDownloadFiles = new ArrayList<String>();
	private DownloadCompleteReceiver mDownloadReceiver = null;
		
	/**
	 * Set once by handleState; the count worker loop, the progress runnables and the check-update
	 * runnable all stop when they see it.
	 */
	private boolean mExiting = false;
	private int mState = STATE_IDLE;
	/**
	 * Remembers a DOWNLOAD_ITEM_ICONS request that arrived while the version list was still
	 * downloading; UPDATE_VERSION_COMPLETED consumes it.
	 */
	private int mWaitState = 0;

	private DowncountGrower mDowncountGrower = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		try {
			// Catching NoClassDefFoundError lets the service run on platforms without
			// DownloadManager.
			mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		}
		catch (java.lang.NoClassDefFoundError e) {
			CommonUtils.LOGD("Download Service is not support.");
		}
		
		mDowncountGrower = new DowncountGrower();
		
		// GCM and WX setup run on the handler 500 ms after creation, not inside onCreate.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initializeGCM();
				
				initializeWX();
			}
		}, 500);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CommonUtils.LOGI("intent=" + intent);
		// Every start intent is queued, so handleCommand runs on the main thread in arrival order;
		// a null intent from a sticky restart is skipped there.
		mHandler.sendMessage(mHandler.obtainMessage(HANDLE_START_INTENT, intent));

		return START_STICKY;	// service가 무조건 살아있을수 있도록 한다.
	}

	/**
	 * checkDevice and checkManifest throw when the device or manifest does not qualify. With an
	 * empty registration id it registers; otherwise the existing id is sent by GCMHelper on a new
	 * thread.
	 */
	private void initializeGCM() {
		try {			
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(this);
			
			GCMRegistrar.checkManifest(this);

			final String regId = GCMRegistrar.getRegistrationId(this);

			if (regId.equals(""))
			{

				// Automatically registers application on startup.
				GCMRegistrar.register(this, GCMHelper.SENDER_ID);
			}
			else
			{

				// Device is already registered on GCM.
				Log.v(TAG, "Already registered");

				new Thread(new Runnable() {
					public void run() {
						GCMHelper.setRegistraionID(DownloadService.this, regId);
					}
				}).start();
			}
		}
		catch (Exception e) {
			// A failure in any GCM step starts the one-minute check loop instead.
			postCheckUpdateInitiative();
		}
	}
	
	private void initializeWX() {
		WxApiHelper.getInstance().register(this);
	}
	
	public static void start(Context context, String action)
	{
		start(context, action, null);
	}
	
	/**
	 * A single value goes under "extra_keys", which is the extra DOWNLOAD_BY_KEY reads.
	 */
	public static void start(Context context, String action, String key)
	{		
		start(context, action, "extra_keys", key);
	}
	
	public static void start(Context context, String action, String key, String value)
	{		
		start(context, action, new String[]{key}, new String[]{value});
	}

	/**
	 * Pairs keys with values up to the shorter array's length; with two keys and one value, only
	 * the first pair is put.
	 */
	public static void start(Context context, String action, String[] keys, String[] values)
	{
		Intent intent = new Intent(context, DownloadService.class);
		
		intent.setAction(action);
		
		for (int i = 0; i < keys.length && i < values.length; i++)
			intent.putExtra(keys[i], values[i]);
				
		context.startService(intent);		
	}
	
	/**
	 * For int extras such as the extra_id read by HITCOUNT_GROW and DOWNCOUNT_GROW.
	 */
	public static void start(Context context, String action, String key, int value)
	{
		Intent intent = new Intent(context, DownloadService.class);
		
		intent.setAction(action);
		
		intent.putExtra(key, value);
				
		context.startService(intent);		
	}
		
	/**
	 * The null check keeps repeated WAIT_DOWNLOAD_COMPLETED requests from registering a second
	 * receiver.
	 */
	private void DownloadCompleteReceiverRegister() {
		if (mDownloadReceiver == null) {
			mDownloadReceiver = new DownloadCompleteReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			registerReceiver(mDownloadReceiver, filter);
		}
	}
	
	private void DownloadCompleteReceiverUnregister() {
		if (mDownloadReceiver != null)
			unregisterReceiver(mDownloadReceiver);
		// The field is cleared so the next wait request registers a fresh receiver.
		mDownloadReceiver = null;
	}
		
	private void sendCheckState() {
		mHandler.sendEmptyMessage(HANDLE_CHECK_STATE);
	}
	
	private void postCheckUpdateInitiative() {
		// Schedules the check 60,000 ms, one minute, later.
		mHandler.postDelayed(new HandleCheckUpdateRunnable(), 1000 * 60);
	}
	
	private synchronized void setState(int s) {
		mState |= s;
	}
	
	private synchronized void unsetState(int s) {
		mState &= ~s;
	}
	
	/**
	 * True only when every bit of s is set. For example, with mState 2, checkState(2|4|8) gives 2
	 * != 14, so false.
	 */
	private synchronized boolean checkState(int s) {
		return s == (mState & s);
	}
	
	private void handleState() {
		if (mState == STATE_EXIT) {
			mExiting = true;

			stopSelf();
		}
	}
	
	private void handleCommand(Intent intent) {
		
		if (intent != null) {
			
            if (intent.getAction().equals("com.norlanix.manping.action.WAIT_DOWNLOAD_COMPLETED")) {
    			DownloadCompleteReceiverRegister();
    			// This name is later compared with the file name of the download's local URI.
    			mDownloadFiles.add(intent.getStringExtra("extra_filename"));
            }
            else if (intent.getAction().equals("UPDATE_VERSION")) {
            	// The bit is set on the handler thread before the thread starts, so a
            	// DOWNLOAD_ITEM_ICONS request arriving meanwhile is deferred.
            	setState(STATE_DOWNLOAD_LIST);

            	new Thread(mHandleUpdateVersionListRunnable).start();
            }
            else if (intent.getAction().equals("UPDATE_VERSION_COMPLETED")) {
    			// Clearing the bit first lets the following state check proceed to exit if it was
    			// requested.
    			unsetState(STATE_DOWNLOAD_LIST);
            	if (mWaitState == STATE_DOWNLOAD_LIST) {
            		mWaitState = 0;
            		mHandler.post(mHandleDownloadItemIconsRunnable);
            	}
            	
            	sendCheckState();
            }
            else if (intent.getAction().equals("DOWNLOAD_ITEM_ICONS")) {	
            	if (checkState(STATE_DOWNLOAD_LIST))
            		mWaitState = STATE_DOWNLOAD_LIST;
            	else
            		mHandler.post(mHandleDownloadItemIconsRunnable);
            }
            else if (intent.getAction().equals("DOWNLOAD_VERSION_FILE_BACKGROUND")) {
            	Assert.assertFalse(false);
            }
            else if (intent.getAction().equals("com.norlanix.manping.action.REGIST_C2DM")) {
            	
            }
            else if (intent.getAction().equals("DOWNLOAD_BY_KEY")) {
            	mHandler.post(new HandleDownloadQueryItemRunnable(intent.getStringExtra("extra_keys")));
            }
            else if (intent.getAction().equals("DOWNLOAD_PROGRESS")) {	
            	// Runs only when at least one slot is free, and claims the lowest free bit before
            	// starting its thread. For example, with mState 2, slot 4 is taken and mState
            	// becomes 6.
            	if (!checkState(STATE_DOWNLOAD_FILES0|STATE_DOWNLOAD_FILES1|STATE_DOWNLOAD_FILES2)) {
            		
            		int[] states = { STATE_DOWNLOAD_FILES0, STATE_DOWNLOAD_FILES1, STATE_DOWNLOAD_FILES2 };
            		
            		for (int i = 0; i < states.length; i++) {
            			if (!checkState(states[i])) {
                    		setState(states[i]);
                    		
            				new Thread( new HandleDownloadProgressRunnable(states[i])).start();       		
            				break;
            			}
            		}
            	}
            }
            else if (intent.getAction().equals("DOWNLOAD_BACKGROUND")) {            		
            }
            else if (intent.getAction().equals("HITCOUNT_GROW")) {
            	// The default of 0 is ignored by appendId.
            	int id = intent.getIntExtra("extra_id", 0);
            	
            	mDowncountGrower.appendId(id);
            }
            else if (intent.getAction().equals("DOWNCOUNT_GROW")) {
            	int id = intent.getIntExtra("extra_id", 0);
            	
            	mDowncountGrower.appendId(id, DowncountGrower.GrowItem.GROW_TYPE_DOWNLOAD);
            }
            else if (intent.getAction().equals("SERVICE_EXIT")) {
            	// The exit request only takes effect once every other state bit has been cleared.
            	setState(STATE_EXIT);
            	sendCheckState();
            }
		}
	}
	
	/**
	 * Created with the service, so messages run on the looper of the thread that built it.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
            case HANDLE_DOWNLOAD_COMPLETED:
            	handleDownloadComplete(msg.arg1);
            	break;

            case HANDLE_CHECK_STATE:
            	handleState();
            	break;
            	
            case HANDLE_START_INTENT:
            	handleCommand((Intent)msg.obj);
            	break;
            	
            default:
            	break;
			}
		}
	};
	
	/**
	 * Queues (type, id) pairs and runs at most one worker thread at a time to drain them. The
	 * worker batches ids of the same type into one comma-separated request.
	 */
	private class DowncountGrower {

		boolean mIsRunning = false;
		ArrayList<GrowItem> mGrowIdList = new ArrayList<GrowItem>();
		
		public DowncountGrower() {
			mIsRunning = false;
		}
		
		/**
		 * Ids added here are hit-type; an id of 0 is dropped. Adding and starting the worker
		 * happen under the same lock the worker uses.
		 */
		public void appendId(int id) {
			if (id != 0)
				synchronized(this) {
					mGrowIdList.add(new GrowItem(GrowItem.GROW_TYPE_HIT, id));
					
					if (!mIsRunning)
						threadRun();
				}
		}

		public void appendId(int id, int type) {
			if (id != 0)
				synchronized(this) {
					mGrowIdList.add(new GrowItem(type, id));

					if (!mIsRunning)
						threadRun();
				}
		}
		
		public boolean isRunning() {
			return mIsRunning;
		}
		
		private void threadRun() {
			// Set before the thread starts, so an appendId arriving before run() cannot start a
			// second worker.
			mIsRunning = true;
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					mIsRunning = true;
					// Each time an item is taken from the list, ids is reset to that item's id.
					String ids = "";
					
					while (!mExiting) {
						GrowItem growitem = null;

						synchronized(DowncountGrower.this) {
							if (mGrowIdList.size() > 0) {
								// 최근의 데터 가져옴
								growitem = mGrowIdList.remove(mGrowIdList.size() - 1);
								// For example, with [hit 5, down 7, hit 9], hit 9 is taken, the
								// backward scan adds hit 5 to give "9,5", and [down 7] is left for
								// the next pass.
								ids = String.valueOf(growitem.getId());

								// 같은 타입의 ID를 모두 모음
								for (int i = mGrowIdList.size() - 1 ; i >= 0; i--) {
									if (mGrowIdList.get(i).getType() == growitem.getType()) {
										ids += "," + mGrowIdList.get(i).getId();
										mGrowIdList.remove(i);
									}
								}
							}
							else
								mIsRunning = false;
						}
						
						// An empty list leaves growitem null, so the loop exits; mIsRunning was
						// already cleared under the lock.
						if (!ids.equals("") && growitem != null) {
							DownloadHelper.getStringFromURL(StringHelper.appendURI(growitem.getUrl(), "ids", ids));

							synchronized(DowncountGrower.this) {
								// Clearing the flag under the lock appendId takes means a later
								// appendId sees no worker and starts a new one.
								if (mGrowIdList.size() == 0) {
									mIsRunning = false;
									break;
								}
							}
						}
						else
							break;
						
						if (!mIsRunning)
							break;
						
						CommonUtils.LOGI("update downcount with ids=" + ids); 
					}
				}
			}, "DowncountGrowThread");
			
			thread.start();	
		}

		public class GrowItem {
			public static final int GROW_TYPE_HIT = 0;
			public static final int GROW_TYPE_DOWNLOAD = 1;
			
			private int type;
			private int id;
			
			public GrowItem(int t, int i) {
				type = t;
				id = i;
			}

			public int getId() {
				return id;
			}
			
			public int getType() {
				return type;
			}
			
			public String getUrl() {
				// The type picks which server URL receives the id batch.
				return (type == GROW_TYPE_DOWNLOAD)? CommonUtils.getDownCountGrowUrl() : CommonUtils.getHitCountGrowUrl();
			}
		}		
	}

	/**
	 * Runs on the main thread and only forwards the download id to the handler.
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		
    		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
    			
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);				
				CommonUtils.LOGI("download complete! id : " + downId);
				
				if (downId != -1)
					mHandler.sendMessage(mHandler.obtainMessage(HANDLE_DOWNLOAD_COMPLETED, (int)downId, 0));
				Toast.makeText(context, intent.getAction() + "id : " + downId, Toast.LENGTH_SHORT).show();
    		}
    	}
    }
	
	/**
	 * Looks up the download by id. On success, it removes the first matching name from the wait
	 * list, unregisters the receiver once the list is empty, then opens and installs the file. Any
	 * other status shows a failure toast, and an empty cursor does nothing.
	 */
	private void handleDownloadComplete(int downId) {
		if (mDownloadManager != null) {

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downId);
			
			Cursor c = mDownloadManager.query(query);

			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			    int status = DbUtils.getInt(c, columnIndex);

			    if (DownloadManager.STATUS_SUCCESSFUL == status) {

			    	String uriString = DbUtils.getString(c, DownloadManager.COLUMN_LOCAL_URI);
			    	
			    	String filePath = Uri.parse(uriString).getPath();
			    	
			    	String fileName = FileHelper.getFileName(filePath);
			    	
			    	// Only the first match is removed, so each duplicate name needs its own
			    	// completion.
			    	for (int i = 0; i < mDownloadFiles.size(); i++)			    		
				    	if (mDownloadFiles.get(i).equals(fileName)) {
				    		mDownloadFiles.remove(i);
				    		break;
				    	}
				    
			    	if (mDownloadFiles.size() == 0)
			    		DownloadCompleteReceiverUnregister();
			    	
				    openCurrentDownload(c);
			    } else {
			    	Toast.makeText(this, R.string.download_fail, 1).show();
			    }
			}
			c.close();
		}
	}
    
	private void openCurrentDownload(Cursor cursor) {
		
		Uri localUri = Uri.parse(DbUtils.getString(cursor, DownloadManager.COLUMN_LOCAL_URI));
		try {
			// Opening and closing a descriptor confirms the file can be read.
			// FileNotFoundException aborts the install; any other IOException is ignored and the
			// install goes on.
			getContentResolver().openFileDescriptor(localUri, "r").close();
		} catch (FileNotFoundException exc) {

			CommonUtils.LOGD("Failed to open download " + DbUtils.getLong(cursor, DownloadManager.COLUMN_ID) + exc);
			return;
			
		} catch (IOException e) {
			
		}

		try {
			System.out.println("mimetype=" + DbUtils.getString(cursor, DownloadManager.COLUMN_MEDIA_TYPE));
			
			DataHelper.installPackage(this, localUri.getPath());
			
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, R.string.download_no_application_title, Toast.LENGTH_LONG).show();
		}
	}
	
	private void growDowncount() {
	}
	
	/**
	 * Re-posts itself every minute until mExiting is set.
	 */
	private class HandleCheckUpdateRunnable implements Runnable {

		public HandleCheckUpdateRunnable() {
		}
		
		@Override
		public void run() {
			
			if (!mExiting)
			if (!mExiting)
				postCheckUpdateInitiative();
		}
	}
	
	private class HandleDownloadQueryItemRunnable implements Runnable {
		private String mKey = null;

		public HandleDownloadQueryItemRunnable(String key) {
			mKey = key;
		}
		
		@Override
		public void run() {
			
            CommonUtils.LOGI("Key " + mKey + " is ready.");
		}
	};

	/**
	 * Overwrites the token file with the token, then POSTs "token=<token>" as UTF-8 to the
	 * insert-token URL. A failure in either step is printed and the other step still runs. Both
	 * steps do blocking file and network I/O on the calling thread.
	 */
	public void modifyToken(String token)
	{		
		try
		{
			CommonUtils.LOGI("modifyToken");
			File file = new File(CommonUtils.getTokenFilePath());
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			try {
				out.write(token);
				
				CommonUtils.LOGI("token written");
			} finally {
				out.close();
			}
		}
		catch (FileNotFoundException e) { e.printStackTrace(); }
		catch (IOException e) { e.printStackTrace(); }
		
		try
		{
			StringBuffer postData = new StringBuffer();
			postData.append("token=").append(token);
	        byte[] data = postData.toString().getBytes("UTF-8");
	        
			URL url = new URL(HostUtils.getUrlInsertToken());
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        try {
	        	conn.setDoOutput(true);
	        	conn.setUseCaches(false);
	        	conn.setRequestMethod("POST");
	        	OutputStream outStream = conn.getOutputStream();
	        	outStream.write(data);
	        	outStream.close();
	        	// Opening the response stream makes the request complete, and an HTTP error status
	        	// surfaces as an IOException.
	        	conn.getInputStream().close();
	        } finally {
	        	conn.disconnect();
	        }
	        
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Runnable mHandleDownloadItemIconsRunnable = new Runnable() {
		@Override
		public void run() {
		}
		
	};
	
	private Runnable mHandleUpdateVersionListRunnable = new Runnable() {
		// The same runnable object is reused, so only the first UPDATE_VERSION in this service
		// instance passes true.
		private boolean mFirstBoot = true;
		
		@Override
		public void run() {
			
				VersionManager.doUpdateProcess(mFirstBoot);
				mFirstBoot = false;
		}		
	};
	
	/**
	 * Its mState holds this worker's slot bit, not the service-wide mask.
	 */
	private class HandleDownloadProgressRunnable implements Runnable {
		int mState = 0;
		
		public HandleDownloadProgressRunnable(int state) {		
			mState = state;
		}

		@Override
		public void run() {	
			if (!mExiting) {
				
				SystemClock.sleep(100);
								
				FileDownloadManager.getInstance().startProgress();
		
				// Frees the slot, then asks the handler to re-check whether exit can proceed.
				unsetState(mState);
				
				sendCheckState();
			}
		}
	};
}
