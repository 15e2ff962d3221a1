/*
 * Turns a JSON payload into the app's data objects. parseNodeItem builds one flat list with the
 * categories first, then the download items that pass the brand check, and parseItemInfos builds a
 * single item detail. Both methods catch JSONException, print it and return what they have so far,
 * so callers get a partial list or null instead of an exception.
 */
package com.norlanix.manping.util;

import android.content.Context;

import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.data.ItemDetail;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataJsonHelper {

	/**
	 * Names of the two top-level arrays that parseNodeItem reads, with categories read before
	 * items.
	 */
	private static final String JSON_KEY_ITEM_LIST = "items";
	private static final String JSON_KEY_CATEGORY_LIST = "categorys";

	public static final String JSON_KEY_ID = "id";
	public static final String JSON_KEY_LAST_MODIFY = "last_modify";

	public static final String JSON_KEY_TYPE = "type";
	public static final String JSON_KEY_PAGE_TYPE = "page_type";
	public static final String JSON_KEY_BAR_TYPE = "bar_type";

	public static final String JSON_KEY_KEY = "key";
	public static final String JSON_KEY_PARENT = "parent";
	public static final String JSON_KEY_ORDER = "order";
	public static final String JSON_KEY_CATEGORY_KEYS = "category_keys";
	public static final String JSON_KEY_CATEGORY_TITLES = "category_titles";

	public static final String JSON_KEY_ICON = "icon";
	public static final String JSON_KEY_SMALL_ICON = "small_icon";
	public static final String JSON_KEY_TITLE = "title";
	public static final String JSON_KEY_SUMMARY = "summary";
	public static final String JSON_KEY_FILTER = "filter";

	public static final String JSON_KEY_LANG = "lang";
	public static final String JSON_KEY_VISIBLE = "visible";

	public static final String JSON_KEY_URL = "url";
	public static final String JSON_KEY_USAGE_URL = "usage_url";
	public static final String JSON_KEY_SNAPSHOTS = "snapshots";
	public static final String JSON_KEY_COMMENT = "comment";

	public static final String JSON_KEY_FILE_SIZE = "file_size";
	public static final String JSON_KEY_BRAND = "brand";
	public static final String JSON_KEY_PRICE = "price";

	public static final String JSON_KEY_OTHER_LANGS = "other_langs";

	public static ArrayList<ItemBase> parseNodeItem(Context context,
			String jsonString) {
		// Filled in document order: every category ahead of any item, so callers can rely on that
		// grouping.
		ArrayList<ItemBase> mVec = new ArrayList<ItemBase>();
		try {
			JSONObject jobj = new JSONObject(jsonString);
			// getJSONArray throws JSONException when the key is absent, so a payload without a
			// "categorys" array yields an empty list and its items are never read.
			JSONArray jArray = jobj.getJSONArray(JSON_KEY_CATEGORY_LIST);
			if (jArray != null) {
				for (int i = 0; i < jArray.length(); ++i) {
					// Each array element must be a JSON object, because the cast is not guarded.
					JSONObject itemObj = (JSONObject) jArray.opt(i);
					ItemBase item = Category.newFrom(itemObj);
					mVec.add(item);
				}
			}
			// A missing "items" array throws after the categories were added, so the list then
			// holds the categories only.
			jArray = jobj.getJSONArray(JSON_KEY_ITEM_LIST);
			if (jArray != null) {
				for (int i = 0; i < jArray.length(); ++i) {
					JSONObject itemObj = (JSONObject) jArray.opt(i);
					// Items whose JSON fails the brand check are left out of the result entirely.
					if (!BrandUtil.check(itemObj)) {
						continue;
					}
					ItemBase item = DownloadItem.newFrom(itemObj);
					mVec.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mVec;
	}

	/**
	 * Parses the whole string as one object and lets ItemDetail build from it; malformed JSON
	 * gives null.
	 */
	public static ItemDetail parseItemInfos(Context context, String jsonString) {
		ItemDetail itemDetail = null;
		try {
			JSONObject jObj = new JSONObject(jsonString);
			itemDetail = ItemDetail.newFrom(jObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return itemDetail;
	}
}
