/*
 * Collects the action strings, extra keys and integer codes that the app's intents share, plus two
 * helpers. notifyService starts the service listening for WAIT_FOR_DOWNLOAD with the file name
 * under EXTRA_FILE_NAME. fromLocal decides whether an incoming intent counts as a local launch.
 * NotificationHelper puts EXTRA_ID and EXTRA_FROM on the intents it builds, using the FROM codes
 * defined here.
 */
package com.norlanix.manping.util;

import android.content.Context;
import android.content.Intent;

public class IntentHelper {
	public static final String PACKAGE_NAME = "com.norlanix.manping";
	
	// 接收重启广播
	public static final String RESTART_RECEIVE = PACKAGE_NAME + ".RESTART";
	/**
	 * Actions are prefixed with PACKAGE_NAME, so they stay in the app's own namespace.
	 */
	public static final String ACTION_RESTART = PACKAGE_NAME+".action.MAIN";
	public static final String ACTION_RESTART_PERSISTENTSERVICE = PACKAGE_NAME+".action.Restart_PersistentService";
	public static final String REGIST_C2DM = PACKAGE_NAME+".action.REGIST_C2DM";
	public static final String WAIT_FOR_DOWNLOAD = PACKAGE_NAME+".action.WAIT_DOWNLOAD_COMPLETED";
	
	public static final String ACTION_SHARE_ICONS = PACKAGE_NAME+".action.SHARE_ICONS";
	public static final String ACTION_SHARE_EMOTICONS = PACKAGE_NAME+".action.SHARE_EMOTICONS";
	public static final String ACTION_VIEW_ICONS = PACKAGE_NAME+".action.VIEW_ICONS";
	
	// 下载文件
	public static final String DOWNLOAD_VERSION_FILE_BACKGROUND = "DOWNLOAD_VERSION_FILE_BACKGROUND";
	public static final String DOWNLOAD_BACKGROUND = "DOWNLOAD_BACKGROUND";
	public static final String DOWNLOAD_ITEM_ICONS = "DOWNLOAD_ITEM_ICONS";
	public static final String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
	public static final String DOWNLOAD_BY_KEY = "DOWNLOAD_BY_KEY";
	
	// 升级
	public static final String UPDATE_VERSION = "UPDATE_VERSION";
	public static final String UPDATE_VERSION_COMPLETED = "UPDATE_VERSION_COMPLETED";
	// 记数递增
	public static final String DOWNCOUNT_GROW = "DOWNCOUNT_GROW";
	public static final String HITCOUNT_GROW = "HITCOUNT_GROW";
	
	/**
	 * SERVICE_EXIT, like the download, update and count keys, is a bare string equal to its
	 * constant name, without PACKAGE_NAME.
	 */
	public static final String SERVICE_EXIT = "SERVICE_EXIT";
	/**
	 * These service names use their own prefix, not PACKAGE_NAME: they are services of the
	 * floating-icon helper app.
	 */
	public static final String SERVICE_FLOWCON = "com.sunny.flowconhelper";
	// 服务开关
	public static final String SERVICE_ONOFF = SERVICE_FLOWCON+".services.ServiceOnOFF";
	public static final String SERVICE_FLOWCON_FLOTING = SERVICE_FLOWCON+".services.FlotingService";
	public static final String SERVICE_FLOWCON_GRAVITY = SERVICE_FLOWCON+".services.GravityService";
	public static final String SERVICE_FLOWCON_BOUNCE = SERVICE_FLOWCON+".services.BounceService";
	public static final String SERVICE_FLOWCON_STAR = SERVICE_FLOWCON+".services.StarService";
	public static final String SERVICE_FLOWCON_DROP = SERVICE_FLOWCON+".services.DropService";
	
	// c2dm 相关
	public static final String C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * These are the fixed action names of Google's C2DM push messaging, so the strings must match
	 * exactly for intents to be matched.
	 */
	public static final String C2DM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String C2DM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	
	// 启动 intent 参数
	public static final String EXTRA_FROM = "extra_from";
	/**
	 * EXTRA_FROM carries one of the FROM codes below; NotificationHelper sends FROM_GCM for
	 * messages and FROM_ERROR for the error notice.
	 */
	public static final String EXTRA_ID = "extra_id";
	// intent 参数
	public static final String EXTRA_FILE_NAME = "extra_filename";
	public static final String EXTRA_FILE_PATH = "extra_filepath";
	public static final String EXTRA_FILTER_ID = "extra_filter_id";
	public static final String EXTRA_PACKAGE = "extra_package";
	public static final String EXTRA_SIZE = "extra_size";
	public static final String EXTRA_KEYS = "extra_keys";
	public static final String EXTRA_FILETYPE = "extra_filetype";
	public static final String EXTRA_LOCAL_INTENT = "extra_local_intent";
	public static final String EXTRA_PAGE_TYPE = "extra_page_type";
	public static final String EXTRA_TYPE = "extra_type";
	public static final String EXTRA_NO_TITLE = "extra_no_title";
	/**
	 * 单包层
	 */
	public static final int FROM_LOCAL_BROWSE = 0;
	/**
	 * 所有本地资源
	 */
	public static final int FROM_LOCAL_GET = 1;
	/**
	 * 内包层
	 */
	public static final int FROM_PACKAGE_BROWSE = 2;
	/**
	 * Codes compared against EXTRA_FROM are plain ints, so a new value must not reuse an existing
	 * one.
	 */
	public static final int FROM_WEIXIN = 3;
	public static final int FROM_OTHER = 4;
	public static final int FROM_GCM = 5;
	public static final int FROM_ERROR = 6;
	public static final int FROM_TEST = 9;
	/**
	 * Unlike the extra_ keys above, these strings lack that prefix, so every reader must use
	 * exactly these spellings.
	 */
	public static final String EXTRA_FLOWICON = "flowicon";
	public static final String EXTRA_FLOWICON_SELECTED_PATH = "selectedImagePath";
	public static final String EXTRA_FLOWICON_OUTPUT_IMAGE = "outputImagePath";
	public static final int REQUEST_ICON = 1;
	public static final int RESULT_IMAGE_PATH = 1;
	
	public static final int PAGE_TYPE_NORMAL = 0;
	public static final int PAGE_TYPE_TABHOST = 1;
	 
	public static void notifyService(Context context, String filename) {
		// Implicit intent: it reaches whichever service declares the WAIT_FOR_DOWNLOAD action,
		// with no component named here.
		Intent intent = new Intent(WAIT_FOR_DOWNLOAD);
		intent.putExtra(IntentHelper.EXTRA_FILE_NAME, filename);
		context.startService(intent);
	}
	
	/**
	 * @param	intent
	 * @return	true:from local
	 */
	public static boolean fromLocal(Intent intent) {
		String action = intent.getAction();
		// Picker launches through ACTION_GET_CONTENT or ACTION_PICK never count as local, whatever
		// the extra says.
		if(action!=null && (action.equals(android.content.Intent.ACTION_GET_CONTENT) ||action.equals(android.content.Intent.ACTION_PICK))) {
			return false;
		}
		
		// Any other intent is local unless EXTRA_LOCAL_INTENT is explicitly false; a missing extra
		// or a null action both lead here and yield true by default.
		return intent.getBooleanExtra(IntentHelper.EXTRA_LOCAL_INTENT, true);
	}
}
