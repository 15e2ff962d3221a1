/*
 * Serves as the app's data hub: it reads category and item lists from the in-memory CacheManager,
 * the ManPingProvider content provider and remote JSON, and writes downloaded results back to all
 * three. Remote fetches run in Runnables posted to the main looper or inside a WaitDialog. Their
 * JSON callbacks feed saveCategory, saveCategoryType or saveItemInfos, which insert rows, refill
 * the cache and record versions, and a DataCallback then reports the outcome. A lazily created
 * singleton stores the first Context given to getInstance in a static field that most static
 * methods read, so getInstance(context) must run before them. The instance also keeps three root
 * nodes, which checkDataManager inspects, and an index of categories with small icons, which
 * appendItem updates.
 */
package com.norlanix.manping.data;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.norlanix.manping.R;
import com.norlanix.manping.ReadBlock;
import com.norlanix.manping.database.DbUtils;
import com.norlanix.manping.database.ManPingProvider;
import com.norlanix.manping.ui.DownloadItemOnClickListener;
import com.norlanix.manping.ui.WaitDialog;
import com.norlanix.manping.util.BrandUtil;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DataXmlHelper;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.ImageHelper;
import com.norlanix.manping.util.JSONUtils;
import com.norlanix.manping.util.ResourceManager;
import com.norlanix.manping.util.StringHelper;
import com.norlanix.manping.util.VersionManager;
import com.norlanix.manping.widget.PackageNaviIcon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * DataManager
 * 
 * Create for getting data from cache/storage/local/remote, action include check data availability and check data version when it has be enter the remote types, clienttypes and category list.
 * 
 */
@SuppressLint({ "InflateParams", "ShowToast" })
public class DataManager {
	// Exact text that a complete data file must have on a line of its own; checkXmlFile treats a
	// file as fully written only when it finds such a line.
	private final static String DOCUMENT_END_TAG = "</resources>";
	// Set once by the constructor from the first Context passed to getInstance; the static query
	// and save methods all read it, so they need the singleton to exist first.
	private static Context mContext = null;
	private static DataManager mInstance = null;
	
	// Root nodes created by initItemData under the keys header, category and filter;
	// checkDataManager looks at their children, and appendItem and deleteItem lock on this list
	// while they change child lists.
	private ArrayList<ItemBase> mItemDatas = new ArrayList<ItemBase>();
	// Index from category id to Category for categories that have a small icon, kept in step with
	// child lists by appendDataNode and replaceDataNode; every access locks on the list itself.
	private ArrayList<IndexItem> mSmallIconItemList = new ArrayList<IndexItem>();
	
	private ReadBlock mWaitBlock = null; 
	private long lastCheckTime = 0L;
	// Stores the Context in the static field before initialize runs, because initialize builds the
	// ReadBlock from that field.
	private DataManager(Context context){
		mContext = context;
		initialize();
	}
	// Creates the singleton on the first call with a non-null Context; later calls return the same
	// instance and ignore their argument, and a call with null before creation returns null.
	public static DataManager getInstance(Context context){
		if (mInstance == null && context != null)
			mInstance = new DataManager(context);
		return mInstance;
	}
	// Used by static methods that receive no Context; it returns null until the public getInstance
	// has been called with one.
	private static DataManager getInstance(){
		return getInstance(mContext);
	}
	public static Context getContext(){
		return mContext;
	}
	// Builds the wait block and hands the Context to CommonUtils and FileHelper, then calls
	// ResourceManager.getInstance once.
	private void initialize(){
		mWaitBlock = new ReadBlock(mContext);
		CommonUtils.initialize(mContext);
		FileHelper.initFiles(mContext);
		ResourceManager.getInstance();
	}
	// Adds one Category root per key, in the order header, category, filter; appendItem calls it
	// only while mItemDatas is empty, so the roots are made once.
	private void initItemData(){
		String[] keys = {"header", "category", "filter"};
		for (int i = 0; i < keys.length; i++)
		{
			ItemBase node = new Category(keys[i]);
			mItemDatas.add(node);
		}
	}
	public static ArrayList<ItemBase> getDataItems(){
		return CacheManager.getListItems("category");
	}
	public static ArrayList<ItemBase> getHeaderItems(){
		return CacheManager.getListItems("header");
	}
	public static ArrayList<ItemBase> getFilterItems(int id){
		return 	CacheManager.getListItems(id);
	}
	public static ArrayList<ItemBase> getFilterItems(String keys){
		return 	CacheManager.getListItems(keys);
	}
	public static ArrayList<ItemBase> getListItems(String keystring){
		return CacheManager.getListItems(keystring);
	}
	// Joins parent and child key with StringHelper.appendKey and reads the cached child list
	// stored under the combined key string.
	public static ArrayList<ItemBase> getListItems(String parent, String key){
		String keystring = StringHelper.appendKey(parent, key);
		return 	getListItems(keystring);
	}
	public static ArrayList<ItemBase> getListItems(ItemBase item){
		return CacheManager.getListItems(item.getId());
	}	
	// Splits the key string into its parent part and its last key, loads the parent's cached
	// children and returns the first child whose key matches; a missing parent list or no match
	// gives null.
	public static ItemBase getItem(String keystring){
		String parentkey = StringHelper.getParentKey(keystring);
		String key = StringHelper.getChildKey(keystring);
		ArrayList<ItemBase> items = getListItems(parentkey);
		if (items == null) return null;
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).sameKey(key))
				return items.get(i);
		}
		return null;
	}
	// Only a DownloadItem carries a detail; a Category or an unknown key gives null.
	public static ItemDetail getItemDetail(String keys){
		ItemBase item = getItem(keys);
		if (item != null && item instanceof DownloadItem) { 
			DownloadItem dItem = (DownloadItem)item;
			return dItem.getDetail();
		}
		return null;
	}
	
	public static ItemDetail getItemDetail(String parent, String key){
		return getItemDetail(StringHelper.appendKey(parent, key));
	}
	
	// Fills in download counts for the DownloadItem children of item on a background thread,
	// asking the server for at most 100 ids per request. ids starts with a placeholder 0 so that
	// each id can be appended after a comma, and substring(2) drops the leading "0,"; for ids 12
	// and 34 the string is "0,12,34" and the request sends "12,34".
	private void updateDownloadCount(final ItemBase item){
		
		new Thread(new Runnable(){
			@Override
			public void run() {
		
				
				ArrayList<ItemBase> list = item.getChildren();
				if (list != null) {
					int count = 0;
					int start = 0;
					int i = 0;
					String ids = "0";
					for (i = 0; i < list.size(); i++) { 
						if (list.get(i) instanceof DownloadItem) {
							ids += new StringBuilder(",").append(list.get(i).getId()).toString();
							count++;
							// query the counts in batches of 100 ids
							if (count >= 100) {
								// The returned array follows the order of the ids, so the loop
								// walks back from the current index to start and hands out counts
								// from the last slot down: the DownloadItem at i gets
								// downcount[99] and the first DownloadItem of the batch gets
								// downcount[0], while other item types are skipped.
								int[] downcount = getDownloadCountList(ids.substring(2));
								if (downcount != null) {
									for (int j = i; j >= start && count > 0; j--) {
										if (list.get(j) instanceof DownloadItem) {
											DownloadItem dItem = (DownloadItem)list.get(j);
											dItem.setDownloadCount(downcount[--count]);
										}
									}
								}
								// Starts a new batch after the current element; when counts came
								// back, the loop above has already brought count down to zero.
								ids = "0";
								start = i + 1;
							}
						}
					}
					// Handles the last, partial batch; after the for loop i equals list.size(), so
					// the backward walk starts at i - 1.
					if (count > 0) 
					{
						int[] downcount = getDownloadCountList(ids.substring(2));
						if (downcount != null) {
							for (int j = i - 1; j >= start && count > 0; j--) {
								if (list.get(j) instanceof DownloadItem) {
									DownloadItem dItem = (DownloadItem)list.get(j);
									dItem.setDownloadCount(downcount[--count]);
								}
							}
						}
					}
				}
			}
		}).start();
		
	}
	
	// Requests the hit counts for a comma-separated id list and returns one int per id, in the
	// same order. No response gives all zeros, a shorter reply is padded with zeros, extra values
	// are ignored, and any value that is not an integer makes the whole result null. For ids
	// "12,34,56" and the reply "5,7" the result is {5, 7, 0}.
	private int[] getDownloadCountList(String ids){
		if (ids != null) {
			String downcountString = DownloadHelper.getStringFromURL(CommonUtils.getHitCountUrl(ids));
			String[] idlist = StringHelper.string2Array(ids, ",");
			String[] downcountList = null;
			if (downcountString != null) {
				downcountList = StringHelper.string2Array(downcountString, ",");
			}
			else { //server no response
				downcountList = new String[idlist.length];
				for (int j = 0; j < downcountList.length; j++) {
					downcountList[j] = "0";
				}
			}
			int[] downcount = new int[idlist.length];
			int i = 0; 
			for (i = 0; i < idlist.length && i < downcountList.length; i++) {
				try {
					downcount[i] = Integer.parseInt(downcountList[i]);
				}
				catch (Exception ex) { // format error
					return null;
				}
			}
			if (idlist.length != downcountList.length) {
				for (; i < idlist.length; i++) {
					downcount[i] = 0;
				}
			}
			return downcount;
		}
		return null;
	}
	
	public static void checkItem(Context context, String keys, DataCallback callback){
		checkItem(context, keys, false, callback, false);
	}
	public static void checkItem(Context context, String keys, boolean silent, DataCallback callback){
		checkItem(context, keys, silent, callback, false);
	}
	public static void checkItem(Context context, String keys, boolean silent, DataCallback callback, boolean isParentChecked){
		// A check result of 1 (newer items) or 2 (changed parent) posts a download of the list on
		// the main looper. Any other result reports success at once with a null object.
		Handler handler = new Handler(context.getMainLooper());
		int res = VersionManager.checkVersionUpdate(keys);
		if (res != 0) 
			handler.post(new DownloadCategoryRunnable(context, keys, callback, true));
		else  
			callback.onResult(context, null, true);
		
	}
	// Downloads the list for keys without a version check first; the fetch itself still saves only
	// when the server version is newer.
	public static void refreshItem(Context context, String keys, DataCallback callback){
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new DownloadCategoryRunnable(context, keys, callback, true));
	}
	// Downloads several key lists one after another. Each completion posts the next key, and only
	// after the last one is the caller's callback invoked, with that last result. A failure in the
	// middle does not stop the chain, and keys must hold at least one entry because keys[0] is
	// posted directly.
	public static void refreshItem(Context context, final String[] keys, final DataCallback callback){
		final Handler handler = new Handler(context.getMainLooper());
		DataCallback cbLocal = new DataCallback(){

			// Counts finished downloads; it starts at 0 because keys[0] is posted below before any
			// result arrives.
			private int index = 0;
			private int length = keys.length;
			@Override
			public void onResult(Context context, Object obj, boolean result) {
				index++;
				if (index < length) {
					handler.post(new DownloadCategoryRunnable(context, keys[index], this, true));
				} 
				else
					callback.onResult(context, obj, result);
			}
		};
		handler.post(new DownloadCategoryRunnable(context, keys[0], cbLocal, true));
		
	}

	// Empties both the memory cache and every provider row, so later lookups have to fetch again
	// from the server.
	public static void clear(){
		CacheManager.clearItems();
		clearDB();
	}

	// True only when both the header and the category roots hold at least one child; the filter
	// root is not counted. Returns false before the singleton exists.
	public static boolean checkDataManager(){
		DataManager inst = getInstance();
		if (inst != null){
			int count = 0;
			for (int i = 0; i < inst.mItemDatas.size(); i++){
				if (inst.mItemDatas.get(i).getKey().equals("header") || inst.mItemDatas.get(i).getKey().equals("category")) { 
					if (inst.mItemDatas.get(i).getChildren() != null && inst.mItemDatas.get(i).getChildren().size() > 0)
						count++;
				}
			}
			CommonUtils.LOGD("checkDataManager() count=" + count);
			return count >= 2;
		}
		return false;
	}
	// A category link takes precedence over an item link when both are set. Both handlers return
	// true at once and act later from a callback, while a null command, or one with neither link,
	// gives false.
	public static boolean checkCommand(Context context, ExtendCommands cmds){
		if (cmds != null) {
			if (cmds.hasLinkCategory()) {
				return handleCommandLinkToCategory(context, cmds.getLinkCategory());
			}
			else if (cmds.hasLinkItem()) {
				return handleCommandLinkToRes(context, cmds.getLinkItem());
			}
		}
		return false;
	}

	public static void checkItemInfos(Context context, String keys, String modifyTime, DataCallback callback){
		
	}
	// Posting to the main looper makes DownloadItemInfoRunnable, and the WaitDialog it may show,
	// run on the UI thread.
	public static void checkItemInfos(Context context, int id, long modifyTime, DataCallback callback){
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new DownloadItemInfoRunnable(context, id, modifyTime, callback));
	}
	
	// Nodes are looked up with CacheManager.findNode and leaf items with findItem; a null key
	// gives null without touching the cache.
	private ItemBase findItem(String key, boolean isNode){
		if (key == null) return null;
		if (isNode)
			return CacheManager.findNode(key);
		else
			return CacheManager.findItem(key);
	}
	// Joins the key path into one key string and looks it up as a node.
	private ItemBase findItem(String[] keys){
		return findItem(StringHelper.array2String(keys), true);
	}
	private ItemBase getItemNode(ArrayList<ItemBase> items, String key){
		if (items != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).sameKey(key))
					return items.get(i);
			}
		}
		return null;
	}
	// Removes the index entry that refers to exactly this object (reference equality), at most
	// one.
	private void removeSmallIconIndex(ItemBase item)
	{
		synchronized(mSmallIconItemList){
			for (int i = 0; i < mSmallIconItemList.size(); i++)
			{
				if (mSmallIconItemList.get(i).equal(item)) 
				{
					mSmallIconItemList.remove(i);
					break;
				}
			}
		}
	}
	// Adds an entry only for a Category that has a small icon, and only if the same object is not
	// indexed yet; any other item is ignored.
	private void appendSmallIconIndex(ItemBase item)
	{
		synchronized(mSmallIconItemList){
			for (int i = 0; i < mSmallIconItemList.size(); i++)
			{
				if (mSmallIconItemList.get(i).equal(item)) 
				{
					return;
				}
			} 
			if (item instanceof Category && ((Category)item).hasSmallIcon()){
				mSmallIconItemList.add(new IndexItem(item.getId(), item)); 
			}
		}
	}
	// Looks up a category by id in the small-icon index. Returns null when the singleton is
	// missing or no entry has that id; if two indexed objects share an id, the older entry wins.
	public static Category getSmallIconItem(int id)
	{
		DataManager inst = DataManager.getInstance();
		if (inst != null) { 
			synchronized(inst.mSmallIconItemList){
				for (int i = 0; i < inst.mSmallIconItemList.size(); i++)
				{
					if (inst.mSmallIconItemList.get(i).equal(id)) 
					{
						return (Category)inst.mSmallIconItemList.get(i).getItem();
					}
				} 
			}
 
		}
		return null;
	}
	// New children go to the end of the list and are indexed if they have a small icon.
	private void appendDataNode(ArrayList<ItemBase> listitems, ItemBase item)
	{
		listitems.add(item);
		appendSmallIconIndex(item); 
	}
	// Replaces the child at pos in place, which keeps the list order, and moves the index entry
	// from the old node to the new one.
	private void replaceDataNode(ArrayList<ItemBase> listitems, ItemBase item, int pos)
	{
		ItemBase node = listitems.remove(pos);
		removeSmallIconIndex(node);
		listitems.add(pos, item);
		appendSmallIconIndex(item); 
	}
	// Merges items into the children of the node at the key path and returns items.size(), which
	// also counts entries skipped by checkShowStyle. Each item that fits the node's page type
	// takes that page type, then either replaces the child with the same key at its position or is
	// appended at the end. Returns 0 when the singleton, keys, items or node is missing.
	public static int appendItem(String[] keys, ArrayList<ItemBase> items, long version){
		int count = 0;
		DataManager inst = DataManager.getInstance();
		if (inst != null){
			if (keys != null && items != null) {
				// Root nodes are created lazily, on the first merge.
				if (inst.mItemDatas.size() == 0)
					inst.initItemData();
				ItemBase item = inst.findItem(keys);
				if (item != null) { 
					// The version is stored on the target node before its children change.
					if (item instanceof Category)
						((Category)item).setVersion(version);
					synchronized(inst.mItemDatas){
						ArrayList<ItemBase> listitems = item.getChildren();
						if (listitems == null)
						{
							listitems = new ArrayList<ItemBase>();
							item.setChildren(listitems);
						}
						else if (listitems.size() > 0 && listitems.get(0).getId() <= 0 
								&& items.get(0).getId() > 0)
						{
								// Children with an id of 0 or less are dropped as a whole when the
								// first new item has a real id. For example, a list whose first
								// child has id 0 is cleared before a list whose first item has id
								// 5 is merged, instead of the two being combined.
								listitems.clear();
						}
						for (int i = 0; i < items.size(); i++)
						{
							boolean bIgnore = false;
							// Items whose show style does not allow the node's page type are
							// skipped.
							if (items.get(i).checkShowStyle(item.getPageType())) {
								items.get(i).setOwnerPageType(item.getPageType());
								for (int j = 0; j < listitems.size(); j++)
								{
									if (items.get(i).sameKey(listitems.get(j)))
									{ //replace item
										inst.replaceDataNode(listitems, items.get(i), j);
										bIgnore = true;
										break;
									}
								}
								if (!bIgnore)
								{	//add item
									inst.appendDataNode(listitems, items.get(i) );
								}
							}
						}
						count = items.size();
						
					}
					
				}
			}
		}
		return count;
	}
	// Parses a bundled XML menu resource and merges it. getLastVersion is read after the parse, so
	// it gives the version of this file.
	public static int appendItem(String[] keys, int xmlmemu_id){
		ArrayList<ItemBase> items = DataXmlHelper.parseNodeItemXml(mContext, xmlmemu_id);
		return appendItem(keys, items, DataXmlHelper.getLastVersion());
	}
	public static int appendItem(String[] keys, String xmlmemu_path){
		ArrayList<ItemBase> items = DataXmlHelper.parseNodeItemXml(mContext, xmlmemu_path);
		return appendItem(keys, items, DataXmlHelper.getLastVersion());
	}
	// Splits a comma-joined key string into a path and merges the single item with version 0,
	// which also sets the node's version to 0 if the node is a Category.
	public static int appendItem(String keystring, ItemBase item){
		int count = 0;
		if (keystring != null && item != null){
			String[] keys = StringHelper.string2Array(keystring,",");
			ArrayList<ItemBase> items = new ArrayList<ItemBase>();
			items.add(item);
			count = appendItem(keys, items, 0);
		}
		return count;
	}
	// Finds the node at the full key path and removes the first of its children whose key equals
	// the last key in the path; returns true only when a child was removed.
	public static boolean deleteItem(String[] keys){
		DataManager inst = DataManager.getInstance();
		if (inst == null)
			return false;
		if (keys == null)
			return false;
		ItemBase item = inst.findItem(keys);
		if (item != null){
			synchronized(inst.mItemDatas){
				ArrayList<ItemBase> listitems = item.getChildren();
				for (int i = 0; i < listitems.size(); i++){
					if (listitems.get(i).getKey().equals(keys[keys.length-1])) {
						listitems.remove(i);
						return true;
					}
				}
			}
		}
		return false;
	}
	public static Drawable getDrawable(int src){
		return mContext.getResources().getDrawable(src);
	}
	// Decodes the image file through ImageHelper and wraps the bitmap as a Drawable.
	public static Drawable getDrawable(String filepath){
		return new BitmapDrawable(ImageHelper.loadImage(filepath));
	}
	
	// An item's XML counts as usable only when the file exists and contains the closing resources
	// line.
	private boolean checkItemXml(ItemBase item){
		String path = FileHelper.getXmlPath(item.getFileName());
		if (FileHelper.existFile(path)) {
			return checkXmlFile(path);
		}
		return false;
	}
	// scans the file backwards for a line holding the closing document tag
	public boolean checkXmlFile(String filepath){
		File f = new File(filepath);
		boolean ret = false;
		if (f.exists()) {
			RandomAccessFile rf = null;
			try {
				rf = new RandomAccessFile(f, "r");
				long start = rf.getFilePointer();
				// pos starts on the last byte. For a file ending in "...\n</resources>\n", the
				// final newline reads null and is passed over; the newline before the tag then
				// reads exactly "</resources>" and the loop stops. Only a line preceded by a line
				// break is checked, and surrounding spaces make the comparison fail.
				long pos = start + rf.length() - 1;
				while (pos >= start) {
					rf.seek(pos);
					int c = rf.read();
					if (c == '\n' || c == '\r') {
						rf.seek(pos + 1);
						String line = rf.readLine();
						if (line != null && line.equals(DOCUMENT_END_TAG)) {
							ret = true;
							break;
						}
					}
					pos--;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Errors on close are ignored, so a result already found is still returned.
				if (rf != null)
					try {
						rf.close();
					} catch (Exception e) {
					}
			}
		}
		return ret;
	}

	// Checks the category's version first and, on success, opens its list with the page type and
	// filter id of the cached node; nothing opens when the key is not a cached Category.
	private static boolean handleCommandLinkToCategory(Context context, final String keys){
		checkItem(context, keys, new DataCallback(){

			@Override
			public void onResult(Context context, Object obj, boolean result) {
				if (result) {
					ItemBase node = DataManager.getInstance().findItem(keys, true);
					if (node instanceof Category)
						ResourceManager.openList(context, node.getPageType(), keys, ((Category)node).getFilterId());
				}
			}
			
		});
		return true;
	}
	// Checks the parent list of the linked item, then finds the item itself in the cache and runs
	// the same click handling that a list row uses for a DownloadItem.
	private static boolean handleCommandLinkToRes(Context context, final String keys){
		checkItem(context, StringHelper.getParentKey(keys), new DataCallback(){

			@Override
			public void onResult(Context context, Object obj, boolean result) {
				if (result) {
					ItemBase node = DataManager.getInstance().findItem(keys, false);
					if (node instanceof DownloadItem) {
						DownloadItemOnClickListener l = new DownloadItemOnClickListener(context, StringHelper.getParentKey(keys));
						l.onClick((DownloadItem)node);
					}
				}
			}
			
		});
		return true;
	}

	// Each activity that answers the emoticon-sharing action becomes one entry with its label,
	// package name and icon; an empty list means no such activity is installed.
	public static ArrayList<PackageIconItem> getInstalledEmoticonAppInfos(){
		final Intent intent = new Intent();
		intent.setAction("com.norlanix.manping.action.SHARE_EMOTICONS");
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		
		ArrayList<PackageIconItem> result = new ArrayList<PackageIconItem>();
		for (ResolveInfo info : list)
		{
			String title = info.activityInfo.loadLabel(pm).toString();
			Drawable drawable = info.loadIcon(pm);
			PackageIconItem iconItem = new PackageIconItem(title, info.activityInfo.packageName, drawable);
			result.add(iconItem);
		}
		return result;
	}
	// Builds one inflated navigation view per activity that answers the icon-sharing action, set
	// with its package name and icon; inflating with a null parent gives views without layout
	// params.
	public static ArrayList<PackageNaviIcon> getInstalledIconPackAppInfos(){
		final Intent intent = new Intent();
		intent.setAction("com.norlanix.manping.action.SHARE_ICONS");
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		
		ArrayList<PackageNaviIcon> result = new ArrayList<PackageNaviIcon>();
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list != null)
		for (ResolveInfo info : list)
		{
			Drawable drawable = info.loadIcon(pm);
			PackageNaviIcon navi = (PackageNaviIcon)inflater.inflate(R.layout.package_navi_item, null);
			navi.setNaviInfo(info.activityInfo.packageName, drawable, null);
			result.add(navi);
		}
		return result;
	}
	// Stored emoticon packages are the file rows of type 1; the result is null when there are
	// none.
	public static ArrayList<PackageIconItem> getEmoticionSet(){
		return queryFiles(1);
	}
	// Turns each stored icon pack (file rows of type 2) into a navigation view set with the pack's
	// path and the same type value 2; no stored packs gives an empty list.
	public static ArrayList<PackageNaviIcon> getIconPackSet(){
		ArrayList<PackageIconItem> pkgs = queryFiles(2);
		
		ArrayList<PackageNaviIcon> result = new ArrayList<PackageNaviIcon>();
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (pkgs != null)
		for (PackageIconItem item : pkgs)
		{
			PackageNaviIcon navi = (PackageNaviIcon)inflater.inflate(R.layout.package_navi_item, null);
			Drawable drawable = item.getDrawable();
			navi.setNaviInfo(item.getPath(), drawable, 2, null);
			result.add(navi);
		}
		return result;
	}
	
	// True when at least one installed activity answers the icon-sharing action.
	public static boolean checkInstalledIconPackAppInfos(){
		final Intent intent = new Intent();
		intent.setAction("com.norlanix.manping.action.SHARE_ICONS");
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		return list != null && list.size() > 0;
	}
	public static boolean checkInstalledEmoticonAppInfos(){
		final Intent intent = new Intent();
		intent.setAction("com.norlanix.manping.action.SHARE_EMOTICONS");
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		return list != null && list.size() > 0;
	}

	// Saving is delegated to the item, which writes itself under parent id pid and returns the row
	// Uri.
	public static Uri insert(ItemBase item, int pid){
		return item.save(mContext, pid);
	}
	public static Uri insert(ItemDetail detail, int pid){
		return detail.save(mContext, pid);
	} 
	public static ArrayList<ItemBase> queryItems(String[] keys){
		return queryItems(StringHelper.array2String(keys));
	}
	// Reports the category id recorded by the latest queryItems or queryItemsByType call; the id
	// stays 0 when no key row was found.
	public static int getLastQueryCategoryId(){
		DataManager inst = getInstance();
		if (inst != null)
			return inst.mListQueryCategoryId;
		return 0;
	}
	public static int getLastQueryCategoryType(){
		DataManager inst = getInstance();
		if (inst != null)
			return inst.mListQueryCategoryType;
		return 0;
	}
	
	// Written by queryItems and queryItemsByType and read back by the two getLastQuery methods;
	// the type is -1 for a key that DataHelper maps to no type.
	private int mListQueryCategoryId = 0;
	private int mListQueryCategoryType = -1;
	
	// Loads every category of a top-level type from the provider; unlike queryItems, it returns an
	// empty list rather than null when nothing is found.
	public static ArrayList<ItemBase> queryItemsByType(int type){
		DataManager inst = getInstance();
		Cursor cursor = null;
		ArrayList<ItemBase> result = new ArrayList<ItemBase>();
		if (inst != null) {
			try {
				inst.mListQueryCategoryId = 0;
				inst.mListQueryCategoryType = type;
				Uri uri = ContentUris.withAppendedId(ManPingProvider.URI_GET_CATEGORYS_BY_TYPE, inst.mListQueryCategoryType); //query items from remote type table;
				cursor = mContext.getContentResolver().query(uri, null, null, null, null); 
				if (cursor != null && cursor.getCount() > 0){
					//Get categorys
					cursor.moveToFirst();
					while(!cursor.isAfterLast()) {
						result.add(Category.newFrom(cursor));
						cursor.moveToNext();
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return result;
	}
	// Builds a list from the provider for a key string. A key that DataHelper maps to no type (-1)
	// is resolved through its key row, whose column 0 is the category id and column 3 the page
	// type; the page type decides whether child categories, download items or both are loaded,
	// categories first. A key that maps to a type loads that type's categories. Returns null
	// instead of an empty list.
	public static ArrayList<ItemBase> queryItems(String keys){
		DataManager inst = getInstance();
		Cursor cursor = null;
		Cursor cursor2 = null;
		Cursor cursor3 = null;
		ArrayList<ItemBase> result = new ArrayList<ItemBase>();
		if (inst != null) {
			try {
				inst.mListQueryCategoryId = 0;			
				inst.mListQueryCategoryType = DataHelper.getType(keys);
				if (inst.mListQueryCategoryType == -1) {
					Uri uri = Uri.withAppendedPath(ManPingProvider.URI_GET_KEYINFOS_BY_KEY, keys);
					cursor = mContext.getContentResolver().query(uri, null, null, null, null); 
					if (cursor !=  null  && cursor.getCount() > 0){
						cursor.moveToFirst();
						inst.mListQueryCategoryId = cursor.getInt(0);
						int pagetype = cursor.getInt(3);
						if (DataType.hasCategorys(pagetype)) {
							Uri uri2 = ContentUris.withAppendedId(ManPingProvider.URI_GET_CATEGORYS_BY_ID, inst.mListQueryCategoryId);
							cursor2 =  mContext.getContentResolver().query(uri2, null, null, null, null);
							if (cursor2 != null && cursor2.getCount() > 0) {
								cursor2.moveToFirst();
								while(!cursor2.isAfterLast()) {
									result.add(Category.newFrom(cursor2));
									cursor2.moveToNext();
								}
							} 
						}
						if (DataType.hasItems(pagetype)) {
							Uri uri3 = ContentUris.withAppendedId(ManPingProvider.URI_GET_ITEMS_BY_ID, inst.mListQueryCategoryId);
							cursor3 =  mContext.getContentResolver().query(uri3, null, null, null, null);
							if (cursor3 != null && cursor3.getCount() > 0) {
								cursor3.moveToFirst();
								while(!cursor3.isAfterLast()) {
									result.add(DownloadItem.newFrom(cursor3));
									cursor3.moveToNext();
								}
							} 
						}
					}
				
				} else {
					Uri uri = ContentUris.withAppendedId(ManPingProvider.URI_GET_CATEGORYS_BY_TYPE, inst.mListQueryCategoryType); //query items from remote type table;
					cursor2 = mContext.getContentResolver().query(uri, null, null, null, null); 
					if (cursor2 != null && cursor2.getCount() > 0){
						//Get categorys
						cursor2.moveToFirst();
						while(!cursor2.isAfterLast()) {
							result.add(Category.newFrom(cursor2));
							cursor2.moveToNext();
						}
					}
				}
			} finally {
				// All three cursors are closed here, whichever path ran.
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				if (cursor2 != null) {
					cursor2.close();
					cursor2 = null;
				}
				if (cursor3 != null) {
					cursor3.close();
					cursor3 = null;
				}				
			}
		}
		return result.size() > 0 ? result : null;
	}

	
  
	
	// Returns the key string in column 1 of the key row with this id, or null when there is no
	// such row.
	public static String queryKeys(int id){
		Cursor cursor = null;
		try {
			Uri uri = ContentUris.withAppendedId(ManPingProvider.URI_GET_KEYINFOS_BY_ID, id);
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null || cursor.getCount() <= 0)
				return null;
			cursor.moveToFirst();
			return cursor.getString(1);
		
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	// Column 3 of the key row is the page type; an unknown key gives the INVALID ordinal.
	public static int queryPageType(String keys){
		Cursor cursor = null; 
		try {
			Uri uri = Uri.withAppendedPath(ManPingProvider.URI_GET_KEYINFOS_BY_KEY, keys);
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				return cursor.getInt(3);
			}
	
			
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return DataType.PageType.INVALID.ordinal();
	}
	// Column 0 of the key row is the id; 0 means the key is unknown, and DownloadCategoryRunnable
	// treats 0 as not found.
	public static int queryId(String keys){
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(ManPingProvider.URI_GET_KEYINFOS_BY_KEY, keys);
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null || cursor.getCount() <= 0)
				return 0;
			cursor.moveToFirst();
			return cursor.getInt(0);

		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	// Collects the category id (column 0) of every relation row for the item; the result is null,
	// not an empty array, when there are none.
	public static int[] queryCategoryIdByItemId(int itemid){
		Cursor cursor = null;
		int[] result = null;
		try {
			Uri uri = ContentUris.withAppendedId(ManPingProvider.URI_GET_ITEM_REL, itemid);
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0){
				
				cursor.moveToFirst();
				result = new int[cursor.getCount()];
				
				int i = 0;
				while(!cursor.isAfterLast()) {
					result[i++] = cursor.getInt(0);
					cursor.moveToNext();
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return result;
	}
	
	// Reads the stored detail row for the item, or null when none has been saved;
	// DownloadItemInfoRunnable uses that null to decide whether to download.
	public static ItemDetail queryItemDetail(int itemid){
		Cursor cursor = null;

		try {
			Uri uri = ContentUris.withAppendedId(ManPingProvider.URI_GET_ITEM_DETAIL, itemid);
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null || cursor.getCount() <= 0)
				return null;
			cursor.moveToFirst();
			return ItemDetail.newFrom(cursor);

		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	// Returns the matching row as a Category, or null when there is none.
	public static ItemBase queryCategory(int categoryid){
		Cursor cursor = null;

		try {
			Uri uri = ContentUris.withAppendedId(ManPingProvider.URI_GET_CATEGORY, categoryid);
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null || cursor.getCount() <= 0)
				return null;
			cursor.moveToFirst();
			return Category.newFrom(cursor);

		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	// Returns the matching row as a DownloadItem, or null when there is none.
	public static ItemBase queryItem(int itemid){
		Cursor cursor = null;

		try {
			Uri uri = ContentUris.withAppendedId(ManPingProvider.URI_GET_ITEM, itemid);
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null || cursor.getCount() <= 0)
				return null;
			cursor.moveToFirst();
			return DownloadItem.newFrom(cursor);

		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	// Deletes all rows through the provider's clear-all URI; the memory cache is emptied
	// separately, by clear.
	public static void clearDB(){
		mContext.getContentResolver().delete(ManPingProvider.URI_CLEAR_ALL, null, null); 
	}
	
	public static void saveVersionList(JSONObject objects){
		VersionManager.initialize(objects);
	}
	// Copies the client and notify-event objects of the response into VersionManager.
	public static void saveOtherInfos(JSONObject objects){
		VersionManager.setClientInfos(JSONUtils.getJSONObject(objects, "client"));
		VersionManager.setNotifyEvents(JSONUtils.getJSONObject(objects, "notify-event"));
	}
	// Stores a top-level type list. A null key falls back to the key DataHelper maps the type to,
	// and a type with no key is only logged. The type version is saved first; the category field
	// may be an array or a single object, and each category is tagged with the type, inserted with
	// parent id 0 and collected before the list is cached under id 0 and the key.
	public static void saveCategoryType(JSONObject objects, int type, String keys){
		if (keys == null)
			keys = DataHelper.getType(type);
		if (keys == null) 
			CommonUtils.LOGD("Unsupport type " + type );
		else {  
			VersionManager.setTypeVersion(type, JSONUtils.getLong(objects, "version", 0));
			ArrayList<ItemBase> items= new ArrayList<ItemBase>();
			if (JSONUtils.isArray(objects, "category")) {
				JSONArray array = JSONUtils.getArray(objects, "category");
				if (array != null) {
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject obj = JSONUtils.getJSONObject(array, i);
						if (obj != null) {
							Category c = (Category)Category.newFrom(obj);
							c.setType(type);
							items.add(c);
							insert(c,0);
						}
					}
					CacheManager.add(0, keys, items);
				}
			}
			else  {
				JSONObject obj = JSONUtils.getJSONObject(objects,"category");
				if (obj != null) {
					Category c = (Category)Category.newFrom(obj);
					c.setType(type);
					items.add(c);
					insert(c,0);
				}
			}
			CacheManager.add(0, keys, items);
		}
	}
	// Stores a category's response under categoryId and keys. Either may be missing and is then
	// filled from the key table, but with both missing nothing is saved. Categories and download
	// items are each read from an array or a single object, items are kept only when
	// BrandUtil.check accepts them, and the whole list is cached before the remote version is
	// recorded.
	public static void saveCategory(JSONObject objects, int categoryId, String keys){
		if (categoryId == 0 && keys == null)
			return ;
		if (keys == null) {
			keys = queryKeys(categoryId);
		}
		if (categoryId == 0) 
			categoryId = queryId(keys);
		
		ArrayList<ItemBase> items= new ArrayList<ItemBase>();
		if (JSONUtils.isArray(objects, "category")) {
			JSONArray array = JSONUtils.getArray(objects, "category");
			if (array != null) {
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject obj = JSONUtils.getJSONObject(array, i);
					if (obj != null) {
						Category c = (Category)Category.newFrom(obj);
						items.add(c);
						insert(c, categoryId);
					}
				}
			}
		}
		else  {
			JSONObject obj = JSONUtils.getJSONObject(objects,"category");
			if (obj != null) {
				Category c = (Category)Category.newFrom(obj);
				items.add(c);
				insert(c, categoryId);
			}
		}
		if (JSONUtils.isArray(objects, "item")) {
			JSONArray array = JSONUtils.getArray(objects, "item"); 
			if (array != null) {
				// An item array replaces the category's stored items, so the old rows are deleted
				// first; the single-object case below adds without deleting.
				deleteItems(0, categoryId);
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject obj = JSONUtils.getJSONObject(array, i);
					if (obj != null && BrandUtil.check(obj)) {
						DownloadItem item = (DownloadItem)DownloadItem.newFrom(obj);
						items.add(item);
						insert(item, categoryId);
					}
				}
			}
		}
		else { 
			JSONObject obj = JSONUtils.getJSONObject(objects, "item");
			if (obj != null && BrandUtil.check(obj)) {
				DownloadItem item = (DownloadItem)DownloadItem.newFrom(obj);
				items.add(item);
				insert(item, categoryId);
			} 
		}
		
		CacheManager.add(categoryId, keys, items);
		VersionManager.setRemoteVersionCategory(categoryId, JSONUtils.getLong(objects, "version", 0), keys);
	}
	// Saves the detail row under the item id and caches it, so a later DownloadItemInfoRunnable
	// finds it locally.
	public static void saveItemInfos(JSONObject objects, int itemid){
		ItemDetail detail = ItemDetail.newFrom(objects);
		insert(detail, itemid);
		CacheManager.addItemDetail(itemid, detail); 
	}
	// Records a file on disk as a row with its type, owning resource id and path.
	public static void saveFile(String filepath, int id, int type){
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("rid", id);
		values.put("path", filepath);
		mContext.getContentResolver().insert(ManPingProvider.URI_ADD_FILE, values);
	}
	// Reads every stored file of the given type, with column 1 as the id and column 3 as the path,
	// and keeps only packages whose files still exist. A row that fails to load is skipped; no
	// rows or a query error gives null.
	public static ArrayList<PackageIconItem> queryFiles(int type){
		Uri uri;
		Cursor cursor = null;
		try {
			uri = ManPingProvider.getQueryFilesUri(type, 0);
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				ArrayList<PackageIconItem> result = new ArrayList<PackageIconItem>();
				while (!cursor.isAfterLast()) {
					try {
						ZipPackageIconItem item = new ZipPackageIconItem(DbUtils.getInt(cursor, 1), DbUtils.getString(cursor, 3));
						if (item.exists()) {
							result.add(item);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					cursor.moveToNext();
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	// Returns the paths (column 3) stored for one resource id and type, or null when there are
	// none.
	public static String[] queryFiles(int type, int rid){
		Cursor cursor = null;
		
		try {
		
			Uri uri = ManPingProvider.getQueryFilesUri(type, rid);
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String[] result = new String[cursor.getCount()];
				int i = 0;
				while (!cursor.isAfterLast()) {
					result[i++] = DbUtils.getString(cursor, 3);
					cursor.moveToNext();
				}
				return result;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
 	// Returns the number of rows the provider deleted.
 	public static int deleteCategory(int type, int categoryId){
		Uri uri = ManPingProvider.getCategoryUri(type, categoryId);
		return mContext.getContentResolver().delete(uri, null, null);
	}
 	
 	// True as soon as any recorded path for the resource exists on disk; no records gives false.
 	public static boolean checkFiles(int type, int id){
 		String[] files = queryFiles(type, id);
 		if (files != null) {
 			for (int i = 0; i < files.length; i++)
 			{
 				File f = new File(files[i]);
 				if (f.exists())
 					return true;
 			}
 		}
 		return false;
 	}
 	public static void setDownCount(int id, int count){
 		ContentValues values = new ContentValues();
		values.put("downcount", count);
		Uri uri = ManPingProvider.getItemUri(id);
		mContext.getContentResolver().update(uri, values, null, null);
 	}
 	public static void setHitCount(int id, int count){
 		ContentValues values = new ContentValues();
		values.put("hitcount", count);
		Uri uri = ManPingProvider.getItemUri(id);
		mContext.getContentResolver().update(uri, values, null, null);
 	}
 	// Deletes the stored items of a category; any provider error is caught and ignored.
 	public static boolean deleteItems(int type, int categoryId){
		try {
			Uri uri = ManPingProvider.getDeleteItemsUri(type, categoryId);
			mContext.getContentResolver().delete(uri, null, null);
		} catch (Exception e){
			
		}
		return false;
	}
 
 	// Pairs an id with an item for the small-icon index; the id is compared by value and the item
 	// by reference.
 	private class IndexItem{
 		private int id = 0;
 		private ItemBase item = null; 
 		public IndexItem(int id, ItemBase item){
 			this.id = id;
 			this.item = item;
 		}
 		public boolean equal(int id){
 			return this.id == id;
 		}
 		public boolean equal(ItemBase item){
 			return this.item == item;
 		}

 		public ItemBase getItem(){
 			return item;
 		}
 	}
 	// Result hook used by every loader: obj carries the response, the key or null, depending on
 	// the caller, and result tells whether the step succeeded.
 	public interface DataCallback{
 		public void onResult(Context context, Object obj, boolean result);
 	}
 	// Fetches one list from the server for a key and saves it. The type comes from DataHelper and
 	// the id from the key table; when neither is known, VersionManager supplies the id and, only
 	// if that is also 0, the type. A type of -1 means the response is a category saved under id1;
 	// any other type means a top-level type list.
 	static class DownloadCategoryRunnable implements Runnable {
		Context mContext = null;
		String mKeys = null;
		DataCallback mCallback = null;
		public DownloadCategoryRunnable(Context context, String keys, DataCallback callback, boolean isParentChecked){
			mContext = context;
			mKeys = keys;
			mCallback = callback;
		}
		@Override
		public void run() { 
			int type = DataHelper.getType(mKeys);
			int id = DataManager.queryId(mKeys);
			if (type == -1 && id == 0) {
				id = VersionManager.getId(mKeys);
				if (id == 0)
					type = VersionManager.getType(mKeys);
			}
			String url = CommonUtils.getListUrl(type, id);
			final int type1 = type;
			final int id1 = id;
			DownloadHelper.openUrl(url, new DownloadHelper.JSONCallback() {
				
				@Override
				public void onComplete(JSONObject objects) {
					// Success is reported whenever a response arrived, even when its version was
					// not newer and nothing was saved; a null response reports false.
					boolean b = false;
					if (objects != null) {
						long newVersion = JSONUtils.getLong(objects, "version", 0);
						// Saves only when VersionManager reports the response's version as newer
						// for this key.
						if (VersionManager.checkVersionUpdate(mKeys, newVersion)) { 
							if (type1 == -1) {
								DataManager.saveCategory(objects, id1, mKeys);
							} 
							else {
								DataManager.saveCategoryType(objects, type1, mKeys);
							}
						}
						b = true;
					} 
					mCallback.onResult(mContext, objects, b);
				}
			}); 
		}
	}
	// Delivers a stored result, passing the key list as the callback's data object.
	private class CallbackRunnable implements Runnable{
		private Context mContext = null;
		private String[] mKeyList = null;
		private DataCallback mCallback =null;
		private boolean mResult = false;
		public CallbackRunnable(Context context, String[] keyList, DataCallback callback, boolean result){
			mContext = context;
			mKeyList = keyList; 
			mCallback = callback;
			mResult = result;
		}
		@Override
		public void run() {
			if (mCallback != null) {
				mCallback.onResult(mContext, mKeyList, mResult);
			}
		}
	}
	private class DownloadParentCategoryListRunnable implements Runnable{

		@Override
		public void run() {
		}
		
	}
	// Makes sure an item's detail is available. A stored detail is cached and reported at once;
	// otherwise a WaitDialog fetches it from the server and reports through doFinal, with a toast
	// on failure.
	static class DownloadItemInfoRunnable implements Runnable{
		
		private Context mContext = null;
		int mItemId = 0;
		DataCallback mCallback = null; 
		/**
		 * Volatile, so that values written by the download callback are seen by the polling loop
		 * in waitForFinish.
		 */
		volatile boolean mWaiting = false;
		volatile boolean mLoaded = false;
		public DownloadItemInfoRunnable(Context context, int itemId, long modifyTime,DataCallback callback){
			mContext = context;
			mItemId = itemId;
			mCallback = callback;
			mWaiting = false;
		}
		/**
		 * Polls every 100 ms until the download callback clears mWaiting; an interrupt is logged
		 * and polling continues.
		 */
		final void waitForFinish() {
			while (mWaiting) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		public void run(){
			ItemDetail detail = DataManager.queryItemDetail(mItemId);
			boolean bDownloaded = false;
			if (detail == null) { 
				bDownloaded = true;
			} else {
				CacheManager.addItemDetail(mItemId, detail); 
			}
			if (bDownloaded) {
				// Set before the request starts, so waitForFinish cannot return before the
				// callback has run.
				mWaiting = true;
				WaitDialog.build(mContext).setPromptString(R.string.load_url).setCallBack(new	
						WaitDialog.WaitCallBack(){
							@Override
							public boolean doWork(Context context, Object aParam, Object bParam) {
								String url = CommonUtils.getItemUrl(mItemId);
								CommonUtils.LOGI("doWork " + url);
								DownloadHelper.openUrl(url, new DownloadHelper.JSONCallback() {
									@Override
									public void onComplete(JSONObject objects) { 
										// null when the fetch failed: nothing is stored
										mLoaded = objects != null;
										if (mLoaded)
											DataManager.saveItemInfos(objects, mItemId);
										mWaiting = false;
									}
								});
								// Blocks doWork until the response is handled, so mLoaded holds
								// the real outcome when it is returned.
								waitForFinish();
								return mLoaded;
							}
					@Override
					public void doFinal(Context context, Object aParam,
							Object bParam, boolean result) {
						if (!result) {
							Toast.makeText(context, R.string.error_connect_fail, Toast.LENGTH_SHORT).show();
						}
						if (mCallback != null) 
							mCallback.onResult(context, null, result);
							
					}
				}).show();
				
			} else {
				if (mCallback != null)
					mCallback.onResult(mContext, null, true);
			}
		}
	}
	// Chains a check after a parent list is ready: on success it checks mCheckKey with
	// isParentChecked set to true, and on failure it reports that key with false, using the outer
	// static Context rather than the one it was given.
	private class ParentDataCallback implements DataCallback{
		private String mCheckKey = null;
 		private DataCallback mCallback = null;
 		private boolean mSilent = false;
 		public ParentDataCallback(String key, boolean silent, DataCallback callback){
 			mCallback = callback;
 			mSilent = silent;
 			mCheckKey = key;
 		}
		@Override
		public void onResult(Context context, Object obj, boolean result) {
			if (result){
				DataManager.checkItem(context, mCheckKey, mSilent, mCallback, true);
			}
			else if (mCallback != null){
				mCallback.onResult(mContext, mCheckKey, false);
			}
			
		}
	}
	// Behaves like ParentDataCallback on success, but reports nothing when the parent check fails.
	private class ParentDataCallbackForItem implements DataCallback{
		private String mCheckKey = null;
 		private DataCallback mCallback = null;
 		private boolean mSilent = false;
 		public ParentDataCallbackForItem(String key, boolean silent, DataCallback callback){
 			mCallback = callback;
 			mSilent = silent;
 			mCheckKey = key;
 		}
		@Override
		public void onResult(Context context, Object obj, boolean result) {
			if (result){
				DataManager.checkItem(context, mCheckKey, mSilent, mCallback, true);
			}
			
		}
	}
 	// Makes sure the icons of a node's child categories are on disk before the list is shown, then
 	// starts download-count updates for page types other than SUBSET and SUBLIST. The child list
 	// is taken once, in the constructor.
 	private class DownloadCategoryListImageRunnable implements Runnable
 	{
 		private Context mContext = null;
 		private ItemBase mItem = null;
 		private ArrayList<ItemBase> mItemList = null;
 		private DataCallback mCallback = null;
 		private boolean mSlient = false;
 		private WaitDialog.WaitCallBack mWaitCallBack = null;
 		public DownloadCategoryListImageRunnable(Context context, ItemBase item, DataCallback callback){
 			mItem = item;
 			mContext = context;
 			mItemList = item.getChildren();
 			mCallback = callback;
 		}
 		public DownloadCategoryListImageRunnable(Context context, ItemBase item, boolean slient,  DataCallback callback){
 			this(context, item, callback);
 			mSlient = slient;
 		}
 		@Override
		public void run() {
			CommonUtils.LOGI("Create WaitDialog");
			// With no children there is nothing to fetch, so success is reported at once.
			if (mItemList != null && mItemList.size() > 0) {
				boolean bNeedDown = false;
				// A first pass only decides whether any icon or small-icon file is missing, so the
				// dialog or thread starts only when needed.
				for (int i = 0; i < mItemList.size(); i++)
				{
					ItemBase item = mItemList.get(i);
					if (item instanceof Category) {
						Category category = (Category)item;
						if (category.getIcon() != null && !FileHelper.existImage(FileHelper.getFileName(category.getIcon()))) 
							bNeedDown = true;
						if (category.getSmallIcon() != null && !FileHelper.existImage(FileHelper.getFileName(category.getSmallIcon()))) 
							bNeedDown = true;
					}
					
					
				}
				
				
				if (bNeedDown) {
					mWaitCallBack = new
	 				WaitDialog.WaitCallBack(){
	
	 					@Override
	 					public boolean doWork(Context context, Object aParam, Object bParam) {
	 						CommonUtils.LOGI("doWork");
	 						boolean result = true;
	 						int downloadCount = 0;
	 							
	 						long lStart = SystemClock.elapsedRealtime();
							// The second pass downloads each missing file synchronously; a failed
							// download makes the result false, but the loop goes on.
							for(int i = 0;  i < mItemList.size(); i++) {
								ItemBase item = mItemList.get(i);
								if (item instanceof Category) {
									Category category = (Category)item;
									String filename ;
									if (category.getIcon() != null) {
										filename = FileHelper.getFileName(category.getIcon());
										if (!FileHelper.existImage(filename)) {
											// deleteImage runs first so that the download writes
											// to a fresh file under that name.
											FileHelper.deleteImage(filename);
											if (DownloadHelper.downloadToDisk(context, FileHelper.getRemotePath(category.getIcon()), FileHelper.getImagePath(filename), DownloadHelper.Mode.NO_ASYNC_TASK) > 0) {
												CommonUtils.LOGI("download file " + filename + " success.");
												downloadCount++;
											} else {
												CommonUtils.LOGI("download file " + filename + " fail.");
												result = false;
											}
										} else downloadCount++;
									}
									if (category.getSmallIcon() != null) {
										filename = FileHelper.getFileName(category.getSmallIcon());
										if (!FileHelper.existImage(filename)) {
											FileHelper.deleteImage(filename);
											if (DownloadHelper.downloadToDisk(context, FileHelper.getRemotePath(category.getSmallIcon()), FileHelper.getImagePath(filename), DownloadHelper.Mode.NO_ASYNC_TASK) > 0) {
												CommonUtils.LOGI("download file " + filename + " success.");
											} else {
												CommonUtils.LOGI("download file " + filename + " fail.");
												result = false;
											}
										}
									}
								} 
								if (mItem != null && mItem.getPageType() != DataType.PageType.SUBSET.ordinal() && mItem.getPageType() != DataType.PageType.SUBLIST.ordinal()) {
									updateDownloadCount(mItem);
								}
								// downloadCount counts large icons that were found or fetched, and
								// small icons are not counted. If the first four children already
								// have their icons, the count reaches 4 at the fourth child and
								// the remaining icons are not fetched in this run.
								long lEnd = SystemClock.elapsedRealtime(); 
								// stop once more than 3 icons are available or after 30 seconds
								if (downloadCount > 3 || (lEnd - lStart) > 30 * 1000) {  
									break;
								}
							}
	 						return result;
	 					}
	
	 					@Override
	 					public void doFinal(Context context, Object aParam,
	 							Object bParam, boolean result) {
	 						if (!result) {
	 							Toast.makeText(context, R.string.error_connect_fail, Toast.LENGTH_SHORT);
	 						}
	 						if (mCallback != null) 
	 							mCallback.onResult(context, null, result);
	 							
	 					}
	 				};
	 				// In silent mode the same work runs on a plain thread with no dialog, calling
	 				// doWork and then doFinal on that thread.
	 				if (mSlient) {
						new Thread(new Runnable(){

							@Override
							public void run() {
								if (mWaitCallBack != null) {
									boolean result = mWaitCallBack.doWork(mContext, null, null);
									mWaitCallBack.doFinal(mContext, null, null, result);
								}
							}
							
						}).start();
						
					}
					else
					WaitDialog.build(mContext).setPromptString(R.string.load_url).setCallBack(mWaitCallBack).show();
				}
	 			else {  
					if (mItem != null && mItem.getPageType() != DataType.PageType.SUBSET.ordinal() && mItem.getPageType() != DataType.PageType.SUBLIST.ordinal()) {
						updateDownloadCount(mItem);
					}
					if (mCallback != null) 
						mCallback.onResult(mContext, null, true);
				} 
			} else {
				if (mCallback != null) 
					mCallback.onResult(mContext, null, true);
			}
			
		}
 	}
 	// Downloads a list for a key path and saves it, behind a WaitDialog or on a silent thread. The
 	// URL comes from VersionManager for the last key; when it has none, an id query to the server
 	// returns the id and type used to build the list URL. doWork waits until the save callback
 	// clears mWaiting.
 	private class DownloadCategoryListRunnable implements Runnable{
 		private Context mContext = null;
 		private String mKeys = null;
 		private DataCallback mCallback = null;
 		private boolean mSilent = false;
 		private WaitDialog.WaitCallBack mWaitCallback = null;
 		private volatile boolean mWaiting = true;
 		public DownloadCategoryListRunnable(Context context, String[] keys, DataCallback callback){
 			mContext = context;
 			mKeys = StringHelper.array2String(keys);
 			mCallback = callback;
 			mWaiting = true;
 		}
 		public DownloadCategoryListRunnable(Context context, String[] keys, boolean slient,  DataCallback callback){
 			this(context, keys, callback);
 			mSilent = slient;
 		}
 		private void waitForFinish() {
 			while (mWaiting) {
 				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
 			}
 		}
 		/**
 		 * The URL's type decides how the response is saved: -1 means a category under the URL's
 		 * id, and any other value a top-level type list. mWaiting is cleared even when the
 		 * response is null, so waitForFinish ends once the callback has run.
 		 */
 		private void downloadCategoryList(final String url) {
			DownloadHelper.openUrl(url, new DownloadHelper.JSONCallback() {
				@Override
				public void onComplete(JSONObject objects) { 
					if (objects != null){
						int type = FileHelper.getUrlType(url);
						int id = FileHelper.getUrlId(url);
						if (type == -1) {
							DataManager.saveCategory(objects, id, mKeys);
						} 
						else {
							DataManager.saveCategoryType(objects, type, mKeys);
						}
					}
					mWaiting = false;
				}
			});
 		}
		public void run(){
			CommonUtils.LOGI("Create WaitDialog");
			mWaitCallback = new
 				WaitDialog.WaitCallBack(){
 					@Override
 					public boolean doWork(Context context, Object aParam, Object bParam) {
 						CommonUtils.LOGI("doWork");
 						if (mKeys != null) {
 							// Only the last key of the path is used to look up the URL.
 							String url = VersionManager.getVersionUrl(StringHelper.getChildKey(mKeys));
 							if (url == null) {
 								url = CommonUtils.getQueryIdUrl(StringHelper.getChildKey(mKeys));
 								DownloadHelper.openUrl(url, new DownloadHelper.JSONCallback(){
									@Override
									public void onComplete(JSONObject objects) {
										int id = JSONUtils.getInt(objects, "id", 0);
										int type = JSONUtils.getInt(objects, "type", 0);
										String url = CommonUtils.getListUrl(type, id);
										downloadCategoryList(url);
									}
 								});
 							}
 							else 
 							{
 								downloadCategoryList(url);
 							} 
 						}
 						else
 							mWaiting = false;
 						waitForFinish();
 						return false;
 					}
 					@Override
 					public void doFinal(Context context, Object aParam, Object bParam, boolean result) {
 						if (!result) {
 							Toast.makeText(context, R.string.error_connect_fail, Toast.LENGTH_SHORT);
 						}
 						if (mCallback != null) 
 							mCallback.onResult(context, mKeys, result);
 							
 					}
 				};
				// In silent mode, doWork and doFinal run one after the other on a new thread with
				// no dialog.
				if (mSilent) {
				new Thread(new Runnable(){
					@Override
					public void run() {
						if (mWaitCallback != null){
							boolean result = mWaitCallback.doWork(mContext, null, null);
							mWaitCallback.doFinal(mContext, null, null, result);
 						}
						
					}
					
				}).start();
			}
			else
				WaitDialog.build(mContext).setPromptString(R.string.load_url).setCallBack(mWaitCallback).show();
		}
 		
 	}
}
