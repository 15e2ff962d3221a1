/*
 * Feeds a list of ItemBase entries to a Gallery. Each item builds its own view, and every view is
 * then forced to the size given to setSize.
 */
package com.norlanix.manping.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
	/**
	 * Positions passed by the Gallery index straight into this list.
	 */
	ArrayList<ItemBase>	categorys		= new ArrayList<ItemBase>();
	private int			mWidth;
	private int			mHeight;
	private int			mLayoutId		= 0;
	private int			mFocusIndex		= 0;
	protected LayoutInflater	mInflater;

	/**
	 * 생성자
	 * 
	 * @param context
	 */
	public GalleryAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 데이터를 추가한다.
	 * 
	 * @param category
	 */
	public void addData(ArrayList<ItemBase> category) {
		// A null list is ignored; a non-null list is appended and the Gallery is told to refresh.
		if (category == null) {
			return;
		}

		this.categorys.addAll(category);
		this.notifyDataSetChanged();
	}

	/**
	 * 데이터를 추가한다.
	 * 
	 * @param category
	 */
	public void addCategory(ItemBase[] category) {
		// Unlike addData, this does not call notifyDataSetChanged, so the caller must call it
		// before the new items appear.
		for (int k = 0; k < category.length; k++) {
			categorys.add(category[k]);
		}
	}

	/**
	 * 리스트를 교체한다.
	 * 
	 * @param items
	 */
	public void replace(ArrayList<ItemBase> items) {
		categorys.clear();
		categorys.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * 아이템의 개수를 반환한다.
	 */
	public int getCount() {
		return categorys.size();
	}

	/** 아이템을 반환한다 */
	public Object getItem(int position) {
		return this.categorys.get(position);
	}

	/**
	 * 아이템 아이디를 반환한다.
	 * 
	 * 여기서는 position이 아이템아이디를 사용한다.
	 */
	public long getItemId(int position) {
		return position;
	}

	public void setLayoutId(int layoutId) {
		mLayoutId = layoutId;
	}

	/** 아이템 뷰를 반환한다. */
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused; each call asks the item for a new view after setting its
		// HEADAD page type and a fixed background color.
		ItemBase product = (ItemBase) getItem(position);
		product.setOwnerPageType(DataType.PageType.HEADAD.ordinal());
		product.setBackground("#FF0000");
		View convertedView = product.getView(this.mInflater, this.mLayoutId);

		android.view.ViewGroup.LayoutParams imageLayoutParams = convertedView.getLayoutParams();
		if (imageLayoutParams == null) {
			imageLayoutParams = new Gallery.LayoutParams(mWidth, mHeight);
		} else {
			// A Gallery needs its own LayoutParams type, so other params are copied into one
			// before the size is applied.
			if ((imageLayoutParams instanceof Gallery.LayoutParams) == false) {
				imageLayoutParams = new Gallery.LayoutParams(imageLayoutParams);
			}

			// mWidth and mHeight are 0 until setSize is called, so setSize has to run before the
			// first view is built.
			imageLayoutParams.width = mWidth;
			imageLayoutParams.height = mHeight;
		}
		convertedView.setLayoutParams(imageLayoutParams);

		return convertedView;
	}

	public void setSize(int width, int height) {
		this.mWidth = width;
		this.mHeight = height;

	}
}
