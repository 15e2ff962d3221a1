/*
 * Feeds a grid or list with package icons, each cell showing a still image or animated GIF plus an
 * optional name. The item list is guarded by its own monitor so it can be filled from another
 * thread. getView reuses inflated cells through the Holder kept in each view's tag. Callers set a
 * layout id, and usually a requested image size, before the adapter is attached. add and addAll
 * change the list without notifying observers, whereas replace notifies them.
 */
package com.norlanix.manping.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.PackageIconItem;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.widget.GifView;

import java.io.File;
import java.util.ArrayList;

public class IconItemAdapter extends BaseAdapter {
	private static final String TAG = "IconItemAdapter";
	
	/**
	 * Layout inflated for each new cell; it stays 0 until setLayoutId is called, so it must be set
	 * before the first getView.
	 */
	private int mLayoutId = 0;
	private LayoutInflater mInflater = null;
	private ArrayList<PackageIconItem> mIconItems = null;
	/**
	 * Size applied to the image views on every bind; WRAP_CONTENT until setRequestImageSize is
	 * called.
	 */
	private int mRequestWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int mRequestHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int mPadding = 0;
	
	/**
	 * Caches the three child views of one cell. Any of them is null if the layout lacks that id,
	 * and each setter checks for that.
	 */
	class Holder {
		ImageView imageView;
		GifView gifView;
		TextView textView;
		
		public Holder(View v) {
			imageView = (ImageView) v.findViewById(R.id.imageIcon);
			gifView = (GifView) v.findViewById(R.id.imageIconGif);
	        textView = (TextView) v.findViewById(R.id.textInfo);
		}

		public void setImage(PackageIconItem item) {
		    // The animated view is used only when the item is a GIF and
		    // CommonUtils.SUPPORT_GIF_ANIM is set. Otherwise a GIF item is shown as a still
		    // drawable. A resource id (read through the item, from its package's resources) takes
		    // precedence over a file path, and the path is used only if the file exists.
		    if (item.isGif() == true && CommonUtils.SUPPORT_GIF_ANIM) {
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
                if (gifView != null) {
                    resizeImageView(gifView, mRequestWidth, mRequestHeight);
                    gifView.setVisibility(View.VISIBLE);
                    if (item.getResId() != 0) {
                        gifView.setMovieInputStream(item.getInputStream());
                    } else if (item.getPath() != null) {
                        File f = new File(item.getPath());
                        if (f.exists()) {
                            gifView.setMovieFile(item.getPath());
                        }
                    }
                }
            } else {
                if (gifView != null) {
                    gifView.setVisibility(View.GONE);
		        }
	            if (imageView != null && item != null) {
	                resizeImageView(imageView, mRequestWidth, mRequestHeight);
	                imageView.setVisibility(View.VISIBLE);

	                Drawable drawable = item.getDrawable();
	                // A null drawable clears whatever image the recycled view already held.
	                if (drawable != null) {
                        imageView.setImageDrawable(drawable);
	                } else {
	                    imageView.setImageDrawable(null);
	                }
	            }
            }
		}
		
        /**
         * Hides the label when the item or its name is null, so a reused cell does not keep
         * showing a previous name.
         */
        public void setText(PackageIconItem item) {
            if (textView != null) {
                if (item != null && item.getName() != null) {
                    textView.setText(item.getName());
                    textView.setVisibility(View.VISIBLE);
                } else 
                    textView.setVisibility(View.GONE);
            }
        }
	}
	
	public IconItemAdapter(Context context) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIconItems = new ArrayList<PackageIconItem>();
	}
	
	@Override
	public int getCount() {
	    synchronized(mIconItems) {
	        return mIconItems.size();
	    }
	}

	@Override
	public Object getItem(int position) {
	    synchronized(mIconItems) {
	        // Returns null for a position past the end instead of throwing, for example when the
	        // list shrank between getCount and getView.
	        return position < mIconItems.size() ? mIconItems.get(position) : null;
	    }
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow items across replace or re-sorting.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Inflating without a parent drops the root element's layout_ attributes; the containing
		// list supplies its own.
		if (convertView == null) {
			convertView = mInflater.inflate(mLayoutId, null);
			holder = new Holder(convertView);
			// The Holder travels in the view's tag, so recycled views get it back below instead of
			// looking up their children again.
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		
		if (holder != null) {
	        PackageIconItem item = (PackageIconItem)getItem(position);

	        holder.setImage(item);
	        holder.setText(item);
		}
        return convertView;
	}

	public void setLayoutId(int resId) {
		mLayoutId = resId;
	}
	
	/**
	 * 新しくデータするアイテムを追加する
	 */
	public void add(PackageIconItem item) {
	    synchronized(mIconItems) {
	        mIconItems.add(item);
	    }
	}
	
	/**
	 * 新しくデータするアイテムを追加する
	 */
	public void addAll(ArrayList<PackageIconItem> itemList) {
	    synchronized(mIconItems) {
	        mIconItems.addAll(itemList);
	    }
	}

	/**
	 * データを全て入れ替える
	 * @param itemList 新しくデータするアイテム。
	 */
	public void replace(ArrayList<PackageIconItem> itemList) {
	    // Clearing and refilling under one lock means getCount never sees a half-built list; the
	    // notification follows outside the lock.
	    synchronized(mIconItems) {
	        mIconItems.clear();
	        mIconItems.addAll(itemList);
	    }
		notifyDataSetChanged();
	}
	
	public void setImagePadding(int padding) {
		mPadding = padding;
	}

	/**
	 * Takes effect as each cell is next bound, because setImage resizes the view on every call.
	 */
	public void setRequestImageSize(int width, int height) {
		mRequestWidth = width;
		mRequestHeight = height;
	}

	/**
	 * Edits the view's existing LayoutParams, so the view must already have them, as inflated
	 * children do.
	 */
	private void resizeImageView(View view, int w, int h) {
		if (view != null) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
	        lp.width = w;
	        lp.height = h;
	        view.setLayoutParams(lp);
		}
	}
}
