/*
 * Shows the downloadable items for the keys in the launching intent as a three-column grid. The
 * first two softkeys re-sort the grid by newest or most popular. onUpdateActivity reloads the
 * items from DataManager and swaps them into the adapter, leaving it unchanged when no data is
 * available.
 */
package com.norlanix.manping.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DownloadGridItemAdapter;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.SortHelper;
import com.norlanix.manping.widget.SoftkeyBarView;

import java.util.ArrayList;

public class PackageItemListActivity extends BaseActivity implements SoftkeyBarView.SoftkeyListener {
	DownloadGridItemAdapter mAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.app_grid_list);
        
        String keys = getIntentKeys();
        setKeys(keys);
        
        ArrayList<ItemBase> items = DataManager.getListItems(getKeys());
        // With no items for these keys, the activity closes without building its grid.
        if (items == null) {
        	finish();
        } else {
	
	        getWindowManager().getDefaultDisplay();
	
	        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	        mAdapter = new DownloadGridItemAdapter(this);
	        mAdapter.setLayoutId(R.layout.package_grid_item_nobg);
	        mAdapter.addAll(items);
	
	        GridView lv = (GridView) findViewById(R.id.app_list);
	        lv.setAdapter(mAdapter);
	
	        // The listener receives the keys, so a tapped item resolves against the same data set.
	        lv.setOnItemClickListener(new DownloadItemOnClickListener(this, getKeys()));
	
	        calcGridViewInfos(lv);

	        setSoftkeyClickListener(this);
        }
	}

	/**
	 * Passes dimen resource ids, not pixels, to DisplayHelper, and hands the whole size array to
	 * the adapter.
	 */
	private void calcGridViewInfos(GridView view) {
		int cols = 3;
		int[] itemSize = null;
		int margin = R.dimen.grid_item_item_margin;
		int padding = R.dimen.grid_item_bgimg_padding;
		int spacing = R.dimen.grid_item_space;
		DownloadGridItemAdapter adapter = (DownloadGridItemAdapter) view.getAdapter();
		adapter.getItems();

		itemSize = DisplayHelper.calcGridImageSize(this, cols, margin, spacing, padding);

		view.setNumColumns(cols);

		adapter.setImagePadding(toPixel(R.dimen.grid_item_bgimg_padding));
		adapter.setRequestImageSize(itemSize);
	}

	@Override
	public void onSoftkeyClick(View v, int id) {
		// Index 0 sorts by newest and 1 by popularity; any other index is ignored.
		if (id == 0)
			SortHelper.doSortNewest(mAdapter);
		else if (id == 1)
			SortHelper.doSortPopular(mAdapter);
	}

	public void onUpdateActivity(int mask) {
		ArrayList<ItemBase> items = DataManager.getListItems(getKeys());
        // A null result means no data is available, so the current items stay in place.
        if (items != null) {
	        mAdapter.replace(items);
        }
	}
}
