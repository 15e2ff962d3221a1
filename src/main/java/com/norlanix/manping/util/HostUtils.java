/*
 * Builds the server endpoint URLs the app calls and checks whether a network connection is
 * available. detectHost loads the base host from the last_host entry of the settings
 * SharedPreferences, falling back to URL_HOST, into the static mHost. Every getUrl method appends
 * a fixed endpoint path to that host. detectHost must run before any getter, because until then
 * mHost is null and string concatenation produces text that starts with null. checkNetwork does
 * not depend on the host state.
 */
package com.norlanix.manping.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

public class HostUtils {
	
	/**
	 * Ends with a slash so that endpoint names can be appended directly.
	 */
	public final static String URL_HOST = "http://www.server.example/";
	public final static String URL_RES_BASE = "res/";
	
	/**
	 * Each endpoint already carries v=2 as its first query parameter, so further parameters must
	 * be added with an ampersand, as getUrlDownloadSize does.
	 */
	public final static String URL_UPDATE_LIST = "client_update_list_jsn.php?v=2";
	public final static String URL_CATEGORY_LIST_BASE = "client_get_list_jsn.php?v=2";
	public final static String URL_RESOURCE_ITEM_BASE = "client_get_item_jsn.php?v=2";
	public final static String URL_INSERT_TOKEN = "client_insert_token.php?v=2";
	public final static String URL_EVENT_INFO = "client_notify_event_jsn.php?v=2";
	public final static String URL_SOFTWARE = "client_lastest_software_jsn.php?v=2";
	public final static String URL_QUERY_ID = "client_query_jsn.php?v=2";
	public final static String URL_HELP = "client_help.php?v=2";
	public final static String URL_README = "client_readme.php?v=2";
	public final static String URL_DOWNLOAD_BASE = "client_download.php?v=2";
	public final static String URL_FEEDBACK_URL = "client_feedback.php?v=2";
	public final static String URL_DOWNCOUNT_LIST_URL = "client_downcount.php?v=2";
	public final static String URL_DOWNCOUNT_GROW_URL = "client_downcount_grow.php?v=2";	
	public final static String URL_ERROR_REPORT_URL = "client_error_report.php?v=2";
	
	/**
	 * Shared by all getters and assigned only in detectHost.
	 */
	private static String mHost = null;
	private static boolean mDetected = false;
	
	/**
	 * Reads the preference again on every call, so a host saved to last_host later takes effect
	 * the next time this runs.
	 */
	public static void detectHost(Context context) {
		SharedPreferences preference = context.getSharedPreferences("settings", 0);
		mHost = preference.getString("last_host", URL_HOST);
		if (!mDetected) {
			mDetected = true;
		}
	}
	
	public static String getHost() {
		return mHost;
	}
	
	public static String getUrlUpdateList() {
		return mHost + URL_UPDATE_LIST;
	}
	
	public static String getUrlCategoryListBase() {
		return mHost + URL_CATEGORY_LIST_BASE;
	}
	
	public static String getUrlResourceItemBase() {
		return mHost + URL_RESOURCE_ITEM_BASE;
	}
	
	public static String getUrlInsertToken() {
		return mHost + URL_INSERT_TOKEN;
	}
	
	public static String getUrlEventInfo() {
		return mHost + URL_EVENT_INFO;
	}
	
	public static String getUrlSoftware() {
		return mHost + URL_SOFTWARE;
	}
	
	public static String getUrlQueryId() {
		return mHost + URL_QUERY_ID;
	}
	
	public static String getUrlHelp() {
		return mHost + URL_HELP;
	}
	
	public static String getUrlReadme() {
		return mHost + URL_README;
	}
	
	public static String getUrlResBase() {
		return mHost + URL_RES_BASE;
	}
	
	public static String getUrlDownloadBase() {
		return mHost + URL_DOWNLOAD_BASE;
	}
	
	/**
	 * Appends &query=size, which is valid only because the download base already contains a ?
	 * query.
	 */
	public static String getUrlDownloadSize() {
		return getUrlDownloadBase() + "&query=size";
	}
	
	public static String getUrlFeedback() {
		return mHost + URL_FEEDBACK_URL;
	}
	
	public static String getUrlDownCountList() {
		return mHost + URL_DOWNCOUNT_LIST_URL;
	}
	
	public static String getUrlDownCountGrow() {
		return mHost + URL_DOWNCOUNT_GROW_URL;
	}
	
	public static String getUrlErrorReport() {
		return mHost + URL_ERROR_REPORT_URL;
	}
	
	/**
	 * CONNECTING counts as ready. getNetworkInfo returns null for a network type the device lacks;
	 * a missing wifi network counts as down, and a missing mobile network's NullPointerException
	 * is caught and reported as not ready.
	 */
	public static boolean checkNetwork(Context mContext) {
		// Starts false, so a null context, a missing ConnectivityManager or a caught exception all
		// report not ready.
		boolean isNetworkReady = false;
		try {

			if (mContext != null) {
				ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (conMan != null) {
					NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					State wifi = wifiInfo != null ? wifiInfo.getState() : null;
					if (wifi == State.CONNECTED || wifi == State.CONNECTING) {
						isNetworkReady = true;
					} else {
						// mobile is only queried when wifi is not available
						State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
						if (mobile == State.CONNECTED || mobile == State.CONNECTING) {
							isNetworkReady = true;
						}
					}
				}
			}
		} catch (NullPointerException e) {
		}
		return isNetworkReady;
	}
}
