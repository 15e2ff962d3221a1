/*
 * Central lookup tables for resources and screen navigation, reached through a lazily built
 * singleton whose state all lives in static fields. Building the instance fills tables that turn
 * ordinals of LayoutType, LayoutId, DimenType and PageType into layout ids, view ids, pixel sizes
 * and activity classes, plus key-path tables for menu items and target activities. The static
 * helpers read those tables directly, so getInstance must have run once before they are used. The
 * open* helpers pick a target activity from a key path, a page type or a fixed class, then start
 * it with extras such as "extra_keys", "extra_id" and "extra_filter_id". Resource lookups accept
 * "@string/name" and "@drawable/name" strings, "drawable/name.ext" paths or plain file paths.
 */
package com.norlanix.manping.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewGroup.LayoutParams;

import com.norlanix.manping.ManPing;
import com.norlanix.manping.R;
import com.norlanix.manping.data.DataType.DimenType;
import com.norlanix.manping.data.DataType.LayoutId;
import com.norlanix.manping.data.DataType.LayoutType;
import com.norlanix.manping.data.DataType.PageType;
import com.norlanix.manping.ui.AppListActivity;
import com.norlanix.manping.ui.CoupleListActivity;
import com.norlanix.manping.ui.DownloadItemDetailActivity;
import com.norlanix.manping.ui.EmoticonGridActivity;
import com.norlanix.manping.ui.EmoticonRelAppGridActivity;
import com.norlanix.manping.ui.GridListActivity;
import com.norlanix.manping.ui.IconPackBrowserActivity;
import com.norlanix.manping.ui.PackageIconGridActivity;
import com.norlanix.manping.ui.StylePackSettingActivity;
import com.norlanix.manping.ui.SubListActivity;
import com.norlanix.manping.ui.SubListIconSetActivity;
import com.norlanix.manping.ui.TwoColsGridListActivity;
import com.norlanix.manping.ui.WallpaperBrowserActivity;
import com.norlanix.manping.ui.WallpaperItemDetailActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({"UseSparseArrays", "DefaultLocale"})
public class ResourceManager
{
	public static final int TITLE_BUTTON_MENU = 0;
	public static final int TITLE_BUTTON_HOME = R.id.title_bar_home_btn;
	public static final int TITLE_BUTTON_BACK = R.id.title_bar_back_btn;
	public static final int TITLE_BUTTON_SHARE = R.id.title_bar_share_btn;
	
	public static final int SLIDE_MENU_COUPLE = R.id.slide_menu_couple;
	public static final int SLIDE_MENU_EMOTICON = R.id.slide_menu_emoticon;
	public static final int SLIDE_MENU_WIDGET = R.id.slide_menu_widget;
	public static final int SLIDE_MENU_PACKAGE = R.id.slide_menu_package;
	public static final int SLIDE_MENU_WALLPAPER = R.id.slide_menu_wallpaper;
	public static final int SLIDE_MENU_ICONPACK = R.id.slide_menu_iconpack;
	public static final int SLIDE_MENU_SETTING = R.id.slide_menu_info;
	public static final int SLIDE_MENU_THEME = R.id.slide_menu_theme;

	// Created on the first getInstance call; the constructor fills every static table below.
	private static ResourceManager mInstance = null;

	// Each array is indexed by the ordinal of the matching enum (LayoutType, LayoutId, DimenType),
	// and PageType for mPageClass.
	private static int[] mLayoutIds = null;
	private static int[] mResIds = null;
	private static int[] mDimens = null;
	private static Class<?>[] mPageClass = null;

	// Scanned in insertion order, and the first match wins in both lookups.
	private static ArrayList<KeyResource> mKeyResList = null;
	private static ArrayList<KeyClass> mKeyClassList = null;
	// Maps a menu view id to a comma-separated key path that getClassByKey and the open* helpers
	// consume.
	private static HashMap<Integer, String> mResKeyMap = null;
	private static Context mContext = null;

	// Uses the application-wide context from ManPing, so every caller shares one instance and one
	// set of tables.
	public static ResourceManager getInstance()
	{
		if (mInstance == null) {
			mInstance = new ResourceManager(ManPing.getContext());
		}
		return mInstance;
	}

	private ResourceManager(Context context)
	{
		initialization(context);
	}
	
	public Context getContext()
	{
		return mContext;
	}

	private void initialization(Context context)
	{
		mContext = context;

		// Arrays are sized from the enum counts; a constant with no assignment below keeps the
		// default 0.
		mLayoutIds = new int[LayoutType.values().length];
		mResIds = new int[LayoutId.values().length];
		mKeyResList = new ArrayList<KeyResource>();

		mLayoutIds[LayoutType.ICON_ONLY.ordinal()] = R.layout.category_item_image_only;
		mLayoutIds[LayoutType.ICON_TITLE_SUMMARY.ordinal()] = R.layout.category_item;
		mLayoutIds[LayoutType.ICON_TITLE_EXT_IMGS.ordinal()] = R.layout.category_item_ext_imgs;
		mLayoutIds[LayoutType.GRID_ICON_ONLY.ordinal()] = R.layout.download_grid_item;
		mLayoutIds[LayoutType.GRID_ICON_TITLE.ordinal()] = R.layout.download_grid_item_title_nobg;
		mLayoutIds[LayoutType.DEPEND_ITEM.ordinal()] = R.layout.depend_bar;
		mLayoutIds[LayoutType.DIVIDER_ITEM.ordinal()] = R.layout.divider_bar;

		mResIds[LayoutId.ICON.ordinal()] = R.id.imageIcon;
		mResIds[LayoutId.ICONGIF.ordinal()] = R.id.imageIconGif;
		mResIds[LayoutId.TITLE.ordinal()] = R.id.textTitle;
		mResIds[LayoutId.SUMMARY.ordinal()] = R.id.textSummary;
		// SIGNS and SUMMARY both resolve to the same summary TextView.
		mResIds[LayoutId.SIGNS.ordinal()] = R.id.textSummary;
		mResIds[LayoutId.EXTINFOS.ordinal()] = R.id.extInfos;

		// "emoticon" and "live_wallpaper" share table_item1, while "package" and "couple" share
		// table_item2.
		mKeyResList.add(new KeyResource("emoticon", R.layout.table_item1));
		mKeyResList.add(new KeyResource("package", R.layout.table_item2));
		mKeyResList.add(new KeyResource("live_wallpaper", R.layout.table_item1));
		mKeyResList.add(new KeyResource("couple", R.layout.table_item2));
		
		// These helpers check their own table for null, so tables that are already static stay as
		// they are when initialization runs again.
		initializeKeyClassMap();
		initializeResKeyIdMap();
		initializeDimenList(context);
	}

	private void initializeDimenList(Context context)
	{
		// getDimensionPixelSize turns each dimension resource into whole pixels for the current
		// display.
		if (mDimens == null)
		{
			Resources resource = context.getResources();
			mDimens = new int[DimenType.values().length];

			mDimens[DimenType.DIVIDERBAR_HEIGHT.ordinal()] = resource.getDimensionPixelSize(R.dimen.divider_height);
			mDimens[DimenType.DEPENDBAR_HEIGHT.ordinal()] = resource.getDimensionPixelSize(R.dimen.dependbar_height);
			mDimens[DimenType.ITEMBAR_HEIGHT.ordinal()] = resource.getDimensionPixelSize(R.dimen.itembar_image_height);
			mDimens[DimenType.GRIDITEM_HEIGHT.ordinal()] = resource.getDimensionPixelSize(R.dimen.grid_item_height);
			// The grid spacing is the background padding plus the gap between items.
			mDimens[DimenType.GRIDITEM_SPACE.ordinal()] = resource.getDimensionPixelSize(R.dimen.grid_item_bgimg_padding) 
					+ resource.getDimensionPixelSize(R.dimen.grid_item_space);
			mDimens[DimenType.ICONITEM_HEIGHT.ordinal()] = resource.getDimensionPixelSize(R.dimen.grid_icon_item_height);
			mDimens[DimenType.HEADITEM_HEIGHT.ordinal()] = resource.getDimensionPixelSize(R.dimen.header_item_height);
			mDimens[DimenType.TABLEITEM_HEIGHT.ordinal()] = resource.getDimensionPixelSize(R.dimen.category_table_item_height);
			mDimens[DimenType.SMALLICON_WIDTH.ordinal()] = resource.getDimensionPixelSize(R.dimen.smallicon_width);
			mDimens[DimenType.SMALLICON_HEIGHT.ordinal()] = resource.getDimensionPixelSize(R.dimen.smallicon_height);
			// The returned array is read as {width, height} for a grid with the given number of
			// columns.
			int[] size = DisplayHelper.calcGridImageSize(context, 2);
			mDimens[DimenType.TWO_COLS_WIDTH.ordinal()] = size[0];
			mDimens[DimenType.TWO_COLS_HEIGHT.ordinal()] = size[1];
			size = DisplayHelper.calcGridImageSize(context, 3);
			mDimens[DimenType.THREE_COLS_WIDTH.ordinal()] = size[0];
			mDimens[DimenType.THREE_COLS_HEIGHT.ordinal()] = size[1];
		}
	}

	private void initializeKeyClassMap()
	{
		// Order matters: getClassByKey returns the first match. Matching aligns keys from their
		// last element, so "category,couple" hits "couple" (the couple list), and "category,couple,x" hits
		// "couple,*". "category,comic" matches nothing here.
		if (mKeyClassList == null) {
			mKeyClassList = new ArrayList<KeyClass>();
			mKeyClassList.add(new KeyClass("couple", CoupleListActivity.class));
			mKeyClassList.add(new KeyClass("couple,*", TwoColsGridListActivity.class));
			mKeyClassList.add(new KeyClass("theme", TwoColsGridListActivity.class));
			mKeyClassList.add(new KeyClass("theme,*", TwoColsGridListActivity.class));
			mKeyClassList.add(new KeyClass("emoticon", EmoticonRelAppGridActivity.class));
			mKeyClassList.add(new KeyClass("wallpaper", WallpaperBrowserActivity.class));
			mKeyClassList.add(new KeyClass("iconpack", IconPackBrowserActivity.class));
			mKeyClassList.add(new KeyClass("widget", TwoColsGridListActivity.class));
		}
		
		// Sized by the ordinal of TYPE_NUM, so only types that come before it have a slot; REMOTE
		// is left null, and the open* helpers treat a null entry as "nothing to open".
		if(mPageClass == null) {
			mPageClass = new Class<?>[PageType.TYPE_NUM.ordinal()];
			mPageClass[PageType.LIST.ordinal()] = AppListActivity.class;
			mPageClass[PageType.SUBLIST.ordinal()] = SubListActivity.class;
			mPageClass[PageType.SUBSET.ordinal()] = SubListIconSetActivity.class;
			mPageClass[PageType.MIXGRID.ordinal()] = EmoticonGridActivity.class;
			mPageClass[PageType.MIXLIST.ordinal()] = EmoticonGridActivity.class;
			mPageClass[PageType.GRID.ordinal()] = TwoColsGridListActivity.class;
			mPageClass[PageType.REMOTE.ordinal()] = null;
			mPageClass[PageType.APKITEM.ordinal()] = DownloadItemDetailActivity.class;
			mPageClass[PageType.WALLPAPER.ordinal()] = WallpaperItemDetailActivity.class;
		}
	}

	private void initializeResKeyIdMap()
	{
		if (mResKeyMap == null) {
			mResKeyMap = new HashMap<Integer, String>();
			mResKeyMap.put(R.id.menu_emoticons, "category,emoticon");
			mResKeyMap.put(R.id.menu_theme_lock, "category,theme");
			mResKeyMap.put(R.id.menu_couple, "category,couple");
			mResKeyMap.put(R.id.menu_wallpaper, "category,wallpaper");
			mResKeyMap.put(R.id.menu_creative_mix, "category,iconpack");
			mResKeyMap.put(R.id.menu_theme_anime, "category,comic");
			mResKeyMap.put(R.id.menu_widget, "category,widget");
			
			// Slide-menu ids reuse the main-menu key paths; note that slide_menu_package maps to
			// "category,theme".
			mResKeyMap.put(R.id.slide_menu_theme, "category,comic");
			mResKeyMap.put(R.id.slide_menu_widget, "category,widget");
			mResKeyMap.put(R.id.slide_menu_package, "category,theme");
			mResKeyMap.put(R.id.slide_menu_couple, "category,couple");
			mResKeyMap.put(R.id.slide_menu_emoticon, "category,emoticon");
			mResKeyMap.put(R.id.slide_menu_wallpaper, "category,wallpaper");
			mResKeyMap.put(R.id.slide_menu_iconpack, "category,iconpack");
		}
	}

	// dp to pixel
	public static int toPixel(int resId)
	{
		// Takes a dimension resource id, not a raw dp value, and returns its size in whole pixels.
		return getInstance().getContext().getResources().getDimensionPixelSize(resId);
	}

	// Returns null if the instance has not been built yet or if the id has no entry.
	public static String getKeyByResId(int resId)
	{
		return (mResKeyMap != null) ? mResKeyMap.get(resId) : null;
	}

	public static Drawable getResourceDrawable(String path)
	{
		return (getInstance() != null) ? getInstance().getDrawable(path) : null;
	}

	// Tries a packaged drawable first, then falls back to treating the whole path as a file path;
	// returns null if both fail.
	public Drawable getDrawable(String path)
	{
		String drawableName = null;

		// "drawable/" is 9 characters, so "drawable/star.png" gives "star" and "drawable/star"
		// gives "star".
		if (path.startsWith("drawable/"))
		{
			int dotpos = path.lastIndexOf(".");
			if (dotpos > 0)
				drawableName = path.substring(9, dotpos);
			else
				drawableName = path.substring(9);
		}
		else if (path.startsWith("@drawable"))
		{
			// "@drawable/star.png" splits into {"@drawable","star.png"} and the ".png" suffix is
			// cut off to give "star"; any other number of parts leaves the name null.
			String[] values = path.split("/");
			if (values.length == 2) {
				drawableName = values[1];
				if (drawableName != null && drawableName.endsWith(".png")) {
					drawableName = drawableName.substring(0, drawableName.length() - 4);
				}
			}
		}

		// getIdentifier returns 0 when no drawable has that name, and in that case control moves
		// on to the file check.
		if (drawableName != null)
		{
			int resId = mContext.getResources().getIdentifier(drawableName, "drawable", mContext.getPackageName());
			if (resId != 0)
			{
				return mContext.getResources().getDrawable(resId);
			}
		}

		// A string that looked like a resource name but did not resolve is also tried as a file
		// path here.
		File file = new File(path);
		if (file.exists())
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(file);
				Bitmap bitmap = BitmapFactory.decodeStream(fis);
				// Built without a Resources object, so the bitmap is not scaled for screen density
				// the way getDrawable(File) below is.
				return new BitmapDrawable(bitmap);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} finally
			{
				com.peldatia.utillity.imageeditor.Util.closeSilently(fis);
			}
		}

		return null;
	}

	// A "drawable/" path opens the raw resource stream and gives null when the name does not
	// resolve; any other path is opened as a file and gives null if it cannot be opened. The
	// caller owns the returned stream and must close it.
	public InputStream getInputStream(String path)
	{
		InputStream is = null;
		if (path.startsWith("drawable/"))
		{
			int dotpos = path.lastIndexOf(".");
			String s = null;
			if (dotpos > 0)
			{
				s = path.substring(9, dotpos);
			}
			else
			{
				s = path.substring(9);
			}
			int resId = mContext.getResources().getIdentifier(s, "drawable", mContext.getPackageName());
			if (resId != 0)
			{
				is = mContext.getResources().openRawResource(resId);
			}
		}
		else
		{
			try
			{
				is = new FileInputStream(new File(path));
			} catch (FileNotFoundException e)
			{
			}
		}

		return is;
	}

	// Looks up a string resource by its bare name and returns null when none exists; getKeyString
	// builds its fallback on that null.
	public String getString(String key)
	{
		int resId = mContext.getResources().getIdentifier(key, "string", mContext.getPackageName());
		if (resId != 0)
		{
			return mContext.getResources().getString(resId);
		}
		return null;
	}

	// type is an ordinal of LayoutType; this reads the static array directly, so it fails until
	// getInstance has run.
	public static int getLayoutId(int type)
	{
		return mLayoutIds[type];
	}

	public static int getResId(int type)
	{
		return mResIds[type];
	}

	// Returns the first matching entry's layout, or 0 when the key is unknown; the overload below
	// returns the caller's default instead.
	public int getLayoutIdByKey(String key)
	{
		for (int i = 0; i < mKeyResList.size(); ++i)
		{
			if (mKeyResList.get(i).mKey.equals(key))
			{
				return mKeyResList.get(i).mResId;
			}
		}

		return 0;
	}

	public int getLayoutIdByKey(String key, int defVal)
	{
		for (int i = 0; i < mKeyResList.size(); ++i)
		{
			if (mKeyResList.get(i).mKey.equals(key))
			{
				return mKeyResList.get(i).mResId;
			}
		}

		return defVal;
	}

	// Both arguments are ordinals. A barType of DEPEND, DIVIDER or ICON decides the result no
	// matter what the owner is; otherwise the owner page type picks the height.
	public int getListItemHeight(int owerType, int barType)
	{
		if (barType == PageType.DEPEND.ordinal())
			return mDimens[DimenType.DEPENDBAR_HEIGHT.ordinal()];
		else if (barType == PageType.DIVIDER.ordinal())
			return mDimens[DimenType.DIVIDERBAR_HEIGHT.ordinal()];
		else if (barType == PageType.ICON.ordinal())
			return mDimens[DimenType.ICONITEM_HEIGHT.ordinal()];

		// For example, a GRID owner with an ordinary bar gets GRIDITEM_HEIGHT, and an owner type
		// not listed here falls through to ITEMBAR_HEIGHT.
		if (owerType == PageType.GRID.ordinal() || owerType == PageType.MIXGRID.ordinal())
		{
			return mDimens[DimenType.GRIDITEM_HEIGHT.ordinal()];
		} 
		else if (owerType == PageType.HEADAD.ordinal())
		{
			return mDimens[DimenType.HEADITEM_HEIGHT.ordinal()];
		}
		else if(owerType == PageType.TABLE.ordinal())
		{
			return mDimens[DimenType.TABLEITEM_HEIGHT.ordinal()];
		}
		else if(owerType == PageType.TWO_COLS.ordinal())
		{
			return mDimens[DimenType.TWO_COLS_HEIGHT.ordinal()];
		}
		else if(owerType == PageType.THREE_COLS.ordinal())
		{
			return mDimens[DimenType.THREE_COLS_HEIGHT.ordinal()];
		}
		
		else if(owerType == PageType.SUBLIST.ordinal() || owerType == PageType.SUBSET.ordinal())
		{
			// Returns the LayoutParams marker (-2) instead of a pixel height, so sub-lists size
			// themselves to their content.
			return LayoutParams.WRAP_CONTENT;
		}
		else
		{
			return mDimens[DimenType.ITEMBAR_HEIGHT.ordinal()];
		}
	}

	// Reads the static table directly, so getInstance must already have run.
	public static int getDimen(DimenType type)
	{
		return mDimens[type.ordinal()];
	}

	/**
	 * get target class by key
	 * @param key	String "category,theme,com_comic".
	 * 
	 * @return class
	 */
	public static Class<?> getClassByKey(String key)
	{
		// Splits "category,couple" into {"category","couple"} and returns the class of the first
		// KeyClass whose matchKey accepts it, or null. It needs mKeyClassList, so getInstance must
		// already have run.
		String[] keylist = StringHelper.string2Array(key, ",");
		for (int i = 0; i < mKeyClassList.size(); ++i)
		{
			if (mKeyClassList.get(i).matchKey(keylist))
			{
				return mKeyClassList.get(i).mClass;
			}
		}

		return null;
	}

	public static void startActivity(Context context, String url)
	{
		// Sends a VIEW intent for the parsed URL; if no app can handle it, the
		// ActivityNotFoundException reaches the caller.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try
		{
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex)
		{
			throw ex;
		}
	}

	/**
	 * open a list view by pageType or key(first priority)
	 * @param context Context
	 * @param type	PageType
	 * @param keys	String List, separate by ','
	 * @param fid	target id for filter
	 */
	public static void openList(Context context, int type, String keys, int fid)
	{
		// Calling getInstance here also makes sure the tables exist before the static lookups
		// below.
		if (getInstance() == null)
			return;

		// get by keys first, if null, then use the PageType to get target
		// activity
		Class<?> targetClass = getClassByKey(keys);
		// The key path takes priority; the page type is used only when no KeyClass matches and
		// that type has a non-null entry.
		if (targetClass == null && type < PageType.values().length && mPageClass[type] != null)
		{
			targetClass = mPageClass[type];
		}

		if (targetClass != null) {
			openList(context, targetClass, keys, fid);
		}
	}

	/**
	 * open a list view by class
	 * @param context Context
	 * @param cls Class<?>, class of target activity
	 * @param keys  String List, separate by ','
	 * @param fid target id for filter
	 */
	public static void openList(Context context, Class<?> cls, String keys, int fid)
	{
		// The keys are passed to the target unchanged, even when a page type chose the class.
		if (cls != null)
		{
			Intent intent = new Intent(context, cls);
			intent.putExtra("extra_keys", keys);
			intent.putExtra("extra_filter_id", fid);
			context.startActivity(intent);
		}
	}

	/** 
	 * open a list view by pageType and id
	 * @param context Context
	 * @param type	PageType
	 * @param id	target Id
	 */
	public static void openList(Context context, int type, int id)
	{
		// Opens the page class for the given type with only "extra_id"; an out-of-range type or a
		// null entry such as REMOTE does nothing.
		if (getInstance() == null)
			return;

		if (type < PageType.values().length && mPageClass[type] != null)
		{
			Intent intent = new Intent(context, mPageClass[type]);
			intent.putExtra("extra_id", id);
			context.startActivity(intent);
		}
	}

	public static void openPage(Context context, int type, String keys)
	{
		if (getInstance() == null)
			return;

		// Same check as openList by id, but it passes the key path as "extra_keys".
		if (type < PageType.values().length && mPageClass[type] != null)
		{
			Intent intent = new Intent(context, mPageClass[type]);
			intent.putExtra("extra_keys", keys);
			context.startActivity(intent);
		}
	}

	public static void openPage(Context context, int type, int id)
	{
		if (getInstance() == null)
			return;

		if (type < PageType.values().length && mPageClass[type] != null)
		{
			Intent intent = new Intent(context, mPageClass[type]);
			intent.putExtra("extra_id", id);
			context.startActivity(intent);
		}
	}

	public static void openPage(Context context, String keys)
	{
		openPage(context, keys, 0);
	}
	
	public static void openPage(Context context, String keys, int fileType)
	{
		// Unlike openList, this always starts an activity, because an unmatched key falls back to
		// GridListActivity.
		if (getInstance() == null)
			return;

		Class<?> targetClass = getClassByKey(keys);
		// For example, "category,comic" matches no KeyClass and therefore opens GridListActivity.
		if (targetClass == null)
			targetClass = GridListActivity.class;

		Intent intent = new Intent(context, targetClass);
		intent.putExtra("extra_keys", keys);
		intent.putExtra("extra_filetype", fileType);
		// "extra_from" is always 0 here, as it is in openIconset.
		intent.putExtra("extra_from", 0);

		context.startActivity(intent);
	}
	
	public static void openPackageFile(Context context, int rid, int fileType)
	{
		// Opens the icon grid for a resource id and file type.
		Intent intent = new Intent(context, PackageIconGridActivity.class);
		intent.putExtra("extra_id", rid);
		intent.putExtra("extra_filetype", fileType);
		context.startActivity(intent);
	}
	
	public static void openPackageFile(Context context, String pkgName)
	{
		// This overload finds the icon grid's content by package name instead of by resource id.
		Intent intent = new Intent(context, PackageIconGridActivity.class);
		intent.putExtra("extra_package", pkgName);
		context.startActivity(intent);
	}

	public static String getResourceString(String resString)
	{
		// A string without the "@string" prefix, or with a different number of "/"-separated
		// parts, comes back unchanged; "@string/name" gives the resolved text, or null if no such
		// string exists.
		Context context = getInstance().getContext();
		if (resString.startsWith("@string"))
		{
			String[] values = resString.split("/");
			if (values.length == 2){
				int resId = context.getResources().getIdentifier(values[1], "string", context.getPackageName());
				if (resId != 0) {
					resString = context.getResources().getString(resId);
				} else {
					resString = null;
				}
			}
		}
		
		return resString;
	}

	public static int getResourceDrawableId(String resString)
	{
		// Gives the drawable id for "@drawable/name" and 0 otherwise, including when the name does
		// not resolve.
		Context context = getInstance().getContext();
		if (resString.startsWith("@drawable"))
		{
			String[] values = resString.split("/");
			if (values.length == 2){
				return context.getResources().getIdentifier(values[1], "drawable", context.getPackageName());
			}
		}
		return 0;
	}

	public static int getResourceStringId(String resString)
	{
		// Gives the string id for "@string/name" and 0 for any other form or for an unknown name.
		Context context = getInstance().getContext();
		if (resString.startsWith("@string"))
		{
			String[] values = resString.split("/");
			if (values.length == 2) {
				return context.getResources().getIdentifier(values[1], "string", context.getPackageName());
			}
		}
		return 0;
	}

	public static Drawable getDrawable(File file)
	{
		// Decodes the file through app resources, so the bitmap gets the display's density.
		Resources resources = getInstance().getContext().getResources();
		return new BitmapDrawable(resources, file.getAbsolutePath());
	}

	public static String getLang()
	{
		return "cn";
	}

	public static String getKeyString(String key)
	{
		// key must be non-empty, because the fallback reads its first character.
		String result = getInstance().getString(key);
		if (result == null)
		{
			// With no string resource, "widget" becomes "Widget": only the first character is
			// upper-cased.
			result = String.valueOf(key.charAt(0)).toUpperCase() + key.substring(1);
		}

		return result;
	}
	
	public static void openIconset(Context context, String path, int id)
	{
		// Opens the style-pack settings for a file path and an id.
		Intent intent = new Intent(context, StylePackSettingActivity.class);
		intent.putExtra("extra_filepath", path);
		intent.putExtra("extra_id", id);
		intent.putExtra("extra_from", 0);

		context.startActivity(intent);
	}

	// A key pattern split on commas, where "*" in any position matches any single element.
	private static class KeyClass
	{
		String[] mKeys = null;
		Class<?> mClass = null;

		public KeyClass(String key, Class<?> cls)
		{
			mKeys = StringHelper.string2Array(key, ",");
			mClass = cls;
		}

		public boolean matchKey(String[] keyList)
		{
			// Compares from the last element backwards and stops when either list runs out, so a
			// pattern matches any key path that ends with it; "theme" accepts "category,theme",
			// while "theme,*" accepts "category,theme,x" but not "category,theme".
			for (int i = mKeys.length - 1, j = keyList.length - 1; (i >= 0) && (j >= 0); --i, --j)
			{
				if (!mKeys[i].equals("*") && !mKeys[i].equals(keyList[j]))
				{
					return false;
				}
			}
			return true;
		}

		/**
		 * A convenience form that splits the string on commas first.
		 */
		public boolean matchKey(String key)
		{
			String[] keyList = StringHelper.string2Array(key, ",");
			return matchKey(keyList);
		}
	}

	// Pairs a category key with the layout that getLayoutIdByKey returns for it.
	private class KeyResource
	{
		String mKey;
		int mResId;

		public KeyResource(String key, int resId)
		{
			mKey = key;
			mResId = resId;
		}
	}
}
