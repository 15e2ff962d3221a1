/*
 * Queues remote file downloads and relays their progress and result to the main thread. Each add
 * overload first checks for an existing copy; if one is found, it posts the success callback and
 * queues nothing. Otherwise it wraps the files and a progress target in a DownloadInfos, appends
 * it to the pending list and calls DownloadHelper.startDownloadProgress while fewer than three
 * runs are counted. startProgress drains the pending list in order, keeping each item in the
 * downloading list while DownloadHelper fetches its files. Per-file DownloadItemCallbacks turn
 * download events into messages for the item's Handler, which updates a ProgressBar, a
 * ProgressDialog or a callback.
 */
package com.norlanix.manping.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import com.norlanix.manping.interfaces.ResultCallback;
import com.norlanix.manping.ui.BaseUi;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.FileHelper;

import java.util.ArrayList;

/**
 * Download file process manager
 */
public class FileDownloadManager {
	/**
	 * Created on the first getInstance call; every caller after that shares this one instance and
	 * its lists.
	 */
	private static FileDownloadManager mInstance = null;
	/**
	 * Pending items in first-in, first-out order: pushItem appends at the end and popItem takes
	 * from the front.
	 */
	private ArrayList<DownloadInfos> mDownloadList = null;	//download list
	/**
	 * Items whose files are being fetched by startProgress; getProgress, isFileDownloading and
	 * setProgressObject search it.
	 */
	private ArrayList<DownloadInfos> mDownloadingList = null;	//download running list
	/**
	 * Number of startProgress loops currently active; canAddThread compares it against 3.
	 */
	private int mIsRunning = 0;		//running thread count
	private String mLastDownloadFilePath = null;
	/**
	 * Guards only mLastDownloadFilePath, apart from the monitor on this that guards the lists and
	 * the run count.
	 */
	private Object mFilePathLock = new Object();
	
	/**
	 * Shared counter that each new DownloadInfosHandler increments to take its own token, which is
	 * only used in log output.
	 */
	private int mToken = 0;
	
	public static FileDownloadManager getInstance() {
		if (mInstance == null) {
			mInstance = new FileDownloadManager();
		}
		return mInstance;
	}	
		
	private FileDownloadManager() {
		mDownloadList = new ArrayList<DownloadInfos>();
		mDownloadingList = new ArrayList<DownloadInfos>();
	}
	
	//Check if got cache
	private boolean checkFileExists(Context context, RemoteFileInfo[] fileInfos, Object cb) {
		// Starts true and is cleared by any file that is absent or still downloading, so an empty
		// array counts as present and gets the success callback.
		boolean result = true;
		for (int i=0; i<fileInfos.length; i++) {
			// A file counts as satisfied only if it exists and is not marked downloading. Any
			// other file forces a real download.
			if (!fileInfos[i].exists() || fileInfos[i].downloading()) {
				result = false;
			}
		}
		if (result) {
			// Posted to the main looper so the callback runs on the UI thread wherever add was
			// called; a DownloadCallback receives 1 as the size, a ResultCallback receives 0, the
			// success code the handlers also use.
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					if (cb != null) {
						if (cb instanceof DownloadCallback) {
							((DownloadCallback)cb).onCompleted(1L);
						} else if (cb instanceof ResultCallback) {
							((ResultCallback)cb).onResult(0);
						}
						
					}
				}
			});
		}
		return result;
	}
	
	private boolean checkFileExists(Context context, final RemoteFileInfo fileInfo, final Object cb) {
		boolean result = false;
		// Skips enqueuing when the file exists and is not downloading, unless updateVersion
		// asks for a fresh copy.
		if ((fileInfo.exists() && !fileInfo.downloading()) && !fileInfo.updateVersion()) {
			result = true;
			Handler handler = new Handler(context.getMainLooper());
			// A file whose download is in flight is enqueued again, so its caller's callback is
			// reported by that queued item.
			if (!fileInfo.downloading()) {
				// Unlike the array form, a DownloadCallback here receives the file's own size.
				handler.post(new Runnable() {
					public void run() {
						if (cb != null) {
							if (cb instanceof DownloadCallback) {
								((DownloadCallback)cb).onCompleted(fileInfo.getSize());
							} else if (cb instanceof ResultCallback) {
								((ResultCallback)cb).onResult(0);
							}
							
						}
					}
				});
			}
		}
		return result;
	}
	
	/**
	 * True only while the file belongs to an item in the downloading list; a file still waiting in
	 * the pending list gives false.
	 */
	public boolean isFileDownloading(RemoteFileInfo fileInfo) {
		return getDownloadingItem(fileInfo) != null;
	}
	
	//Add download with RemoteFileInfo and callback
	public void add(Context context, RemoteFileInfo fileInfo, DownloadCallback cb) {
		// A file already present returns here after its success callback is posted, so nothing is
		// queued.
		if (checkFileExists(context, fileInfo, cb)) {
			return;
		}
		DownloadInfos infos = new DownloadInfos(context, fileInfo, cb);
		// Queued before the run check, so with three runs active the item still waits and a
		// running startProgress loop picks it up, since that loop pops until the list is empty.
		pushItem(infos);
		if (canAddThread()) {
			DownloadHelper.startDownloadProgress(context);
		}
	}	
	
	//Add download with RemoteFileInfo, popup text resource and callback
	public void add(Context context, RemoteFileInfo fileInfo, int resId, ResultCallback cb) {
		if (checkFileExists(context, fileInfo, cb)) {
			return;
		}
		// The single file is wrapped in an array; the DownloadInfos constructor shows the popup
		// text at once.
		DownloadInfos infos = new DownloadInfos(context, new RemoteFileInfo[] {fileInfo}, resId, cb);
		pushItem(infos);
		if (canAddThread()) {
			DownloadHelper.startDownloadProgress(context);
		}
	}
	
	//Add download with RemoteFileInfo, progress view and callback
	public void add(Context context, RemoteFileInfo fileInfo, ProgressBar view, ResultCallback cb) {
		if (checkFileExists(context, fileInfo, cb)) {
			return;
		}
		RemoteFileInfo[] fileInfos = new RemoteFileInfo[] {new RemoteFileInfo(fileInfo)};
		DownloadInfos infos = new DownloadInfos(context, fileInfos, view, cb);
		pushItem(infos);
		if (canAddThread()) {
			DownloadHelper.startDownloadProgress(context);
		}
	}
		
	//Add download with url, progress dialog caption and callback
	public void add(Context context, String url, String title, String info, ResultCallback cb) {
		add(context, new RemoteFileInfo(url, 3), title, info, cb);
	}
	
	//Add download with RemoteFileInfo, progress dialog caption and callback
	public void add(Context context, RemoteFileInfo fileInfo, String title, String info, ResultCallback cb) {
		if (checkFileExists(context, fileInfo, cb)) {
			return;
		}
		RemoteFileInfo[] fileInfos = new RemoteFileInfo[] {new RemoteFileInfo(fileInfo)};
		DownloadInfos infos = new DownloadInfos(context, fileInfos, title, info, cb);
		pushItem(infos);
		if (canAddThread()) {
			DownloadHelper.startDownloadProgress(context);
		}
	}
	
	//Add download with RemoteFileInfo, progress dialog and callback
	public void add(Context context, RemoteFileInfo[] fileInfos, ProgressDialog dialog, ResultCallback cb) {
		// Returns early only when every file is present and none is downloading; otherwise the
		// whole array is queued as one item, including files that already exist.
		if (checkFileExists(context, fileInfos, cb)) {
			return;
		}
		DownloadInfos infos = new DownloadInfos(context, fileInfos, dialog, cb);
		pushItem(infos);
		if (canAddThread()) {
			DownloadHelper.startDownloadProgress(context);
		}
	}	
	
	//Pop pending download item
	private DownloadInfos popItem() {
		// All list access is synchronized on this, so two runs cannot remove the same item.
		synchronized(this) {
			DownloadInfos infos = null;
			if (mDownloadList.size() > 0) {
				// Logs the first file's path, so a queued item must hold at least one file.
				CommonUtils.LOGD("popup " + mDownloadList.get(0).mFileInfos[0].getPath());
				infos = mDownloadList.remove(0);
			}
			return infos;
		}
	}
	
	//Push into download item
	private void pushItem(DownloadInfos item) {
		synchronized (this) {
			CommonUtils.LOGD("push " + item.mFileInfos[0].getPath());
			mDownloadList.add(item);
		}
	}
	
	//Add downloading list
	private void addDownloadingItem(DownloadInfos info) {
		synchronized(this) {
			mDownloadingList.add(info);
		}
	}
	
	//Delete downloading item
	private void delDownloadingItem(DownloadInfos info) {
		synchronized(this) {
			// Matches by identity, so only the exact instance that startProgress added is removed.
			for (int i=0; i<mDownloadingList.size(); i++) {
				if (info == mDownloadingList.get(i)) {
					mDownloadingList.remove(i);
				}
			}
		}
	}
	
	//Get downloading item from RemoteFileInfo
	private DownloadInfos getDownloadingItem(RemoteFileInfo info) {
		synchronized(this) {
			CommonUtils.LOGI("mDownloadingList.size()=" + mDownloadingList.size());
			for (int i=0; i<mDownloadingList.size(); i++) {
				// Uses DownloadInfos.equals(RemoteFileInfo), which matches if any file of the item
				// equals info, so a multi-file item is found through any of its files.
				if (mDownloadingList.get(i).equals(info)) {
					return mDownloadingList.get(i);
				}
			}
			return null;
		}
	}
	
	//Get pending item from RemoteFileInfo
	private DownloadInfos getWaitingItem(RemoteFileInfo info) {
		synchronized(this) {
			for (int i=0; i<mDownloadList.size(); i++) {
				if (mDownloadList.get(i).equals(info)) {
					return mDownloadList.get(i);
				}
			}
			return null;
		}
	}
	
	public String getLastFilePath() {
		synchronized (mFilePathLock) {
			return mLastDownloadFilePath;
		}
	}
	
	public String getCacheFilePath(String subdir, String fileName) {
		synchronized (mFilePathLock) {
			String filePath;
			// A subdir starting with / is an absolute base: ("/x", "a.png") gives "/x/a.png".
			// Otherwise the cache path is the base: ("img", "a.png") gives cache + "/img/a.png",
			// and (null, "a.png") gives cache + "/a.png".
			if (subdir != null && subdir.startsWith("/")) {
				filePath = subdir;						
				filePath += "/" + fileName;
			} else {
				filePath = FileHelper.getCachePath();
				if (subdir != null) {
					filePath += "/" + subdir;
				}
				filePath += "/" + fileName;
			}
			return filePath;
		}
	}
	
	private void incRunRefs() {
		synchronized(this) {
			mIsRunning++;
		}
	}
	
	private void decRunRefs() {
		synchronized(this) {
			mIsRunning--;
		}
	}
	
	/**
	 * Only answers whether fewer than three runs are counted and reserves no slot; the count rises
	 * when startProgress itself begins.
	 */
	private boolean canAddThread() {
		synchronized(this) {
			if (mIsRunning < 3) {
				return true;
			}
			return false;
		}
	}
		
	//Main download thread process. Keep fetch pending item until empty.
	public void startProgress() {
		// Counted for the whole drain, so canAddThread sees this run until the pending list is
		// empty.
		incRunRefs();
		while(true) {
			DownloadInfos item = popItem();
			// popItem returns null once the pending list is empty, which ends this run.
			if (item == null) {
				break;
			}
			// Listed as downloading before its first file starts, so getProgress and
			// setProgressObject find it during the fetch.
			addDownloadingItem(item);
			// Files of one item are handled in order, each with its own callback carrying the file
			// index so the handlers can place its progress within the whole item.
			for (int i=0; i<item.mFileInfos.length; i++) {
				DownloadItemCallback cb = new DownloadItemCallback(item, i);
				String filePath;
				// Published under mFilePathLock so getLastFilePath returns the path most recently
				// started by any run.
				synchronized (mFilePathLock) {
					mLastDownloadFilePath = item.mFileInfos[i].getDownloadPath(); 
					filePath = mLastDownloadFilePath;
				}
				// Start, progress and completion come back through cb, which forwards them to the
				// item's Handler.
				DownloadHelper.downloadProgress(item.mFileInfos[i].getUrl(), filePath, cb);
			}
			// Once removed, getProgress no longer finds the item and falls back to whether the
			// file exists.
			delDownloadingItem(item);
		}
		decRunRefs();
	}
	
	private DownloadInfos findItem(RemoteFileInfo fileInfo) {
		DownloadInfos item = getDownloadingItem(fileInfo);
		if (item == null) {
			item = getWaitingItem(fileInfo);
		}
		return item;
	}
	
	/**
	 * Returns the handler's percentage while downloading, 0 while pending, and otherwise 100 if
	 * the file exists or -1 if not; background and DownloadCallback handlers never raise their
	 * progress, so they read 0 throughout.
	 */
	public long getProgress(RemoteFileInfo fileInfo) {
		DownloadInfos item = getDownloadingItem(fileInfo);
		if (item != null) {
			return item.getProgress();
		}
		if (getWaitingItem(fileInfo) != null) {
			return 0;
		}
		return fileInfo.exists() ? 100 : -1;
	}
	
	/**
	 * Lets a new view take over an item that is pending or downloading; a file that is not queued
	 * is ignored.
	 */
	public void setProgressObject(Context context, RemoteFileInfo fileInfo, Object obj, Object cb) {
		DownloadInfos item = findItem(fileInfo);
		if (item != null) {
			item.setProgressObject(context, obj, cb);
		}
	}
	
	/**
	 * Start and progress messages carry their value as a Long in obj; any other message falls back
	 * to arg1.
	 */
	private long getMessageLong(Message msg) {
		if (msg.obj instanceof Long) {
			return (Long)msg.obj;
		}
		return msg.arg1;
	}
	
	//Record each download item
	public class DownloadInfos {
		public static final int MSG_START = 0;
		public static final int MSG_PROGRESS = 1;
		public static final int MSG_COMPLETE = 2;
		
		public Context mContext = null;
		public RemoteFileInfo[] mFileInfos = null;
		/**
		 * Set by the callback constructors; the three constructors without a callback leave it
		 * null, and getProgress and the handle methods use it directly.
		 */
		private DownloadInfosHandler<?, ?> mHandler = null;
		
		//Initialize with id, urls, path and file type
		public DownloadInfos(Context context, int id, String[] urls, String path, int fileType) {
			mContext = context;
			mFileInfos = new RemoteFileInfo[urls.length];
			for (int i=0; i<urls.length; i++) {
				mFileInfos[i] = new RemoteFileInfo(id, urls[i], path, fileType);
			}
		}
		
		//Initialize with RemoteFileInfo
		public DownloadInfos(Context context, RemoteFileInfo fileInfo) {
			mContext = context;
			mFileInfos = new RemoteFileInfo[1];
			mFileInfos[0] = new RemoteFileInfo(fileInfo);
		}
		
		//Initialize with RemoteFileInfo
		public DownloadInfos(Context context, RemoteFileInfo[] fileInfos) {
			mContext = context;
			mFileInfos = new RemoteFileInfo[fileInfos.length];
			for (int i=0; i<fileInfos.length; i++) {
				mFileInfos[i] = new RemoteFileInfo(fileInfos[i]);
			}
		}
		
		//Initialize with RemoteFileInfo, popup text resource and callback
		public DownloadInfos(Context context, RemoteFileInfo[] fileInfos, int resId, ResultCallback cb) {
			this(context, fileInfos);
			// The popup appears as soon as the item is built, before any download starts.
			BaseUi.popupText(context, resId);
			mHandler = new DownloadInfosBackgroundHandler(context, cb);
		}
		
		//Initialize with RemoteFileInfo, progress view and callback
		public DownloadInfos(Context context, RemoteFileInfo[] fileInfos, ProgressBar view, ResultCallback cb) {
			this(context, fileInfos);
			// A max of 100 matches the percentage the handler computes across all files.
			view.setMax(100);
			mHandler = new DownloadInfosProgressBarHandler(context, view, cb);
			mHandler.setFileNum(fileInfos.length);
		}
			
		//Initialize with RemoteFileInfo, progress dialog and callback
		public DownloadInfos(Context context, RemoteFileInfo[] fileInfos, ProgressDialog dialog, ResultCallback cb) {
			this(context, fileInfos);
			dialog.setMax(100);
			// Registered with DialogManager, through which the handler later dismisses it.
			DialogManager.getInstance().add(context, dialog);
			mHandler = new DownloadInfosProgressDialogHandler(context, dialog, cb);
			mHandler.setFileNum(fileInfos.length);
		}
		
		//Initialize with RemoteFileInfo, progress dialog caption and callback
		public DownloadInfos(Context context, RemoteFileInfo[] fileInfos, String title, String info, ResultCallback cb) {
			this(context, fileInfos);
			// Built and shown at once on DialogManager's parent context; its handler keeps a file
			// count of 1, which fits the single-file add that uses this constructor.
			ProgressDialog dialog = new ProgressDialog(DialogManager.getParentContext(context));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setTitle(title);
			dialog.setMessage(info);
			dialog.setMax(100);
			dialog.show();
			DialogManager.getInstance().add(context, dialog);
			mHandler = new DownloadInfosProgressDialogHandler(context, dialog, cb);
		}
		
		//Initialize with RemoteFileInfo, callback, used for callback when download finished
		public DownloadInfos(Context context, RemoteFileInfo fileInfo, DownloadCallback cb) {
			this(context, fileInfo);
			mHandler = new DownloadInfosProgressReportHandler(context, cb);
		}
		
		//Compare with RemoteFileInfo
		public boolean equals(RemoteFileInfo info) {
			for (int i=0; i<mFileInfos.length; i++) {
				if (mFileInfos[i].equals(info)) {
					return true;
				}
			}
			return false;
		}
		
		//Set progress object
		public void setProgressObject(Context context, Object obj, Object cb) {
			synchronized(this) {
				// Handler equals compares the wrapped view by identity, so passing the view
				// already attached changes nothing.
				if (!mHandler.equals(obj)) {
					// A new handler of the same kind takes the new view and callback and inherits
					// size, file count and progress; obj must be a ProgressBar or ProgressDialog
					// to match. Other handler kinds keep the old handler.
					DownloadInfosHandler<?, ?> save = mHandler;
					if (mHandler instanceof DownloadInfosProgressBarHandler) {
						mHandler = new DownloadInfosProgressBarHandler(context, (ProgressBar)obj, (ResultCallback)cb, save);
					} else if (mHandler instanceof DownloadInfosProgressDialogHandler) {
						mHandler = new DownloadInfosProgressDialogHandler(context, (ProgressDialog)obj, (ResultCallback)cb, save);
					}
					// The old handler is closed after the swap; for a dialog this dismisses it if
					// it is showing.
					save.close();
				}
			}
		}
		
		public long getProgress() {
			return mHandler.getProgress();
		}
		
		public void handleStart(long size, int index) {
			// Called on the download thread; arg2 carries the file index and obj the size as a
			// Long, and the message is handled on the main looper.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_START, 0, index, new Long(size)));
		}
		
		public void handleProgress(long prog, int index) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS, 0, index, new Long(prog)));
		}
		
		public void handleComplete(boolean result, int index) {
			// arg1 is 0 for success and -1 for failure, arg2 the file index; there is no obj, so
			// getMessageLong would read arg1.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_COMPLETE, result ? 0 : -1, index));
		}
		
		/**
		 * Base of the per-item handlers; it keeps the size, progress and file count that the
		 * subclasses update from messages.
		 */
		private abstract class DownloadInfosHandler<T, U> extends Handler {
			int mToken = 0;
			long mSize = 0;
			long mProgress = 0;
			int mFileNum = 1;
			int mResult = 0;
			T mObject = null;
			U mCallback = null;
			public DownloadInfosHandler(Context context, T object, U callback) {
				// Bound to the main looper, so handleMessage can touch views whatever thread sent
				// the message.
				super(context.getMainLooper());
				mObject = object;
				mCallback = callback;
				mToken = ++FileDownloadManager.this.mToken;
				CommonUtils.LOGI("Token=" + mToken);
			}
			
			public long getSize() {
				return mSize;
			}
			
			public void setSize(long size) {
				mSize = size;
			}
			
			public void setFileNum(int num) {
				mFileNum = num;
			}
			
			public int getFileNum() {
				return mFileNum;
			}
			
			public long getProgress() {
				return mProgress;
			}
			
			public U getCallback() {
				return mCallback;
			}
			
			public void setCallback(U cb) {
				mCallback = cb;
			}
			
			/**
			 * Means the handler wraps exactly this view; handlers built with no view match only
			 * null.
			 */
			public boolean equals(Object obj) {
				return mObject == obj;
			}
			
			/**
			 * Nothing to release by default; the dialog handler overrides this to dismiss its
			 * dialog.
			 */
			public boolean close() {
				return true;
			}
			
			public abstract void handleMessage(Message message);
		}
		
		private class DownloadInfosProgressBarHandler extends DownloadInfosHandler<ProgressBar, ResultCallback> {
			public DownloadInfosProgressBarHandler(Context context, ProgressBar object, ResultCallback callback) {
				super(context, object, callback);
			}
			
			public DownloadInfosProgressBarHandler(Context context, ProgressBar object, ResultCallback callback, DownloadInfosHandler<?, ?> handler) {
				super(context, object, callback);
				// Copied so a replacement continues from the old handler's state instead of
				// restarting at 0.
				setSize(handler.getSize());
				setFileNum(handler.getFileNum());
				mProgress = handler.getProgress(); //set old progress
			}
			
			public void handleMessage(Message message) {
				if (mObject == null) {
					return;
				}
				switch(message.what) {
				case MSG_START:
					// Size of the current file, which scales its byte count in later progress
					// messages.
					mSize = getMessageLong(message);
					break;
				case MSG_PROGRESS:
					// Each file owns 100/mFileNum points. With 2 files, a 1000-byte file at index
					// 1 and 500 bytes done: ceil(500*100/(1000*2)) = 25, plus 100*1/2 = 50, gives
					// 75.
					int prog = (int)Math.ceil(getMessageLong(message) * 100.0f / ((float) mSize * mFileNum));
					prog += (100 * message.arg2) / mFileNum;
					CommonUtils.LOGI("Progress=" + mProgress);
					// The view is only touched when the whole-number percentage changes.
					if (prog != mProgress) {
						mProgress = prog;
						mObject.setProgress(prog);
					}
					break;
				case MSG_COMPLETE:
					//Only report when the last file is finished
					if (message.arg2 >= (mFileNum - 1)) {
						// The bar passes on the last file's own arg1; earlier files' results are
						// not kept here.
						mObject.setProgress(100);
						if (mCallback != null) {
							mCallback.onResult(message.arg1);
						}
					}
					break;
				default:
					break;
				}
			}
		}
		
		private class DownloadInfosProgressDialogHandler extends DownloadInfosHandler<ProgressDialog, ResultCallback> {
			public DownloadInfosProgressDialogHandler(Context context, ProgressDialog object, ResultCallback callback) {
				super(context, object, callback);
			}
			
			public DownloadInfosProgressDialogHandler(Context context, ProgressDialog object, ResultCallback callback, DownloadInfosHandler<?, ?> handler) {
				super(context, object, callback);
				setSize(handler.getSize());
				setFileNum(handler.getFileNum());
				mProgress = handler.getProgress(); //set old progress
				
				// Carries over a failure already recorded by the old handler so it is still
				// reported at the end.
				mResult = handler.mResult;
				ProgressDialog dialog = (ProgressDialog)(handler.mObject);
				// The new dialog is shown only if the old one was showing, so a dialog that was
				// not showing stays hidden.
				if (dialog.isShowing()) {
					object.show();
				}
			}
			
			/**
			 * Returns true only if it actually dismissed a showing dialog.
			 */
			public boolean close() {
				if (mObject != null && mObject.isShowing()) {
					mObject.dismiss();
					return true;
				}
				return false;
			}
			
			public void handleMessage(Message message) {
				if (mObject == null) {
					return;
				}
				switch(message.what) {
				case MSG_START:
					// Shows the dialog when a file starts if it is not showing yet, such as a
					// dialog passed in before show was called.
					if (!mObject.isShowing()) {
						mObject.show();
					}
					mSize = getMessageLong(message);
					break;
				case MSG_PROGRESS:
					int prog = (int)Math.ceil(getMessageLong(message) * 100.0f / ((float) mSize * mFileNum));
					prog += (100 * message.arg2) / mFileNum;
					CommonUtils.LOGI("Token[" + mToken + "]:Progress=" + prog);
					if (prog != mProgress) {
						mProgress = prog;
						mObject.setProgress(prog);
					}
					break;
				case MSG_COMPLETE:
					// Only the completion of the last file index dismisses the dialog and reports,
					// so a multi-file item gives one result. arg1 is 0 on success and -1 on
					// failure. A failure of any file is kept and reported.
					if (message.arg1 != 0) {
						mResult = message.arg1;
					}
					if (message.arg2 >= (mFileNum - 1)) {
						DialogManager.getInstance().dismiss(mObject);
						if (mCallback != null) {
							mCallback.onResult(mResult);
						}
					}
					break;
				default:
					break;
				}
			}
		}
		
		/**
		 * Used by the popup-text add: it has no view, ignores start and progress, and reports only
		 * completion.
		 */
		private class DownloadInfosBackgroundHandler extends DownloadInfosHandler<Object, ResultCallback> {
			public DownloadInfosBackgroundHandler(Context context, ResultCallback callback) {
				super(context, null, callback);
			}
			
			public void handleMessage(Message message) {
				if (mCallback == null) {
					return;
				}
				switch(message.what) {
				// Reports every completion it receives; the popup-text add queues a single file,
				// so that makes one report.
				case MSG_COMPLETE:
					mCallback.onResult(message.arg1);
					break;
				default:
					break;
				}
			}
		}
		
		//Just used for DownloadCallback
		private class DownloadInfosProgressReportHandler extends DownloadInfosHandler<Object, DownloadCallback> {
			/**
			 * Forwards each event to the DownloadCallback given to add.
			 */
			public DownloadInfosProgressReportHandler(Context context, DownloadCallback callback) {
				super(context, null, callback);
			}
			
			public void handleMessage(Message message) {
				if (mCallback == null) {
					return;
				}
				switch(message.what) {
				case MSG_START:
					mCallback.onStart(getMessageLong(message));
					break;
				case MSG_PROGRESS:
					mCallback.onProgress(getMessageLong(message));
					break;
				case MSG_COMPLETE:
					// On success the file size is passed; on failure arg1 (-1).
					mCallback.onCompleted(message.arg1 == 0 ? mFileInfos[message.arg2].getSize() : message.arg1);
					break;
				default:
					break;
				}
			}
		}
	}
	
	//Report download progress with current download item and file index
	public class DownloadItemCallback implements DownloadCallback {
		private DownloadInfos mInfos = null;
		private int mIndex = 0;
		private long mSize = 0;
		public DownloadItemCallback(DownloadInfos info, int index) {
			mInfos = info;
			mIndex = index;
		}
		
		@Override
		public void onStart(long size) {
			mSize = size;
			mInfos.handleStart(size, mIndex);
		}
		
		@Override
		public void onProgress(long progress) {
			mInfos.handleProgress(progress, mIndex);
		}
		
		@Override
		public void onCompleted(long size) {
			// A size above 0 counts as success and finishes the file with that size; 0 or a
			// negative size counts as failure and deletes the download cache.
			if (size > 0) {
				mInfos.mFileInfos[mIndex].finishDownload(size);
			} else {
				mInfos.mFileInfos[mIndex].deleteDownloadCache();
			}
			mInfos.handleComplete(size > 0, mIndex);
		}
	}
}
