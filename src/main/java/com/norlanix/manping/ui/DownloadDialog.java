/*
 * A horizontal progress dialog that downloads a URL to a save path and reports the result. Callers
 * get one from build and set the URL, path, prompt and callback before show. show resets the bar
 * and posts SHOW, and the handler then starts DownloadHelper.downloadToDisk with mCallback.
 * Download events come back as INIT, STEP and COMPLETE messages on the same handler, so the bar is
 * only updated from there. COMPLETE runs the completion callback with the path and a success flag,
 * then dismisses the dialog through DialogManager.
 */
package com.norlanix.manping.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norlanix.manping.data.DialogManager;
import com.norlanix.manping.data.DownloadCallback;
import com.norlanix.manping.util.DownloadHelper;

public class DownloadDialog extends ProgressDialog {
	
    /**
     * Gets the save path and whether the download reported a positive size.
     */
    public interface DownloadCompleteCallBack {
    	void onCompleted(String file, boolean success);
    }
    
    private static final int SHOW		= 0;
    private static final int INIT		= 1;
    private static final int STEP		= 2;
    private static final int COMPLETE	= 3;
    
    private Context mContext = null;
    private String mUrl = null;
    private String mPath = null;
    private DownloadCompleteCallBack mCompleteCallback = null;
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so
     * download callbacks from any thread are handled there.
     */
    private Handler mHandler = new Handler() {
    	@Override
         public void handleMessage(Message msg) {
             switch (msg.what) {
             case SHOW:
            	 // Reads mUrl and mPath only now, so setters called before show take effect.
            	 DownloadHelper.downloadToDisk(mContext, mUrl, mPath, mCallback);
                 break;
             case INIT:
            	 // arg1 carries the total from onStart, which replaces the temporary max of 100
            	 // set in show.
            	 DownloadDialog.this.setMax(msg.arg1);
            	 DownloadDialog.this.setProgress(0);
            	 break;
             case STEP:
            	 DownloadDialog.this.setProgress(msg.arg1);
            	 break;
             case COMPLETE:
            	 // arg1 is 1 only when the reported size is above 0, so a zero-byte result counts
            	 // as a failure.
            	 boolean success = (msg.arg1 == 1) ? true:false;
            	 if (success) {
            		 if (mCompleteCallback != null)
            			 mCompleteCallback.onCompleted(mPath, true);
            	 } else {
            		 if (mCompleteCallback != null)
            			 mCompleteCallback.onCompleted(mPath, false);
            	 }
            	 // Dismissal comes after the callback has run, whether the download succeeded or
            	 // not.
            	 DialogManager.getInstance().dismiss(DownloadDialog.this);
            	 break;
            default:
            	break;
             }
         }
    };
    
    public DownloadDialog(Context context,
    		String url, String path,
    		String prompt, DownloadCompleteCallBack callback) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mContext = context;
        mUrl = url;
        mPath = path;
        mCompleteCallback = callback;
        if (prompt != null)
        	setMessage(prompt);
    }
    
    public static DownloadDialog build(Context context) {
    	// URL, path, prompt and callback all start null, so the caller must set them through the
    	// chained setters; the dialog is also registered with DialogManager, which later dismisses
    	// it.
    	DownloadDialog dialog = new DownloadDialog(DialogManager.getParentContext(context), null, null, null, null);
    	DialogManager.getInstance().add(context, dialog);
    	return dialog;
    }
    
    public DownloadDialog setUrl(String url) {
    	mUrl = url;
    	return this;
    }
    
    public DownloadDialog setPromptString(String text) {
    	setMessage(text);
    	return this;
    }
    
    public DownloadDialog setPromptString(int resId) {
    	// mContext is the constructor's context, which is the parent context when the dialog comes
    	// from build.
    	setMessage(mContext.getString(resId));
    	return this;
    }
    
    public DownloadDialog setSavePath(String path) {
    	mPath = path;
    	return this;
    }
    
    public DownloadDialog setCallback(DownloadCompleteCallBack callback) {
    	mCompleteCallback = callback;
    	return this;
    }
    
    @Override
    public void show() {
    	super.show();
        // Sets placeholder bounds until onStart reports the real total.
        DownloadDialog.this.setMax(100);
        DownloadDialog.this.setProgress(0);
    	mHandler.sendMessage(mHandler.obtainMessage(SHOW));
    }

    DownloadCallback mCallback = new DownloadCallback() {
		@Override
		public void onStart(long total) {
			mHandler.sendMessage(mHandler.obtainMessage(INIT, (int)total, 0));
		}
		@Override
		public void onProgress(long progress) {
			mHandler.sendMessage(mHandler.obtainMessage(STEP, (int)progress, 0));
		}
		@Override
		public void onCompleted(long size) {
			// Maps the size to the success flag that COMPLETE reads: 1 for a positive size, 0
			// otherwise.
			mHandler.sendMessage(mHandler.obtainMessage(COMPLETE, (size > 0) ? 1 : 0, 0));
		}
    };
}
