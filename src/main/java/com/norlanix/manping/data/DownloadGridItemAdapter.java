/*
 * Grid version of the item adapter. Each cell view is built by its DownloadItem at the requested
 * image size. When both requested sides are positive, the icon ImageView is forced to that size.
 * The view's holder is then refreshed so the hit count text is current. The size setters only
 * store values, so they must be called before the grid asks for views.
 */
package com.norlanix.manping.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.norlanix.manping.R;

public class DownloadGridItemAdapter extends DownloadItemAdapter {
	/**
	 * Defaults to WRAP_CONTENT, which is negative, so the resize step in getView is skipped until
	 * a positive size is set.
	 */
	private int mRequestWidth = GridView.LayoutParams.WRAP_CONTENT;
	private int mRequestHeight = GridView.LayoutParams.WRAP_CONTENT;
	private int mPaddingLeft = 0;
	private int mPaddingRight = 0;
	private int mPaddingTop = 0;
	private int mPaddingBottom = 0;

	public DownloadGridItemAdapter(Context context) {
		super(context);
	}

	public void setRequestImageSize(int width, int height) {
		mRequestWidth = width;
		mRequestHeight = height;
	}

	/**
	 * Expects width at index 0 and height at index 1; an array shorter than two entries throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setRequestImageSize(int[] size) {
		mRequestWidth = size[0];
		mRequestHeight = size[1];
	}

	public void setImagePadding(int padding) {
		mPaddingLeft = mPaddingRight = mPaddingTop = mPaddingBottom = padding;
	}

	public void setImagePadding(int left, int top, int right, int bottom) {
		mPaddingLeft = left;
		mPaddingRight = right;
		mPaddingTop = top;
		mPaddingBottom = bottom;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Entries that are not DownloadItems yield null instead of a view. convertView is not
		// passed on, so the item supplies every view.
		if (getItem(position) instanceof DownloadItem) {
			DownloadItem item = (DownloadItem) getItem(position);
			View view = item.getView(mInflater, getLayoutId(), mRequestWidth,
					mRequestHeight);
			// Both sides must be positive. For example, 96 by 0 keeps the icon size from the
			// layout.
			if (mRequestWidth > 0 && mRequestHeight > 0) {
				ImageView iv = (ImageView) view.findViewById(R.id.imageIcon);
				resizeImageView(iv, mRequestWidth, mRequestHeight);
			}

			// DownloadItem.postInflateView stores a DataHolder as the view's tag, and update()
			// rewrites only the hit text from the bound item.
			DownloadItem.DataHolder holder = (DownloadItem.DataHolder) view.getTag();
			if (holder != null)
				holder.update();
			return view;
		}
		return null;
	}

	private void resizeImageView(ImageView view, int width, int height) {
		if (view != null) {
			// Relies on the icon already having layout params. The same object is changed and set
			// back so that the view lays itself out again.
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.width = width;
			lp.height = height;
			view.setLayoutParams(lp);
		}
	}
}
