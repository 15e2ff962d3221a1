/*
 * Maps soft key bar presses to event codes, based on the category key the screen was opened with.
 * The constructor registers this object as the activity's softkey listener and then sets the three
 * keys' icons and visibility for the chosen layout. Each click converts the key position into an
 * EVENT_* code for that layout. The code goes to the caller's listener first, and reaches the
 * default handler only if the listener does not take it.
 */
package com.norlanix.manping.data;

import android.content.Context;
import android.view.View;

import com.norlanix.manping.R;
import com.norlanix.manping.ui.BaseActivity;
import com.norlanix.manping.ui.BaseActivityImpl;
import com.norlanix.manping.widget.SoftkeyBarView;

public class SKBManager implements SoftkeyBarView.SoftkeyListener {
	/**
	 * These codes are passed to OnSKBListener. EVENT_NONE is sent for a position the layout does
	 * not map.
	 */
	public static final int EVENT_NONE = 0;
	public static final int EVENT_SHARE = 1;
	public static final int EVENT_DOWNLOAD = 2;
	public static final int EVENT_EXTRACT = 3;
	public static final int EVENT_OPEN = 4;
	public static final int EVENT_WALLPAPER = 5;
	public static final int EVENT_XIAOMI=6;

	private static final int SOFTKEY_NORMAL = 0;
	private static final int SOFTKEY_EMOTICON_PACK = 1;
	private static final int SOFTKEY_THEME_ANIME = 2;
	private static final int SOFTKEY_THEME_COUPLE = 3;
	private static final int SOFTKEY_LAUNCHER = 4;
	private static final int SOFTKEY_WALLPAPER = 5;
	
	/**
	 * Return true to mark the event as handled and skip the default handling.
	 */
	public interface OnSKBListener {
		boolean onSKBClick(View v, int event);
	}

	private BaseActivityImpl mImpl;
	private String mKey;
	private OnSKBListener mListener;
	private Context mContext;

	private int mSKBType = SOFTKEY_NORMAL;

	/**
	 * The key must be non-null, because getSoftkeyType calls equals on it.
	 */
	public SKBManager(BaseActivity context, String key, OnSKBListener listener) {
		mContext = context;
		mImpl = context.getImpl();
		mImpl.setSoftkeyClickListener(this);
		mKey = key;
		mListener = listener;
		initialize();
	}

	/**
	 * Only these two exact keys change the layout; any other key gets the normal layout.
	 */
	private int getSoftkeyType() {
		if (mKey.equals("category,emoticonpack")) {
			return SOFTKEY_EMOTICON_PACK;
		}
		if (mKey.equals("category,wallpaper")) {
			return SOFTKEY_WALLPAPER;
		}
		return SOFTKEY_NORMAL;
	}

	// Softkey indexes: 0 = left, 1 = middle, 2 = right.
	private void initialize() {
		mSKBType = getSoftkeyType();
		if (mSKBType == SOFTKEY_EMOTICON_PACK) {
			mImpl.setSoftkeyDrawable(0,
					R.drawable.ic_softkey_share);
			mImpl.setSoftkeyDrawable(2,
					R.drawable.ic_softkey_extract);
			mImpl.setSoftkeyDrawable(1,
					R.drawable.ic_softkey_download);
			mImpl.setSoftkeyVisible(0, true);
			mImpl.setSoftkeyVisible(2, true);
			mImpl.setSoftkeyVisible(1, true);
		} else if (mSKBType == SOFTKEY_WALLPAPER) {
			mImpl.setSoftkeyDrawable(0,
					R.drawable.ic_softkey_share);
			mImpl.setSoftkeyDrawable(2,
					R.drawable.ic_softkey_open);
			mImpl.setSoftkeyDrawable(1,
					R.drawable.ic_softkey_download);
			mImpl.setSoftkeyVisible(0, true);
			mImpl.setSoftkeyVisible(2, true);
			mImpl.setSoftkeyVisible(1, true);
		} else {
			mImpl.setSoftkeyDrawable(0,
					R.drawable.ic_softkey_share);
			mImpl.setSoftkeyDrawable(1,
					R.drawable.ic_softkey_download);
			mImpl.setSoftkeyVisible(0, true);
			// The right key of the normal layout opens the usage page.
			mImpl.setSoftkeyVisible(2, true);
			mImpl.setSoftkeyVisible(1, true);
		}
	}

	/**
	 * For example, position 2 gives EVENT_EXTRACT in the emoticon-pack layout, EVENT_WALLPAPER in
	 * the wallpaper layout, and event 6 in the normal layout. Positions 0 and 1 are share and
	 * download in every layout.
	 */
	@Override
	public void onSoftkeyClick(View v, int position) {
		int event = EVENT_NONE;
		switch (mSKBType) {
		case SOFTKEY_EMOTICON_PACK:
			if (position == 0)
				event = EVENT_SHARE;
			else if (position == 2)
				event = EVENT_EXTRACT;
			else if (position == 1)
				event = EVENT_DOWNLOAD;
			break;
		case SOFTKEY_WALLPAPER:
			if (position == 0)
				event = EVENT_SHARE;
			else if (position == 2)
				event = EVENT_WALLPAPER;
			else if (position == 1)
				event = EVENT_DOWNLOAD;
			break;
		default:
			if (position == 0)
				event = EVENT_SHARE;
			else if (position == 2)
				event = EVENT_XIAOMI;
			else if (position == 1)
				event = EVENT_DOWNLOAD;
		}
		// The default handler runs when there is no listener or when the listener returns false.
		boolean handled = false;
		if (mListener != null)
			handled = mListener.onSKBClick(v, event);
		if (!handled)
			onHandleDefaultClick(v, event);
	}

	private void onHandleDefaultClick(View v, int event) {

	}
}
