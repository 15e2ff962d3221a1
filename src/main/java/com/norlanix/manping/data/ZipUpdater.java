/*
 * Unpacks a data archive and loads its JSON files into DataManager. During extraction the callback
 * keeps JSON files for later and moves each file that is neither XML nor JSON to its image path.
 * onComplete sorts the kept files, clears DataManager and saves each file while CacheManager is
 * locked, choosing the save call by filename prefix, then queues the category and header update
 * keys. updateXmlVersion separately renames each *_v2.xml file in the XML folder over its plain
 * .xml name.
 */
package com.norlanix.manping.data;

import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.FolderScaner;
import com.norlanix.manping.util.JSONUtils;
import com.norlanix.manping.util.VersionManager;
import com.norlanix.manping.util.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class ZipUpdater {

	public static final String VERSION_LIST = "version_list";
	public static final String CATEGORY = "version_category_";
	public static final String CATEGORY_TYPE = "version_category_0_";
	public static final String ITEM = "item_";
	public static final String OTHERINFOS = "otherinfos";
	
	
	public static boolean extract(String filePath) {
		
		final ArrayList<SortItem> fileList = new ArrayList<SortItem>();
		return ZipUtils.extract(new File(filePath), new FolderScaner.Callback() {
			
			@Override
			public boolean onFile(File file) {
				if (FileHelper.isXml(file) == false) {
					
					if (FileHelper.isJson(file) == true) {
						
						fileList.add(new SortItem(file));
					}
					else {
						
						File dest = new File(FileHelper.getImagePath(file.getName()));
						FileHelper.move(file, dest);
						
						return true;
					}
				}
				
				return false;
			}
			
			@Override
			public void onComplete() {
				
				//进行排序
				Collections.sort(fileList, new Comparator<SortItem>() {

					@Override
					public int compare(SortItem lhs, SortItem rhs) {
						
						// Orders files by SortItem.index, so version_list loads before otherinfos
						// and both load before categories and items.
						return lhs.compare(rhs);
					}
				});
				
				
				DataManager.clear();
				
				//更新暂停
				CacheManager.lock();
				
				for (SortItem si : fileList) {
					File xml = si.file;
					final String filename = xml.getName();
					final JSONObject obj = JSONUtils.load(xml);
					// A file that fails to load as JSON is skipped, and the remaining files still
					// load.
					if (null == obj)  continue;
	
					
					if  (filename.startsWith(VERSION_LIST)) {
						
						DataManager.saveVersionList(obj);
					}
					else if (filename.startsWith(OTHERINFOS)) {
						
						DataManager.saveOtherInfos(obj);
					}
					else if (filename.startsWith(CATEGORY_TYPE)) {
						
						int type = FileHelper.getType(filename);
						DataManager.saveCategoryType(obj, type, null);
					}
					else if (filename.startsWith(CATEGORY)){
						
						int id = FileHelper.getId(filename);
						DataManager.saveCategory(obj, id, null);
					}
					else if (filename.startsWith(ITEM)){
						
						int id = FileHelper.getId(filename);
						DataManager.saveItemInfos(obj, id);
					}

				}
				
				//继续更新
				CacheManager.unlock();
				
				//更新header和category
				VersionManager.appendUpdateKey(new String[] {"category", "header"});
			}
		});
	}

	public void updateXmlVersion() {
		File dir = new File(FileHelper.getXmlDirectory());
		String postFix = "_v2.xml";
		
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; ++i) {
				if (files[i].getName().endsWith(postFix)) {
					File dest = new File(files[i].getAbsolutePath().substring(0, files[i].getAbsolutePath().length() - postFix.length()) + ".xml");
					if (dest.exists())
						dest.delete();
					
					files[i].renameTo(dest);
				}
			}
		}
		
	}
	
	/**
	 * Ranks a JSON file for load order: version_list gets 1, otherinfos 2, a category file 10 plus
	 * its type, or 100 plus its id when getType returns -1, and an item file 1000 plus its id. For
	 * example a category of type 3 ranks 13 and item 5 ranks 1005.
	 */
	static class SortItem {
		
		/**
		 * Shared by every SortItem and never reset, so unrecognized names get 10000, 10001 and
		 * upward in construction order and sort after ranked files whose index stays below 10000.
		 */
		private static int COUNT = 10000;
		int index;
		File file;
		
		public SortItem(File xml) {
			this.file = xml;
			String filename = xml.getName();
			if (filename.startsWith(CATEGORY)) {
				int type = FileHelper.getType(filename);
				int id = FileHelper.getId(filename);
				
				if (type == -1) {
					index = id + 100;
				}
				else {
					index = type + 10;
				}
			}
			else if (filename.startsWith(ITEM)){
				int id = FileHelper.getId(filename);
				index = id + 1000;
			}
			else if (filename.startsWith(VERSION_LIST)){
				index = 1;
			}
			else if (filename.startsWith(OTHERINFOS)){
				index = 2;
			}
			else
				index = (COUNT++);
		}
		
		/**
		 * Compares without subtracting, so large or negative indexes cannot overflow.
		 */
		public int compare(SortItem si) {
			return this.index > si.index? 1 : ( (this.index < si.index) ? -1 : 0 );
		}
	}
}
