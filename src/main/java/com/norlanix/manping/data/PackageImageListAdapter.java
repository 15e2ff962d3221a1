/*
 * Adapts a list of FileItem objects to views built from the anim_item layout. Type 1 items are
 * shown as animations by feeding their input stream to a GifView. Every other type is shown as a
 * static drawable. The play icon is hidden in both cases.
 */
package com.norlanix.manping.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norlanix.manping.R;
import com.norlanix.manping.widget.GifView;

import java.util.ArrayList;

public class PackageImageListAdapter extends BaseAdapter {
	Context mContext;
	LayoutInflater mInflater;
	ArrayList<FileItem> mData;

	public PackageImageListAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = new ArrayList<FileItem>();
	}

	/**
	 * Copies the entries into the adapter's own list, so later edits to the caller's list do not
	 * show until setData is called again.
	 */
	public void setData(ArrayList<FileItem> list) {
		mData.clear();
		mData.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public FileItem getItem(int i) {
		return mData.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View v, ViewGroup vg) {
		View view = v;
		// Reuses the recycled view when given one, and fills it again for the new position.
		if (view == null) {
			view = newView(vg);
		}
		if (view != null) {
			FileItem info = getItem(i);
			setViewData(view, info);
		}
		return view;
	}

	public View newView(ViewGroup parent) {
		return mInflater.inflate(R.layout.anim_item, null);
	}

	private void setViewData(View view, FileItem icon) {
		ImageView iv = (ImageView) view.findViewById(R.id.staticImage);
		GifView sv = (GifView) view.findViewById(R.id.animImage);
		ImageView iv1 = (ImageView) view.findViewById(R.id.play);
			// Type 1 means animated. The static view is hidden and the animated view plays the
			// item's stream.
			if (icon.getType() == 1) {
				iv.setVisibility(View.GONE);
				sv.setVisibility(View.VISIBLE);
				iv1.setVisibility(View.GONE);
				sv.setMovieInputStream(icon.getInputStream());
			} else {
				iv.setVisibility(View.VISIBLE);
				sv.setVisibility(View.GONE);
				iv1.setVisibility(View.GONE);
				// Static items get their drawable from the item itself, using the adapter's
				// context.
				iv.setImageDrawable(icon.getDrawable(mContext));
			}
	}

}
