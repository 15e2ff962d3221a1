/*
 * Click handler for a DownloadItem. Link URLs are opened directly through DataHelper.openUrl, and
 * other URLs go to DataHelper.downloadUrl together with the item's progressbar view, or with null
 * when the item has no view.
 */
package com.norlanix.manping.ui;

import android.content.Context;
import android.view.View;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.FileHelper;

public class OnDependerDownloadClick implements View.OnClickListener
{
    Context mContext = null;
    DownloadItem mItem = null;
    
    public OnDependerDownloadClick(Context context, DownloadItem item)
    {
        mContext = context;
        mItem = item;
    }
    
    @Override
    public void onClick(View v)
    {
        View item = mItem.getView();
        View progress = null;
        if (item != null) {
            progress = item.findViewById(R.id.progressbar);
        }
        
        if (FileHelper.isLinkUrl(mItem.getUrl())) {
            DataHelper.openUrl(mContext, mItem.getUrl());
            return;
        }
       
        DataHelper.downloadUrl(mContext, mItem.getId(), mItem.getUrl(), progress);        
    }
}
