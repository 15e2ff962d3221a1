/*
 * Routes a tapped list item to the right screen according to its page type. The constructors set
 * the parent key, a file type passed on to icon sets, and whether the list is local. onItemClick
 * and onClick both go through open. A non-local list inside an Activity opens only ICON items, as
 * results. Otherwise the hit count is raised and the page type picks a URL, icon set, icon,
 * download or detail page. APK and wallpaper items are checked through DataManager first and open
 * only on success.
 */
package com.norlanix.manping.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DataType;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.util.DataHelper;

public class DownloadItemOnClickListener implements AdapterView.OnItemClickListener{
	private Context mContext = null;
	private String mParentKey = null;
	private int mFileType = 0;
	/**
	 * Defaults to true for constructors that do not take it.
	 */
	private boolean mFromLocal = true;
	
	public DownloadItemOnClickListener(Context context, String parentKey, int fileType, boolean fromLocal){
		mContext = context;
		mParentKey = parentKey;
		mFileType = fileType;
		mFromLocal = fromLocal;
	}
	
	public DownloadItemOnClickListener(Context context, String parentKey){
		this(context, parentKey, 0, true);
	}
	
	public DownloadItemOnClickListener(Context context, String parentKey, boolean fromLocal){
		this(context, parentKey, 0, fromLocal);
	}
	
	public DownloadItemOnClickListener(Context context, String parentKey, int fileType){
		this(context, parentKey, fileType, true);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		open(mParentKey, (DownloadItem)parent.getItemAtPosition(position));
	}
	
	public void onClick(DownloadItem item){
		open(mParentKey, item);
	}
	
	private void open(String parentKey, final DownloadItem item){
		// In non-local mode with an Activity context, only ICON pages respond, and other types do
		// nothing.
		if(!mFromLocal && mContext instanceof Activity){
			if(item.getPageType() == DataType.PageType.ICON.ordinal()){
				DataHelper.openIconResult(mContext, item.getId(), item.getUrl());
			}
		}
		else{
			String pKey;
			// An item's own tag, when set, overrides the listener's parent key.
			if(item.getTag() != null)
				pKey = (String) item.getTag(); 
			else
				pKey = parentKey;

			if(item != null){
				DataHelper.incHitCount(mContext, item);
				
				if(item.getPageType() == DataType.PageType.REMOTE.ordinal())
					DataHelper.openUrl(mContext, item.getUrl());
				else if(item.getPageType() == DataType.PageType.ICONSET.ordinal())
					DataHelper.openIconset(mContext, item.getId(), item.getUrl(), mFileType);
				else if(item.getPageType() == DataType.PageType.ICON.ordinal())
					DataHelper.openIcon(mContext, item.getId(), item.getUrl());
				else if(item.getPageType() == DataType.PageType.APKITEM.ordinal() || item.getPageType() == DataType.PageType.WALLPAPER.ordinal()){
					final String itemParentKey = pKey;
					// The item's infos are checked against its modify time, and the detail page
					// opens only when the check reports success.
					DataManager.checkItemInfos(mContext, item.getId(), item.getModifyTime(), new DataManager.DataCallback() {
						
						@Override
						public void onResult(Context context, Object data, boolean succeed) {
							if(succeed)
								openItem(itemParentKey, item);
						}
					});
				}
				else if(item.getPageType() == DataType.PageType.DOWNLOAD.ordinal()){
					DataHelper.downloadUrl(mContext, item.getId(), item.getUrl());
				}
				else
					openItem(pKey, item);
			}
		}
		
	}
	
	private void openItem(String parentKey, DownloadItem item){
		DataHelper.openItem(mContext, parentKey, item);
	}
}
