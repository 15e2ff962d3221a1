/*
 * Loads the item list for a data path from DataManager; when nothing is cached, it first runs a
 * chain of DataManager.checkItem calls ("category", "header", "filter", then the path itself) and
 * then reads the list again. The chain is a state machine on this Handler: each step's callback
 * posts the next message, and handleMessage gives the outcome to whichever listener the latest
 * request installed. loadData and loadkData overwrite the shared request fields (listeners, path,
 * list, id), so only one request is tracked at a time. loadkData also blocks a WaitDialog worker
 * until the chain ends.
 */
package com.norlanix.manping.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;

import com.norlanix.manping.R;
import com.norlanix.manping.ui.WaitDialog;
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.widget.PackageNaviIcon;

import java.util.ArrayList;
import java.util.List;

public class DataLoader extends Handler {
	
	Context mContext;
	/**
	 * Caller-supplied list that is cleared, filled in place and handed back through
	 * DataLoadListener; it is null during loadkData requests.
	 */
	ArrayList<ItemBase> mItemList;
	
	public interface DataLoadListener {
		/**
		 * result carries mResult as it stands when the outcome is delivered.
		 */
		public void onDataLoaded(Context context, String path, ArrayList<ItemBase> list, boolean result);
	}
	DataLoadListener mDataLoadListener;
	
	public interface DataLoadResultListener {
		public void onResult(Context context, int id, boolean result);
	}
	DataLoadResultListener mDataCheckListener;
	
	/**
	 * Message codes for the check chain: steps 1 to 5 run in order, 6 reports the outcome, and 7
	 * rereads the list and then falls through into 6.
	 */
	private static final int MSG_INITIALIZE_DATA_1ST = 1;
	private static final int MSG_INITIALIZE_DATA_2ND = 2;
	private static final int MSG_INITIALIZE_DATA_3RD = 3;
	private static final int MSG_INITIALIZE_DATA_4TH = 4;
	private static final int MSG_INITIALIZE_DATA_5TH = 5;
	private static final int MSG_INITIALIZE_DATA_SUCCESS = 6;
	private static final int MSG_INITIALIZE_LOAD_SUCCESS = 7;

	String mCheckPath;
	int mIntArg;
	/**
	 * Cleared by the success step so the loadkData worker leaves its polling loop; volatile so
	 * that write is seen by the polling thread.
	 */
	volatile boolean mWaiting;
	/**
	 * Each check callback overwrites this value, so the reported result is that of the last check
	 * that ran, not a combination of all of them.
	 */
	boolean mResult;
	
	WaitDialog mWaitDialog;
	
	public DataLoader(Context context) {
		// The no-argument Handler constructor binds to the looper of the thread that creates the
		// loader, so every chain step and listener call runs on that thread.
		super();
		mWaiting = false;
		mResult = false;
		mWaitDialog = null;
		mContext = context;
		HostUtils.detectHost(mContext);
	}
	
	public void loadData(String path, ArrayList<ItemBase> list, DataLoadListener listener) {
		final DataManager dm = DataManager.getInstance(mContext);
		boolean no_check = true;
		mDataLoadListener = listener;
		mDataCheckListener = null;
		mCheckPath = path;
		mItemList = list;
		// The list is cleared before the lookup, so on a cache miss the listener receives it empty
		// unless step 7 finds items for the path.
		mItemList.clear();
		if (dm != null) {
			final ArrayList<ItemBase> items = DataManager.getListItems(path);
			if (items != null) {
				mItemList.addAll(items);
				no_check = false;
			}
		}
		// no_check stays true when the manager is missing or has no items for the path, and then
		// the full chain runs; otherwise the cached copy is reported at once through the success
		// message.
		if (no_check)
			sendEmptyMessage(MSG_INITIALIZE_DATA_1ST);
		else
			sendEmptyMessage(MSG_INITIALIZE_DATA_SUCCESS);
	}

	/**
	 * Runs the chain without a path: at the filter step mCheckPath is null, so the chain ends with
	 * the success message and reports through DataLoadResultListener with the given id.
	 */
	public void loadkData(final int id, DataLoadResultListener listener) {
		mDataCheckListener = listener;
		mDataLoadListener = null;
		mIntArg = id;
		mCheckPath = null;
		mItemList = null;
		mWaitDialog = WaitDialog.build(mContext).setPromptString(R.string.load_url).setCallBack(new WaitDialog.WaitCallBack() {
			@Override
			public boolean doWork(Context context, Object arg0, Object arg1) {
				// Raised before the first message is posted, because the success step clears it;
				// if the order were reversed, the flag could be set after success and the loop
				// below would never exit.
				mWaiting = true;
				// When checkDataManager reports true, the whole check chain is skipped and true is
				// reported.
				if (DataManager.checkDataManager()) {
					mResult = true;
					sendEmptyMessage(MSG_INITIALIZE_DATA_SUCCESS);
				} else
					sendEmptyMessage(MSG_INITIALIZE_DATA_1ST);
				// Polls every 100 ms until the success step clears mWaiting; an interrupt is
				// ignored and polling goes on. The worker then returns mResult as the last check
				// left it.
				while (mWaiting) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				return mResult;
			}			
			@Override
			public void doFinal(Context context, Object arg0, Object arg1,
					boolean bSuccess) {
			}
		});
		mWaitDialog.delayShow();
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_INITIALIZE_DATA_1ST:
			DataManager.checkItem(mContext, "category", new DataManager.DataCallback() {
				@Override
				public void onResult(Context context, Object arg0, boolean result) {
					mResult = result;
					sendEmptyMessage(MSG_INITIALIZE_DATA_2ND);
				}
			});
			break;

		case MSG_INITIALIZE_DATA_2ND:
			DataManager.checkItem(mContext, "header", new DataManager.DataCallback() {
				@Override
				public void onResult(Context context, Object arg0, boolean result) {
					mResult = result;
					sendEmptyMessage(MSG_INITIALIZE_DATA_3RD);
				}
			});			
			break;

		case MSG_INITIALIZE_DATA_3RD:
			// This step performs no check and only forwards to the fourth.
			sendEmptyMessage(MSG_INITIALIZE_DATA_4TH);
			break;

		case MSG_INITIALIZE_DATA_4TH:
			DataManager.checkItem(mContext, "filter", new DataManager.DataCallback() {
				@Override
				public void onResult(Context context, Object arg0, boolean result) {
					mResult = result;
					// With no path (loadkData requests) the chain stops after the filter check;
					// with a path, the path itself is checked next.
					if (mCheckPath == null)
						sendEmptyMessage(MSG_INITIALIZE_DATA_SUCCESS);
					else
						sendEmptyMessage(MSG_INITIALIZE_DATA_5TH);
				}
			});

			break;

		case MSG_INITIALIZE_DATA_5TH:
			DataManager.checkItem(mContext, mCheckPath, new DataManager.DataCallback() {
				@Override
				public void onResult(Context context, Object arg0, boolean result) {
					mResult = result;
					sendEmptyMessage(MSG_INITIALIZE_LOAD_SUCCESS);
				}
			});
			break;

		case MSG_INITIALIZE_LOAD_SUCCESS:
			DataManager.getInstance(mContext);
			// After the path check the items are read again; a null result leaves the list as
			// loadData cleared it.
			final ArrayList<ItemBase> items = DataManager.getListItems(mCheckPath);
			if (items != null) {
				mItemList.addAll(items);
			}

		// Reached both directly and by fall-through from step 7, which has no break.
		case MSG_INITIALIZE_DATA_SUCCESS:
			if (mDataLoadListener != null)
				mDataLoadListener.onDataLoaded(mContext, mCheckPath, mItemList, mResult);
			if (mDataCheckListener != null)
				mDataCheckListener.onResult(mContext, mIntArg, mResult);
			// Releases the loadkData worker before its dialog is cancelled.
			mWaiting = false;
			if (mWaitDialog != null) {
				mWaitDialog.cancel();
			}
			break;
		}
	}
	
	/**
	 * Builds one icon view for each activity that answers the share-emoticons action (used by the
	 * emoticon browser). The context must be an Activity, because its inflater is used.
	 */
	public static ArrayList<PackageNaviIcon> getInstalledAppInfos(Context context) {
		// The intent carries only this action, so any activity declaring it in an intent filter is
		// matched.
		final Intent mainIntent = new Intent();
		mainIntent.setAction("com.norlanix.manping.action.SHARE_EMOTICONS");
		final PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
		PackageNaviIcon item = null;
		ArrayList<PackageNaviIcon> items = new ArrayList<PackageNaviIcon>();
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		for (ResolveInfo ri : list) {
			Drawable drawable = ri.loadIcon(pm);
			// Inflated with no parent, so each icon view is detached and can be added to any
			// container.
			item = (PackageNaviIcon)inflater.inflate(com.norlanix.manping.R.layout.package_navi_item, null);
			item.setNaviInfo(ri.activityInfo.packageName, drawable, null);
			items.add(item);
		}
		return items;
	}

	/**
	 * Returns one entry per ".apk" or ".zip" path, in order; other paths are skipped. A null array
	 * gives an empty list.
	 */
	public static ArrayList<PackageNaviIcon> getUninstalledAppInfos(Context context, String[] paths) {
		ArrayList<PackageNaviIcon> items = new ArrayList<PackageNaviIcon>();
		final PackageManager pm = context.getPackageManager();
		PackageNaviIcon item;
		if (paths == null)
			return items;
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		for (int i = 0; i < paths.length; i++) {
			item = null;
			// endsWith is case-sensitive, so a path ending in ".APK" is skipped. The boolean
			// passed to setNaviInfo is true for .apk paths and false for .zip paths.
			if (paths[i].endsWith(".apk")) {
				item = (PackageNaviIcon)inflater.inflate(com.norlanix.manping.R.layout.package_navi_item, null);				
				item.setNaviInfo(paths[i], true);
			} else if (paths[i].endsWith(".zip")) {
				item = (PackageNaviIcon)inflater.inflate(com.norlanix.manping.R.layout.package_navi_item, null);				
				item.setNaviInfo(paths[i], false);
			}
			if (item != null)
				items.add(item);
		}
		return items;
	}

}
