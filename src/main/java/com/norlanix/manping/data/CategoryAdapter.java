/*
 * Backs an Android list with ItemBase items, each of which builds its own row view from the shared
 * inflater and layout id.
 */
package com.norlanix.manping.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;
	ArrayList<ItemBase>categorys = new ArrayList<ItemBase>();
	
	private int mLayoutId = 0;
	
	public CategoryAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public void addData(ArrayList<ItemBase> category) {
		categorys.addAll(category);
		notifyDataSetChanged();
	}
	
	public void replace(ArrayList<ItemBase> items) {
		categorys.clear();
		categorys.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Unlike addData and replace, this does not call notifyDataSetChanged, so the list shows the
	 * new items only after a later notify.
	 */
	public void addCategory(ItemBase[] category) {

		for ( int i = 0; i < category.length; ++i) {
			categorys.add(category[i]);
		}
	}
	
	@Override
	public int getCount() {
		return categorys.size();
	}

	@Override
	public Object getItem(int position) {
		return categorys.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when items change.
		return position;
	}

	public void setLayoutId(int layoutId) {
		mLayoutId = layoutId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return ((ItemBase)getItem(position)).getView(mInflater, mLayoutId);
	}

}
