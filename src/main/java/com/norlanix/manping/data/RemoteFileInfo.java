/*
 * Describes one remote file and where its local copy lives. The local folder comes from the file
 * type, an optional id and an optional sub path. A download writes to the final path plus ".000".
 * finishDownload renames that partial file and records its size with CacheManager. getCachePath
 * sets mPathType, which getFileName uses to decide whether to add the type prefix and id to the
 * name.
 */
package com.norlanix.manping.data;

import android.os.Environment;

import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class RemoteFileInfo {
	/**
	 * Each type picks a name prefix and folder. For FILE_TYPE_ABS_PATH, mPath is the whole file
	 * path. For every other type, mPath is a folder, and getPath appends getFileName.
	 */
	public static final int FILE_TYPE_CATEGORY_ICON = 0;
	public static final int FILE_TYPE_CATEGORY_SMALLICON = 1;
	public static final int FILE_TYPE_ITEM_ICON = 2;
	public static final int FILE_TYPE_ITEM_RES = 3;
	public static final int FILE_TYPE_ITEM_SNAPSHOT = 4;
	public static final int FILE_TYPE_ABS_PATH = 5;
	public static final int FILE_TYPE_BACKGROUND = 6;
	public static final String DOWNLOAD_EXT = ".000";
	
	private static final int PATH_TYPE_CACHE = 0;
	private static final int PATH_TYPE_FILES = 1;
	private static final int PATH_TYPE_SUBDIR = 2;
	private static final int PATH_TYPE_CUSTOM = 3;
	
	int mId = 0;
	int mPathType = PATH_TYPE_CACHE;
	int mFileType = FILE_TYPE_ITEM_RES;
	String mUrl = null;
	String mPath = null;
	boolean mUpdateVersion = false;
	Object mObject = null;
	
	public RemoteFileInfo(String url, int fileType) {
		mUrl = url;
		mFileType = fileType;
		mPath = getCachePath(null);
	}
	
	public RemoteFileInfo(String url) {
		this(url, FILE_TYPE_ITEM_RES);
	}
	
	public RemoteFileInfo(int id, String url) {
		this(id, url, false);
	}
	
	/**
	 * Theme files get a full path. Names ending in "apk" go directly under external storage, and
	 * others go to the theme download path. This replaces the path the delegated constructor
	 * computed.
	 */
	public RemoteFileInfo(int id, String url, boolean isTheme) {
		this(id, url, isTheme ? FILE_TYPE_ABS_PATH : FILE_TYPE_ITEM_RES);
		if (isTheme) {
			String name = FileHelper.getFileName(url);
			if (name.endsWith("apk")) {
				File folder = new File(Environment.getExternalStorageDirectory(), name);
				mPath = folder.getAbsolutePath();
			} else {
				mPath = FileHelper.getThemeDownloadPath(name);
			}
		}
	}
	
	public RemoteFileInfo(int id, String url, int fileType) {
		mId = id;
		mUrl = url;
		mFileType = fileType;
		mPath = getCachePath(null);
	}
	
	/**
	 * The second argument is kept as the full file path, not resolved as a sub folder.
	 */
	public RemoteFileInfo(String url, String subPath) {
		mUrl = url;
		mPath = subPath;
		mFileType = FILE_TYPE_ABS_PATH;
	}
	
	public RemoteFileInfo(String url, String path, boolean updateVer) {
		mUrl = url;
		mPath = path;
		mFileType = FILE_TYPE_ABS_PATH;
		mUpdateVersion = updateVer;
	}
	
	public RemoteFileInfo(String url, String subPath, int fileType) {
		mUrl = url;
		mFileType = fileType;
		mPath = getCachePath(subPath);
	}
	
	public RemoteFileInfo(int id, String url, String subPath, int fileType) {
		mId = id;
		mUrl = url;
		mFileType = fileType;
		mPath = getCachePath(subPath);
	}
	
	/**
	 * For folder-based types, this strips "/" plus the file name off the source's full path to get
	 * the folder back. For example, "/c/item5a.png" with name "item5a.png" becomes "/c".
	 */
	public RemoteFileInfo(RemoteFileInfo item) {
		mId = item.getId();
		mUrl = item.getUrl();
		mFileType = item.getFileType();
		mPathType = item.mPathType;
		if (mFileType == FILE_TYPE_ABS_PATH) {
			mPath = item.getPath();
		} else {
			String path = item.getPath();
			mPath = path.substring(0, path.length() - item.getFileName().length() - 1);
		}
	}
	
	public int getId() {
		return mId;
	}
	
	public int getFileType() {
		return mFileType;
	}
	
	/**
	 * Abs-path entries, urls that are not remote directories, and images resolve through
	 * getRemotePath. Everything else is built from the id and the url.
	 */
	public String getUrl() {
		if (mFileType == FILE_TYPE_ABS_PATH || !CommonUtils.isRemoteDir(mUrl) || CommonUtils.isImage(mUrl)) {
			return FileHelper.getRemotePath(mUrl);
		} else {
			return FileHelper.getDownloadPath(mId, mUrl);
		}
	}
	
	public String getPath() {
		if (mFileType == FILE_TYPE_ABS_PATH) {
			return mPath;
		} else {
			return new StringBuilder(String.valueOf(mPath)).append("/").append(getFileName()).toString();
		}
	}
	
	/**
	 * Compares the url, the stored mPath (a folder or a full path) and the id. The file type is
	 * not compared.
	 */
	public boolean equals(RemoteFileInfo f) {
		return mUrl.equals(f.mUrl) && mPath.equals(f.mPath) && mId == f.mId;
	}
	
	public boolean exists() {
		return FileHelper.existFile(getPath());
	}
	
	public void delete() {
		if (exists()) {
			File file = new File(getPath());
			file.delete();
		}
	}
	
	/**
	 * A download counts as in progress while the partial ".000" file exists.
	 */
	public boolean downloading() {
		return FileHelper.existFile(getDownloadPath());
	}
	
	public boolean updateVersion() {
		return mUpdateVersion;
	}
	
	public void deleteDownloadCache() {
		if (downloading()) {
			File file = new File(getDownloadPath());
			file.delete();
		}
	}
	
	public String getDownloadPath() {
		return new StringBuilder(String.valueOf(getPath())).append(DOWNLOAD_EXT).toString();
	}
	
	/**
	 * Runs only if the partial file exists. It renames that file to the final path and then
	 * records the final path and size, in kilobytes, with CacheManager.
	 */
	public void finishDownload(long kbSize) {
		if (downloading()) {
			File file = new File(getDownloadPath());
			file.renameTo(new File(getPath()));
			CacheManager.appendCacheFile(getPath(), kbSize);
		}
	}
	
	/**
	 * The type prefix and id are added only when the id is nonzero and the file sits directly in
	 * the cache path. For example, id 12, FILE_TYPE_ITEM_ICON and a url name "a.png" give
	 * "rico12a.png". Backgrounds get "bgimg_" with no id.
	 */
	public String getFileName() {
		String fileName = null;
		if (mFileType != FILE_TYPE_ABS_PATH) {
			fileName = FileHelper.getFileName(mUrl);
			if (mId == 0 || mPathType != PATH_TYPE_CACHE)
				return fileName;
			switch (mFileType) {
			case FILE_TYPE_CATEGORY_ICON:
				fileName = "cico" + mId + fileName;
				break;
			case FILE_TYPE_CATEGORY_SMALLICON:
				fileName = "csi" + mId + fileName;
				break;
			case FILE_TYPE_ITEM_ICON:
				fileName = "rico" + mId + fileName;
				break;
			case FILE_TYPE_ITEM_RES:
				fileName = "item" + mId + fileName;
				break;
			case FILE_TYPE_ITEM_SNAPSHOT:
				fileName = "simg" + mId + fileName;
				break;
			case FILE_TYPE_BACKGROUND:
				fileName = "bgimg_" + fileName;
				break;
			}
		} else {
			fileName = FileHelper.getFileName(mPath);
		}
		return fileName;
	}

	public void setExtendData(Object obj) {
		mObject = obj;
	}
	
	public Object getExtendData() {
		return mObject;
	}
	
	private boolean isCategoryFile() {
		return mFileType == FILE_TYPE_CATEGORY_ICON || mFileType == FILE_TYPE_CATEGORY_SMALLICON;
	}
	
	/**
	 * Needs mFileType set first. With no sub path, category files go to the image path and other
	 * files go to the cache path. An absolute sub path is used as given, typed CACHE if it equals
	 * the cache path, SUBDIR if it lies under it, and CUSTOM otherwise. A relative sub path is
	 * appended to the image path or the cache path.
	 */
	private String getCachePath(String subPath) {
		String cachePath = null;
		if (mFileType == FILE_TYPE_ABS_PATH) {
			cachePath = FileHelper.getBasePath(mPath);
		} else {
			cachePath = FileHelper.getCachePath();
			if (subPath == null) {
				if (isCategoryFile()) {
					mPathType = PATH_TYPE_FILES;
					cachePath = FileHelper.getImagePath();
				} else {
					mPathType = PATH_TYPE_CACHE;
				}
			} else {
				if (subPath.startsWith("/")) {
					if (subPath.equals(cachePath)) {
						mPathType = PATH_TYPE_CACHE;
					} else if (subPath.startsWith(cachePath)) {
						mPathType = PATH_TYPE_SUBDIR;
					} else {
						mPathType = PATH_TYPE_CUSTOM;
					}
					cachePath = subPath;
				} else {
					mPathType = PATH_TYPE_SUBDIR;
					if (isCategoryFile()) {
						cachePath = new StringBuilder(String.valueOf(FileHelper.getImagePath())).append("/").append(subPath)
								.toString();
					} else {
						cachePath = new StringBuilder(String.valueOf(cachePath)).append("/").append(subPath).toString();
					}
				}
			}
		}
		return cachePath;
	}
	
	public long getSize() {
		return FileHelper.getSize(getPath());
	}
	
	public InputStream getInputStream() {
		BufferedInputStream bis = null;
		try {
			File file = new File(getPath());
			// The buffer is one byte longer than the file and is marked at that size, so after
			// reading the whole file, reset can rewind to the start.
			int size = (int)(file.length() + 1);
			bis = new BufferedInputStream(new FileInputStream(file), size);
			bis.mark(size);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bis;
	}
}
