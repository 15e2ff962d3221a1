/*
 * Opens categories picked from a list after checking, behind a wait dialog, that their data is
 * available. open first tries the category's extended commands; otherwise it checks the category
 * key and opens the list only when the check reports found. openCategory(key, type) checks a
 * series of keys one after another through a callback that issues the next check, then opens the
 * page. getParentKey prefixes keys with an optional parent key.
 */
package com.norlanix.manping.ui;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.ResourceManager;

public class CategoryOnClickListener implements AdapterView.OnItemClickListener {
	private Context mContext;
	/**
	 * Optional key prefix; when it is null, keys are used unchanged.
	 */
	private String mParentKey = null;
	private WaitDialog mWaitDialog = null;
	// State for checking several keys one after another
	private int mIndex = 0;
	private DataManager.DataCallback mCallback = null;
	/**
	 * Declared volatile because the callback clears it while doWork polls it, so the poll must see
	 * the write.
	 */
	private volatile boolean mWaiting = false;
	
	public CategoryOnClickListener(Context context) {
		this(context, null);
	}
	
	public CategoryOnClickListener(Context context, String parentKey) {
		mContext = context;
		mParentKey = parentKey;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		open((Category)adapter.getItemAtPosition(position));
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public String getParentKey(String key) {
		// Example: with parent "category", the key "iconpack" becomes "category,iconpack", while
		// "category,iconpack" is kept as is because it already starts with the parent.
		if (mParentKey == null || key.startsWith(mParentKey))
			return key;
		else
			return mParentKey + "," + key;
	}
	
	public void open(final Category category) {
    	if (category == null)
    		return;
    	
    	CommonUtils.LOGI("CategoryOnClickListener", "checkItem");
    	final DataManager.DataCallback callback = new DataManager.DataCallback() {
			@Override
            public void onResult(Context context, Object key, boolean found) {
	            // A not-found result opens nothing.
	            if (found)
	            	openCategory(category);
            }
		};    	
    	mWaitDialog = WaitDialog.build(mContext).setPromptString(R.string.load_url).setCallBack(new WaitDialog.WaitCallBack() {
			@Override
            public boolean doWork(Context context, Object data, Object key) {
				// When checkCommand returns true, no item check runs and nothing is opened through
				// this callback.
				if (!DataManager.checkCommand(getContext(), category.getExtendCommands()))
					DataManager.checkItem(getContext(), getParentKey(category.getKey()), callback);
	            return true;
            }

			@Override
            public void doFinal(Context context, Object data, Object key, boolean success) {
				mWaitDialog = null;
            }
		});    	
    	mWaitDialog.show();
	}
	
	public void openWidget() {
		openCategory("widget");
	}

	public void openWallpaper() {
		openCategory("wallpaper");
	}

	public void openCategory(String key) {
		openCategory(key, 0);
	}
	
	public void openCategory(final String key, final int selectType) {
		final String[] helperKeys = DataHelper.getKeys(key);
		// Without helper keys, only the single parent-qualified key is checked.
		final String[] fallback = (helperKeys != null) ? null : new String[]{ getParentKey(key) };
		
		// The shared progress index starts again at the first key.
		mIndex = 0;
		mCallback = new DataManager.DataCallback() {
			@Override
            public void onResult(Context context, Object object, boolean result) {
				String[] keys = (helperKeys != null) ? helperKeys : fallback;
                // The result flag is ignored, so each key is checked in turn. Example: with two
                // keys, doWork checks keys[0]; the callback moves the index to 1 and checks
                // keys[1]; the next callback moves it to 2 and opens the page.
                mIndex++;
                if (mIndex < keys.length) {
                	DataManager.checkItem(getContext(), keys[mIndex], mCallback);
                } else {
                	// Clearing this ends the polling loop in doWork, so the wait dialog's work
                	// finishes only after the last check.
                	mWaiting = false;
                	ResourceManager.openPage(getContext(), getParentKey(key), selectType);
                }
            }
		};
		mWaiting = true;		
    	mWaitDialog = WaitDialog.build(mContext).setPromptString(R.string.load_url).setCallBack(new WaitDialog.WaitCallBack() {
			@Override
            public boolean doWork(Context context, Object data, Object key) {
				String[] keys = (helperKeys != null) ? helperKeys : fallback;
				DataManager.checkItem(getContext(), keys[mIndex], mCallback);				
				// Checks the flag every 100 ms until the final callback clears it.
				while(mWaiting)
	                SystemClock.sleep(100);
	            return true;
            }

			@Override
            public void doFinal(Context context, Object data, Object key, boolean success) {
				mWaitDialog = null;
            }
		});    	
    	mWaitDialog.show();
	}
	
	public void openCategory(final Category category) {
    	ResourceManager.getInstance();
    	// Opens the list with the category's page type, its parent-qualified key and its filter
    	// id; the getInstance result is unused.
    	ResourceManager.openList(getContext(), category.getPageType(), getParentKey(category.getKey()), category.getFilterId());
	}
	
	public void openIconpack() {
		// Passes selectType 2, which openCategory forwards to ResourceManager.openPage once every
		// key has been checked.
		openCategory("category,iconpack", 2);
	}
}
