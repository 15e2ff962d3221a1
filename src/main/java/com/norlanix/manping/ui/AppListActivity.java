/*
 * Shows a list of items loaded from DataManager for the keys in the launching intent, sorted
 * newest first, with two softkeys that re-sort it by newest or by popularity. onCreate stores the
 * split keys in the shared BaseActivityImpl before loading. When BaseActivityImpl.onResume later
 * reports update bits for this screen, onUpdateActivity reloads the rows into the same adapter.
 */
package com.norlanix.manping.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.DownloadItemAdapter;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.util.SortHelper;
import com.norlanix.manping.widget.SoftkeyBarView;

import java.util.ArrayList;

public class AppListActivity extends BaseActivity implements SoftkeyBarView.SoftkeyListener{

    private static final String TAG = "AppList";
    DownloadItemAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_normal_list);

        String keys = getIntentKeys();

        setKeys(keys);
        ArrayList<ItemBase> items = DataManager.getListItems(keys);

        // A null list ends the activity before any view is wired; an empty list is passed on to
        // the adapter.
        if (items == null) {
            finish();
            return;
        }

        mAdapter = new DownloadItemAdapter(this);
        mAdapter.addAll(items);
        // extra_filter_id names a filter group, not an item filter: the list starts unfiltered.
        mAdapter.setFilterId(-1);
        SortHelper.doSortNewest(mAdapter);


        // The depender download listener goes only on the row that sorts first under newest-first
        // order.
        if (mAdapter.getItem(0) instanceof DownloadItem) {
            DownloadItem firstItem = (DownloadItem)mAdapter.getItem(0);
            firstItem.setDependerDownloadListener(new OnDependerDownloadClick(this, firstItem));
        }

        // create view
        ListView lv = (ListView)findViewById(R.id.app_list);

        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(
                new DownloadItemOnClickListener(this, getKeys()));

        // set the softkey click listener
        setSoftkeyClickListener(this);
    }

    /**
     * Reloads with getKeys(), the first entry of the split key list; a null result leaves the
     * current rows in place. BaseActivityImpl.onResume has already removed the update keys before
     * calling here.
     */
    public void onUpdateActivity(int mask) {

        ArrayList<ItemBase> items = DataManager.getListItems(getKeys());
        if (items != null) mAdapter.replace(items);

    }

    @Override
    public void onSoftkeyClick(View view, int index) {
        // Indices 0 and 1 pick the two sort orders; any other softkey index does nothing.
        if (index == 0) {
            SortHelper.doSortNewest(mAdapter);
        }
        else if (index == 1) {
            SortHelper.doSortPopular(mAdapter);
        }
    }




}
