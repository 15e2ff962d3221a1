/*
 * Models one downloadable entry. It is built from a database cursor row or a JSON object, and save
 * writes it back through the content provider. As a row view, its layout type comes from its own
 * page type and its owner's. Download and hit count changes go to DataManager under the item id at
 * once, and the increment methods also hand the row view to ManPing's dirty list. The nested
 * DataHolder is kept as the row view's tag and fills in hits, price and a new or hot corner badge.
 * The detail object is loaded on demand and held only weakly.
 */
package com.norlanix.manping.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlanix.manping.ManPing;
import com.norlanix.manping.R;
import com.norlanix.manping.database.DbUtils;
import com.norlanix.manping.database.ManPingProvider;
import com.norlanix.manping.interfaces.BaseHolder;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.JSONUtils;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.util.StringHelper;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONObject;

public class DownloadItem extends ItemBase {
	private String mUrl = null;
	/**
	 * Allowed filter ids parsed from a comma list. Null means the item passes every filter.
	 */
	private int mFilters[] = null;
	private int mDownloadCount = 0;
	private int mHitCount = 0;
	private int mPrice = 0;
	private int mFileSize = 0;
	private View.OnClickListener mDependerClickListener = null;

	/**
	 * Weakly held so the detail can be garbage collected; getDetail reloads it once it is cleared.
	 */
	private WeakReference<ItemDetail> mDetail = null;

	public DownloadItem() {
		super();
		// New items start with the APKITEM page type; newFrom(JSONObject) replaces it with the
		// page-type field.
		setPageType(DataType.PageType.APKITEM.ordinal());
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// A key is derived only when none is set, so id 42 gives item42. newFrom(Cursor) then
		// overwrites it with the stored key.
		if (getKey() == null)
			setKey("item" + id);
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public void setFileSize(String size) {
		// Throws NumberFormatException on text that is not a number, including null.
		mFileSize = Integer.parseInt(size);
	}

	public void setFileSize(int size) {
		mFileSize = size;
	}

	public int getFileSize() {
		return mFileSize;
	}

	public void setDownloadCount(int count) {
		mDownloadCount = count;
		// The count is pushed to DataManager under the current id, so setId must run before this;
		// both newFrom methods do so.
		DataManager.setDownCount(getId(), mDownloadCount);
	}

	public int getDownloadCount() {
		return mDownloadCount;
	}

	public void incDownloadCount() {
		mDownloadCount++;
		DataManager.setDownCount(getId(), mDownloadCount);
		// Besides storing the count, this passes the current row view to ManPing's dirty list,
		// which the plain setter does not do.
		ManPing.getInstance().addDirtyView(getView());
	}

	public int getPrice() {
		return mPrice;
	}

	public void setPrice(int price) {
		mPrice = price;
	}

	/**
	 * The count is fetched off the main thread, and the TextView is updated through a handler on
	 * the main looper. If the reply is not a number, the stored count is left as it was, and the
	 * view shows that stored count.
	 */
	public void updateDownloadCount(final Context context, final View view) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String count = DownloadHelper.getStringFromURL(CommonUtils
						.getDownCountUrl(String.valueOf(getId())));
				// A null reply skips both the count update and the view update.
				if (count != null) {
					int item_downcount = getDownloadCount();
					try {
						item_downcount = Integer.parseInt(count);
						setDownloadCount(item_downcount);
					} catch (NumberFormatException ex) {
					}
					// Copied into a final local so the posted Runnable can capture it.
					final int downcount = item_downcount;
					if (view != null && view instanceof TextView) {
						// View changes must happen on the main thread, so the text update is
						// posted to the main looper instead of run here.
						Handler handler = new Handler(context.getMainLooper());
						handler.post(new Runnable() {

							@Override
							public void run() {
								String downCount = context.getString(
										R.string.item_downcount,
										downcount);
								((TextView) view).setText(downCount);
							}

						});
					}
				}
			}
		}, "updateDownCount");
		thread.start();
	}

	public void setHitCount(int count) {
		mHitCount = count;
		DataManager.setHitCount(getId(), mHitCount);
	}

	public int getHitCount() {
		return mHitCount;
	}

	public void incHitCount() {
		mHitCount++;
		DataManager.setHitCount(getId(), mHitCount);
		ManPing.getInstance().addDirtyView(getView());
	}

	public void setFilter(String mFilter) {
		if (mFilter != null) {
			// For example, "3,7" gives {3, 7}. A null string leaves any earlier filters in place.
			String[] list = StringHelper.string2Array(mFilter, ",");
			mFilters = new int[list.length];
			for (int i = 0; i < list.length; i++)
				mFilters[i] = CommonUtils.toInt(list[i]);
		}
	}

	public String getFilter() {
		return StringHelper.array2String(mFilters);
	}

	public boolean checkFilter(int fid) {
		// A negative fid means no filtering, and an item without a filter list matches every fid.
		// Otherwise the fid must be in the list: with {3, 7}, fid 7 passes and fid 5 fails.
		if (fid < 0 || mFilters == null)
			return true;
		for (int i = 0; i < mFilters.length; i++) {
			if (mFilters[i] == fid)
				return true;
		}
		return false;
	}

	public int getLayoutId() {
		// The image-only layout is used only when both title and summary are empty.
		return (StringHelper.isEmpty(mTitle) && StringHelper.isEmpty(mSummary)) ? R.layout.download_item_image_only
				: R.layout.download_item;
	}

	public void setDependerDownloadListener(View.OnClickListener listener) {
		mDependerClickListener = listener;
	}

	@Override
	public void beforeInflateView(int layoutId) {
		super.beforeInflateView(layoutId);

		// Checked in order. A DEPEND page gives DEPEND_ITEM. Inside a GRID or MIXGRID owner, a
		// title gives GRID_ICON_TITLE and no title gives GRID_ICON_ONLY. Anywhere else, an empty
		// title and summary give ICON_ONLY, otherwise ICON_TITLE_SUMMARY. For example, a titled
		// item in a MIXGRID owner gets GRID_ICON_TITLE.
		setLayoutType((getPageType() == DataType.PageType.DEPEND.ordinal()) ?
				DataType.LayoutType.DEPEND_ITEM.ordinal() :
				((getOwnerPageType() == DataType.PageType.GRID.ordinal() ||
					getOwnerPageType() == DataType.PageType.MIXGRID.ordinal()) ?
				(!StringHelper.isEmpty(getTitle()) ?
						DataType.LayoutType.GRID_ICON_TITLE.ordinal() :
						DataType.LayoutType.GRID_ICON_ONLY.ordinal()) :
				(StringHelper.isEmpty(getTitle()) && StringHelper.isEmpty(getSummary()) ?
						DataType.LayoutType.ICON_ONLY.ordinal() :
						DataType.LayoutType.ICON_TITLE_SUMMARY.ordinal())));
	}

	@Override
	public void postInflateView(LayoutInflater inflater, View v, int layoutType) {
		super.postInflateView(inflater, v, layoutType);

		// Only dependency rows wire the download button to the listener from
		// setDependerDownloadListener. Nothing is set if the layout lacks the button or no
		// listener was given.
		if (layoutType == DataType.LayoutType.DEPEND_ITEM.ordinal()) {
			Button btn = (Button) v.findViewById(R.id.buttonDownload);
			if (btn != null && mDependerClickListener != null)
				btn.setOnClickListener(mDependerClickListener);
		}

		// A holder is created once per view and kept in its tag, then bound to this item on every
		// inflate, so a reused view shows this item's data.
		DataHolder obj = (DataHolder) v.getTag();
		if (obj == null) {
			obj = new DataHolder(v);
			v.setTag(obj);
		}
		obj.setData(this);
	}

	@Override
	public String getFileName() {
		return CommonUtils.getItemFileName(getId());
	}

	@Override
	public String getRemoteUrl() {
		return CommonUtils.getItemUrl(getId());
	}

	public ItemDetail getDetail() {
		// Falls back to DataManager when there is no reference or the detail was collected, and
		// caches the result weakly. It returns null if the query does.
		ItemDetail detail = null;
		if (mDetail != null)
			detail = mDetail.get();
		if (detail == null) {
			detail = DataManager.queryItemDetail(getId());
			mDetail = new WeakReference<ItemDetail>(detail);
		}
		return detail;
	}

	public void setDetail(ItemDetail detail) {
		mDetail = new WeakReference<ItemDetail>(detail);
	}

	@Override
	public String toString() {
		String tostr = "DownloadItem:{\n" + super.toString() + "\n";
		// REMOTE, APKITEM and WALLPAPER all print as list, ICONSET prints as sublist, and any
		// other type prints as its number.
		if (getPageType() == DataType.PageType.REMOTE.ordinal())
			tostr += "mPageType=list\n";
		else if (getPageType() == DataType.PageType.APKITEM.ordinal())
			tostr += "mPageType=list\n";
		else if (getPageType() == DataType.PageType.WALLPAPER.ordinal())
			tostr += "mPageType=list\n";
		else if (getPageType() == DataType.PageType.ICONSET.ordinal())
			tostr += "mPageType=sublist\n";
		else
			tostr += "mPageType=" + getPageType() + "\n";
		tostr += "  mUrl=" + mUrl + "\n";
		tostr += "  mDownloadCount=" + mDownloadCount + "\n";
		tostr += "  mFileSize=" + mFileSize + "\n";
		return tostr + "}";
	}

	public static ItemBase newFrom(Cursor cursor) {
		// Columns are read by position, so this order must match the query's projection. On an
		// exception the stack trace is printed and the partly filled item is returned.
		DownloadItem item = null;
		try {
			item = new DownloadItem();
			item.setId(DbUtils.getInt(cursor, 0));
			item.setKey(DbUtils.getString(cursor, 2));
			item.setTitle(DbUtils.getString(cursor, 11));
			item.setSummary(DbUtils.getString(cursor, 12));
			item.setIcon(DbUtils.getString(cursor, 9));
			item.setFlags(DbUtils.getInt(cursor, 7));
			item.setUrl(DbUtils.getString(cursor, 6));
			// setId ran first, so these count setters push their values to DataManager under the
			// right id.
			item.setDownloadCount(DbUtils.getInt(cursor, 3));
			item.setHitCount(DbUtils.getInt(cursor, 4));
			item.setFileSize(DbUtils.getInt(cursor, 5));
			item.setFilter(DbUtils.getString(cursor, 8));
			item.setSmallIconList(DbUtils
					.getString(cursor, 13));
			item.setModifyTime(DbUtils.getLong(cursor, 14));
			item.setPrice(DbUtils.getInt(cursor, 15));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public static ItemBase newFrom(JSONObject jsonObj) {
		DownloadItem item = new DownloadItem();
		// Missing fields take the defaults given here: id 0, page type list, visible true, and
		// zero counts, size and price.
		item.setId(JSONUtils.getInt(jsonObj, "id", 0));
		item.setKey(JSONUtils.getString(jsonObj, "key", ""));
		item.setPageType(DataType.toPageType(JSONUtils.getString(jsonObj, "page-type",
				"list")));
		item.setShowStyle(DataType.toBarType(JSONUtils.getString(jsonObj, "bar-type", "")));
		item.setIcon(StringHelper.replaceStrings(JSONUtils.getString(jsonObj, "icon",
				null)));
		item.setTitle(StringHelper.replaceStrings(JSONUtils.getString(jsonObj, "title",
				null)));
		item.setSummary(StringHelper.replaceStrings(JSONUtils.getString(jsonObj,
				"summary", "")));
		// The modify time is passed here as a string, whereas newFrom(Cursor) passes a long.
		item.setModifyTime(JSONUtils.getString(jsonObj, "modify-time", null));
		item.setFilter(JSONUtils.getString(jsonObj, "filter-include", null));
		item.setSmallIconList(JSONUtils.getString(jsonObj, "category-include", null));
		item.setDownloadCount(JSONUtils.getInt(jsonObj, "downcount", 0));
		item.setHitCount(JSONUtils.getInt(jsonObj, "hitcount", 0));
		item.setUrl(StringHelper.replaceStrings(JSONUtils.getString(jsonObj, "url", null)));
		item.setFileSize(JSONUtils.getInt(jsonObj, "file-size", 0));
		item.setVisible(JSONUtils.getBoolean(jsonObj, "visible", true) ? 1 : 0);
		item.setPrice(JSONUtils.getInt(jsonObj, "price", 0));
		return item;
	}

	@Override
	public Uri save(Context context, long pid) {
		// The id is written to remote_id, rid and rel_id alike, and pid is stored as cid.
		ContentValues values = new ContentValues();
		values.put("remote_id", getId());
		values.put("key", getKey());
		values.put("downcount", getDownloadCount());
		values.put("hitcount", getHitCount());
		values.put("filesize", getFileSize());
		values.put("url", getUrl());
		values.put("flags", getFlags());
		values.put("filters", getFilter());
		values.put("small_icon_link", StringHelper
				.array2String(getSmallIconList()));
		values.put("cid", pid);
		values.put("rid", getId());
		values.put("rel_id", getId());
		values.put("icon_type", 1);
		values.put("lang", "*");

		values.put("icon_url", getIcon());
		values.put("title", getTitle());
		values.put("summary", getSummary());
		values.put("last_modify", getModifyTime());
		values.put("price", getPrice());

		// Returns the Uri the content resolver gives back for the insert into URI_ADD_ITEM.
		return context.getContentResolver().insert(ManPingProvider.URI_ADD_ITEM,
				values);
	}

	/**
	 * Caches child views found once per row view. Any of them is null when the layout lacks it,
	 * and each use checks for that.
	 */
	class DataHolder implements BaseHolder {
		DownloadItem data;
		TextView textHit;
		TextView textPrice;
		ImageView imageCorner;
		Resources resource;

		public DataHolder(View v) {
			textHit = (TextView) v.findViewById(R.id.textHit);
			textPrice = (TextView) v.findViewById(R.id.textPrice);
			imageCorner = (ImageView) v.findViewById(R.id.imageCorner);
			resource = ManPing.getContext().getResources();
		}

		@Override
		public void setData(ItemBase item) {
			if (item instanceof DownloadItem) {
				data = (DownloadItem) item;
				if (textHit != null) {
					String strHit = resource.getString(R.string.item_ptn_hits,
							StringHelper.formatNumber(data.getHitCount()));
					textHit.setText(strHit);
				}
				if (textPrice != null) {
					// Price 0 shows the free label; any other value shows the number with a P
					// suffix, so 150 shows 150P.
					String s = (data.getPrice() == 0) ? resource
							.getString(R.string.item_price_free) : "" + data.getPrice()
							+ "P";
					textPrice.setText(s);
				}
				if (imageCorner != null) {
					// Age in whole days since the modify time, treated as seconds since the epoch.
					// It is raised to at least 1 so the hits-per-day division never divides by
					// zero. For example, 36 hours gives 1 day, and 300 hits then make 300 per day.
					long diffDay = (Calendar.getInstance().getTimeInMillis() / 1000 - data
							.getModifyTime()) / 86400;
					if (diffDay < 1)
						diffDay = 1;
					CommonUtils.LOGI("time diff " + diffDay);
					// New takes priority over hot: the hot test runs only for items at least the
					// maximum new days old.
					boolean isNewItem = diffDay < SettingHelper.getMaxNewDay();
					boolean isHotItem = false;
					if (!isNewItem) {
						isHotItem = (data.getHitCount() / diffDay) >= SettingHelper
								.getMinHotHitCountPerDay();
					}
					if (isNewItem || isHotItem) {
						if (isNewItem)
							imageCorner.setImageResource(R.drawable.corner_new);
						else
							imageCorner.setImageResource(R.drawable.corner_hot);
						imageCorner.setVisibility(View.VISIBLE);
					} else {
						imageCorner.setVisibility(View.GONE);
					}
				}
			}
		}

		@Override
		public void update() {
			if (textHit != null) {
				String strHit = resource.getString(R.string.item_ptn_hits,
						StringHelper.formatNumber(data.getHitCount()));
				textHit.setText(strHit);
			}
		}
	}
}
