/*
 * Shared static helpers for debug logging, request URL builders, cache file names, and parsing of
 * numbers, times, rectangles and scale sizes. The URL builders append query parameters to bases
 * from HostUtils, and many of them add the DisplayHelper dpi description. initialize must run
 * first: it fills mCountryCode, which the overloads without a lang argument pass on, and
 * TOKEN_PATH, which getTokenFilePath returns. Static flags for network state and for whether the
 * version list was checked are shared by every caller for the life of the process.
 */
package com.norlanix.manping.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.norlanix.manping.BuildConfig;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

	public static final boolean TEST_MODE = false;
	public static final boolean INIT_DATA_MODE = false;
	public static final boolean DBG = false;

	public static final String TAG = "";

	public static final boolean DOWLOAD_CLIENT_FROM_GOOGLEPLAY = true;
	public static final String DOWNLOAD_URL = "https://play.google.com/store/apps/details?id=com.norlanix.manping";

	public static String mCountryCode = null;
	public static final String TEMP_ICON_PNG = "temp_icon.png";
	public static final String TEMP_ICON_BMP = "temp_icon.bmp";
	public static final String TEMP_ICON_GIF = "temp_icon.gif";
	public static final String TEMP_ICON_JPG = "temp_icon.jpg";

	public static final String LIST_FILE_BASE = "version_category_";
	private static final String ITEM_FILE_BASE = "item_";
	public static final String VERSION_LIST_FILE = "version_list.xml";
	public static final String WALLPAPER_CACHE_FILE = "wallpaper_cache";
	public static final String TOKEN_FILE = "token.txt";
	public static String TOKEN_PATH = null;
	public static final String VERSION_PUBLIC_DATE = "";

	public static final String XML_VERSION = "2";

	public static boolean SUPPORT_GIF_ANIM = true;
	public static boolean SUPPORT_ADMOD = false;

	public static void initialize(Context context) {
		// get country
		getCountryCode(context);

		TOKEN_PATH = context.getFilesDir() + "/" + TOKEN_FILE;
	}

	public static void LOGI(String msg) {
		// Every logging helper writes only when the build is a debug build and DBG is also true.
		if(BuildConfig.DEBUG && DBG) {
			Log.i(TAG, msg);
		}
	}

	public static void LOGI(String tag, String msg) {
		if(BuildConfig.DEBUG && DBG) {
			Log.i(tag, msg);
		}
	}
	
	public static void LOGD(String msg) {
		if(BuildConfig.DEBUG && DBG) {
			Log.d(TAG, msg);
		}
	}

	public static void LOGD(String tag, String msg) {
		if(BuildConfig.DEBUG && DBG) {
			Log.d(tag, msg);
		}
	}

	public static void LOGW(String msg) {
		if(BuildConfig.DEBUG && DBG) {
			Log.w(TAG, msg);
		}
	}

	public static void LOGW(String tag, String msg) {
		if(BuildConfig.DEBUG && DBG) {
			Log.w(tag, msg);
		}
	}
	
	public static void LOGE(String msg) {
		if(BuildConfig.DEBUG && DBG) {
			Log.e(TAG, msg);
		}
	}

	public static String getCountryCode(Context context) {
		// Takes the country code of the locale in the current resources configuration, which can
		// be empty, and caches it for later URL building.
		mCountryCode = context.getResources().getConfiguration().locale.getCountry();
		return mCountryCode;
	}
	
	public static String getListUrl(String lang, int filetype, int category) {
		// Only the top-level category 0 sends the file type; for any other category the filetype
		// argument is left out of the URL.
		if(category == 0) {
			return HostUtils.getUrlCategoryListBase()
				   + "&lang="+lang+"&type="+filetype+"&id="+category+"&dpi="+DisplayHelper.getDpiDescription();
		} else {
			return HostUtils.getUrlCategoryListBase()
				   + "&lang="+lang+"&id="+category+"&dpi="+DisplayHelper.getDpiDescription();
		}
	}

	/**
	 * Uses the cached country code as the lang value; if initialize has not run, string
	 * concatenation appends it as "null".
	 */
	public static String getListUrl(int filetype, int category) {
		return getListUrl(mCountryCode, filetype, category);
	}

	public static String getItemUrl(String lang, int resource) {
		return HostUtils.getUrlResourceItemBase()
			+ "&lang=" + lang + "&id=" + resource+"&dpi="+DisplayHelper.getDpiDescription();
	}

	public static String getItemDirUrl(String time) {
		return HostUtils.getUrlResourceItemBase()+"&dir="+time;
	}

	public static String getItemUrl(int resource) {
		return getItemUrl(mCountryCode, resource);
	}

	public static String getVersionListUrl() {
		return HostUtils.getUrlUpdateList()+"&dpi="+DisplayHelper.getDpiDescription();
	}

	public static String getQueryIdUrl(String query) {
		return HostUtils.getUrlQueryId() + "&query=id&key=" + query;
	}

	public static String getQueryUpdateUrl(long lastUpdate) {
		return HostUtils.getUrlQueryId() + "&query=update&param=" + lastUpdate;
	}

	public static String getQueryVersionUrl(String listid) {
		return HostUtils.getUrlQueryId() + "&query=version&param=" + listid;
	}

	public static String getListFileName(int filetype, int resource) {
		// Mirrors getListUrl: resource 0 includes the file type, so the header list (1, 0) gives
		// version_category_0_1.xml and the category list (0, 0) gives version_category_0_0.xml.
		if(resource == 0) {
			return LIST_FILE_BASE + resource + "_" + filetype + ".xml";
		}
		else {
			return LIST_FILE_BASE + resource + ".xml";
		}
	}

	public static String getListFileName(String keys) {
		return LIST_FILE_BASE + keys + ".xml";
	}

	public static String getHeaderListFileName() {
		return getListFileName(1, 0);
	}
	
	public static String getCategoryListFileName() {
		return getListFileName(0, 0);
	}

	public static String getItemFileName(int resource) {
		return ITEM_FILE_BASE + resource + ".xml";
	}

	public static String getVersionListFileName() {
		return VERSION_LIST_FILE;
	}

	public static String getTokenFilePath() {
		return TOKEN_PATH;
	}

	private static final String REMOTE_CLIENT_BASE = "client_";
	private static final String REMOTE_APKS_DIR = "apks/";	
	private static final String REMOTE_RAW_DIR = "raw/";
	private static final String REMOTE_XML_DIR = "xml/";
	private static final String REMOTE_IMAGE_DIR = "images/";
	private static final String REMOTE_DRAWABLE_DIR = "drawable/";

	private static final String REMOTE_README_BASE = "readme://";
	private static final String REMOTE_MARKET_BASE = "market://";
	public static final String URL_MARKET = "https://market.android.com/";

	public static final long MAX_NEW_DAY = 7;
	public static final long MIN_HOT_HIT_COUNT = 1000;
	public static final long MIN_HOT_HIT_PER_DAY = 100;
	public static final String FLOWCON_HELPER_FILE = "flowconhelper.apk";
	public static final String UPDATE_ZIP = "update_data_jsn.zip";

	public static String getWallpaperFileName(String url) {
		// Keeps the URL text from its last dot, so "a/b.jpg" gives wallpaper_cache.jpg; with no
		// dot, or with a dot only at position 0, the bare base name is returned.
		int index = url.lastIndexOf(".");
		if(index > 0) {
			return WALLPAPER_CACHE_FILE + url.substring(index);
		}
		return WALLPAPER_CACHE_FILE;
	}

	public static boolean isXml(String url) {
		return url != null ? url.endsWith(".xml") : false;
	}

	public static boolean isImage(String url) {
		return url != null ? (url.endsWith(".png") || url.endsWith(".bmp") || url.endsWith(".gif") || url.endsWith(".jpg")) : false;
	}

	public static boolean isRemoteDir(String url) {
		return url != null ? (url.startsWith(REMOTE_APKS_DIR)
				|| url.startsWith(REMOTE_IMAGE_DIR) || url.startsWith(REMOTE_DRAWABLE_DIR)
				|| url.startsWith(REMOTE_RAW_DIR) || url.startsWith(REMOTE_XML_DIR)) : false;
	}

	public static boolean isRemotePage(String url) {
		return url != null ? url.startsWith(REMOTE_CLIENT_BASE) : false;
	}

	public static boolean isRemoteReadme(String url) {
		return url != null ? url.startsWith(REMOTE_README_BASE) : false;
	}

	public static boolean isRemoteMarket(String url) {
		return url != null ? url.startsWith(REMOTE_MARKET_BASE) : false;
	}

	public static String getTokenUrl(String token) {
		return HostUtils.getUrlInsertToken()+"&token="+token;
	}
	
	public static String getReadmeUrl(String filename) {
		return HostUtils.getUrlReadme()+"&fn="+StringHelper.chopPrefix(filename, REMOTE_README_BASE);
	}

	public static String getMarketUrl(String name) {
		return URL_MARKET+StringHelper.chopPrefix(name, REMOTE_MARKET_BASE);
	}

	public static String getDownloadUrl(int category, String filename) {
		return HostUtils.getUrlDownloadBase()+"&dpi="+DisplayHelper.getDpiDescription()
				+ "&id="+category+"&fn="+filename;
	}

	public static String getDownloadSizeUrl(String filename) {
		return HostUtils.getUrlDownloadSize()+"&fn="+filename;
	}

	public static String getResourceUrl(String filename) {
		return HostUtils.getUrlDownloadBase()+"&fn="+filename;
	}

	public static String getRemotePageUrl(String filename) {
		return HostUtils.getHost()+filename;
	}

	public static String getHitCountGrowUrl() {
		return HostUtils.getUrlDownCountGrow();
	}

	public static String getDownCountGrowUrl() {
		return HostUtils.getUrlDownCountGrow()+"&type=download";
	}

	public static String getHitCountUrl(String keylist) {
		return HostUtils.getUrlDownCountList()+"&ids="+keylist;
	}

	public static String getDownCountUrl(String keylist) {
		return HostUtils.getUrlDownCountList()+"&type=download&ids="+keylist;
	}

	/**
	 * Starts true and is shared by all callers through setNetworkState and getNetworkState.
	 */
	public static boolean mNetworkValid = true;
	public static void setNetworkState(boolean value) {
		mNetworkValid = value;
	}

	public static boolean getNetworkState() {
		return mNetworkValid;
	}

	public static String getUpdateZipUrl() {
		return HostUtils.getUrlDownloadBase()+"&dpi="+DisplayHelper.getDpiDescription()+"&fn="+UPDATE_ZIP;
	}

	public static String getFlowconHelperUrl() {
		return HostUtils.getUrlDownloadBase() + "&fn=" + FLOWCON_HELPER_FILE;
	}

	public static final int CONNECT_TRY_COUNT = 3;
	public static final int DOWNLOAD_WAIT_TIMEOUT = 30*1000;

	/**
	 * Starts false, so needCheckVersionList returns true until setCheckVersionListState is called;
	 * nothing here resets it.
	 */
	public static boolean mCheckedVersionList = false;
	public static boolean needCheckVersionList() {
		return !mCheckedVersionList;
	}

	public static void setCheckVersionListState() {
		mCheckedVersionList = true;
	}

	public static int[] getFitScaleSize(int width, int height, int defvalue) {
		// Width-only fit: a defheight of 0 disables the height limit.
		return getFitScaleSize(width, height, defvalue, 0);
	}

	/**
	 * Keeps the aspect ratio, fitting first to defwidth and then, if that height exceeds a
	 * positive defheight, to defheight. Example: 200x100 into 50x20 gives 50x25 by width; 25
	 * exceeds 20, so 40x20 is returned. A non-positive defwidth gives 0x0.
	 */
	public static int[] getFitScaleSize(int width, int height, int defwidth, int defheight) {
		int outwidth1 = 0, outheight1 = 0;
		int outwidth2 = 0, outheight2 = 0;
		if(defwidth > 0) {
			final float ratio = ((float)height) / width;
			outwidth1 = defwidth;
			outheight1 = (int)(defwidth * ratio);
		}
		if(defheight > 0) {
			final float ratio = ((float)width) / height;
			outwidth2 = (int)(defheight* ratio);
			outheight2 = defheight;
		}

		return (outheight1 > defheight && defheight > 0) ? new int[]{ outwidth2, outheight2 } : new int[]{ outwidth1, outheight1 };
	}

	public static int toInt(String value) {
		try {
			// Returns 0 for null, empty or non-numeric text as well as for a real 0.
			return Integer.parseInt(value);
		}
		catch(NumberFormatException e) {
			LOGI("NumberFormatException:"+value);
		}
		return 0;
	}

	public static int[] toInt(String[] values) {
		try {
			// Null or empty input, or any entry that fails to parse, returns null instead of a
			// partial array.
			if(values != null && values.length > 0) {
				int[] ivalues = new int[values.length];
				for(int i = 0; i < values.length; i ++) {
					ivalues[i] = Integer.parseInt(values[i]);
				}
				return ivalues;
			}
		}
		catch(NumberFormatException e) {
			LOGI("NumberFormatException:"+values);
		}
		return null;
	}

	public static long toLong(String value) {
		try {
			return Long.parseLong(value);
		}
		catch(NumberFormatException e) {
			LOGI("NumberFormatException:"+value);
		}
		return 0;
	}

	public static long toSeconds(String value) {
		if(value == null) return 0;
		else {
			// Splits on runs of non-digits; six or more parts are read in order as year, month,
			// day, hour, minute and second.
			String[] datetime = value.split("\\D+");
			if(datetime != null && datetime.length >= 6) {
				int[] datetimes = toInt(datetime);
				if(datetimes != null) {
					Calendar c = Calendar.getInstance();
					// Calendar months are 0-based, hence the -1, and the fields are read in the
					// default time zone.
					c.set(datetimes[0], datetimes[1]-1, datetimes[2], datetimes[3], datetimes[4], datetimes[5]);

					// The milliseconds left over from getInstance are dropped by the integer
					// division.
					return c.getTimeInMillis()/1000;
				}
			}
		}
		// With fewer than six parts, or a part too large for an int, the text is read as a plain
		// number, so "12345" gives 12345 and unparsable text gives 0.
		return toLong(value);
	}

	public static String[] matchPattern(Pattern ptn, String target) {
		String[] ret = null;
		Matcher mth = ptn.matcher(target);
		// Only the first match is used. The result holds groups 1 to groupCount, is empty when the
		// pattern has no groups, and is null when nothing matches.
		if(mth.find()) {
			ret = new String[mth.groupCount()];
			for(int i = 0; i < mth.groupCount(); i ++) {
				ret[i] = mth.group(i+1);
			}
		}

		return ret;
	}
	
	public static boolean equals(Object l, Object r) {
		// Null-safe equality: two nulls are equal, and a single null never equals anything.
		if(l == null && r == null) return true;
		if(l == null || r == null) return false;
		
		return l.equals(r);
	}

	public static Rect toRect(String value) {
		// Reads x,y,width,height, so "10,20,30,40" gives left 10, top 20, right 40 and bottom 60.
		// Any other field count leaves an empty Rect, and a bad number stops parsing with the
		// earlier fields already set.
		String[] values = value.split(",");
		Rect ret = new Rect();
		try {
			if(values != null && values.length == 4) {
				ret.left = Integer.parseInt(values[0]);
				ret.top = Integer.parseInt(values[1]);
				ret.right = ret.left + Integer.parseInt(values[2]);
				ret.bottom = ret.top + Integer.parseInt(values[3]);
			}
		} catch(NumberFormatException e) {}

		return ret;
	}
}
