/*
 * Shows one category's download items as two three-column grids, one for items matching the
 * "woman" filter id and one for items matching the other filter id, each under its own divider.
 * onCreate loads the items for the intent keys and reads the two filter ids from the filter items
 * of the "extra_filter_id" extra. It then sizes the grid images, splits the items and builds the
 * views. Softkey presses set a sort type and onUpdateActivity reloads the data; both rebuild every
 * row, and every item click goes to one shared DownloadItemOnClickListener.
 */
package com.norlanix.manping.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.SortHelper;
import com.norlanix.manping.widget.SoftkeyBarView;

import java.util.ArrayList;

public class CoupleItemListActivity extends BaseActivity implements
		SoftkeyBarView.SoftkeyListener {
	DownloadItemOnClickListener mItemOnClickListener = null;
	/**
	 * Grid image width at index 0 and height at index 1, in pixels; getItemView passes both to
	 * each item view.
	 */
	int[] mItemImageSize = new int[2];
	/**
	 * Index 0 holds the filter id whose key is "woman" and index 1 holds the other; both stay 0
	 * when no filter items are found.
	 */
	int[] mFilterIds = new int[2];

	LayoutInflater mInflater = null;
	ArrayList<ItemBase> mWomanItems = null;
	ArrayList<ItemBase> mManItems = null;

	LinearLayout mListLayout = null;

	/**
	 * 0 keeps DataManager's order, while the softkeys set 1 or 2, which is handed to
	 * SortHelper.doSort.
	 */
	int mSortType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_couple_grid_list);

		String keys = getIntentKeys();
		// Falls back to 0 when the intent carries no filter id.
		int filterId = getIntent().getIntExtra("extra_filter_id", 0);
		setKeys(keys);

		ArrayList<ItemBase> items = DataManager.getListItems(keys);
		// Finishing here returns before any view field is set, so no other method is reached for
		// this instance.
		if (items == null) {
			finish();
			return;
		}

		getWindowManager().getDefaultDisplay();
		mItemImageSize = DisplayHelper
				.calcGridImageSize(CoupleItemListActivity.this, 3,
						R.dimen.couple_item_margin, R.dimen.grid_item_space,
						R.dimen.couple_item_bgimg2_padding);

		ArrayList<ItemBase> fitems = DataManager.getFilterItems(filterId);
		if (fitems != null) {
			// Only the first two filter items are read; a second non-"woman" key overwrites the
			// first in slot 1.
			for (int i=0; i < fitems.size() && i < 2; i++) {
				if (fitems.get(i).getKey().equals("woman"))
					mFilterIds[0] = fitems.get(i).getId();
				else
					mFilterIds[1] = fitems.get(i).getId();
			}
		}

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListLayout = (LinearLayout) findViewById(R.id.couple_list);
		mItemOnClickListener = new DownloadItemOnClickListener(this, getKeys());

		// Must run after mFilterIds is filled, because filterCoupleList reads it.
		mWomanItems = filterCoupleList(items, true);
		mManItems = filterCoupleList(items, false);
		
		updateGridList();
		setSoftkeyClickListener(this);
	}

	/**
	 * The cast to DownloadItem holds because filterCoupleList keeps only DownloadItem entries.
	 */
	private class OnCoupleItemClickListener implements View.OnClickListener {
		ItemBase mItem = null;

		public OnCoupleItemClickListener(ItemBase item) {
			mItem = item;
		}

		@Override
		public void onClick(View v) {
			if (mItemOnClickListener != null)
				mItemOnClickListener.onClick((DownloadItem) mItem);
		}
	}

	/**
	 * Adds a divider image and then rows of three cells; an empty list adds nothing, not even the
	 * divider. For example, 7 items give rows at i = 0, 3 and 6, and the last row fills only col1.
	 */
	private void appendGridList(LinearLayout listLayout,
				LayoutInflater inflater,
				ArrayList<ItemBase> items,
				int tagImageId, int itemLayoutId) {
		if (items.size() == 0)
			return;

		int[] resIds = { R.id.col1, R.id.col2, R.id.col3 };
		LinearLayout parentLayout = null;
		LinearLayout childLayout = null;
		
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.couple_filter_divider, null);
		if (v != null) {
			ImageView divider = (ImageView)v.findViewById(R.id.couple_divider);
			if (divider != null)
				divider.setImageResource(tagImageId);
			listLayout.addView(v);
		}

		for (int i = 0; i < items.size(); i++) {
			// parentLayout is always created at i = 0, before any cell lookup uses it.
			if (i % 3 == 0) {
				parentLayout = (LinearLayout) inflater.inflate(
						R.layout.couple_grid_row, null);
				listLayout.addView(parentLayout);
			}
			childLayout = (LinearLayout) parentLayout.findViewById(resIds[i % 3]);
			View itemView = getItemView((DownloadItem) items.get(i), inflater,
					itemLayoutId);
			itemView.setOnClickListener(new OnCoupleItemClickListener(items.get(i)));
			childLayout.addView(itemView);
		}
	}

	/**
	 * Clears and rebuilds everything; sorting changes the lists in place, so a reload through
	 * onUpdateActivity is sorted again with the current mSortType.
	 */
	private void updateGridList() {
		mListLayout.removeAllViewsInLayout();
		if (mSortType == 1
				|| mSortType == 2) {
			SortHelper.doSort(mSortType, mWomanItems);
			SortHelper.doSort(mSortType, mManItems);
		}

		appendGridList(mListLayout, mInflater, mWomanItems,
						R.drawable.empty_divider, R.layout.couple_item_woman);

		appendGridList(mListLayout, mInflater, mManItems,
						R.drawable.empty_divider, R.layout.couple_item_man);
	}

	private View getItemView(DownloadItem item, LayoutInflater inflater, int resId) {
		View v = item.newView(inflater, resId, mItemImageSize[0],
				mItemImageSize[1]);
		// While loading, the icon also covers the background padding on both sides
		if (item.isLoading()) {
			ImageView imageBg = (ImageView) v.findViewById(R.id.imageIcon);
			if (imageBg != null) {
				ViewGroup.LayoutParams lp = imageBg.getLayoutParams();
				if (lp != null) {
					// The loading icon grows by the padding on both sides, e.g. a 100 px image
					// with 6 px padding gives 112 px.
					lp.width = mItemImageSize[0]
							+ toPixel(R.dimen.couple_item_bgimg2_padding)
							+ toPixel(R.dimen.couple_item_bgimg2_padding);
					lp.height = mItemImageSize[1]
							+ toPixel(R.dimen.couple_item_bgimg2_padding)
							+ toPixel(R.dimen.couple_item_bgimg2_padding);
					imageBg.setLayoutParams(lp);
				}
			}
		}
		return v;
	}

	@Override
	public void onSoftkeyClick(View v, int index) {
		// Softkey 0 selects sort 1 and softkey 1 selects sort 2; any other index neither changes
		// the sort nor rebuilds.
		if (index == 0) {
			mSortType = 1;
			updateGridList();
		} else if (index == 1) {
			mSortType = 2;
			updateGridList();
		}
	}

	/**
	 * Returns a new list with only the DownloadItems whose checkFilter accepts this side's id; an
	 * item that passes both ids shows up in both grids.
	 */
	private ArrayList<ItemBase> filterCoupleList(
					ArrayList<ItemBase> items, boolean isWoman) {
		int fid = mFilterIds[isWoman ? 0 : 1];
		ArrayList<ItemBase> newList = new ArrayList<ItemBase>();

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof DownloadItem) {
				DownloadItem d = (DownloadItem)items.get(i);
				if (d.checkFilter(fid)) {
					newList.add(items.get(i));
				}
			}
		}
		return newList;
	}

	/**
	 * The mask is not read; a null reload leaves the current grids as they are.
	 */
	public void onUpdateActivity(int mask) {
		ArrayList<ItemBase> items = DataManager.getListItems(getKeys());
		if (items == null)
			return;
		mWomanItems = filterCoupleList(items, true);
		mManItems = filterCoupleList(items, false);
		updateGridList();
	}
}
