/*
 * Stores app settings in one private SharedPreferences file named after the package, through a
 * singleton that is created on first use. Each static setValue and getValue overload fetches that
 * singleton first. Every value, whatever its Java type, is written as a string and parsed back by
 * the typed getter, which returns the caller's default when the key is missing or unreadable.
 * Creating the instance bumps a launch counter and writes the default switches on the very first
 * launch. Three tuning numbers are read once and then cached in static fields.
 */
package com.norlanix.manping.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.norlanix.manping.ManPing;

public class SettingHelper {
    /**
     * Launch counter used only by getInstance; like every other value it is stored as decimal
     * text.
     */
    private static final String KEY_BOOT_COUNT = "key_boot_count";
    public static final String KEY_PORTRAIT_LOCK = "key_portrait_lock";
    public static final String KEY_AUTO_INSTALL = "key_auto_install";
    public static final String KEY_AUTO_DELETE = "key_auto_delete";
    public static final String KEY_DOWNLOAD_BACKGROUND = "key_download_background";
    public static final String KEY_VERSION_UPDATE_HINT = "key_version_update_hint";
    public static final String KEY_UPGRADE_CHECKING = "key_upgrade_checking";
    public static final String KEY_THEME_PATH = "theme_path";
    public static final String KEY_CURRENT_MODIFYTIME = "current_modify_time";
    public static final String KEY_DOWNLOAD_SPEED = "key_download_speed";
    public static final String KEY_LAST_BOOT_COMPLETED_TIME = "last_boot_completed_time";
    public static final String KEY_ABOUT = "key_about";
    public static final String KEY_HELP = "key_help";
    public static final String KEY_CLEAN_CACHE = "key_clean_cache";
    public static final String KEY_MAX_CACHE_SIZE = "key_max_cache_size";
    public static final String KEY_CLIENT_FILE_PATH = "client_file_path";
    public static final String KEY_DOWNLOAD_CLIENT = "download_client";
    public static final String KEY_VERSION_LIST = "version_list";
    public static final String KEY_SHOW_TODAY = "key_show_today";
    public static final String KEY_MIN_HOT_HIT_COUNT = "hot_hit_count";
    public static final String KEY_MIN_HOT_HIT_COUNT_PER_DAY = "hot_hit_count_per_day";
    public static final String KEY_HAS_DOWNLOAD_DATA = "has_download_data";
    /**
     * Prefix for per-page default tab keys; getDefaultPageKey appends the page key to it.
     */
    public static final String PREFIX_DEFAULT_TAB = "default_page_";

    public static final String KEY_WALLPAPER_DEFAULT_PAGEINDEX = "wallpaper_default_page";
    public static final String KEY_GRID_IMAGE_SIZE_NORMAL = "grid_image_size_normal";
    public static final String KEY_GRID_IMAGE_SIZE_PACKAGE = "grid_image_size_package";
    public static final String KEY_GRID_IMAGE_SIZE_ICON = "grid_image_size_icon";
    public static final String KEY_MAX_NEW_DAY = "max_new_day";
    public static final String KEY_EVENT_NOTIFY_URL = "server_update_list";

    public static final String KEY_TOKEN_ID = "token_id";
    public static final String KEY_REGISTRATION_ID = "registration_id";
    public static final String KEY_BRAND = "brand";

    public static final String KEY_EVENT_NOTIFY_INFOS = "event_notify_infos";
    public static final String KEY_EVENT_NOTIFY_CLOSE_DATE = "event_notify_close_date";
    public static final String KEY_EVENT_NOTIFY_IMAGE = "event_notify_image";

    public static final String KEY_CLIENT_VERSION_INFOS = "client_version_infos";
    public static final String KEY_CATEGORY_LIST_DOWNLOADED = "category_list_downloaded";
    public static final String KEY_HEADER_LIST_DOWNLOADED = "header_list_downloaded";
    public static final String KEY_DETAIL_WIDTH = "detail_width";
    public static final String KEY_DETAIL_HEIGHT = "detail_height";

    /**
     * Set once by getInstance; the preferences and editor below live as long as this instance, and
     * the same editor is reused for every write.
     */
    private static SettingHelper mInstance = null;
    private SharedPreferences mSharePrefs = null;
    private SharedPreferences.Editor mSharePrefsEdit = null;

    /**
     * Caches for the hot and new thresholds, where 0 means not loaded yet.
     */
    private static long mMinHotHitCount = 0;
    private static long mMinHotHitCountPerDay = 0;
    private static long mMaxNewDay = 0;

    /**
     * Private, so instances come only from getInstance; the file is opened with MODE_PRIVATE under
     * the package name.
     */
    private SettingHelper(Context context) {
        mSharePrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        mSharePrefsEdit = mSharePrefs.edit();
    }

    /**
     * Default switches written only on the first launch; because they go through setValue they are
     * stored as the text "true", not as booleans.
     */
    private void initializeHelper() {
        setValue(KEY_PORTRAIT_LOCK, true);
        setValue(KEY_VERSION_UPDATE_HINT, true);
        setValue(KEY_AUTO_INSTALL, true);
        setValue(KEY_AUTO_DELETE, true);
        setValue(KEY_DOWNLOAD_BACKGROUND, true);
    }

    /**
     * Returns the single shared instance, creating it and updating the launch counter on the first
     * call in the process.
     */
    public static SettingHelper getInstance() {
        if (mInstance == null) {
            Context context = ManPing.getContext();
            // mInstance must be assigned before the counter is read, because getValue and setValue
            // call back into getInstance; with the field still null that call would recurse
            // without end.
            mInstance = new SettingHelper(context);
            // On a fresh install the counter is missing and reads as 0, so the defaults are
            // written and "1" is stored; on the next process start 1 is read and 2 is stored, so
            // it rises once per process, not once per call.
            int count = getValue(KEY_BOOT_COUNT, 0);
            if (count == 0) {
                mInstance.initializeHelper();
            }
            setValue(KEY_BOOT_COUNT, ++count);
        }
        return mInstance;
    }

    /**
     * Each setter commits at once, so every call is a synchronous write of that single change; the
     * null checks on the helper and the editor guard the write.
     */
    public static void setValue(String key, String value) {
        SettingHelper helper = SettingHelper.getInstance();
        if (helper != null && helper.mSharePrefsEdit != null) {
            helper.mSharePrefsEdit.putString(key, value);
            helper.mSharePrefsEdit.commit();
        }
    }

    /**
     * long and int values are stored as decimal text, so either numeric getter can read them back;
     * e.g. setValue(k, 42L) stores "42".
     */
    public static void setValue(String key, long value) {
        SettingHelper helper = SettingHelper.getInstance();
        if (helper != null && helper.mSharePrefsEdit != null) {
            helper.mSharePrefsEdit.putString(key, String.valueOf(value));
            helper.mSharePrefsEdit.commit();
        }
    }

    public static void setValue(String key, int value) {
        SettingHelper helper = SettingHelper.getInstance();
        if (helper != null && helper.mSharePrefsEdit != null) {
            helper.mSharePrefsEdit.putString(key, String.valueOf(value));
            helper.mSharePrefsEdit.commit();
        }
    }

    /**
     * Stored as the text "true" or "false" rather than as a SharedPreferences boolean, which is
     * why the boolean getter parses a string.
     */
    public static void setValue(String key, boolean value) {
        SettingHelper helper = SettingHelper.getInstance();
        if (helper != null && helper.mSharePrefsEdit != null) {
            helper.mSharePrefsEdit.putString(key, String.valueOf(value));
            helper.mSharePrefsEdit.commit();
        }
    }

    /**
     * Returns the raw stored text; if the key holds a non-string type, the ClassCastException is
     * swallowed and the default is returned.
     */
    public static String getValue(String key, String defaultValue) {
        SettingHelper helper = SettingHelper.getInstance();
        if (helper != null && helper.mSharePrefs != null) {
            try {
                return helper.mSharePrefs.getString(key, defaultValue);
            } catch (ClassCastException e) {
            }
        }
        return defaultValue;
    }

    /**
     * Boolean.parseBoolean never throws and treats any text other than "true" (ignoring case) as
     * false, so a stored "42" reads as false; only a missing key yields the default.
     */
    public static boolean getValue(String key, boolean defaultValue) {
        SettingHelper helper = SettingHelper.getInstance();
        if (helper != null && helper.mSharePrefs != null) {
            try {
                String value = helper.mSharePrefs.getString(key, null);
                if (value != null) {
                    return Boolean.parseBoolean(value);
                }
            } catch (NumberFormatException | ClassCastException e) {
            }
        }
        return defaultValue;
    }

    /**
     * Text that fails to parse, e.g. "abc" or a number outside the long range, makes this return
     * the default.
     */
    public static long getValue(String key, long defaultValue) {
        SettingHelper helper = SettingHelper.getInstance();
        if (helper != null && helper.mSharePrefs != null) {
            try {
                String value = helper.mSharePrefs.getString(key, null);
                if (value != null) {
                    return Long.parseLong(value);
                }
            } catch (NumberFormatException | ClassCastException e) {
            }
        }
        return defaultValue;
    }

    /**
     * Same as the long reader but limited to int range, so "3000000000" written through
     * setValue(key, long) yields the default here.
     */
    public static int getValue(String key, int defaultValue) {
        SettingHelper helper = SettingHelper.getInstance();
        if (helper != null && helper.mSharePrefs != null) {
            try {
                String value = helper.mSharePrefs.getString(key, null);
                if (value != null) {
                    return Integer.parseInt(value);
                }
            } catch (NumberFormatException | ClassCastException e) {
            }
        }
        return defaultValue;
    }

    public static void setVersionListDownloaded(boolean value) {
        setValue(KEY_HAS_DOWNLOAD_DATA, value);
    }

    /**
     * The downloaded flag is an ordinary boolean setting, and it reads as false until
     * setVersionListDownloaded stores a value.
     */
    public static boolean isVersionListsDownloaded() {
        return getValue(KEY_HAS_DOWNLOAD_DATA, false);
    }

    /**
     * e.g. getDefaultPageKey("wallpaper") gives "default_page_wallpaper".
     */
    public static String getDefaultPageKey(String key) {
        return PREFIX_DEFAULT_TAB + key;
    }

    /**
     * Reads the setting once with a default of 1000 and serves the cached copy after that, so
     * later setValue calls for this key are not seen until the process restarts; a stored 0 looks
     * like "not loaded" and is re-read on every call.
     */
    public static long getMinHotHitCount() {
        if (mMinHotHitCount == 0) {
            mMinHotHitCount = SettingHelper.getValue(SettingHelper.KEY_MIN_HOT_HIT_COUNT, 1000L);
        }
        return mMinHotHitCount;
    }

    /**
     * Same caching rule as getMinHotHitCount, with a default of 100.
     */
    public static long getMinHotHitCountPerDay() {
        if (mMinHotHitCountPerDay == 0) {
            mMinHotHitCountPerDay = SettingHelper.getValue(SettingHelper.KEY_MIN_HOT_HIT_COUNT_PER_DAY, 100L);
        }
        return mMinHotHitCountPerDay;
    }

    /**
     * Same caching rule, with a default of 7.
     */
    public static long getMaxNewDay() {
        if (mMaxNewDay == 0) {
            mMaxNewDay = SettingHelper.getValue(SettingHelper.KEY_MAX_NEW_DAY, 7L);
        }
        return mMaxNewDay;
    }
}
