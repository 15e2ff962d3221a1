/*
 * Shows the list items of one or more data keys in a three-column download grid.
 * DataHelper.getKeys splits the key string from the intent; when that yields null the whole string
 * is used as a single key. Items of every key are tagged with their key and merged, and
 * checkAndShowDependBar pulls DEPEND-type items out into a separate bar before the rest reach the
 * adapter. onUpdateActivity repeats the same load and replaces the adapter's contents, and the two
 * soft keys re-sort them.
 */
package com.norlanix.manping.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DataType;
import com.norlanix.manping.data.DownloadGridItemAdapter;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.SortHelper;
import com.norlanix.manping.widget.SoftkeyBarView;

import java.util.ArrayList;

public class GridListActivity extends BaseActivity implements SoftkeyBarView.SoftkeyListener {
	DownloadGridItemAdapter mAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_grid_list);
		
		// setKeys stores the string so getKeys can hand it back later to onUpdateActivity and to
		// the click listener.
		String keys = getIntentKeys();
		setKeys(keys);

		String[] spKeys = DataHelper.getKeys(keys);
		if (spKeys == null) {
			spKeys = new String[] { keys };
		}
		
		ArrayList<ItemBase> allItems = new ArrayList<ItemBase>();
		if (spKeys != null) {
			for (int cc = 0; cc < spKeys.length; cc++) {
				ArrayList<ItemBase> items = DataManager.getListItems(spKeys[cc]);
				if (items != null) {
					for (ItemBase item : items) {
						// Each item records which key it came from, so items merged from several
						// keys stay distinguishable.
						item.setTag(spKeys[cc]);
					}
					allItems.addAll(items);
				}
			}
		}

		getWindowManager().getDefaultDisplay(); 
		
		ArrayList<ItemBase> items = checkAndShowDependBar(allItems);
		mAdapter = new DownloadGridItemAdapter(this);
		mAdapter.addAll(items);

		GridView lv = (GridView)findViewById(R.id.app_list);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new DownloadItemOnClickListener(this, getKeys()));
		
		// Called after setAdapter because it reads the adapter back from the grid view.
		calcGridViewInfos(lv);
		
        setSoftkeyClickListener(this);
	}

	private void calcGridViewInfos(GridView view) {
		int width = DisplayHelper.getWidth();
		DownloadGridItemAdapter adapter = (DownloadGridItemAdapter)view.getAdapter();
		adapter.getItems();
		
		// Fixed column count, also passed to DisplayHelper so the computed image size fits that
		// many columns.
		int colNum = 3;
		
		int[] itemSize = DisplayHelper.calcGridImageSize(this, colNum, 
				R.dimen.grid_item_item_margin, R.dimen.grid_item_space, 
				R.dimen.grid_item_bgimg_padding);
		int padding = toPixel(R.dimen.grid_item_bgimg_padding);
		
		view.setNumColumns(colNum);
		adapter.setImagePadding(padding);
		adapter.setRequestImageSize(itemSize);
	}

	/**
	 * Returns the items that are not of the DEPEND page type; if several DEPEND items occur, the
	 * last one wins. The bar is shown only when that item is a DownloadItem, hidden when there is
	 * none, and left unchanged for any other type; without a depend_bar view the list is still
	 * filtered but nothing is shown.
	 */
	private ArrayList<ItemBase> checkAndShowDependBar(ArrayList<ItemBase> items) {
		ArrayList<ItemBase> outItems = new ArrayList<ItemBase>();
		ItemBase dependItem = null;
		for (int cc = 0; cc < items.size(); cc++) {
			if (items.get(cc).getPageType() == DataType.PageType.DEPEND.ordinal()) {
				dependItem = items.get(cc);
			} else {
				outItems.add(items.get(cc));
			}
		}
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.depend_bar);
		if (ll == null) return outItems;
		if (dependItem != null) {
			if (dependItem instanceof DownloadItem) {
				((DownloadItem) dependItem).setDependerDownloadListener(
						new OnDependerDownloadClick(this, (DownloadItem) dependItem));
				
				View dependBar = dependItem.newView(LayoutInflater.from(this), 0);
				dependBar.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						getResources().getDimensionPixelSize(R.dimen.itembar_height)));
				// Clearing first keeps repeated calls from onUpdateActivity from stacking several
				// bars.
				ll.removeAllViews();
				ll.addView(dependBar);
				ll.setVisibility(View.VISIBLE);
			}
		} else {
			ll.setVisibility(View.GONE);
		}
		return outItems;
	}

	@Override
	public void onSoftkeyClick(View view, int index) {
		// Index 0 sorts newest first and 1 by popularity; any other index does nothing.
		if (index == 0) {
			SortHelper.doSortNewest(mAdapter);
		} else if (index == 1) {
			SortHelper.doSortPopular(mAdapter);
		}
	}

	/**
	 * The mask is not read; every call reloads all keys and replaces the whole list.
	 */
	public void onUpdateActivity(int mask) {
		String[] spKeys = DataHelper.getKeys(getKeys());
		if (spKeys == null) {
			spKeys = new String[] { getKeys() };
		}
		ArrayList<ItemBase> allItems = new ArrayList<ItemBase>();
		for (String key : spKeys) {
			ArrayList<ItemBase> keyItems = DataManager.getListItems(key);
			if (keyItems != null) {
				for (ItemBase item : keyItems) {
					item.setTag(key);
				}
				allItems.addAll(keyItems);
			}
		}
		ArrayList<ItemBase> items = checkAndShowDependBar(allItems);
		mAdapter.replace(items);
	}
}
