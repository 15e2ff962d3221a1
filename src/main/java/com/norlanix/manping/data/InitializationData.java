/*
 * Seeds default list files the first time they are missing, built from three static tables of
 * entries. initialize() checks the version list and two list files through FileHelper, rebuilds
 * any that are absent, and resets the stored "current_modify_time" setting to 0 if it rebuilt at
 * least one. The version list holds only each entry's key, while each list file holds every field
 * of its table's entries plus a 1-based order. All writing goes through the println overloads,
 * which take a nesting depth that tabString turns into indentation.
 */
package com.norlanix.manping.data;

import android.content.Context;

import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.SettingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class InitializationData {

	/**
	 * One table entry; its package-private fields are read directly by the file writers below.
	 */
	public static class InitItem {
		String key;
		String pageType;
		String icon;
		String title;
		String summary;
		String smallIcon;

		/**
		 * Defaults pageType to "list" and leaves title, summary and small icon null, so the String
		 * println skips those fields.
		 */
		public InitItem(String key, String icon) {
			this(key, "list", icon, null, null, null);
		}

		public InitItem(String key, String pagetype, String icon, String title) {
			this(key, pagetype, icon, title, null, null);
		}

		public InitItem(String key, String pagetype, String icon, String title,
				String summary, String smallicon) {
			this.key = key;
			this.pageType = pagetype;
			this.icon = icon;
			this.title = title;
			this.summary = summary;
			this.smallIcon = smallicon;
		}
	}
	
	public static class InitDlItem {
		
	}

	/**
	 * Single-entry table that createHeadadListFile writes out for the list file with arguments (1,
	 * 0).
	 */
	private static InitItem[] mHeadadKeys = { new InitItem("headad1",
			"@drawable/loading") };

	/**
	 * Array position sets the written order, so "emoticon" gets order 1 and "wallpaper" gets order
	 * 5.
	 */
	private static InitItem[] mTableKeys = {
			new InitItem("emoticon", "mixlist", "@drawable/icon_emoticon1",
					"Emoticons"),
			new InitItem("package", "subset", "@drawable/icon_package",
					"Package Theme"),
			new InitItem("live_wallpaper", "grid",
					"@drawable/icon_live_wallpaper1", "Live Wallpaper"),
			new InitItem("couple", "subset", "@drawable/icon_couple",
					"Couple Theme"), 
			new InitItem("wallpaper", "mixgrid", "@drawable/icon_couple",
					"Wallpaper") };

	/**
	 * Divider entries have a null icon and no summary or small icon, so only key, order, page type
	 * and title are written for them; an empty-string summary is not null and is still written.
	 */
	private static InitItem[] mCategoryKeys = {
			new InitItem("divider_go", "divider", null, "Go Series Theme"),
			new InitItem("go_launcher", "grid", "@drawable/icon_go_theme",
					"Go Launcher EX Theme", "", "@drawable/icon_go_theme_s"),
			new InitItem("go_locker", "grid", "@drawable/icon_go_locker",
					"Go Locker Theme", "", "@drawable/icon_go_locker_s"),
			new InitItem("go_sms", "grid", "@drawable/icon_go_sms",
					"Go SMS Pro Theme", "", "@drawable/icon_go_sms_s"),
			new InitItem("go_contact", "grid", "@drawable/icon_go_contacts",
					"Go Contact Theme", "", "@drawable/icon_go_contacts_s"),
			new InitItem("go_calendar", "grid", "@drawable/icon_go_calendar",
					"Go Calendar Theme", "", "@drawable/icon_go_calendar_s"),
			new InitItem("go_keyboard", "grid", "@drawable/icon_go_keyboard",
					"Go Keyboard Theme", "", "@drawable/icon_go_keyboard_s"),
			new InitItem("divider_other_launcher", "divider", null,
					"Other Launcher"),
			new InitItem("adw_launcher", "grid", "@drawable/icon_adw",
					"ADW Launcher theme", "", "@drawable/icon_adw_s"),
			new InitItem("divider_sns", "divider", null, "SNS Theme"),
			new InitItem("facebook", "grid", "@drawable/icon_facebook",
					"Facebook Theme", "", "@drawable/icon_facebook_s"),
			new InitItem("twitter", "grid", "@drawable/icon_twitter",
					"Twitter Theme", "", "@drawable/icon_twitter_s"),
			new InitItem("tencent_microblog", "grid",
					"@drawable/icon_tencent_microblog", "Tencent microblog",
					"", "@drawable/icon_tencent_microblog_s"),
			new InitItem("divider_widget", "divider", null, "Widget Theme"),
			new InitItem("clock", "grid", "@drawable/icon_clock",
					"Clock Theme", "", "@drawable/icon_clock_s"),
			new InitItem("alarm", "grid", "@drawable/icon_alarm_clock",
					"Alarm Clock", "", "@drawable/icon_alarm_clock_s"),
			new InitItem("app_protecter", "grid",
					"@drawable/icon_app_protecter", "App Protecter", "",
					"@drawable/icon_app_protecter_s"),
			new InitItem("touch_flash", "grid",
					"@drawable/icon_one_touch_flash", "One Touch Flash",
					"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", "@drawable/icon_one_touch_flash_s"),
			new InitItem(
					"divider_icon",
					"divider",
					null,
					"Icon {%26} Status Bar {%26} Dock Bar Theme"),
			new InitItem("iconpark", "grid",
					"@drawable/icon_go_icon_pack", "Icon Pack", "",
					"@drawable/icon_go_icon_pack_s"),
			new InitItem("battery", "grid",
					"@drawable/icon_battery_theme", "Battery Theme", "",
					"@drawable/icon_battery_theme_s"),
			new InitItem("calender", "grid",
					"@drawable/icon_dayweekbar_theme", "DayWeekBar Theme",
					"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", "@drawable/icon_dayweekbar_theme_s"),
			new InitItem("powersave", "grid",
					"@drawable/icon_powersave_theme", "Powersave Theme", 
					"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", "@drawable/icon_powersave_theme_s") };

	private static InitializationData mInstance = null;

	/**
	 * The first call creates the instance; later calls return that same object and ignore their
	 * context argument.
	 */
	public static InitializationData getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new InitializationData(context);
		}
		return mInstance;
	}

	/**
	 * The context is neither stored nor used.
	 */
	private InitializationData(Context context) {
	}

	/**
	 * Each missing file is rebuilt on its own, so a present file is left untouched. For example,
	 * if only the version list is missing, it alone is recreated and the setting is still reset.
	 */
	public void initialize() {
		boolean shouldUseDefaultVersionFile = false;
		if (!FileHelper.existXml(CommonUtils.getVersionListFileName())) {
			createVersionListFile(CommonUtils.getVersionListFileName());
			shouldUseDefaultVersionFile = true;
		}

		if (!FileHelper.existXml(CommonUtils.getListFileName(1, 0))) {
			createHeadadListFile(CommonUtils.getListFileName(1, 0));
			shouldUseDefaultVersionFile = true;
		}

		if (!FileHelper.existXml(CommonUtils.getListFileName(0, 0))) {
			createCategoryListFile(CommonUtils.getListFileName(0, 0));
			shouldUseDefaultVersionFile = true;
		}

		// The reset happens once, however many files were rebuilt.
		if (shouldUseDefaultVersionFile) {
			SettingHelper.setValue("current_modify_time", 0L);
		}
	}

	/**
	 * Writes a depth-0 resources element, fixed depth-1 blocks with depth-2 fields, and then one
	 * category block for every key in the head, table and category tables, in that order.
	 */
	private void createVersionListFile(String fileName) {
		File fileOut = new File(FileHelper.getXmlPath(fileName));
		// Removes any previous file so the new one starts empty.
		if (fileOut.exists()) {
			fileOut.delete();
		}

		// A failure here is only logged, and the stream constructor below still tries to open the
		// path.
		try {
			fileOut.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileOut);
			printXmlVersion(fos);
			println(fos, 0, "resources", true);
			println(fos, 1, "modify-time", "0");
			println(fos, 1, "client", true);
			println(fos, 2, "version", "1.3.4_95");
			println(fos, 2, "modify-time", 0);
			println(fos, 1, "client", false);
			println(fos, 1, "notify-event", true);
			println(fos, 2, "modify-time", 0);
			println(fos, 1, "notify-event", false);
			println(fos, 1, "category", true);
			println(fos, 2, "type", 1);
			println(fos, 2, "key", "header");
			println(fos, 2, "modify-time", "0");
			println(fos, 1, "category", false);
			println(fos, 1, "category", true);
			println(fos, 2, "type", 0);
			println(fos, 2, "key", "category");
			println(fos, 2, "modify-time", "0");
			println(fos, 1, "category", false);
			println(fos, 1, "category", true);
			println(fos, 2, "type", 0);
			println(fos, 2, "key", "category");
			println(fos, 2, "modify-time", "0");
			println(fos, 1, "category", false);

			// Each key gets the same five-call block with every modify time at "0", so the count
			// of category blocks grows with the table lengths.
			for (int i = 0; i < mHeadadKeys.length; i++) {
				println(fos, 1, "category", true);
				println(fos, 2, "", -1);
				println(fos, 2, "key", mHeadadKeys[i].key);
				println(fos, 2, "modify-time", "0");
				println(fos, 1, "category", false);
			}

			for (int i = 0; i < mTableKeys.length; i++) {
				println(fos, 1, "category", true);
				println(fos, 2, "", -1);
				println(fos, 2, "key", mTableKeys[i].key);
				println(fos, 2, "modify-time", "0");
				println(fos, 1, "category", false);
			}

			for (int i = 0; i < mCategoryKeys.length; i++) {
				println(fos, 1, "category", true);
				println(fos, 2, "", -1);
				println(fos, 2, "key", mCategoryKeys[i].key);
				println(fos, 2, "modify-time", "0");
				println(fos, 1, "category", false);
			}

			println(fos, 0, "resources", false);
			// Flushes before the finally block closes the stream; any exception mid-write leaves
			// whatever was already written and is only logged.
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void createHeadadListFile(String fileName) {
		createCommonListFile(fileName, mHeadadKeys);
	}

	private void createTableListFile(String fileName) {
		createCommonListFile(fileName, mTableKeys);
	}

	private void createCategoryListFile(String fileName) {
		createCommonListFile(fileName, mCategoryKeys);
	}

	/**
	 * Shared by the three list writers. Entry i is written with order i + 1, and null fields drop
	 * out through the String println.
	 */
	private void createCommonListFile(String fileName, InitItem[] keys) {
		File fileOut = new File(FileHelper.getXmlPath(fileName));
		if (fileOut.exists()) {
			fileOut.delete();
		}

		try {
			fileOut.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileOut);
			printXmlVersion(fos);
			println(fos, 0, "resources", true);
			println(fos, 1, "version", "0");

			// For mCategoryKeys, "divider_go" gets order 1 and "go_launcher" gets order 2.
			for (int i = 0; i < keys.length; i++) {
				println(fos, 1, "category", true);
				// The int overload always writes, because String.valueOf never returns null.
				println(fos, 2, "", 0);
				println(fos, 2, "key", keys[i].key);
				println(fos, 2, "order", i + 1);
				println(fos, 2, "page-type",
						keys[i].pageType);
				println(fos, 2, "icon", keys[i].icon);
				println(fos, 2, "title", keys[i].title);
				println(fos, 2, "summary", keys[i].summary);
				println(fos, 2, "small-icon",
						keys[i].smallIcon);
				println(fos, 1, "category", false);
			}

			println(fos, 0, "resources", false);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * isStart picks the opening or closing branch, and tabNum sets the indent passed to the format
	 * call.
	 */
	private void println(FileOutputStream fos, int tabNum, String key,
			boolean isStart) {
		try {
			if (isStart) {
				fos.write(String.format("", tabString(tabNum), key).getBytes());
			} else {
				fos.write(String.format("", tabString(tabNum), key).getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts through String.valueOf, so -1 becomes "-1" and is always written.
	 */
	private void println(FileOutputStream fos, int tabNum, String key, int value) {
		println(fos, tabNum, key, String.valueOf(value));
	}

	private void println(FileOutputStream fos, int tabNum, String key,
			String value) {
		// A null value writes nothing at all, so a missing optional field simply leaves no line in
		// the file.
		if (value != null) {
			try {
				// The formatted text is encoded with the platform's default charset by getBytes().
				fos.write(String.format("", tabString(tabNum), key, value, key)
						.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reuses the opening-branch path at depth 0, with the declaration text passed in as the key.
	 */
	private void printXmlVersion(FileOutputStream fos) {
		println(fos, 0, "?xml version=\"1.0\" encoding=\"utf-8\"?", true);
	}

	/**
	 * Two spaces per level, so depth 2 gives four spaces, and zero or a negative depth gives an
	 * empty string.
	 */
	private String tabString(int tabNum) {
		String tabString = "";
		for (int i = 0; i < tabNum; i++) {
			tabString += "  ";
		}
		return tabString;
	}
}
