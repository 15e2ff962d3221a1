/*
 * A lazily created singleton that does two jobs. It keeps a size-limited record of the files under
 * one cache directory, and it keeps an in-memory cache of item lists and category nodes keyed by
 * key string or category id. Construction scans the directory and sums file sizes. append
 * registers a file and calls freeSpace, which deletes entries from the front of mFileList until
 * the new size fits. Key entries hold their data through weak references and reload from
 * DataManager once it has been collected. Access to key entries is synchronized on mKeyItems, but
 * the file bookkeeping is not.
 */
package com.norlanix.manping.data;

import android.content.Context;
import android.net.Uri;

import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class CacheManager {
	private File mCachePath;
	/**
	 * Sum of the sizes recorded in mFileList, kept in step by append, freeSpace and clearAll.
	 */
	private long mTotalSize;
	/**
	 * Limit in bytes: 5 MiB for the internal path, 50 MiB for the external path, unless
	 * setMaxCacheSize overrides it.
	 */
	private long mMaxCacheSize;
	private static CacheManager mInstance = null;
	/**
	 * Kept in insertion order, so the front holds the earliest appended or first scanned entry,
	 * which is what freeSpace evicts first.
	 */
	private ArrayList<CacheFileInfos> mFileList;
	private static final String TEMP_IMAGE_FILE_NAME = "temp_image";
	/**
	 * Guarded by synchronizing on this list itself.
	 */
	private ArrayList<CacheKeyItem> mKeyItems;

	private CacheManager() {
		File path = null;
		mCachePath = null;
		mTotalSize = 0;
		mMaxCacheSize = 0;
		mFileList = null;
		mKeyItems = null;

		// The external path is used only when it is known and exists; otherwise the internal path
		// is used with the smaller limit.
		if (FileHelper.getExternalCachePath() != null) {
			path = new File(FileHelper.getExternalCachePath());
		}
		if (path == null || !path.exists()) {
			mCachePath = new File(FileHelper.getInternalCachePath());
			mMaxCacheSize = 5242880L;
		} else {
			mCachePath = path;
			mMaxCacheSize = 52428800L;
		}
		mFileList = new ArrayList<CacheFileInfos>();
		// Records every file found recursively, in listFiles order rather than by modification
		// time.
		scanPath(mCachePath, new ScanCallback() {
			@Override
			public void matched(File file) {
				long size = getFileSize(file);
				mTotalSize += size;
				mFileList.add(new CacheFileInfos(file.getAbsolutePath(),
						file.lastModified(), size));
			}
		});
		mKeyItems = new ArrayList<CacheManager.CacheKeyItem>();
	}

	/**
	 * Builds the instance on first call, so that first call pays for the full directory scan.
	 */
	public static CacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new CacheManager();
		}
		return mInstance;
	}

	public static void lock() {
	}

	public static void unlock() {
	}

	public static void setMaxCacheSize(long size) {
		CacheManager manager = getInstance();
		manager.mMaxCacheSize = size;
	}

	/**
	 * Prefers the Context's external cache directory when it exists, else falls back to the
	 * internal one; this does not depend on mCachePath, which comes from FileHelper.
	 */
	public static String getCacheDir(Context context) {
		String path = null;

		if (path == null) {
			File cachePath = context.getExternalCacheDir();
			if (cachePath != null && cachePath.exists()) {
				path = cachePath.getAbsolutePath();
			}
		}
		if (path == null) {
			File cachePath = context.getCacheDir();
			path = cachePath.getAbsolutePath();
		}
		return path;
	}

	public static long getUsedSize() {
		return getInstance().mTotalSize;
	}

	/**
	 * Deletes every file under mCachePath, tracked or not, but keeps directories, then resets the
	 * bookkeeping.
	 */
	public static void clearAll() {
		final CacheManager manager = getInstance();
		manager.scanPath(manager.mCachePath, new ScanCallback() {
			@Override
			public void matched(File file) {
				if (file.exists()) {
					file.delete();
				}
			}
		});
		manager.mFileList.clear();
		manager.mTotalSize = 0;
	}

	// Deletes the oldest cached files until the needed space fits in the limit
	private void freeSpace(long spaceNeeded) {
		// Example: limit 5,242,880, total 5,000,000 and 500,000 needed give -257,120, so entries
		// are removed from the front until the value is non-negative.
		long sizeFree = mMaxCacheSize - mTotalSize - spaceNeeded;

		// Stops once the list is empty even if the value is still negative, so the total can then
		// exceed the limit.
		while (sizeFree < 0 && !mFileList.isEmpty()) {
			CacheFileInfos file = mFileList.remove(0);
			// The recorded size is subtracted, not the file's current size on disk.
			mTotalSize -= file.getSize();
			sizeFree += file.getSize();
			file.delete();
		}
	}

	/**
	 * Moves an existing file to newPath and registers it under the new path; nothing happens when
	 * oldPath is missing.
	 */
	public static void append(String oldPath, String newPath, long spaceNeeded) {
		File file = new File(oldPath);

		if (file.exists()) {
			file.renameTo(new File(newPath));
			append(newPath, spaceNeeded);
		}
	}

	public static void append(String path, long spaceNeeded) {
		CacheManager manager = getInstance();
		if (manager != null) {
			File file = new File(path);

			// Zero means measure the file; a file that cannot be opened measures 0.
			if (spaceNeeded == 0) {
				spaceNeeded = manager.getFileSize(file);
			}
			// An older entry for the same file is dropped first, so it is tracked once.
			Iterator<CacheFileInfos> itor = manager.mFileList.iterator();
			while (itor.hasNext()) {
				CacheFileInfos info = itor.next();
				if (file.getAbsolutePath().equals(new File(info.mPath).getAbsolutePath())) {
					manager.mTotalSize -= info.getSize();
					itor.remove();
				}
			}
			// Eviction runs after the old entry is dropped, so a file's previous size is not
			// counted twice; the new entry is not yet in the list and cannot evict itself.
			manager.freeSpace(spaceNeeded);
			manager.mFileList.add(new CacheFileInfos(path, file.lastModified(),
					spaceNeeded));
			manager.mTotalSize += spaceNeeded;
		}
	}

	public static void append(String path) {
		append(path, 0);
	}

	/**
	 * Registers only paths that start with the external or internal cache prefix; null and other
	 * paths are ignored.
	 */
	public static void appendCacheFile(String path, long spaceNeeded) {
		CacheManager manager = getInstance();
		if (manager != null) {
			if (path != null
					&& ((FileHelper.getExternalCachePath() != null
							&& path.startsWith(FileHelper.getExternalCachePath())) || path
							.startsWith(FileHelper.getInternalCachePath()))) {
				append(path, spaceNeeded);
			}
		}
	}

	/**
	 * Uses available() on a fresh stream as the size, which as an int cannot exceed
	 * Integer.MAX_VALUE; any failure yields 0.
	 */
	private long getFileSize(File file) {
		long size = 0;

		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
			size = stream.available();
		} catch (Exception e) {

		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return size;
	}

	interface ScanCallback {
		public void matched(File file);
	}
	/**
	 * Depth-first walk that reports only non-directories; a null listing, as for a missing or
	 * unreadable directory, is skipped.
	 */
	private void scanPath(File path, ScanCallback cb) {
		if (path != null) {
			File[] files = path.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						scanPath(file, cb);
					} else {
						if (cb != null) {
							cb.matched(file);
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes any existing file first, so a rejected stream leaves no file behind; returns true
	 * only after the whole stream is written and flushed.
	 */
	public static boolean saveImageFile(InputStream input, File file) {
		boolean result = false;
		FileOutputStream fout = null;

		if (file.exists()) {
			file.delete();
		}
		try {
			byte[] buffer = new byte[10240];
			// Reads up to 5 header bytes so FileItem.parseType can reject the stream before any
			// file is created; the bytes read are then written first.
			int length = input.read(buffer, 0, 5);
			if (length != 0 && FileItem.parseType(buffer) != -1) {
				file.createNewFile();
				fout = new FileOutputStream(file);
				fout.write(buffer, 0, length);
				while ((length = input.read(buffer)) > 0) {
					fout.write(buffer, 0, length);
				}
				fout.flush();
				result = true;
			}
		} catch (Exception e) {
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * Always targets the same temp_image name, so each call replaces the previous image, and
	 * getTempFileUri points at that same file.
	 */
	public static boolean saveImageFile(Context context, InputStream input) {
		File file = new File(getCacheDir(context), TEMP_IMAGE_FILE_NAME);
		return saveImageFile(input, file);
	}

	public static Uri getTempFileUri(Context context) {
		File file = new File(getCacheDir(context), TEMP_IMAGE_FILE_NAME);
		return Uri.fromFile(file);
	}

	public static void add(int categoryId, String keys) {
		add(categoryId, keys, null);
	}

	/**
	 * Looks up only by keys: a new entry is created when none matches, and otherwise categoryId is
	 * ignored and items replace the data only when non-null.
	 */
	public static void add(int categoryId, String keys,
			ArrayList<ItemBase> items) {
		CacheManager manager = getInstance();

		if (manager != null) {
			synchronized (manager.mKeyItems) {
				CacheKeyItem keyItem = manager.getKeyItemLocked(keys);

				if (keyItem == null) {
					keyItem = new CacheKeyItem(categoryId, keys, items);
					manager.addLocked(keyItem);
				} else if (items != null) {
					keyItem.set(items);
				}
			}
		}
	}

	/**
	 * Finds the categories holding the item through DataManager and sets the detail on the first
	 * matching DownloadItem in each one's still-loaded list; categories whose list was collected
	 * are skipped.
	 */
	public static void addItemDetail(int itemId, ItemDetail detail) {
		CacheManager manager = getInstance();

		if (manager != null) {
			int[] categoryIds = DataManager.queryCategoryIdByItemId(itemId);
			if (categoryIds != null) {
				synchronized (manager.mKeyItems) {
					for (int id : categoryIds) {
						CacheKeyItem categoryItem = manager.getKeyItemLocked(id);

						if (categoryItem != null && categoryItem.hasItems()) {
							for (ItemBase item : categoryItem.get()) {
								if (item instanceof DownloadItem
										&& item.getId() == itemId) {
									((DownloadItem) item).setDetail(detail);
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finds or creates the entry under the lock, but loads the list outside it through
	 * CacheKeyItem.get, which may query DataManager.
	 */
	public static ArrayList<ItemBase> getListItems(String keys) {
		ArrayList<ItemBase> result = null;
		CacheManager manager = getInstance();

		if (manager != null) {
			CacheKeyItem keyItem = null;
			synchronized (manager.mKeyItems) {
				keyItem = manager.getKeyItemLocked(keys);
				if (keyItem == null) {
					keyItem = new CacheKeyItem(keys);
					manager.mKeyItems.add(keyItem);
				}
			}
			result = keyItem.get();
		}
		return result;
	}

	/**
	 * Same as the key variant, keyed by category id instead.
	 */
	public static ArrayList<ItemBase> getListItems(int kid) {
		ArrayList<ItemBase> result = null;
		CacheManager manager = getInstance();

		if (manager != null) {
			CacheKeyItem keyItem = null;
			synchronized (manager.mKeyItems) {
				keyItem = manager.getKeyItemLocked(kid);
				if (keyItem == null) {
					keyItem = new CacheKeyItem(kid);
					manager.mKeyItems.add(keyItem);
				}
			}
			result = keyItem.get();
		}
		return result;
	}

	/**
	 * Returns the category node for keys, loading it through CacheKeyItem.getItem when it is not
	 * held.
	 */
	public static ItemBase findNode(String keys) {
		ItemBase result = null;
		CacheManager manager = getInstance();

		if (manager != null) {
			CacheKeyItem keyItem = null;
			synchronized (manager.mKeyItems) {
				keyItem = manager.getKeyItemLocked(keys);
				if (keyItem == null) {
					keyItem = new CacheKeyItem(keys);
					manager.mKeyItems.add(keyItem);
				}
			}
			result = keyItem.getItem();
		}
		return result;
	}

	/**
	 * Splits keys into a parent and a child, loads the parent's list and returns the first item
	 * whose equals accepts the child string; returns null when there is no parent or no match.
	 */
	public static ItemBase findItem(String keys) {
		ItemBase result = null;
		String parent = StringHelper.getParentKey(keys);
		String child = StringHelper.getChildKey(keys);

		ArrayList<ItemBase> items = parent != null ? getListItems(parent) : null;
		if (items != null) {
			Iterator<ItemBase> itor = items.iterator();
			while (itor.hasNext()) {
				ItemBase item = itor.next();
				if (item.equals(child)) {
					result = item;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Drops all key entries; the file bookkeeping is untouched.
	 */
	public static void clearItems() {
		CacheManager manager = getInstance();
		if (manager != null) {
			synchronized (manager.mKeyItems) {
				manager.mKeyItems.clear();
			}
		}
	}

	private void addLocked(CacheKeyItem item) {
		mKeyItems.add(item);
	}

	/**
	 * Linear search where the first match wins; callers hold the mKeyItems lock.
	 */
	private CacheKeyItem getKeyItemLocked(String keys) {
		Iterator<CacheKeyItem> itor = mKeyItems.iterator();
		while (itor.hasNext()) {
			CacheKeyItem item = itor.next();

			if (item.matchKeys(keys)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Id 0 matches entries created from keys alone, until get() or getItem() resolves their id.
	 */
	private CacheKeyItem getKeyItemLocked(int categoryId) {
		Iterator<CacheKeyItem> itor = mKeyItems.iterator();
		while (itor.hasNext()) {
			CacheKeyItem item = itor.next();

			if (item.matchId(categoryId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Lazily resolves a category node and its item list and holds both weakly, so either may be
	 * reloaded from DataManager after being collected.
	 */
	static class CacheKeyItem {
		String mKeys;
		int mId;
		int mPageType;
		WeakReference<ItemBase> mItem;
		WeakReference<ArrayList<ItemBase>> mData;

		public CacheKeyItem(int id, String keys, ArrayList<ItemBase> items) {
			mKeys = null;
			mId = 0;
			// INVALID marks the page type as not yet queried; get() fills it in on the first load.
			mPageType = DataType.PageType.INVALID.ordinal();
			mId = id;
			mKeys = keys;
			// The list survives only while some caller holds it strongly.
			mData = new WeakReference<ArrayList<ItemBase>>(items);
		}

		public CacheKeyItem(int categoryId) {
			this(categoryId, null, null);
		}

		public CacheKeyItem(String keys) {
			this(0, keys, null);
		}

		public void set(ArrayList<ItemBase> data) {
			mData = new WeakReference<ArrayList<ItemBase>>(data);
		}

		public ItemBase getItem() {
			ItemBase item = null;

			if (mItem != null) {
				item = mItem.get();
			}
			if (item == null) {
				// The id is resolved from the keys once and then reused.
				if (mId == 0 && mKeys != null) {
					mId = DataManager.queryId(mKeys);
				}
				if (mId != 0) {
					item = DataManager.queryCategory(mId);
					if (item != null) {
						mItem = new WeakReference<ItemBase>(item);
					}
				}
			}
			return item;
		}

		public boolean matchKeys(String keys) {
			if (keys == null) {
				CommonUtils.LOGD("");
			}
			// An entry created by id alone has null keys and cannot match by keys until get()
			// fills them in.
			return mKeys == null ? false : mKeys.equals(keys);
		}

		public boolean matchId(int categoryId) {
			return mId == categoryId;
		}

		public boolean hasItems() {
			// Every constructor sets mData, so only its referent can be missing here.
			return mData.get() != null;
		}

		public ArrayList<ItemBase> get() {
			ArrayList<ItemBase> items = mData.get();

			if (items == null) {
				// Keys are resolved from the id first because both the page type and the item
				// query need them.
				if (mKeys == null && mId != 0) {
					mKeys = DataManager.queryKeys(mId);
				}
				if (mPageType == DataType.PageType.INVALID.ordinal()) {
					mPageType = DataManager.queryPageType(mKeys);
				}
				// When the keys map to a type and no id is known, items load by type; otherwise
				// they load by keys.
				int type = DataHelper.getType(mKeys);
				if (type != -1 && mId == 0) {
					items = DataManager.queryItemsByType(type);
				} else {
					items = DataManager.queryItems(mKeys);
				}
				if (mId == 0) {
					// The id comes from DataManager's most recent query, which relies on the query
					// just made here being the one that set it.
					mId = DataManager.getLastQueryCategoryId();
				}
				if (items != null) {
					// Each loaded item is stamped with this entry's page type.
					for (ItemBase item : items) {
						item.setOwnerPageType(mPageType);
					}
				}
				mData = new WeakReference<ArrayList<ItemBase>>(items);
			}
			return items;
		}
	}

	/**
	 * A tracked cache file with the size recorded when it was appended or scanned.
	 */
	static class CacheFileInfos {
		String mPath;
		long mModifyTime;
		long mSize;

		public CacheFileInfos(String path, long modifyTime, long size) {
			mPath = path;
			mModifyTime = modifyTime;
			mSize = size;
		}

		public void delete() {
			File file = new File(mPath);

			if (file.exists()) {
				file.delete();
			}
		}

		public long getSize() {
			return mSize;
		}
	}
}
