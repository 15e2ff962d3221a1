/*
 * List adapter over ItemBase entries. Each row view is created by its item with the adapter's
 * layout id, and shared layout params are applied when set. An owner page type set through
 * setOwnerPageType is stamped on every item already held and on each one added later. setFilterId
 * removes the DownloadItems that fail a filter id from the list itself, so they stay gone until
 * the list is replaced.
 */
package com.norlanix.manping.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

// 加载数据项的适配器类
//    一般不直接访问DownloadItem，通过ItemBase访问

public class DownloadItemAdapter extends BaseAdapter {
	ViewGroup.LayoutParams mParams;
	ArrayList<ItemBase> mItems = new ArrayList<ItemBase>();
	public LayoutInflater mInflater;
	int mLayoutId = 0;
	/**
	 * -1 means no override; items keep their own owner page type.
	 */
	int mCustomOwnerPageType = -1;

	public DownloadItemAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addAll(ArrayList<ItemBase> items) {
		if (items != null) {
			applyCustomPageType(items);
			// Unlike replace, this does not notify, so the caller must call notifyDataSetChanged
			// for the list to redraw.
			mItems.addAll(items);
		}
	}

	private void applyCustomPageType(ArrayList<ItemBase> items) {
		if (mCustomOwnerPageType != -1) {
			for (int i = 0; i < items.size(); i++) {
				items.get(i).setOwnerPageType(mCustomOwnerPageType);
			}
		}
	}

	public void setOwnerPageType(int type) {
		// Re-applies and notifies only when the value changes. Setting -1 stops stamping later
		// items but leaves existing ones with the old type.
		if (mCustomOwnerPageType != type) {
			mCustomOwnerPageType = type;
			applyCustomPageType(mItems);
			notifyDataSetChanged();
		}
	}

	public void replace(ArrayList<ItemBase> items) {
		// The caller's list is changed too, since its items get the owner type before being copied
		// in.
		applyCustomPageType(items);
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	public ArrayList<ItemBase> getItems() {
		return mItems;
	}

	public void addItem(ItemBase item) {
		if (mCustomOwnerPageType != -1) {
			item.setOwnerPageType(mCustomOwnerPageType);
		}
		mItems.add(item);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null only when the list is empty; an out-of-range position on a non-empty list
		// still throws.
		return (mItems != null && mItems.size() > 0 ? mItems.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not used; the item supplies the view for every call.
		View v = ((ItemBase) getItem(position)).getView(mInflater, getLayoutId());
		if (mParams != null) {
			try {
				// Errors from setting the params are ignored, and the view keeps its own params.
				v.setLayoutParams(mParams);
			} catch (Exception ex) {
			}
		}
		return v;
	}

	public void setLayoutId(int resId) {
		mLayoutId = resId;
	}

	public int getLayoutId() {
		return mLayoutId;
	}

	public void setFilterId(int fid) {
		int j = 0;
		boolean changed = false;
		// The index advances only when nothing was removed, because remove shifts later items
		// down. Removing index 2, for example, moves the old index 3 to index 2.
		while (j < mItems.size()) {
			if (mItems.get(j) instanceof DownloadItem) {
				if (!((DownloadItem) mItems.get(j)).checkFilter(fid)) {
					mItems.remove(j);
					changed = true;
				} else
					j++;
			} else {
				j++;
			}
		}
		if (changed)
			notifyDataSetInvalidated();
	}

	public void setLayoutParams(ViewGroup.LayoutParams params) {
		mParams = params;
	}
}
