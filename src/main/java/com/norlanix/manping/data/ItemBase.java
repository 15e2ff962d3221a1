/*
 * Base class for list items: an id, key, title, summary, icon and child items, plus one packed int
 * that holds icon, control, layout, page and owner-page fields. Views are built by newView, which
 * calls beforeInflateView, inflates the layout, then calls postInflateView to fill the icon,
 * title, summary and small-icon strip. getView caches the result through a SoftReference. Setting
 * the icon starts an ImageDownloader request sized from the item's page types. Subclasses supply
 * the remote URL, the file name and persistence.
 */
package com.norlanix.manping.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DataType.DimenType;
import com.norlanix.manping.data.DataType.LayoutId;
import com.norlanix.manping.data.DataType.PageType;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.ImageDownloader;
import com.norlanix.manping.util.ImageHelper;
import com.norlanix.manping.util.ResourceManager;
import com.norlanix.manping.util.StringHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * 列表项基类
 *
 */
@SuppressLint("NewApi") 
public abstract class ItemBase {
	public enum IconType {
		RES,
		FILE,
		DRAWABLE
		;
	}
	
	// mFlags: [所属页面类型*8][页面类型*8][布局类型*8][控件标志*4][图标*4]
	public static final int FIELD_MASK = 0x0ff;
	/**
	 * The four-bit mask is used for the icon and control fields at offsets 0 and 4. The layout,
	 * page and owner-page fields use the eight-bit FIELD_MASK.
	 */
	public static final int FIELD_MASK_HALF = 0x0f;
	public static final int FIELD_OFFSET_ICON = 0;
	public static final int FIELD_OFFSET_CTRL = 4;
	public static final int FIELD_OFFSET_LAYOUT = 8;
	public static final int FIELD_OFFSET_PAGE = 16;
	public static final int FIELD_OFFSET_OWNER_PAGE = 24;

	/**
	 * These flags fall in the control nibble (bits 4–7, offset FIELD_OFFSET_CTRL), so they share
	 * bits with that field rather than with the layout or page fields.
	 */
	public static final int FLAG_CAN_BAR = 0x10;
	public static final int FLAG_CAN_GRID = 0x20;
	public static final int FLAG_VISIBLE = 0x40;
	
	/**
	 * Every field is read and written through shifts and masks. For example, page type 3 is stored
	 * as 3 << 16.
	 */
	public int mFlags = 0;

	public int mId = 0; 
	public String mKey = null;
	public String mTitle = null;
	public String mSummary = null;
	public long mModifyTime = 0;
	public String mItemIcon = null;
	public Drawable mItemDrawable = null;
	public Object mDatas = null;	// 由子对象根据应用需要创建数据对象
	public View mExtendView = null;	// 由子对象根据应用需要设置的扩展视图
	public String mBackground = null;
	public ArrayList<ItemBase> mChildren = null;

	/**
	 * A soft reference lets the GC reclaim the inflated view; getView re-inflates when it has been
	 * cleared.
	 */
	public SoftReference<View> mRefView = null;

	private int[] mSmallIconIds = null;
	/**
	 * These hold the size hints from the last newView call (-2 is WRAP_CONTENT).
	 * setImageVisibleOrGone reads them to size the icon download.
	 */
	private int mRequestWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int mRequestHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private ImageDownloader.ImageDecodeCallback mDecodeCallback = null;
	private boolean mIsLoading = false;
	private Object mTag = null;

	/**
	 * 构造函数
	 */
	public ItemBase() {
		this((String)null);
	}

	public ItemBase(String key) {
		mKey = key;
		// setFlags ORs into mFlags, which starts at 0. So a new item can show as bar or grid, is
		// visible, and has every other field at zero.
		setFlags(FLAG_CAN_BAR|FLAG_CAN_GRID|FLAG_VISIBLE);// 默认两种样式都支持，且可见
	}
	
	public boolean equals(String key) {
		// This overload takes a String and does not override Object.equals. Two null keys count as
		// equal; one null key does not.
		boolean isEqual = (mKey != null) && (key != null) ? mKey.equals(key) : (mKey == null) && (key == null);
		return isEqual;
	}

    public void setFlags(int flags) {
		mFlags |= flags;
	}

	public void unsetFlags(int flags) {
		mFlags &= ~flags;
	}

	public boolean checkFlags(int flags) {
		// All requested bits must be set. checkFlags(FLAG_CAN_BAR|FLAG_CAN_GRID) is false when
		// either one is missing.
		return ((mFlags & flags) == flags);
	}

	public int getFlags() {
		return mFlags;
	}

	/**
	 * The mask width is chosen from the offset: the half mask for icon and control, the full byte
	 * otherwise.
	 */
	private void setFlags(int flag, int offset) {
		if(offset == ItemBase.FIELD_OFFSET_ICON || offset == ItemBase.FIELD_OFFSET_CTRL) {
			setFlags(flag, offset, ItemBase.FIELD_MASK_HALF);
		}
		else {
			setFlags(flag, offset, ItemBase.FIELD_MASK);
		}
	}

	private void setFlags(int flag, int offset, int mask) {
		// Clearing the whole field first means a new value replaces the old one instead of being
		// ORed with it.
		mFlags &= ~(mask << offset);
		mFlags |= (flag << offset);
	}

	private int getFlags(int offset) {
		if(offset == ItemBase.FIELD_OFFSET_ICON || offset == ItemBase.FIELD_OFFSET_CTRL) {
			return getFlags(offset, ItemBase.FIELD_MASK_HALF);
		}
		else {
			return getFlags(offset, ItemBase.FIELD_MASK);
		}
	}

	private int getFlags(int offset, int mask) {
		// Masking isolates the field and the shift brings it down. With the page field at 3,
		// (mFlags & 0xff0000) >> 16 gives 3.
		return ((mFlags & (mask << offset)) >> offset);
	}

	public void setVisible(int visible) {
		if(visible == 0) {
			mFlags &= ~FLAG_VISIBLE;
		}
		else {
			mFlags |= FLAG_VISIBLE;
		}
	}

	public boolean getVisible() {
		return ((mFlags & ItemBase.FLAG_VISIBLE) != 0);
	}

	
	public void setLayoutType(int type) {
		setFlags(type, FIELD_OFFSET_LAYOUT);
	}

	public int getLayoutType() {
		return getFlags(FIELD_OFFSET_LAYOUT);
	}

	public void setPageType(int type) {
		// A negative type is ignored, so the stored page type stays as it was.
		if(type >= 0)
			setFlags(type, FIELD_OFFSET_PAGE);
	}

	public int getPageType() {
		return getFlags(FIELD_OFFSET_PAGE);
	}
	/**
	 * This is the static form of getPageType. It decodes the page field from a flags value that
	 * was saved elsewhere, without needing an item.
	 */
	public static int getPageType(int itemflags) {
		return ((itemflags >> FIELD_OFFSET_PAGE) & FIELD_MASK);
	}

	public void setOwnerPageType(int type) {
		setFlags(type, FIELD_OFFSET_OWNER_PAGE);
	}

	public int getOwnerPageType() {
		return getFlags(FIELD_OFFSET_OWNER_PAGE);
	}
	

	public boolean canShowBarStyle() {
		return checkFlags(FLAG_CAN_BAR);
	}
	
	public boolean canShowGridStyle() {
		return checkFlags(FLAG_CAN_GRID);
	}
	
	/**
	 * 
	 * @param showStyle   1:仅条状;  2:仅网格;  其他:不变
	 * 默认两种风格都支持
	 */
	public void setShowStyle(int showStyle) {
		if(showStyle == 1) {
			unsetFlags(FLAG_CAN_GRID);
		}
		else if(showStyle == 2) {
			unsetFlags(FLAG_CAN_BAR);
		}
	}
	
	/**
	 * 
	 * @param pageType    所属页面类型
	 * @return 是否可在该页面中显示
	 */
	public boolean checkShowStyle(int pageType) {
		boolean ret = true;
		// When both styles are allowed, any page accepts the item. Only a single-style item is
		// filtered. For example, a bar-only item on a GRID or MIXGRID page returns false.
		if(!checkFlags(FLAG_CAN_BAR|FLAG_CAN_GRID)) {	// 只支持单一风格时才需要检查
			if(checkFlags(FLAG_CAN_BAR)){			// 只能按条状显示
				// 父类为网格类型(GRID,MIXGRID)，不显示
				if(pageType == PageType.GRID.ordinal() || pageType == PageType.MIXGRID.ordinal()) {	
					ret = false;
				}
			}
			else if(checkFlags(FLAG_CAN_GRID)){
				// 父类为条状类型(LIST)
				if(pageType == PageType.LIST.ordinal()) {
					ret = false;
				}
			}
		}
		
		return ret;
	}
	
	public String getBackground() {
		return mBackground;
	}

	public void setBackground(String background) {
		mBackground = background;
	}

	public void setBackground(int color) {
		// The colour is written as lowercase hex with no padding: 0xFF3366CC becomes "#ff3366cc".
		mBackground = "#" + Integer.toHexString(color);
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getSummary() {
		return mSummary;
	}
	
	public void setSummary(String summary) {
		mSummary = summary;
	}
	
	public long getModifyTime() {
		return mModifyTime;
	}

	public void setModifyTime(String modifyTime) {
		mModifyTime = CommonUtils.toSeconds(modifyTime);
	}
	
	public void setModifyTime(long modifyTime) {
		mModifyTime = modifyTime;
	}

	public void setIcon(String sIcon) {
		mItemIcon = sIcon;
	}

	public String getIcon() {
		return mItemIcon;
	}

	public Drawable getDrawable() {
		Drawable drawable = mItemDrawable == null ? 
				ImageHelper.loadDrawable(mItemIcon) : mItemDrawable;
		return drawable;
	}

	public void setSmallIconList(String iconids) {
		if(iconids != null) {
			// The list is parsed from comma-separated ids, such as "3,7,12" giving {3, 7, 12}. A
			// null string or an empty result leaves the previous list in place.
			int [] sicons = CommonUtils.toInt(StringHelper.string2Array(iconids, ","));
			if(sicons != null && sicons.length > 0) {
				mSmallIconIds = sicons;
			}
		}
	}
	public int[] getSmallIconList() {
		return mSmallIconIds;
	}

	public ArrayList<ItemBase> getChildren() {
		return mChildren;
	}
	
	public void setChildren(ArrayList<ItemBase> children) {
		mChildren = children;
		if(mChildren != null) {
			for(int i = 0; i < mChildren.size(); i++) {
				// Each child takes this item's page type as it stands now as its owner page type.
				// Call setPageType before setChildren, or the children get the old value.
				mChildren.get(i).setOwnerPageType(getPageType());
			}
		}
	}

	public Object getData() {
		return mDatas;
	}
	
	
	public void setData(Object data) {
		mDatas = data;
	}
	

	public void setExtendView(View view) {
		mExtendView = view;
	}

	public View getExtendView() {
		return mExtendView;
	}

	public boolean hasView() {
		return mRefView != null;
	}

	public View getView() {
		// This is null both when no view was ever built and when the GC has cleared it.
		View v = mRefView != null ? mRefView.get() : null;
		return v;
	}
	
	public boolean isLoading() {
		return mIsLoading;
	}

	/**
	 * This hook runs before inflation in newView. It is empty here so subclasses can prepare
	 * state.
	 */
	public void beforeInflateView(int rid) {

	}

	public void postInflateView(LayoutInflater inflater, View view, int layoutType) {
		int iconid = ResourceManager.getResId(LayoutId.ICON.ordinal());
		int gificonid = ResourceManager.getResId(LayoutId.ICONGIF.ordinal());
		// The icon is filled first, then the title and summary. Views whose text is null or empty
		// are hidden.
		setImageVisibleOrGone(view, iconid, gificonid); // 填充图标
		int titleid = ResourceManager.getResId(LayoutId.TITLE.ordinal());
		setTextVisibleOrGone(view, titleid, mTitle);
		int summaryid = ResourceManager.getResId(LayoutId.SUMMARY.ordinal());
		setTextVisibleOrGone(view, summaryid, mSummary);
		// The small-icon strip is added only when the layout has an EXTINFOS LinearLayout. Each
		// call appends another strip to it.
		if (mSmallIconIds != null) {
			int rid2 = ResourceManager.getResId(LayoutId.EXTINFOS.ordinal());
			LinearLayout ll = (LinearLayout) view.findViewById(rid2);
			if (ll != null) {
				ll.addView(createSmallIconListView(inflater, getSmallIconList()));
			}
		}
	}

	public View newView(LayoutInflater inflater, int rid) {
		return newView(inflater, rid, -2, -2);
	}

	public View newView(LayoutInflater inflater, int rid, int reqWidth, int reqHeight) {
		mRequestWidth = reqWidth;
		mRequestHeight = reqHeight;
		beforeInflateView(rid);
		// A rid of 0 means the layout is looked up from the item's layout type.
		rid = rid == 0 ? ResourceManager.getLayoutId(getLayoutType()) : rid;
		View itemView = inflater.inflate(rid, null);
		postInflateView(inflater, itemView, getLayoutType());
		
		return itemView;
	}
	
	public View getView(LayoutInflater inflater, int rid) {
		return getView(inflater, rid, -2, -2);
	}
	
	public View getView(LayoutInflater inflater, int rid, int reqWidth, int reqHeight) {
		// The view is inflated once, and again only after the soft reference is cleared. Later
		// calls return the cached view and ignore the new rid and size.
		if(mRefView == null || mRefView.get() == null) {
			mRefView = new SoftReference<View>(newView(inflater, rid, reqWidth, reqHeight));
		}
		
		return mRefView.get();
	}
	
	public View createSmallIconListView(LayoutInflater inflater, int[] sicons) {
		LinearLayout linear = (LinearLayout)inflater.inflate(R.layout.smallicon_list, null);
		// Each id is resolved through DataManager. Ids with no item, or whose item has no small
		// icon, are skipped. Every icon added gets the SMALLICON width and height dimensions.
		if (linear != null && sicons != null) {
			for(int i = 0; i < sicons.length; i++) {
				Category item = DataManager.getSmallIconItem(sicons[i]);
				if (item != null && item.hasSmallIcon()) {
					ImageView siv = (ImageView)inflater.inflate(R.layout.smallicon, null);
					ViewGroup.LayoutParams lparms = new ViewGroup.LayoutParams(
							ResourceManager.getDimen(DimenType.SMALLICON_WIDTH), 
							ResourceManager.getDimen(DimenType.SMALLICON_HEIGHT));
					siv.setLayoutParams(lparms);
					item.setSmallIconDrawable(siv);
					linear.addView(siv);
				}
			}
		}
		return linear;
	}
	
	public void setImageDecodeCallback(ImageDownloader.ImageDecodeCallback cb) {
		mDecodeCallback = cb;
	}
	
	public RemoteFileInfo getIconFileInfo() {
		// Without an icon string there is no file info, and the icon view is hidden. The third
		// argument is 0 for a Category and 2 for any other item.
		return mItemIcon != null ? new RemoteFileInfo(getId(), mItemIcon, (this instanceof Category ? 0 : 2)) : null;
	}
	
	@SuppressLint("UseValueOf") public void setImageVisibleOrGone(View view, int imgId, int gifimgId) {
		ImageView imgView = (ImageView) view.findViewById(imgId);
		if (imgView != null) {
			if (mItemDrawable != null) {
				imgView.setImageDrawable(mItemDrawable);
				imgView.setVisibility(View.VISIBLE);
			} else {
				RemoteFileInfo finfo = getIconFileInfo();
				if (finfo != null) {
					String iconpath = mItemIcon;
					// 判断是否为GIF扩展名
					boolean isgif = false;
					// GIF detection is by extension only, in all-lowercase or all-uppercase form.
					if (iconpath.endsWith(".gif") || iconpath.endsWith(".GIF")) {
						isgif = true;
					}
					// When the file is not yet local, a matching resource drawable is shown if one
					// exists. Otherwise a loading image is shown and the item is marked as
					// loading.
					if (!finfo.exists()) {
						// 优先从资源文件中获取图片
						Drawable d = ResourceManager.getResourceDrawable(iconpath);
						if (d != null) {
							finfo.setExtendData(new Boolean(false));// 图标从资源中获取，则不恢复
							imgView.setImageDrawable(d);
						} else {
							// The original ScaleType is kept in the file info so it can be
							// restored after the download. CENTER_INSIDE is used only while the
							// loading image shows.
							finfo.setExtendData(imgView.getScaleType());// 保存原ScaleType
							imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							imgView.setImageResource(R.drawable.loading);
							mIsLoading = true;
						}
					}
					int requestHeight = mRequestHeight;
					int requestWidth = mRequestWidth;
					int layoutHeight = -2;
					if(imgView.getLayoutParams() != null)
						layoutHeight = imgView.getLayoutParams().height;
					CommonUtils.LOGI("icon layout params="+layoutHeight);
					// The height is chosen in order: a positive height in the layout params, then
					// the requested height, then the list item height for this owner and page
					// type.
					requestHeight = layoutHeight > 0 ? layoutHeight : requestHeight;
					if (requestHeight < 0) {
						requestHeight = ResourceManager.getInstance().getListItemHeight(getOwnerPageType(), getPageType());
					}
					if (requestWidth < 0) {
						if((getPageType() == PageType.DEPEND.ordinal())) {
							// 依赖页面宽度不做修改，保持原样
						}
						else if ((getOwnerPageType() == PageType.GRID.ordinal())
								|| (getOwnerPageType() == PageType.MIXGRID.ordinal())) {// 网格每组3个
							// A grid row holds three items. On a 1080-pixel screen with a 10-pixel
							// GRIDITEM_SPACE, the width is 1080/3 − 10 = 350.
							requestWidth = (DisplayHelper.getWidth() / 3) - ResourceManager.getInstance().getDimen(DimenType.GRIDITEM_SPACE);
						} 
					}
					// This branch applies only when both sizes are still negative. In that case a
					// SUBSET owner page uses the full width minus two grid spaces.
					if (requestHeight < 0 && requestWidth < 0) {
						if(getOwnerPageType() == PageType.SUBSET.ordinal()) {
							requestWidth = (DisplayHelper.getWidth()) - ResourceManager.getInstance().getDimen(DimenType.GRIDITEM_SPACE) * 2;
						}
					}
					// A GIF is drawn in the separate gif view when the layout has one, and the
					// plain icon view is hidden.
					if (isgif) {
						ImageView gifView = (ImageView) view.findViewById(gifimgId);
						if (gifView != null) {
							imgView.setVisibility(View.GONE);
							imgView = gifView;
							imgView.setVisibility(View.VISIBLE);
						}
					}
					// A positive dimension is passed as a "width,height" option, for example
					// "350,-2", along with the decode callback. Otherwise the download runs
					// without size options.
					if(requestHeight > 0 || requestWidth > 0) {
						String opts = requestWidth + "," + requestHeight;
						CommonUtils.LOGI(String.format("%s layout params=%d, %d", finfo.getFileName(),  requestWidth, requestHeight));
						ImageDownloader.getInstance().download(finfo, imgView, opts, mDecodeCallback);
					}
					else
						ImageDownloader.getInstance().download(finfo, imgView);
					imgView.setVisibility(View.VISIBLE);
				} else {
					imgView.setVisibility(View.GONE);
				}
			}
		}
	}

	public void setTextVisibleOrGone(View view, int textId, String content) {
		TextView textView = (TextView) view.findViewById(textId);
		if (textView != null) {
			// A null or empty text hides the view instead of leaving it blank.
			if (content != null && !content.equals("")) {
				textView.setText(content);
				textView.setVisibility(View.VISIBLE);
			} else
				textView.setVisibility(View.GONE);
		}
	}

	public abstract String getRemoteUrl();
	public abstract String getFileName();
	public abstract Uri save(Context context, long ownerPageId);

	public boolean sameKey(ItemBase another) {
		// Ids are compared only when both are non-zero. Otherwise the keys are compared, and this
		// item's key must be non-null.
		return (another.getId() != 0) && (getId() != 0) ? 
				another.getId() == getId() : another.getKey().equals(getKey());
	}
	
	public boolean sameKey(String key) {
		return getKey().equals(key);
	}

	@Override
	public String toString() {
		String sRet = "ItemBase";
		sRet += ":{\n\tmId=" + mId;
		sRet += "\n\tmKey=" + mKey;
		sRet += "\n\tmTitle=" + mTitle;
		sRet += "\n\tmSummary=" + mSummary;
		sRet += "\n\tmModifyTime=" + mModifyTime;
		sRet += "\n\tmItemIcon=" + mItemIcon;
		// The owner page and page fields are decoded into PageType values for readable output.
		sRet += "\n   OwnerPageType="+ DataType.toString(PageType.from(getOwnerPageType()));
		sRet += "\n   PageType="+ DataType.toString(PageType.from(getPageType()));
		sRet += "\n}";
		return sRet;
	}

	public void setTag(Object tag) {
		mTag = tag;
		
	}
	
	public Object getTag() {
		return mTag;
	}
}
