/*
 * Writes a fixed tree of sample XML files through FileHelper paths: category lists for the top
 * level and three sub-levels, a header list and a filter list, then a ten-item resource list for
 * each leaf key and header, and one detail file in the cache path per resource item. initTestData
 * drives the whole run. The writers share the static id counters, so category and item ids keep
 * rising across every file written in one process. Each file is opened, written tag by tag through
 * the two println helpers and closed; an I/O error is printed and the rest of that file is
 * dropped.
 */
package com.norlanix.manping.data;

import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.StringHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LocalTestData {
	
	/**
	 * Next category-item id, never reset; one run gives the top list ids 1–8, emoticon 9–11,
	 * dockicon 12–14, wallpaper 15–17, headers 18–20 and filters 21–23.
	 */
	private static int mCategoryId = 1;
	/**
	 * Next resource-item id, never reset; each resource list takes ten, so the first list written
	 * gets 1–10 and the second 11–20.
	 */
	private static int mItemId = 1;
	
	private static ArrayList<String> mCategoryKeys = new ArrayList<String>();
	
	/**
	 * Top-level entries in display order; the divider names become separator rows rather than
	 * content.
	 */
	private static String[] keys = "divider1,emoticon,dockicon,wallpaper,divider2,go_launcher,go_sms,go_locker".split(",");
	
	private static String[] dividers = "divider1,divider2".split(",");
	/**
	 * Top-level keys that own a second-level list; they get page-type sublist and no resource list
	 * of their own.
	 */
	private static String[] childs = "emoticon,dockicon,wallpaper".split(",");
	private static String[] emoticon = "emoticon1,emoticon2,emoticon3".split(",");
	private static String[] dockicon = "dockicon1,dockicon2,dockicon3".split(",");
	private static String[] wallpaper = "wallpaper1,wallpaper2,wallpaper3".split(",");
	private static String[] headers = "head1,head2,head3".split(",");
	private static String[] filters = "filter1,filter2,filter3".split(",");
	
	/**
	 * Keys whose page-type is grid in their parent's category list.
	 */
	private static String[] grids = "emoticon1,emoticon2,emoticon3,wallpaper1,wallpaper2,wallpaper3".split(",");
	
	public static void initTestData() {
		File test = new File(FileHelper.getCacheXmlPath(FileHelper.getXmlFileName("category.emoticon.emoticon1", "item1")));
		boolean bExist = test.exists();
		
		// 一级
		printCategoryList("category", keys);
		
		// 二级
		printCategoryList("category.emoticon", emoticon);
		printCategoryList("category.dockicon", dockicon);
		printCategoryList("category.wallpaper", wallpaper);	
		
		// Header and filter lists reuse the category writer with type 1 and 2 and draw from the
		// same category id counter.
		printHeaderList("header", headers);
		printFilterList("filter", filters);
		
		// 一级业务xml
		for(int i=0; i<keys.length; i++) {
			// Only top-level keys that are neither a sub-list parent nor a divider get a resource
			// list, which leaves the last three keys.
			boolean next = false;
			
			// 跳过有下级的keys和分隔条
			if(hasChild(keys[i]) || isDivider(keys[i])) {
				next = true;
			}
			
			if(next) {
				continue;
			}
			printResourceList("category", keys[i]);
		}
		
		// 二级业务xml
		for(int i=0; i<emoticon.length; i++) {
			// Every second-level key is a leaf, so each gets its own resource list under its
			// parent's key path.
			printResourceList("category.emoticon", emoticon[i]);
		}
		for(int i=0; i<dockicon.length; i++) {
			printResourceList("category.dockicon", dockicon[i]);
		}
		for(int i=0; i<wallpaper.length; i++) {
			printResourceList("category.wallpaper", wallpaper[i]);
		}
		
		//封面业务数据
		for(int i=0; i<headers.length; i++) {
			// Headers get resource lists too; filters get none.
			printResourceList("header", headers[i]);
		}
		
	}
	
	private static boolean hasChild(String key) {
		for(int i=0; i<childs.length; i++) {
			if(childs[i].equals(key)) {
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean isWallpaper(String key) {
		for(int i=0; i<wallpaper.length; i++) {
			if(wallpaper[i].equals(key)) {
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean isDivider(String key) {
		for(int i=0; i<dividers.length; i++) {
			if(dividers[i].equals(key)) {
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean isGridPage(String key) {
		for(int i=0; i<grids.length; i++) {
			if(grids[i].equals(key)) {
				return true;
			}
		}
		
		return false;
	}
	
	private static int getKeyId(String key) {
		for(int i=0; i<mCategoryKeys.size(); i++) {
			if(mCategoryKeys.get(i).equals(key)) {
				return i+1;
			}
		}
		
		return 0;
	}
	
	/**
	 * Writes an opening tag when bHeader is true and a closing tag otherwise; passing "?xml ...?"
	 * as the key produces the XML declaration line.
	 */
	private static void println(FileOutputStream fos, String key, boolean bHeader) throws IOException {
		if(bHeader) {
			fos.write(String.format("<%s>\n", key).getBytes());
		} else {
			fos.write(String.format("</%s>\n", key).getBytes());
		}
	}
	
	/**
	 * Writes one element on its own line; the value goes in as is, with no escaping.
	 */
	private static void println(FileOutputStream fos, String key, String val) throws IOException {
		fos.write(String.format("<%s>%s</%s>\n", key, val, key).getBytes());
	}

	private static void printHeaderList(String parent, String[] keys) {
		printCategoryList(1, parent, keys);
	}
	
	private static void printFilterList(String parent, String[] keys) {
		printCategoryList(2, parent, keys);
	}
	
	private static void printCategoryList(String parent, String[] keys) {
		printCategoryList(0, parent, keys);
	}
	
	/**
	 * The current time is cut down to a multiple of 86,400,000 ms (the UTC day start) and a random
	 * offset below one day is added; the result is formatted in the default time zone, so the
	 * shown date can fall on a neighbouring day.
	 */
	private static String randomTime() {
		long base = System.currentTimeMillis();
		base = base / (24 * 60 * 60 * 1000) * (24 * 60 * 60 * 1000);
		long day = (long) (Math.random() * 24 * 60 * 60 * 1000);
		base += day;
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date(base));
	}
	
	private static long randomCount() {
		// Result lies between 0 and 9999.
		return (long)(Math.random() * 10000);
	}
	
	/**
	 * Type 0 writes a category list, 1 a header list whose icons use the header prefix, 2 a filter
	 * list with no icon or summary; all three go to getXmlPath of the parent's file name.
	 */
	private static void printCategoryList(int type, String parent, String[] keys) {
		String xmlPath = null;
		String icon_prefix = "category";
		if(type == 0) {
			xmlPath = FileHelper.getXmlPath(FileHelper.getXmlFileName(parent, null));
		} else if(type == 1) {
			xmlPath = FileHelper.getXmlPath(FileHelper.getXmlFileName(parent, null));
			icon_prefix = "header";
		} else if(type == 2) {
			xmlPath = FileHelper.getXmlPath(FileHelper.getXmlFileName(parent, null));
		}
		
		File file = new File(xmlPath);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			
			println(fos, "?xml version=\"1.0\" encoding=\"utf-8\"?", true);
			println(fos, "category-list", true);

			// Divider rows carry only id, key, title, bar-type and modify-time.
			for(int i=0; i<keys.length; i++) {
				if(isDivider(keys[i])) {
					printCategoryItem(fos, mCategoryId++, keys[i], null, keys[i], null, randomTime(), true, "");
				} else {
					String filestr = null;
					String summary = null;
					if(type != 2) {
						if(parent == null) {
							filestr = "@drawable/test_" + icon_prefix + "_icon" + i;
						} else {
							// Example: parent "category", key "emoticon" at i = 1 gives
							// @drawable/test_category_emoticonicon1; the index keeps icon names
							// distinct within a list.
							filestr = "@drawable/test_" + icon_prefix + "_" + keys[i] + "icon" + i;
						}
						summary = "Summary " + keys[i];
						
						CommonUtils.LOGI(filestr);
					}
					
					String pageType = "";
					if(hasChild(keys[i])) {
						pageType = "sublist";
					}
					
					// Grid is checked after sublist, so a key in both arrays would end up as grid.
					if(isGridPage(keys[i])) {
						pageType = "grid";
					}
					
					printCategoryItem(fos, mCategoryId++, keys[i], filestr, keys[i], summary, randomTime(), false, pageType);
				}
			}
			
			println(fos, "category-list", false);
			
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Icon, title, summary and modify-time are left out when null and page-type when empty; id and
	 * key are always written.
	 */
	private static void printCategoryItem(FileOutputStream fos, int id, String key, String icon, String title, String summary, String modifyTime, boolean isDivider, String pageType) throws IOException {
		println(fos, "category-item", true);
		
		println(fos, "id", String.valueOf(id));
		println(fos, "key", key);
		
		if(icon != null) {
			println(fos, "icon", icon);
		}
		if(title != null) {
			println(fos, "title", title);
		}
		if(summary != null) {
			println(fos, "summary", summary);
		}
		if(!pageType.equals("")) {
			println(fos, "page-type", pageType);
		}
		
		if(isDivider) {
			println(fos, "bar-type", "divider");
		}
		if(modifyTime != null) {
			println(fos, "modify-time", modifyTime);
		}
		
		println(fos, "category-item", false);
	}
	
	private static void printResourceList(String parent, String key) {
		String xmlPath = FileHelper.getXmlPath(FileHelper.getXmlFileName(parent, key));
		File file = new File(xmlPath);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			println(fos, "?xml version=\"1.0\" encoding=\"utf-8\"?", true);
			println(fos, "resource-list", true);
			// Every resource list holds exactly ten items.
			for(int i=0; i<10; i++) {
				int id = mItemId++;
				
				String pageType = "";
				String url = "http://cdn.market.hiapk.com/data/upload//2012/09_21/10/com.phundroid.duck.yeahkkoik_102522.apk";
				// Wallpaper keys point all ten items at a local drawable with page-type wallpaper;
				// other keys mark items 3 and 4 as reference.
				if(isWallpaper(key)) {
					url = "@drawable/test_default_wallpaper";
					pageType = "wallpaper";
				} else if(i == 3 || i == 4) {
					pageType = "reference";
				}
				
				String icon = "@drawable/test_item_icon_" + key;
				String title = "item " + i;
				String summary = "item " + i + " from " + key;
				
				int count = (int)randomCount();
				String modifyTime = randomTime();
				
				// Only the first item is flagged as a depender; key is passed as null, so no key
				// element is written.
				printResourceItem(fos, id, null, icon, title, summary, url, modifyTime, count, pageType, i==0);
				// The item's detail file is written right after its list entry, keyed by the
				// joined parent path and the same id.
				printItemInfos(StringHelper.appendKey(parent, key), id, url);
			}
			
			println(fos, "resource-list", false);
			
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Icon, title, summary, url and modify-time are written unconditionally; a null there would
	 * come out as the text null.
	 */
	private static void printResourceItem(FileOutputStream fos, int id, String key, String icon, String title, String summary, String url, String modifyTime, int count, String pageType, boolean isDepend) throws IOException {
		println(fos, "resource-item", true);
		
		println(fos, "id", String.valueOf(id));
		if(key != null) {
			println(fos, "key", key);
		}
		println(fos, "icon", icon);
		println(fos, "title", title);
		println(fos, "summary", summary);
		println(fos, "url", url);
		println(fos, "downcount", String.valueOf(count));
		if(!pageType.equals("")) {
			println(fos, "page-type", pageType);
		}
		if(isDepend) {
			println(fos, "bar-type", "depender");
		}
		
		println(fos, "modify-time", modifyTime);
		
		println(fos, "resource-item", false);
	}
	
	private static void printItemInfos(String parent, int id, String url) {
		// Detail files go to the cache path, not the list path; the name joins the parent key path
		// with "item" plus the id, such as item31.
		String xmlPath = FileHelper.getCacheXmlPath(FileHelper.getXmlFileName(parent, "item" + id));
		File file = new File(xmlPath);
		try {
			FileOutputStream fos = new FileOutputStream(file);	
			
			println(fos, "?xml version=\"1.0\" encoding=\"utf-8\"?", true);
			println(fos, "DownloadItemInfos", true);
			
			println(fos, "id", String.valueOf(id));
			// Apart from id and res-url, every value in the detail file is the same for all items.
			println(fos, "image", "@drawable/test_item_screenshot_1");
			println(fos, "image", "@drawable/test_item_screenshot_2");
			println(fos, "res-url", url);
			println(fos, "usage-url", "http://www.baidu.com");
			println(fos, "comment", "@string/item_comment_content");
			println(fos, "downcount", "100,000,000 hits");
			println(fos, "size", "500KB");
			println(fos, "modify-time", "2012-09-24");
			
			println(fos, "DownloadItemInfos", false);
			
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
