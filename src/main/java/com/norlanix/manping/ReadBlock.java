/*
 * Lets one thread wait until another signals a result or a timeout fires. block marks the reader
 * as waiting and polls every half second until unblock clears the flag. The timeout runnable on
 * the main looper calls unblock(false), and block returns whatever value unblock stored.
 */
package com.norlanix.manping;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.norlanix.manping.util.CommonUtils;

public class ReadBlock 
{
	private static final String TAG = "ReadBlock";
	private volatile boolean mReadWaiting = false;
	private volatile boolean mReadValid = false;
	private Handler mHandler = null;
	public ReadBlock(Context context)
	{
		mHandler = new Handler(context.getMainLooper());
		mReadWaiting = false;
		mReadValid = false;
	}
	public boolean block()
	{
		return block(5);
	}
	/**
	 * The timeout runs on the main looper, so it can only fire when the caller is on another
	 * thread. A duration of 5 posts it 5000 ms ahead; 0 or less waits for unblock alone.
	 */
	public synchronized boolean block(int duration)
	{
		boolean ret = false;
		if(!mReadWaiting)
		{
			mReadValid = false;
			if(duration > 0)
				mHandler.postDelayed(mTimeoutRunnable, duration * 1000);
			CommonUtils.LOGI("block");
			blockWait();
			mHandler.removeCallbacks(mTimeoutRunnable);
			ret = mReadValid;
		}
		return ret;
	}
	public void unblock(boolean ret)
	{	
		mReadValid = ret;
		if(mReadWaiting)
			mReadWaiting = false;
		CommonUtils.LOGI("unblock");
	}
	private void blockWait()
	{
		mReadWaiting = true;
		while(mReadWaiting)
		{
			SystemClock.sleep(500);
		}
	}
	public boolean isBlock()
	{
		return mReadWaiting;
	}
	
	private Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() 
		{
			synchronized(this)
			{
	            if(isBlock())
	            {
	                unblock(false);
	            }
			}
		}
	};
	
	private String mInfos = null;
	public void setMessage(String msg)
	{
	    mInfos = msg;
	}
	public String getMessage()
	{
	    return mInfos;
	}	
}
