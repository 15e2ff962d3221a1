/*
 * Resolves the app's storage folders into the static mPaths table and builds file paths on top of
 * it, with helpers to read, write, copy, move and delete files and to parse numbers out of file
 * names and URLs. initFiles must run first. It fills mPaths, picking the external cache when a
 * probe file can be written there and the internal cache otherwise. It also sets the cache size
 * limit, optionally prunes the cache and creates the folders. Getters that append a name to an
 * mPaths entry produce strings starting with "null/" if called before that, and the theme folder
 * is resolved lazily and saved in settings.
 */
package com.norlanix.manping.util;

import android.content.Context;
import android.os.Environment;

import com.norlanix.manping.R;
import com.norlanix.manping.data.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class FileHelper {
	/**
	 * Indices into mPaths; PATH_NUM is the array length, so a new slot needs its own index below
	 * it and PATH_NUM raised by one.
	 */
	public static final int PATH_APP_FILE = 0;
	public static final int PATH_APP_CACHE = 1;
	public static final int PATH_XML = 2;
	public static final int PATH_IMAGE = 3;
	public static final int PATH_CACHE_XML = 4;
	public static final int PATH_CACHE_IMAGE = 5;
	public static final int PATH_CACHE_WALLPAPER = 6;
	public static final int PATH_EXTERNAL_CACHE = 7;
	public static final int PATH_THEME = 8;
	public static final int PATH_NUM = 9;
	
	/**
	 * 存放有效的路径,不做操作时,请不要使用此变量(初始后有效)
	 */
	public static final String[] mPaths = new String[PATH_NUM];
	
	/**
	 * PTN_ID takes the digits just before ".jsn", so "list_0_12.jsn" yields 12. PTN_TYPE also
	 * needs "_0_" in front, so "a_5.jsn" has id 5 but no type.
	 */
	private static Pattern PTN_ID = Pattern.compile("_(\\d+)\\.jsn$");
	private static Pattern PTN_TYPE = Pattern.compile("_0_(\\d+)\\.jsn$");
	/**
	 * These match anywhere in the string, e.g. "list?type=3&id=42" gives type 3 and id 42.
	 */
	private static Pattern PTN_URL_TYPE = Pattern.compile("type=(\\d+)");
	private static Pattern PTN_URL_ID = Pattern.compile("id=(\\d+)");
	
	/**
	 * 初始化路径
	 */
	public static void initFiles(Context context) {
		// Persistent xml and image folders live under the internal files dir (see below), while
		// the cache folders follow cachePath.
		mPaths[PATH_APP_FILE] = context.getFilesDir().toString();
		mPaths[PATH_APP_CACHE] = context.getCacheDir().toString();

		// getExternalCacheDir can return null when external storage is unavailable; checkFolder
		// treats null or a non-writable folder as unusable.
		File externalCache = context.getExternalCacheDir();
		if (checkFolder(externalCache)) {
			mPaths[PATH_EXTERNAL_CACHE] = externalCache.toString();
		} else {
			mPaths[PATH_EXTERNAL_CACHE] = null;
		}
		
		String cachePath = mPaths[PATH_EXTERNAL_CACHE] != null ? mPaths[PATH_EXTERNAL_CACHE] : mPaths[PATH_APP_CACHE]; 
		
		mPaths[PATH_XML] = mPaths[PATH_APP_FILE]+"/xml";
		mPaths[PATH_IMAGE] = mPaths[PATH_APP_FILE]+"/images";
		mPaths[PATH_CACHE_XML] = cachePath+"/xml";
		mPaths[PATH_CACHE_IMAGE] = cachePath+"/images";
		mPaths[PATH_CACHE_WALLPAPER] = cachePath+"/wallpaper";
		// On the first call the slot is still null, so getThemeDownloadPath resolves it now; a
		// later initFiles keeps the earlier value.
		mPaths[PATH_THEME] = getThemeDownloadPath();
		
		// The setting is in megabytes, e.g. "50" becomes 50*1024*1024 = 52428800 bytes; the
		// product must stay below 2048 MB to fit an int.
		String strSize = context.getResources().getString(R.string.default_cache_size);
		String strValue = SettingHelper.getValue("key_max_cache_size", strSize);
		CacheManager.setMaxCacheSize(Integer.parseInt(strValue) * 1024 * 1024);

		// Pruning uses getCachePath, which depends on PATH_EXTERNAL_CACHE already being set above.
		boolean bAuto = SettingHelper.getValue("key_auto_delete", false); 
		if (bAuto) {
			clearExternalCacheFloder();
		}
		
		// Starts at PATH_XML because the app files and cache dirs already exist; a null slot
		// (unusable external cache) is skipped. mkdir creates only the last level and its result
		// is ignored.
		for (int i = PATH_XML; i < PATH_NUM; i ++) {
			if (mPaths[i] == null) {
				continue;
			}
		
			File folder = new File(mPaths[i]);
			if (! folder.exists()) {
				folder.mkdir();
			}
		}
	}
	
	public static String getThemeDownloadPath() {
		// Resolution runs once per process while the slot is null; afterwards the cached value is
		// returned directly.
		if (mPaths[PATH_THEME] == null) {
			String value = SettingHelper.getValue("theme_path", null);
			// A saved non-empty theme_path wins; otherwise the brand folder under the external
			// storage root is used only if it already exists.
			if (value == null || value.isEmpty()) {
				String path = BrandUtil.getThemeFolder(); 
				if (path != null) {
					File file = new File(Environment.getExternalStorageDirectory(), path);
					if (file.exists()) {
						mPaths[PATH_THEME] = file.getAbsolutePath();
					}
				}
			} else {
				mPaths[PATH_THEME] = value;
			}
			
			// Final fallback is the public Downloads directory, so this method never leaves the
			// slot null.
			if (mPaths[PATH_THEME] == null) {
				File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				mPaths[PATH_THEME] = file.getAbsolutePath();
			}

			// Saving the choice makes later runs reuse it even if the brand folder appears
			// afterwards.
			SettingHelper.setValue("theme_path", mPaths[PATH_THEME]);
		}

		return mPaths[PATH_THEME];
	}
	
	public static String getThemeDownloadPath(String fileName) {
		String path = getThemeDownloadPath();
		
		// Joins the folder and name, e.g. folder "/sdcard/Download" and "t.zip" give
		// "/sdcard/Download/t.zip".
		return path != null ? new File(path, fileName).getAbsolutePath() : null;
	}
	
	/**
	 * 判断文件夹是否可用
	 * @param folder 文件夹
	 * @return true : 可用, false : 不可用
	 */
	private static boolean checkFolder(File folder) { 
		boolean bExists = false; 
		// A folder counts as usable only if a probe file can be created in it; a leftover probe is
		// removed first so the create really tests write access.
		if (folder != null && folder.exists()){
			File tempFile = new File(folder, "_test.tmp");
			if (tempFile.exists()) { 
				tempFile.delete();
			}
			try {
				// Only an IOException marks the folder unusable; createNewFile's boolean result is
				// not checked.
				tempFile.createNewFile();
			} catch (IOException e) {
				return bExists;
			}
			
			tempFile.delete();
			bExists = true;
		}

		return bExists;
	}
	
	/**
	 * Deletes only regular files ending in ".000" or ".apk" directly in the cache root; subfolders
	 * and other files are kept.
	 */
	private static void clearExternalCacheFloder() {
		File folder = new File(getCachePath());
		
		if (folder != null && folder.isDirectory()) {
			try {
				File[] files = folder.listFiles();
				for (File file : files) {
					if (file.isFile()) {
						if (file.getAbsolutePath().endsWith(".000") || file.getAbsolutePath().endsWith(".apk")) {
							file.delete();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Recursively empties a folder and counts entries visited: a folder holding a/x and y counts
	 * x, a and y for 3. The count rises whether or not each delete succeeds.
	 */
	private static int clearCacheFolder(File file) {
		int count = 0;
	    if (file != null && file.isDirectory()) {
	    	try {
	    		for (File child : file.listFiles()) {
	    	        if (child.isDirectory()) {
	    	        	count += clearCacheFolder(child);
	    	         }
	    	        child.delete();
	    	        count ++;
	    	     }
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    return count;
	}
	
	public static boolean isLinkUrl(String remotePath) {
		// Anything CommonUtils does not class as a remote dir, page or readme counts as a link,
		// including market paths.
		return ! (CommonUtils.isRemoteDir(remotePath) || CommonUtils.isRemotePage(remotePath) || CommonUtils.isRemoteReadme(remotePath));
	}
	
	public static boolean isRemoteImage(String path) {
		// Checks only the last path segment against the local images folder; no local copy means
		// the image is remote.
		return ! existImage(getFileName(path));
	}
	
	public static String getRemotePath(String path) {
		String url;
		
		// The first matching category wins, so the test order decides the URL when a path fits
		// more than one; unmatched paths pass through unchanged.
		if (CommonUtils.isRemoteDir(path)) {
			url = CommonUtils.getResourceUrl(path);
		} else if (CommonUtils.isRemotePage(path)) {
			url = CommonUtils.getRemotePageUrl(path);
		} else if (CommonUtils.isRemoteReadme(path)) {
			url = CommonUtils.getReadmeUrl(path);
		} else if (CommonUtils.isRemoteMarket(path)) {
			url = CommonUtils.getMarketUrl(path);
		} else {
			url = path;
		}
		
		return url;
	}
	
	public static String getDownloadPath(int id, String path) {
		String url;
		
		// Only remote dirs get an id-based download URL; every other path is returned as given.
		if (CommonUtils.isRemoteDir(path)) {
			url = CommonUtils.getDownloadUrl(id, path);
		} else {
			url = path;
		}
		
		return url;
	}
	
	public static String getResourcePath(String path) {
		// An "@" prefix marks a resource name: "@icon" becomes "icon.png"; null and other paths
		// pass through.
		if (path != null && path.startsWith("@")) {
			path = path.substring(1) + ".png";
		}
		
		return path;
	}
	
	public static boolean isReferenceFile(String path) {
		// path must be non-null; a path with any of the three prefixes is not a reference file.
		return ! path.startsWith("@") && ! path.startsWith("images/") && ! path.startsWith("downloads/");
	}
	
	/**
	 * 根据路径获取文件名
	 */
	public static String getFileName(String path) {
		if(path != null) {
			// "a/b/c.png" gives "c.png", "a/" gives "" and a name without a slash is returned
			// whole.
			int pos = path.lastIndexOf("/");
			if(pos >= 0) {
				path = path.substring(pos + 1);
			} 
		}
		return path;
	}
	
	/**
	 * 根据路径获取文件夹名
	 */
	public static String getBasePath(String path) {
		if(path != null) {
			// "a/b/c.png" gives "a/b", "/c" gives "" and a name without a slash is returned whole.
			int pos = path.lastIndexOf("/");
			if(pos >= 0) {
				path = path.substring(0, pos);
			} 
		}
		return path;
	}

	public static File getCacheFolder(String url) {
		// The folder is the URL's last segment without extension under the cache root, e.g.
		// ".../p/pack.zip" maps to cache/pack.
		return new File(getCachePath(getNameOnly(url)));
	}
	
	public static File getCacheFolderFile(String folder, String file) {
		File cacheFolder = getCacheFolder(folder);
		
		// Only the last name part of file is kept, so any folders in it are dropped.
		return new File(cacheFolder, (new File(file)).getName());
	}
	
	/**
	 * 删除文件
	 */
	public static boolean delete(String filePath) {
		// Returns true whenever the file existed beforehand, whatever File.delete itself reports;
		// null gives false.
		boolean delete = false;
		if(filePath != null) {
			File file = new File(filePath);
			if(file.exists()) {
				file.delete();
				delete = true;
			}
		}
		return delete;
	}

	/**
	 * 读取文件中的文本, 失败时返回null
	 */
	public static String readTextFromFile(String filePath) {
		File file = new File(filePath);
		// Reads fis.available() bytes in one read and decodes them with the platform default
		// charset; null when the file is missing or on an IOException.
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				
				int size = fis.available();
	            byte[] buffer = new byte[size];
	            fis.read(buffer);
	            fis.close();
	            return new String(buffer);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 将文本存入文件
	 */
	public static void saveTextToFile(String filePath, String jsonData) {
		// Null arguments are ignored silently; an existing file is replaced, and the text is
		// encoded with the platform default charset.
		if (filePath == null || jsonData == null) {
			return;
		}
		
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream fos = null;
		try {
			file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(jsonData.getBytes());
            fos.flush();
            fos.close();
            // Clearing fos after a successful close leaves nothing for closeSilently to close in
            // finally.
            fos = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			com.peldatia.utillity.imageeditor.Util.closeSilently(fos);
		}
	}
	
	/**返回保存的字节数, 失败时返回0*/
	public static int saveFile(String filePath, InputStream is) {
		// The whole stream is buffered in memory before writing; the caller keeps ownership of is,
		// which is not closed here. On an IOException the count resets to 0 while the created file
		// stays in place.
		if(filePath == null || is == null) {
			return 0;
		}
		
		int savedSize = 0;

		File file = new File(filePath);			
		if(file.exists()) {
			file.delete();
		}
				
		FileOutputStream fos = null;
		ByteArrayOutputStream bos = null;
		try {
			file.createNewFile();
			fos = new FileOutputStream(file);
			bos = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[1024 * 10];
			int readSize = 0;
			while ((readSize = is.read(buffer)) >= 0) {
				savedSize += readSize;
				bos.write(buffer, 0, readSize);
			}
	            
			bos.writeTo(fos);
	        fos.flush();
	        fos.close();
	        fos = null;
		} catch (IOException e) {
			e.printStackTrace();
			savedSize = 0;
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return savedSize;
	}

	public static boolean copy(String sourceFile, String targetFile) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		boolean bCopy = false;
		try {
			File source = new File(sourceFile);
			File target = new File(targetFile);
			// Data goes to target+".tmp" first and is renamed over target only after the full
			// copy, so target is replaced just once the data is complete.
			File tempFile = new File(targetFile+".tmp");

			// A missing source returns false before anything is created.
			if (! source.exists()) {
				return bCopy;
			} else {
				if (tempFile.exists()) {
					tempFile.delete();
				}
				
				tempFile.createNewFile();
			}

			fis = new FileInputStream(source);
			fos = new FileOutputStream(tempFile);
			
			byte[] buffer = new byte[1024 * 10];
			int size = 0;
			while ((size = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, size);
			}
			fos.flush();
			buffer = null;
			
			if (target.exists()) {
				target.delete();
			}
			tempFile.renameTo(target);
			bCopy = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}

		return bCopy;
	}

	/**
	 * 删除xml文件
	 */
	public static boolean deleteXml(String fileName) {
		// A null name reaches delete as null and returns false.
		return delete(fileName == null ? null : mPaths[PATH_XML] + "/" + fileName);
	}

	public static boolean deleteImage(String fileName) {
		return delete(fileName == null ? null : mPaths[PATH_IMAGE] + "/" + fileName);
	}
	
	/**
	 * 获取xml文件的保存路径
	 */
	public static String getXmlPath(String fileName) {
		return fileName == null ? null : mPaths[PATH_XML] + "/" + fileName;
	}
	
	public static String getXmlDirectory() {
		return mPaths[PATH_XML];
	}
	
	public static String getImagePath(String fileName) {
		// Only the last segment is kept, so "images/a/b.png" maps to the images folder plus
		// "/b.png"; getXmlPath keeps subfolders.
		return fileName == null ? null : mPaths[PATH_IMAGE] + "/" + getFileName(fileName);
	}
	
	public static String getImagePath() {
		return mPaths[PATH_IMAGE];
	}
	
	public static String getCacheXmlPath(String fileName) {
		return fileName == null ? null : mPaths[PATH_CACHE_XML] + "/" + fileName;
	}
	
	public static String getExternalCachePath() {
		return mPaths[PATH_EXTERNAL_CACHE];
	}
	
	public static String getInternalCachePath() {
		return mPaths[PATH_APP_CACHE];
	}
	
	public static String getCachePath() {
		// Same fallback as initFiles: external cache when usable, otherwise internal cache.
		return getExternalCachePath() == null ? getInternalCachePath() : getExternalCachePath();
	}
		
	public static String getCachePath(String name) {
		return getCachePath() + "/" + name;
	}
	
	public static String getCacheImagePath(String fileName) {
		return fileName == null ? null : mPaths[PATH_CACHE_IMAGE] + "/" + getFileName(fileName);
	}
	
	/**
	 * 根据相对路径或包名获取图标集目录
	 */
	public static String getIconsetDir(String packageName) {
		// "apps/com.foo.apk" becomes "com.foo", giving <external>/downloads/com.foo; only the last
		// dot is cut and a slash or dot at index 0 is left in place.
		String iconDir;
		if (packageName != null) {
			int pos = packageName.lastIndexOf("/");
			if (pos > 0) {
				packageName = packageName.substring(pos+1);
			}
			pos = packageName.lastIndexOf(".");
			if (pos > 0) {
				packageName = packageName.substring(0, packageName.lastIndexOf("."));
			}
			iconDir = Environment.getExternalStorageDirectory().toString() + "/downloads/" + packageName;
		} else {
			iconDir = Environment.getExternalStorageDirectory().toString() + "/downloads";
		}
		return iconDir;
	}

	/**
	 * 判断文件是否存在
	 * @param path 文件路径
	 * @return true : 存在 false : 不存在
	 */
	public static boolean existFile(String path) {
		// path must be non-null, so existXml(null) and the other exist helpers throw on a null
		// name.
		File file = new File(path);
		return file.exists();
	}
	
	public static long getSize(String path) {
		// File.length returns 0 for a missing file, so 0 does not prove the file exists.
		File file = new File(path);

		return file.length();
	}
	
	public static boolean existXml(String fileName) {
		return existFile(getXmlPath(fileName));
	}
	
	public static boolean existCacheXml(String fileName) {
		return existFile(getCacheXmlPath(fileName));
	}
	
	public static boolean existImage(String fileName) {
		return existFile(getImagePath(fileName));
	}

	public static String getXmlFileName(String siteCode, String linkUrl) {
		return null;
	}
	
	public static boolean isJson(File file) {
		return file.getName().endsWith(".jsn");	
	}
	
	public static boolean isXml(File file) {
		return file.getName().endsWith(".xml");	
	}
	
	/**
	 * Returns 0 when the name has no "_digits.jsn" ending; getType below returns -1 instead.
	 */
	public static int getId(String fileName) {
		int id = 0;

		String[] ret = CommonUtils.matchPattern(PTN_ID, fileName);
		if (ret != null) {
            id = CommonUtils.toInt(ret[0]);
        }

		return id;
	}
	
	public static String getNameOnly(String url) {
		int start = url.lastIndexOf("/");
		start = start > 0 ? start + 1 : 0;
		
		int end = url.lastIndexOf(".");
		end = end > 0 && end > start ? end : url.length();
		
		return url.substring(start, end);
	}
	
	public static String getExtension(String file) {
		// "a.png" gives "png", "a." gives "", and ".png" or a name without a dot gives null.
		int pos = file.lastIndexOf(".");
		
		return pos > 0 ? file.substring(pos+1) : null;
	}

	public static int getType(String fileName) {
		int type = -1;

		String[] ret = CommonUtils.matchPattern(PTN_TYPE, fileName);
		if (ret != null) {
			type = CommonUtils.toInt(ret[0]);
        }

		return type;
	}
	
	/**
	 * Returns -1 without a "type=" number; getUrlId returns 0 without an "id=" number.
	 */
	public static int getUrlType(String url) {
		int type = -1;
		
		String[] ret = CommonUtils.matchPattern(PTN_URL_TYPE, url);
		if (ret != null) {
			type = CommonUtils.toInt(ret[0]);
		}
		
		return type;
	}

	public static int getUrlId(String url) {
		int id = 0;
		
		String[] ret = CommonUtils.matchPattern(PTN_URL_ID, url);
		if (ret != null) {
            id = CommonUtils.toInt(ret[0]);
        }
		
		return id;
	}
	
	/**
	 * Copies by streaming, then deletes the source only after a full copy; identical paths return
	 * true without touching anything.
	 */
	public static boolean move(File source, File target) {
		if (source == null || target == null) {
			return false;
		}

		if (source.equals(target)) {
			return true;
		}
		
		FileOutputStream fos = null;
		FileInputStream fis = null;
		boolean bMove = false;

		// The old target is removed before copying, so after a failed copy the target is empty or
		// partial while the source is kept.
		if (target.exists()) {
			target.delete();
		}
		
		try {
			target.createNewFile();
			fos = new FileOutputStream(target);
			fis = new FileInputStream(source);
			
			byte[] buffer = new byte[1024 * 10];
			int size = 0;

			while ((size = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, size);
			}

			fos.flush();
			
			bMove = true;
		} catch (IOException e) {
			return bMove;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		
		if (bMove) {
			source.delete();
		}

		return bMove;
	}
	
	public static String getTempFileName(int type) {
		String fileName;
		// Codes 1, 2 and 3 select jpg, gif and bmp; every other code falls back to png.
		switch(type) {
		case 2:
			fileName = "temp_icon.gif";
			break;
		case 1:
			fileName = "temp_icon.jpg";
			break;
		case 3:
			fileName = "temp_icon.bmp";
			break;
		default:
			fileName = "temp_icon.png";
			break;
		}
		return fileName;
	}
	
	public static String getTempFileName(String ext) {
		String fileName;
		
		// Matching ignores case, so "JPG" gives temp_icon.jpg; unknown extensions fall back to
		// png.
		if (ext.equalsIgnoreCase("gif")) {
			fileName = "temp_icon.gif";
		} else if (ext.equalsIgnoreCase("jpg")) {
			fileName = "temp_icon.jpg";
		} else if (ext.equalsIgnoreCase("bmp")) {
			fileName = "temp_icon.bmp";
		} else {
			fileName = "temp_icon.png";
		}
		
		return fileName;
	}
	
	/**
	 * 如果目标路径为/data/data则copy到缓存图片临时文件(temp_icon.???)
	 * @return 有效路径
	 */
	public static String checkTargetFile(String path) {
		String target = path;
		// Paths under /data/data are copied into the cache image folder under a fixed temp name,
		// so each call overwrites the previous copy. If the copy fails, the original path is
		// returned.
		if (path != null && path.startsWith("/data/data")) {
			target = FileHelper.getCacheImagePath(FileHelper.getTempFileName(FileHelper.getExtension(path)));
			if (! FileHelper.copy(path, target)) {
				target = path;
			}
		}
		
		return target;
	}
}
