/*
 * Holds the constants shared by the data layer: file-type codes, the page-type enum with its
 * string tags, layout and dimension enums, bar and file-type parsers, and the XML element and
 * attribute names under Tags. Page types travel as int ordinals of PageType. toPageType turns a
 * tag from the data into an ordinal, PageType.from turns an ordinal back into the enum, and
 * hasCategorys and hasItems test ordinals directly. Because the ordinals are the codes, reordering
 * or inserting PageType constants changes every value these methods produce and compare.
 */
package com.norlanix.manping.data;

public class DataType {
	/*
	 * File Type
	 */
	public final static int FT_PNG = 0;
	public final static int FT_JPG = 1;
	public final static int FT_GIF = 2;
	public final static int FT_BMP = 3;
	/**
	 * FT_AUTO lies outside the 0 to 3 range used by the concrete formats.
	 */
	public final static int FT_AUTO = -1;
	
	/*
	 * Page Type
	 */
	public enum PageType {
		/**
		 * Declaration order defines the int codes: LIST is 0, DOWNLOAD 13, TYPE_NUM 14, and
		 * INVALID 19, the last of 20 values.
		 */
		LIST,
		GRID,
		SUBLIST,
		SUBSET,
		DIVIDER,
		MIXLIST,
		MIXGRID,
		REMOTE,
		APKITEM,
		WALLPAPER,
		DEPEND,
		ICONSET,
		ICON,
		DOWNLOAD,
		TYPE_NUM,
		TABLE,
		TWO_COLS,
		THREE_COLS,
		HEADAD,
		INVALID;
		
		/**
		 * Any int outside 0..19 gives INVALID. For example, from(8) gives APKITEM, and from(-1),
		 * the code toPageType returns for an unknown tag, gives INVALID.
		 */
		public static PageType from (int i) {
			return (i < values().length && i >= 0) 
					? values()[i] : INVALID;
		}
	}	
	/**
	 * Tags as they appear in the data; two differ from their enum names, because APKITEM uses
	 * "detail" and DEPEND uses "depender".
	 */
	public static final String TAG_PAGE_TYPE_LIST = "list";
	public static final String TAG_PAGE_TYPE_GRID = "grid";
	public static final String TAG_PAGE_TYPE_SUBLIST = "sublist";
	public static final String TAG_PAGE_TYPE_SUBSET = "subset";
	public static final String TAG_PAGE_TYPE_DIVIDER = "divider";
	public static final String TAG_PAGE_TYPE_MIXLIST = "mixlist";
	public static final String TAG_PAGE_TYPE_MIXGRID = "mixgrid";
	public static final String TAG_PAGE_TYPE_REMOTE = "remote";
	public static final String TAG_PAGE_TYPE_DETAIL = "detail";
	public static final String TAG_PAGE_TYPE_WALLPAPER = "wallpaper";
	public static final String TAG_PAGE_TYPE_DEPENDER = "depender";
	public static final String TAG_PAGE_TYPE_ICONSET = "iconset";
	public static final String TAG_PAGE_TYPE_ICON = "icon";
	public static final String TAG_PAGE_TYPE_DOWNLOAD = "download";

	/**
	 * Pairs an int code with its string tag; both fields are public and mutable.
	 */
	public static class StringTag {
		public int code;
		public String tag;
		public StringTag(int _code, String _tag) {
			code = _code;
			tag = _tag;
		}
	}

	/**
	 * Covers only LIST through DOWNLOAD. TYPE_NUM, TABLE, TWO_COLS, THREE_COLS, HEADAD and INVALID
	 * have no entry, so toPageType never returns their codes.
	 */
	private static final StringTag [] PAGE_TYPE_MAP = new StringTag[] {
		new StringTag(PageType.LIST.ordinal(), TAG_PAGE_TYPE_LIST),
		new StringTag(PageType.GRID.ordinal(), TAG_PAGE_TYPE_GRID),
		new StringTag(PageType.SUBLIST.ordinal(), TAG_PAGE_TYPE_SUBLIST),
		new StringTag(PageType.SUBSET.ordinal(), TAG_PAGE_TYPE_SUBSET),
		new StringTag(PageType.DIVIDER.ordinal(), TAG_PAGE_TYPE_DIVIDER),
		new StringTag(PageType.MIXLIST.ordinal(), TAG_PAGE_TYPE_MIXLIST),
		new StringTag(PageType.MIXGRID.ordinal(), TAG_PAGE_TYPE_MIXGRID),
		new StringTag(PageType.REMOTE.ordinal(), TAG_PAGE_TYPE_REMOTE),
		new StringTag(PageType.APKITEM.ordinal(), TAG_PAGE_TYPE_DETAIL),
		new StringTag(PageType.WALLPAPER.ordinal(), TAG_PAGE_TYPE_WALLPAPER),
		new StringTag(PageType.DEPEND.ordinal(), TAG_PAGE_TYPE_DEPENDER),
		new StringTag(PageType.ICONSET.ordinal(), TAG_PAGE_TYPE_ICONSET),
		new StringTag(PageType.ICON.ordinal(), TAG_PAGE_TYPE_ICON),
		new StringTag(PageType.DOWNLOAD.ordinal(), TAG_PAGE_TYPE_DOWNLOAD)
	};

	/**
	 * Linear search with case-sensitive equals on each entry's tag, so a null or unknown tag
	 * returns -1; for example, "detail" returns 8, the APKITEM ordinal.
	 */
	public static int toPageType(String tag) {
		for (int i=0;i<PAGE_TYPE_MAP.length;i++)
			if (PAGE_TYPE_MAP[i].tag.equals(tag))
				return PAGE_TYPE_MAP[i].code;
		return -1;
	}
	
	/**
	 * For the fourteen mapped types the result equals the tag. TABLE, TWO_COLS, THREE_COLS and
	 * HEADAD yield strings with no table entry, so toPageType gives -1 for them, and TYPE_NUM and
	 * INVALID take the default branch. A null argument throws NullPointerException when the switch
	 * evaluates it.
	 */
	public static String toString(PageType page_type) {
		String str_page = null;
		switch (page_type) {
		case LIST:
			str_page = "list";
			break;
		case GRID:
			str_page = "grid";
			break;
		case SUBLIST:
			str_page = "sublist";
			break;
		case SUBSET:
			str_page = "subset";
			break;
		case DIVIDER:
			str_page = "divider";
			break;
		case MIXLIST:
			str_page = "mixlist";
			break;
		case MIXGRID:
			str_page = "mixgrid";
			break;
		case REMOTE:
			str_page = "remote";
			break;
		case APKITEM:
			str_page = "detail";
			break;
		case WALLPAPER:
			str_page = "wallpaper";
			break;
		case DEPEND:
			str_page = "depender";
			break;
		case ICONSET:
			str_page = "iconset";
			break;
		case ICON:
			str_page = "icon";
			break;
		case DOWNLOAD:
			str_page = "download";
			break;
		case TABLE:
			str_page = "table";
			break;
		case TWO_COLS:
			str_page = "two cols";
			break;
		case THREE_COLS:
			str_page = "three cols";
			break;
		case HEADAD:
			str_page = "head";
			break;
		default:
			str_page = "unkonwn";
			break;
		}
		return str_page;
	}
	
	/*
	 * Layout id
	 */
	public enum LayoutId {
		ICON,
		ICONGIF,
		TITLE,
		SUMMARY,
		EXTINFOS,
		SIGNS
	}
	
	/*
	 * Layout Type
	 */
	public enum LayoutType {
		CUSTOM,
		ICON_ONLY,
		ICON_TITLE_SUMMARY,
		ICON_TITLE_EXT_IMGS,
		GRID_ICON_ONLY,
		GRID_ICON_TITLE,
		DEPEND_ITEM,
		DIVIDER_ITEM
	}	

	/*
	 * Dimen Type
	 */
	public enum DimenType {
		DEPENDBAR_HEIGHT,
		DIVIDERBAR_HEIGHT,
		ITEMBAR_HEIGHT,
		GRIDITEM_HEIGHT,
		GRIDITEM_SPACE,
		ICONITEM_HEIGHT,	
		HEADITEM_HEIGHT,
		TABLEITEM_HEIGHT,
		SMALLICON_WIDTH,
		SMALLICON_HEIGHT,
		TWO_COLS_WIDTH,
		TWO_COLS_HEIGHT,
		THREE_COLS_WIDTH,
		THREE_COLS_HEIGHT
	}	
	
	/*
	 * Data Bar Type
	 */
	public static final String TAG_BAR_TYPE_BAR_ONLY = "bar-only";
	public static final String TAG_BAR_TYPE_GRID_ONLY = "grid-only";

	public static int toBarType(String bar_type) {
		// Calls equals on the argument, so null throws NullPointerException; "bar-only" gives 1,
		// "grid-only" 2, and any other string 3.
		return (bar_type.equals(TAG_BAR_TYPE_BAR_ONLY)) ? 1 :
				(bar_type.equals(TAG_BAR_TYPE_GRID_ONLY)) ? 2 : 3;
	}
	
	/*
	 * Data File Type
	 */
	public static int toFileType(String filter_key) {
		// The whole key must match exactly, commas included: "category,emoticonpack" gives 1,
		// "category,iconpack" gives 2, and a reordered or spaced key such as "iconpack,category"
		// gives 0. A null key throws NullPointerException.
		return (filter_key.equals("category,emoticonpack")) ? 1 :
			(filter_key.equals("category,iconpack")) ? 2 : 0;
	}

	/*
	 * Utils
	 */
	public static boolean hasCategorys(int pageIndex) {
		// True for SUBLIST (2), SUBSET (3), MIXLIST (5) and MIXGRID (6); the -1 that toPageType
		// returns for an unknown tag gives false.
		return (pageIndex == PageType.SUBLIST.ordinal()
				|| pageIndex == PageType.SUBSET.ordinal()
				|| pageIndex == PageType.MIXLIST.ordinal()
				|| pageIndex == PageType.MIXGRID.ordinal());
	}
	
	public static boolean hasItems(int pageIndex) {
		// True for LIST (0), GRID (1), MIXLIST and MIXGRID, so the two mixed types pass both this
		// test and hasCategorys.
		return (pageIndex == PageType.LIST.ordinal() 
				|| pageIndex == PageType.GRID.ordinal() 
				|| pageIndex == PageType.MIXLIST.ordinal()
				|| pageIndex == PageType.MIXGRID.ordinal());
	}
	
	/*
   	 *	XML Tags	
    */
	public class Tags {
		/**
		 * These inner classes hold only compile-time constant strings, so values such as
		 * DataType.Tags.Item.URL are read statically, without creating any instance.
		 */
		public class VersionList {
			public class Category {
				public static final String KEY = "key";
				public static final String ID = "id";
				public static final String TYPE = "type";
				public static final String VERSION = "modify-time";
			}
			public class NotifyEvent {
				public static final String URL = "url";
				public static final String VERSION = "version";
				public static final String INFOS = "infos";
			}			
			public class Client {
				public static final String URL = "url";
				public static final String VERSION = "modify-time";
				/**
				 * The client's own version number is read from "version", while Client.VERSION and
				 * the other VERSION keys in this group read "modify-time".
				 */
				public static final String CLIENT_VERSION = "version";
				public static final String REL_URL = "release-url";
				public static final String REL_DATE = "release-date";
				public static final String REL_NOTE = "release-note";
			}
			public static final String VERSION = "modify-time";
			public static final String CATEGORY = "category";
			public static final String NOTIFY_EVENT = "notify-event";
			public static final String CLIENT = "client";
		}

		public class Category {	
			public static final String ROOT   =  "category";
			public static final String TYPE   = "type";
			public static final String KEY   = "key";
			public static final String SMALL_ICON = "small-icon";
			public static final String ICON   = "icon";
			public static final String LANG = "lang";
			public static final String OTHER_LANG = "other-lang";
			public static final String TITLE = "title";
			public static final String SUMMARY = "summary";
			public static final String ORDER = "order";		
			public static final String ID  = "id";
			public static final String PARENT = "parent";
			public static final String VISIBLE = "visible";
			public static final String BAR_TYPE = "bar-type";
			public static final String PAGE_TYPE = "page-type";  
			public static final String FILTER_KEY = "filter-key";
			/**
			 * Here MODIFY_TIME and VERSION are separate attributes, unlike VersionList.Category,
			 * where VERSION names "modify-time".
			 */
			public static final String MODIFY_TIME = "modify-time";
			public static final String VERSION = "version";
			public static final String CATEGORY_INCLUDE = "category-include";
			public static final String EXTEND_COMMAND = "extend-command";
		}
		
		public class Item {
			public static final String ROOT   =  "item";
			public static final String KEY   = "key";
			public static final String URL   = "url";
			public static final String VISIBLE = "visible";
			public static final String ID   = "id";
			public static final String ICON   = "icon";
			public static final String LANG = "lang";
			public static final String OTHER_LANG = "other-lang";
			public static final String TITLE = "title";
			public static final String PRICE = "price";
			public static final String SUMMARY = "summary";
			public static final String DOWNCOUNT = "downcount";
			public static final String HITCOUNT = "hitcount";
			public static final String MODIFY_TIME = "modify-time";
			public static final String VERSION = "version";
			public static final String CATEGORY_INCLUDE = "category-include";
			public static final String FILTER_INCLUDE = "filter-include";	
			public static final String BAR_TYPE = "bar-type";
			public static final String FILE_SIZE = "file-size";
			public static final String PAGE_TYPE = "page-type";
		}
		
		public class ItemDetail {
			/**
			 * The item-detail root element is "iteminfo", not the "item" of Item.ROOT.
			 */
			public static final String ROOT = "iteminfo";
			public static final String PID = "pid";
			public static final String ID = "id";
			public static final String LANG = "lang";
			public static final String COMMENT = "comment";
			public static final String USAGE_URL = "usage-url";
			public static final String SNAPSHOT = "snapshot";
		}
	}
}
