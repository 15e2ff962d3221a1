/*
 * Parses an item's extra command string into a JSONObject and answers lookups for the background,
 * link targets and alignment. The input may be JSON. If it does not load as JSON, it is read as
 * semicolon-separated key:value pairs, so "background:red;align:left" gives two keys. Pairs that
 * do not split into exactly two parts are dropped.
 */
package com.norlanix.manping.data;

import android.view.Gravity;

import com.norlanix.manping.util.JSONUtils;
import com.norlanix.manping.util.StringHelper;

import org.json.JSONObject;

public class ExtendCommands {
	private static final String SEP_CMD = ";";
	private static final String SEP_KEY = ":";

	private static final String TAG_CMD_BACKGROUND = "background";
	private static final String TAG_CMD_LINKTO = "linkto";
	private static final String TAG_CMD_LINKTORES = "linkitem";
	private static final String TAG_CMD_DOWNLOAD = "download";
	private static final String TAG_CMD_ALIGN = "align";

	private JSONObject mData;

	public ExtendCommands(String data) {
		// A null result from JSONUtils.load is taken to mean the text is not JSON, and the pair
		// parsing starts.
		mData = JSONUtils.load(data);
		if (mData == null) {
			mData = new JSONObject();
			String cmds[][] = StringHelper.string2Array(data, SEP_CMD, SEP_KEY);
			for (int i = 0; i < cmds.length; i++) {
				if (cmds[i].length == 2)
					JSONUtils.set(mData, cmds[i][0], cmds[i][1]);
			}
		}
	}

	public String getBackground() {
		return JSONUtils.getString(mData, TAG_CMD_BACKGROUND, null);
	}

	public boolean hasLinkCategory() {
		return JSONUtils.has(mData, TAG_CMD_LINKTO);
	}

	public String getLinkCategory() {
		return JSONUtils.getString(mData, TAG_CMD_LINKTO, null);
	}

	public boolean hasLinkItem() {
		return JSONUtils.has(mData, TAG_CMD_LINKTORES);
	}

	public String getLinkItem() {
		return JSONUtils.getString(mData, TAG_CMD_LINKTORES, null);
	}

	public int getAlign() {
		String align = JSONUtils.getString(mData, TAG_CMD_ALIGN, null);
		// With no align key the default is bottom; an unrecognised word gives NO_GRAVITY.
		return (align != null) ? toAlign(align) : Gravity.BOTTOM;
	}

	private int toAlign(String align) {
		// Matching is exact and case-sensitive, so "Left" gives NO_GRAVITY.
		return align.equals("left") ? Gravity.LEFT
				: align.equals("right") ? Gravity.RIGHT
						: align.equals("top") ? Gravity.TOP
								: align.equals("bottom") ? Gravity.BOTTOM
										: Gravity.NO_GRAVITY;
	}
}
