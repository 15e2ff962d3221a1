/*
 * Acts as the process-wide Application object: it records itself as the singleton on creation,
 * sets up the app's helper managers and tracks activities for later shutdown. Activities register
 * through addActivity and setLastActivity. exit and restart finish every registered activity, and
 * onUpdateActivity forwards data-change keys to the activity set last. Views queued with
 * addDirtyView are refreshed in one pass by cleanDirtyViews through their BaseHolder tags.
 */
package com.norlanix.manping;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DialogManager;
import com.norlanix.manping.data.FileDownloadManager;
import com.norlanix.manping.interfaces.BaseHolder;
import com.norlanix.manping.interfaces.BaseInterface;
import com.norlanix.manping.ui.BaseActivity;
import com.norlanix.manping.ui.BaseActivityImpl;
import com.norlanix.manping.ui.MainActivity;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.util.VersionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ManPing extends Application
{	
	// singleton
	private static ManPing instance;
	private List<Activity> activityList = new LinkedList<Activity>();
	public static boolean mInited = false;
	
	public static ManPing getInstance()
    {
        if (instance == null)
            instance = new ManPing();

        return instance;
    } 
	public static Class<?> getMainActivity()
	{
	    return MainActivity.class;
	}
	public static Context getContext()
	{
		return getInstance().getApplicationContext();
	}
    // class methods
	@Override
	public void onCreate() 
	{
		// Assigned before the helpers below start, so any getInstance call made during their setup
		// returns this object instead of constructing a new one.
		if (instance == null)
			instance = this;
		
		super.onCreate();		
		HostUtils.detectHost(this);
		
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.initialize(this);
		DisplayHelper.initialize(this);
		DataManager.getInstance(this);
		FileDownloadManager.getInstance();
		DialogManager.getInstance();	
		SettingHelper.getInstance();
		VersionManager.getInstance();
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}
    // instance methods
	private Context mContext = null;
	private Activity mLastActivity = null;
	public ManPing()
	{
	}
	
	public void addActivity(Activity activity) 
    {
        activityList.add(activity);
    }
	
	public void setLastActivity(Activity activity)
	{
		mLastActivity = activity;	
	}
	
	public Activity getLastActivity()
	{
		return mLastActivity;
	}
	
	/**
	 * Weak references let queued views be garbage-collected while they wait; a collected view
	 * yields null and is skipped.
	 */
	private ArrayList<WeakReference<View>> dirtyViews = new ArrayList<WeakReference<View>>();
	public void addDirtyView(View v)
	{
		synchronized(dirtyViews)
		{
			if(v != null)
				dirtyViews.add(new WeakReference<View>(v));
		}
	}
	
	public void cleanDirtyViews()
	{
		synchronized(dirtyViews)
		{
			// Drains the queue from the front, so every entry is removed once whether or not it is
			// updated; a view queued twice is updated twice.
			while(dirtyViews.size() > 0)
			{
				WeakReference<View> wrfView = dirtyViews.remove(0);
				View v = wrfView.get();
				if(v != null 
				        && v.getTag() != null
				        && v.getTag() instanceof BaseHolder)
				{
					BaseHolder holder = (BaseHolder)v.getTag();
					holder.update();
				}
			}
		}
	}
	
	/**
	 * Acts only when the last activity is a BaseActivity or BaseFragmentActivity and the key mask is above zero. The
	 * update is posted to that activity's main looper.
	 */
	public void onUpdateActivity(String[] keys)
	{
	    if(mLastActivity != null 
	            && mLastActivity instanceof BaseActivityImpl.ImplInterface)
	    {	        
	        final BaseActivityImpl impl = ((BaseActivityImpl.ImplInterface)mLastActivity).getImpl();
	        // The mask is computed on the calling thread and captured as final. The runnable reads
	        // mLastActivity again when it runs, so if another activity was set in between, the
	        // second call goes to that newer one.
	        final int updatemask = impl.checkCurrentKeys(keys);
	        if(updatemask > 0)
	        {
	            Handler handler = new Handler(mLastActivity.getMainLooper());
	            handler.post(new Runnable() {
	                @Override
	                public void run()
	                {
	                    impl.onUpdateActivity(updatemask);
	                    ((BaseInterface)mLastActivity).onUpdateActivity(updatemask);
	                }
	            });
	        }
	    }
	}
	
	public void exit()
	{
		for (Activity activity : activityList) 
		{
			activity.finish();
        }
		
		CommonUtils.LOGI("exit application!");
		// finish() only asks each activity to close; System.exit ends the process right after,
		// without waiting for their lifecycle callbacks.
		System.exit(0);
	}
	
	public void restart()
	{
		// Handler() binds to the calling thread's looper, so the caller's thread must have one;
		// the activities are finished on a later pass of that loop.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				for (Activity activity : activityList) 
				{
					activity.finish();
		        }		
				
				CommonUtils.LOGD("finish start");
			}
		});
	}
}
