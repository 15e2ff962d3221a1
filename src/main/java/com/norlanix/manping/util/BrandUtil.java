/*
 * Matches content against the device brand and picks a theme folder for it. getCurrentBrand reads
 * Build.BRAND once and caches it in a static field, mapping "Honor" to an empty string and
 * "generic" to the first MODLE_TABLES name found in Build.MODEL. The check methods treat a missing
 * or empty brand as matching any device, and getThemeFolder walks THEME_SUBFOLDERS with that same
 * check. isSupport reads only the cached field, so it returns false until getCurrentBrand or test
 * has set it.
 */
package com.norlanix.manping.util;

import android.os.Build;
import android.os.Environment;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandUtil {
	// groups of three: brand, its theme folder, and an extra value
	private static final String[] THEME_SUBFOLDERS = {
		"", "HWThemes", "",
		"", "", "",
		"", "Download", "apk",
		"vivo", "", "",
		"", "Customize/Themes", "",
		"OPPO", "Themes", "theme",
		"Coolpad", "Coolpad/coolshow/theme", "theme",
		"Gionee", "Themepark/Theme", "",
	};

	private static final String[] MODLE_TABLES = {
		"Nexus",
		"Samsung",
		"Sony",
		"Motorola"
	};

	private static String mCurrentBrand = null;

	public static boolean check(JSONObject jsnobj) {
		try {
			// A missing "brand" key throws JSONException, which falls through to return true, so
			// entries without a brand match any device.
			String brand = (String)jsnobj.get("brand");
			if(brand != null && !brand.isEmpty()) {
				return brand.equalsIgnoreCase(getCurrentBrand());
			}
		}
		catch(JSONException e) {
		}

		return true;
	}

	public static boolean check(String brand) {
		if(brand != null && !brand.isEmpty()) {
			return brand.equalsIgnoreCase(getCurrentBrand());
		}

		return true;
	}

	public static String getCurrentBrand() {
		if(null == mCurrentBrand) {
			mCurrentBrand = Build.BRAND;
			
			// Honor maps to an empty brand, which equals the empty brand of the first
			// THEME_SUBFOLDERS group in isSupport.
			if(mCurrentBrand.equals("Honor")) {
				mCurrentBrand = "";
			}
			else if(mCurrentBrand.equals("generic")) {
				CommonUtils.LOGI("model "+Build.MODEL);
				for(int i = 0; i < MODLE_TABLES.length; i ++) {
					// Substring match against the model name; the first table entry found wins,
					// and if none is found the brand stays "generic".
					if(Build.MODEL.indexOf(MODLE_TABLES[i]) >= 0) {
						mCurrentBrand = MODLE_TABLES[i];
						break;
					}
				}
			}
		}

		return mCurrentBrand;
	}

	public static boolean isSupport() {
		if(mCurrentBrand != null) {
			for(int i = 0; i < THEME_SUBFOLDERS.length; i += 3) {
				if(THEME_SUBFOLDERS[i].equalsIgnoreCase(mCurrentBrand)) {
					return true;
				}
			}
		}
		return false;
	}

	public static String getThemeFolder() {
		for(int i = 0; i < THEME_SUBFOLDERS.length; i += 3) {
			// Returns the folder of the first group whose brand passes check; a group with an
			// empty brand passes for any device.
			if(check(THEME_SUBFOLDERS[i])) {
				return THEME_SUBFOLDERS[i+1];
			}
		}
		return null;
	}

	public static void test(String brand) {
		mCurrentBrand = brand;
		// Overrides the cached brand and clears the stored "theme_path" setting before the folder
		// lookup, then creates that folder under external storage if it is absent.
		SettingHelper.setValue("theme_path", "");

		String folder = getThemeFolder();
		if(folder != null) {
			File root = new File(Environment.getExternalStorageDirectory(), folder);
			if(root.exists() == false) {
				root.mkdirs();
			}
		}
	}
}
