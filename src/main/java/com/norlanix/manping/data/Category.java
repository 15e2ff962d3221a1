/*
 * Models one category entry of a page and turns it into an item view, a database row or a
 * JSON-loaded object. Instances come from newFrom(Cursor) or newFrom(JSONObject), and save writes
 * the same fields back through the content provider. Before inflation, beforeInflateView picks a
 * layout type from the item's page type, its owner's page type and whether title and summary are
 * set. After inflation, postInflateView applies the background and icon alignment from the extend
 * commands and binds a DataHolder kept in the view's tag. Icons and backgrounds named as remote
 * files are shown from the local copy or fetched through ImageDownloader.
 */
package com.norlanix.manping.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norlanix.manping.R;
import com.norlanix.manping.database.DbUtils;
import com.norlanix.manping.database.ManPingProvider;
import com.norlanix.manping.interfaces.BaseHolder;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.ImageDownloader;
import com.norlanix.manping.util.JSONUtils;
import com.norlanix.manping.util.ResourceManager;
import com.norlanix.manping.util.StringHelper;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class Category extends ItemBase {
	
	private int mOrder = 0;
	private String mSmallIcon = null;
	/**
	 * Resource id of the small icon; 0 means none, and a non-zero id wins over mSmallIcon
	 * everywhere it is read.
	 */
	private int mSmallIconId = 0;
	private int mFilterId = 0;
	private long mVersion = 0;
	/**
	 * Type code used only for categories with a non-zero id; getType ignores it when the id is 0.
	 */
	private int mType = -1;		
	/**
	 * Set once by setLoaded and never cleared in this class.
	 */
	private boolean mIsLoaded = false;
	/**
	 * Built in setData from string data; stays null when no string data was given.
	 */
	private ExtendCommands mExtendCommands = null;
	
	/**
	 * Every constructor starts the entry as a list page; callers change it later with setPageType.
	 */
	public Category() {
		setPageType(DataType.PageType.LIST.ordinal());
	}
	
	public Category(String key) {
		setKey(key);
		setPageType(DataType.PageType.LIST.ordinal());		
	}
	
	public Category(String key, String icon, String title, String summary) {
		setKey(key);
		setTitle(title);
		setSummary(summary);
		setIcon(icon);
		setPageType(DataType.PageType.LIST.ordinal());
	}

	public void setSmallIcon(String icon) {
		mSmallIcon = icon;
	}
	
	public void setSmallIcon(int resId) {
		mSmallIconId = resId;
	}
	
	public String getSmallIcon() {
		return mSmallIcon;
	}
	
	/**
	 * True when either a resource id or an icon string is set; an empty string still counts as an
	 * icon.
	 */
	public boolean hasSmallIcon() {
		
		if (mSmallIconId != 0 )
			return true;
		
		return mSmallIcon != null;
	}
	
	/**
	 * The resource id takes precedence; a string icon is treated as a remote file. When the local
	 * copy is missing, a bundled drawable looked up by the same string is shown first, and the
	 * download is requested in both cases with the view as its target.
	 */
	public void setSmallIconDrawable(ImageView view) {
		if (mSmallIconId != 0) {
			view.setImageDrawable(DataManager.getDrawable(mSmallIconId));
		}
		else if (mSmallIcon != null) {
			RemoteFileInfo fileInfo = new RemoteFileInfo(mSmallIcon);
			if (!fileInfo.exists()) {
				// show the bundled resource until the remote file is downloaded
				Drawable drawable = ResourceManager.getResourceDrawable(mSmallIcon);
				if (drawable != null) {
					view.setImageDrawable(drawable);
				}
			}
			ImageDownloader.getInstance().download(fileInfo, view);
		}
	}
	
	
	@Override
	public void setData(Object data) {
		super.setData(data);
		if ( data != null && data instanceof String ) {
			mExtendCommands = new ExtendCommands((String)data);
		}
	}

	public ExtendCommands getExtendCommands() {
		return mExtendCommands;
	}
	public void setFilterId(int id) {
		mFilterId = id;
	}
	
	public int getFilterId() {
		return mFilterId;
	}
	
	public void setOrder(int order) {
		mOrder = order;
	}
	
	public int getOrder() {
		return mOrder;
	}
	
	public long getVersion() {
		return mVersion;
	}
	
	public void setVersion(long version) {
		mVersion = version;
	}
	
	
	/**
	 * Checks run in order: a divider page first, then a grid or mixgrid owner, where the title
	 * picks icon-with-title or icon-only, then every other owner. Example: an item with empty
	 * title and summary inside a SUBSET owner gets ICON_ONLY, because the empty check comes before
	 * the SUBSET check.
	 */
	private int selectLayoutType() {
		int type;
		
		if ( getPageType() == DataType.PageType.DIVIDER.ordinal() ) {
			type = DataType.LayoutType.DIVIDER_ITEM.ordinal();
		} else if (getOwnerPageType() == DataType.PageType.GRID.ordinal() || getOwnerPageType() == DataType.PageType.MIXGRID.ordinal()) {
			if ( !StringHelper.isEmpty(getTitle())) 
				type = DataType.LayoutType.GRID_ICON_TITLE.ordinal();
			else 
				type = DataType.LayoutType.GRID_ICON_ONLY.ordinal();
		} else {
			if ( StringHelper.isEmpty(getTitle()) && StringHelper.isEmpty(getSummary()) )
				type = DataType.LayoutType.ICON_ONLY.ordinal();
			else if(getOwnerPageType() == DataType.PageType.SUBSET.ordinal())
				type = DataType.LayoutType.ICON_TITLE_EXT_IMGS.ordinal();
			else
				type = DataType.LayoutType.ICON_TITLE_SUMMARY.ordinal();
		}
		return type;
	}
	
	
	@Override
	public void beforeInflateView(int layoutId) {
		super.beforeInflateView(layoutId);
		if ( layoutId == 0)
			this.setLayoutType(selectLayoutType());
		else
			this.setLayoutType(DataType.LayoutType.CUSTOM.ordinal());
	}




	@Override
	public void postInflateView(LayoutInflater inflater, View v, int layoutType) {
		super.postInflateView(inflater, v, layoutType);

		if ( getExtendCommands() != null ) {
			setViewBackground(v,getExtendCommands().getBackground());
			int align = getExtendCommands().getAlign();
			if (align != 0 ) {
				ImageView iv = (ImageView)v.findViewById(R.id.imageIcon);
				if ( iv != null ) {
					// The icon's own params are read here. When they are absent
					// and the icon sits in a FrameLayout, match-parent frame params are created.
					ViewGroup.LayoutParams lp = iv.getLayoutParams();
					if ( lp == null && iv.getParent() instanceof FrameLayout) {
						lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					}
					if ( lp != null && lp instanceof FrameLayout.LayoutParams ) {
						FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams)lp;
						ll.gravity = Gravity.BOTTOM;
						iv.setLayoutParams(ll);
					}					
				} 
			}
		}
		DataHolder obj = (DataHolder) v.getTag();
		
		if ( obj == null ) {
			obj = new DataHolder(v);
			v.setTag(obj);
		} 
		
		obj.setData(this);
	}
	

	/**
	 * A value starting with # is a color for Color.parseColor, which throws
	 * IllegalArgumentException on a format it does not know; anything else names a remote file. A
	 * missing file is downloaded first and the background is applied from the callback whatever
	 * the result, since the other overload only acts when the file exists.
	 */
	private void setViewBackground(final View v, String background) {
		if ( v != null && background != null) {
			if (background.startsWith("#")) {
				int color = Color.parseColor(background);
				v.setBackgroundColor(color);
			}
			else {
				final RemoteFileInfo fileInfo = new RemoteFileInfo(background, 6);
				if (!fileInfo.exists()) {
					ImageDownloader.getInstance().downloadFileOnlyAsync(v.getContext(), fileInfo, new PackageDataManager.OnResult() {
						
						@Override
						public void onResult(boolean result) {
							setViewBackground(v, fileInfo);
						}
					});
				} else {
					setViewBackground(v, fileInfo);
				}
			}
		}
	}
	
	private void setViewBackground(View v, RemoteFileInfo fileInfo)
	{
		if ( v != null && fileInfo.exists() ) {
			Drawable d;
			if (fileInfo.getPath().endsWith(".9.png")) 
			{
				d = NinePatchDrawable.createFromPath(fileInfo.getPath());
			} 
			else 
			{
				d = BitmapDrawable.createFromPath(fileInfo.getPath());
				if (d == null) return;
				((BitmapDrawable) d).setTileModeXY(Shader.TileMode.REPEAT,
						Shader.TileMode.REPEAT);
				d.setDither(true);
			}
	        // View.setBackground needs API 16; the class-level NewApi suppression stops lint from
	        // flagging this call.
	        v.setBackground(d);
		}
		
	}


	/**
	 * Per-view holder that keeps the last Category bound to its view; setData ignores items of any
	 * other type.
	 */
	class DataHolder implements BaseHolder {
		Category data;
		public DataHolder(View v) {
			
		}
		
		@Override
		public void update() {
			
		}

		@Override
		public void setData(ItemBase item) {
			if ( item instanceof Category) {
				data = (Category) item;
			}
		}
	}
	
	
	public void setType(int type) {
		mType = type;
	}
	
	/**
	 * With id 0 the type comes from the key: "category" gives 0, "header" 1, "filter" 2 and any
	 * other key -1. mType only counts for non-zero ids.
	 */
	public int getType() {
		if ( getId() == 0) {
			int type = -1;
			if ( getKey().equals("category") ) type = 0;
			else if ( getKey().equals("header") ) type = 1;
			else if ( getKey().equals("filter") ) type = 2;
			return type;
		} 
		return mType;
	}
	
	@Override
	public String getFileName() {
		
		String strFile = "";
		if ( getId() == 0 ) {
			int type = getType();
			if ( type < 0 ) strFile = CommonUtils.getListFileName(getKey());
			else 			strFile = CommonUtils.getListFileName(getType(), getId());
		}  
		else {
			strFile = CommonUtils.getListFileName(getType(), getId());
		}
		return strFile;
	}

	@Override
	public String getRemoteUrl() {
		// Built from type and id alone, so for id 0 the type still comes from the key.
		return CommonUtils.getListUrl(getType(), getId());
	}
	
	public boolean isLoaded() {
		return mIsLoaded;
	}
	
	public void setLoaded() {
		mIsLoaded = true;
	}

	@Override
	public String toString() {
		String tostr = "Category:{\n"
				+ super.toString() + "\n";
		
		if ( getPageType() == DataType.PageType.LIST.ordinal() ) tostr += ("mPageType=list") + "\n";
		else if ( getPageType() == DataType.PageType.LIST.ordinal() ) tostr += ("mPageType=list") + "\n";
		else if ( getPageType() == DataType.PageType.GRID.ordinal() ) tostr += ("mPageType=grid") + "\n";
		else if ( getPageType() == DataType.PageType.SUBLIST.ordinal() ) tostr += ("mPageType=sublist") + "\n";
		else if ( getPageType() == DataType.PageType.SUBSET.ordinal() ) tostr += ("mPageType=subset") + "\n";
		else if ( getPageType() == DataType.PageType.MIXLIST.ordinal() ) tostr += ("mPageType=mixlist") + "\n";
		else tostr += ("mPageType=")+getPageType() + "\n";
		
		
		tostr += ("  mOrder=")+mOrder + "\n";
		tostr += ("}");
		return tostr;
	}

	/**
	 * Reads by fixed column index, so the provider's column order must match these positions;
	 * columns 1 and 9 are not read. If any read throws, the remaining fields keep their defaults
	 * and the partly filled category is returned.
	 */
	public static ItemBase newFrom(Cursor cursor) {
		
		Category category = null;
		try {
			category = new Category();
			category.setId(DbUtils.getInt(cursor, 0));
			category.setType(DbUtils.getInt(cursor, 3));
			category.setKey(DbUtils.getString(cursor, 4));
			category.setOrder(DbUtils.getInt(cursor, 6));
			category.setFlags(DbUtils.getInt(cursor, 7));
			category.setIcon(DbUtils.getString(cursor, 8));
			category.setTitle(DbUtils.getString(cursor, 10));
			category.setSummary(DbUtils.getString(cursor, 11));
			category.setModifyTime(DbUtils.getLong(cursor, 14));
			category.setSmallIcon(DbUtils.getString(cursor, 5));
			category.setFilterId(DbUtils.getInt(cursor, 2));
			category.setSmallIconList(DbUtils.getString(cursor, 12));
			// Runs last so the extend-command string is turned into ExtendCommands.
			category.setData(DbUtils.getString(cursor, 13));
			
		} catch (Exception e) {
			
		}

		return category;
	}
	
	
	/**
	 * Missing keys fall back to defaults: id and order 0, an empty key, page type from "list" and
	 * visible true. Icon, title, summary, small icon and extend command pass through
	 * StringHelper.replaceStrings; category-include and modify-time are taken as they are.
	 */
	public static ItemBase newFrom(JSONObject jsonObj) {
		Category col = new Category();
		col.setId(JSONUtils.getInt(jsonObj, "id", 0));
		col.setKey(JSONUtils.getString(jsonObj, "key", ""));
		col.setOrder(JSONUtils.getInt(jsonObj, "order", 0));
		
		col.setPageType(DataType.toPageType(JSONUtils.getString(jsonObj, "page-type", "list")));
		col.setShowStyle(DataType.toBarType(JSONUtils.getString(jsonObj, "bar-type", "")));
		col.setIcon(StringHelper.replaceStrings(JSONUtils.getString(jsonObj, "icon", null)));
		col.setTitle(StringHelper.replaceStrings(JSONUtils.getString(jsonObj, "title", null)));
		col.setSummary(StringHelper.replaceStrings(JSONUtils.getString(jsonObj, "summary", null)));
		col.setModifyTime(JSONUtils.getString(jsonObj, "modify-time", null));
		col.setSmallIcon(StringHelper.replaceStrings(JSONUtils.getString(jsonObj, "small-icon", null)));
		// The filter id is read from the filter-key field.
		col.setFilterId(JSONUtils.getInt(jsonObj, "filter-key", 0));
		col.setSmallIconList(JSONUtils.getString(jsonObj, "category-include", null));
		col.setData(StringHelper.replaceStrings(JSONUtils.getString(jsonObj, "extend-command", null)));
		// The JSON boolean is stored as 1 for visible and 0 for hidden.
		col.setVisible(JSONUtils.getBoolean(jsonObj, "visible", true)?1:0);
		return col;
	}

		
	@Override
	public Uri save(Context context, long pid) {

		ContentValues values = new ContentValues();
		values.put("remote_id", getId());
		values.put("parent_id", pid);
		values.put("filter_id", getFilterId());
		values.put("type", getType());
		values.put("key", getKey());
		values.put("small_icon", getSmallIcon());
		values.put("sort_order", getOrder());
		values.put("flags", getFlags());
		values.put("small_icon_link", StringHelper.array2String(getSmallIconList()));
		values.put("extend_command", (String)getData());
		
		values.put("rel_id", getId());
		values.put("icon_type", 0);
		values.put("lang", "*");
		values.put("icon_url", getIcon());
		values.put("title", getTitle());
		values.put("summary", getSummary());
		values.put("last_modify", getModifyTime());
		
        Uri uri = context.getContentResolver().insert(ManPingProvider.URI_ADD_CATEGORY, values);
		return uri;
	}



	/**
	 * Overload for a ready drawable: it goes into the inherited mItemDrawable instead of the icon
	 * string.
	 */
	public void setIcon(Drawable iconDrawable) {
		mItemDrawable = iconDrawable;
	}
	
		
}
