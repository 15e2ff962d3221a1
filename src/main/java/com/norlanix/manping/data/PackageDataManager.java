/*
 * Loads picture items from one of two sources: an installed app package, read through its
 * resources, or a package file that is extracted into a cache folder and read from disk. A
 * constructor decides the mode through initialize, and later calls branch on whether mPackagePath
 * is set. In file mode, extracting must finish before getPackageIconInfos or getInputStream can
 * find anything in the cache folder. In package mode, the list is built by walking consecutive
 * resource ids, and each item's type is guessed from its leading bytes.
 */
package com.norlanix.manping.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.norlanix.manping.R;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.FileUtil;
import com.norlanix.manping.util.FolderScaner;
import com.norlanix.manping.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PackageDataManager {
	/**
	 * Starting id for the resource walk when the package has no raw "readme" resource.
	 */
	private static final int DRAWABLE_FIRST_ID = R.drawable.adbar_background_tile;
	
	public static interface OnResult {
		void onResult(boolean result);
	}
	
	private Context mContext;
	private Resources mPackageResources = null;
	private String mPackagePath = null;
	private int mPackageIcon = 0;
	private String mPackageName = null;
	private boolean isExtracting = false; 
	
	/**
	 * Uses the first path that DataManager returns for this item and file type. When the result is
	 * null, neither mode is set, so isValid returns false.
	 */
	public PackageDataManager(Context context, int item, int fileType) {
		mContext = context;
		String[] fileList = null;
		fileList = DataManager.queryFiles(fileType, item);
		if (fileList != null) initialize(fileList[0]);
	}
	
	public PackageDataManager(Context context, String path) {
		mContext = context;
		initialize(path);
	}
	
	/**
	 * A value that contains "/" is taken as a file path, and anything else as a package name. For
	 * example, "a.b.c" selects package mode and loads that package's resources.
	 */
	private void initialize(String path) {
		if (path.indexOf("/") >= 0) {
			mPackagePath = path;
		} else {
			mPackageName = path;
			mPackageResources = getPackageResources(path);
		}
	}
	
	/**
	 * Opens the other package's context with CONTEXT_IGNORE_SECURITY to reach its resources. It
	 * also records the package's app icon id so the scan can skip it. If the package is not
	 * installed, this returns null and isValid reports false.
	 */
	private Resources getPackageResources(String pkg) {
		Resources resources = null;
		String packageName = pkg;
		try {
			Context context = mContext.createPackageContext(packageName,
					Context.CONTEXT_IGNORE_SECURITY);
			this.mPackageIcon = context.getApplicationInfo().icon;
			if (context != null) resources = context.getResources();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return resources;
	}
	
	/**
	 * Needs file mode (mPackagePath set). The archive is unpacked into the package's cache folder.
	 * onFile counts every extracted file, and onComplete records that folder through DataManager.
	 * The callback gets true only when at least one file came out.
	 */
	public void extracting(final OnResult callback) {
		isExtracting = true;
		ZipUtils.extract(new File(mPackagePath), FileHelper.getCacheFolder(mPackagePath), new FolderScaner.Callback() {
			int mCount = 0;
			@Override
			public boolean onFile(File file) {
				mCount++;
				return false;
			}
			
			@Override
			public void onComplete() {
				DataManager.saveFile(FileHelper.getCacheFolder(mPackagePath).getAbsolutePath(), 0, 3);
				callback.onResult(mCount > 0);
				// The flag is cleared only after the callback returns, so isExtracting still reads
				// true inside the callback.
				isExtracting = false;
			}
		});
	}
	
	public boolean isExtracting() {
		return isExtracting;
	}
	
	/**
	 * In file mode, validity means the package file still exists. In package mode, it means the
	 * resources could be loaded.
	 */
	public boolean isValid() {
		if (mPackagePath != null) return new File(mPackagePath).exists();
		return mPackageResources != null;
	}
	
	/**
	 * File mode opens the cached copy of the item's path and returns null if it is missing or
	 * cannot be opened. Package mode opens the item's id as a raw resource. The caller must close
	 * the stream.
	 */
	public InputStream getInputStream(PackageIconItem item) {
		InputStream inputStream = null;
		if (mPackagePath != null) {
			File file = FileHelper.getCacheFolderFile(mPackagePath, item.getPath());
			if (file.exists()) {
				try {
					inputStream = new FileInputStream(file);
				} catch (FileNotFoundException ex) {
					
				}
			}
		} else {
			inputStream = mPackageResources.openRawResource(item.getResId());
		}
		return inputStream;
	}
	
	/**
	 * For a file package, every picture in the cache folder becomes an item, in listFiles order
	 * (other extracted files, such as an apk's AndroidManifest.xml, are skipped). A missing or
	 * empty folder gives an empty list.
	 */
	public ArrayList<PackageIconItem> getPackageIconInfos() {
		ArrayList<PackageIconItem> infoList = new ArrayList<PackageIconItem>();
		if (mPackagePath != null) {
			File folder = FileHelper.getCacheFolder(mPackagePath);
			if (folder.exists()) {
				File[] fileList = folder.listFiles();
				if (fileList != null && fileList.length > 0) {
					for (int i = 0; i < fileList.length; i++) {
						if (FileUtil.isImage(fileList[i].getName()))
							infoList.add(new PackageIconItem(fileList[i].getAbsolutePath())); 
					}
				}
			}
		} else {
			infoList = scanPackageIconInfos();
		}
		return infoList;
	}
    
	// Walks consecutive resource ids until the first one that cannot be loaded.
	private ArrayList<PackageIconItem> scanPackageIconInfos() {
		// If a raw "readme" exists, the mask keeps only the package and type bytes of its id, so
		// the walk starts at entry 0 of that type. For example, 0x7f050003 becomes 0x7f050000.
		int resId = mPackageResources.getIdentifier("readme", 
				"raw", mPackageName);
		if (resId != 0) resId = (resId & 0x7fff0000);
		else resId = DRAWABLE_FIRST_ID;
		ArrayList<PackageIconItem> drawableList = new ArrayList<PackageIconItem>();
		int fileType = 0;
		// The loop has no other exit: it stops at the first id whose drawable cannot be loaded.
		// getIconFileType swallows its own errors, so the break comes from the PackageIconItem
		// constructor.
		do {
			try {
				if (resId != mPackageIcon) {
					fileType = getIconFileType(resId);		
					// The item keeps the package's resources, to read its data (e.g. a gif) later.
					drawableList.add(new PackageIconItem(mPackageResources, resId, fileType));
				}
				
			} catch(Exception e) {
				break;
			} finally {
				resId++;
			}
			
		} while (true);
		return drawableList;
	}
	
	/**
	 * Reads up to five bytes and checks for the GIF, JPEG (FF D8), PNG (at offset 1) and BMP
	 * signatures. An unreadable resource or unknown header gives 0, which is the same as FT_PNG.
	 */
	private int getIconFileType(int resId) {
		int type = 0;
		InputStream ins = null;
		try {
			ins = mPackageResources.openRawResource(resId);
			byte[] bufs = new byte[5];
			if (ins.read(bufs) > 0) {
				if (bufs[0] == 'G' && bufs[1] == 'I' && bufs[2] == 'F')
					type = PackageIconItem.FT_GIF;
				else if((bufs[0] & 0xFF) == 0xFF && (bufs[1] & 0xFF) == 0xD8)
					type = PackageIconItem.FT_JPG;
				else if(bufs[1] == 'P' && bufs[2] == 'N' && bufs[3] == 'G')
					type = PackageIconItem.FT_PNG;
				else if(bufs[0] == 'B' && bufs[1] == 'M')
					type = PackageIconItem.FT_BMP;
			}	
		} catch (Exception ex) {
			
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
				}
			}
		}
		return type;
	}
	
	/**
	 * Matching is by extension and ignores case. "png" and any unmatched extension both give 0
	 * (FT_PNG).
	 */
	static public int getIconFileType(String path) {
		int type = 0;
		String ext = FileHelper.getExtension(path);
		if (!ext.equalsIgnoreCase("png")) {
			if (ext.equalsIgnoreCase("gif"))
				type = PackageIconItem.FT_GIF;
			else if (ext.equalsIgnoreCase("jpg"))
				type = PackageIconItem.FT_JPG;
			else if (ext.equalsIgnoreCase("bmp"))
				type = PackageIconItem.FT_BMP;
		}
		return type;
	}
	/**
	 * Package mode always counts as cached. File mode counts as cached only when the cache folder
	 * exists and has at least one entry.
	 */
	public boolean isCached() {
		boolean isCached = true;
		if (mPackagePath != null) {
			File folder = FileHelper.getCacheFolder(mPackagePath);
			if (folder.exists()) {
				File[] fileList = folder.listFiles();
				if (fileList != null && fileList.length > 0) {
					isCached = true;
				} else isCached = false;
			} else isCached = false;
		}
		return isCached;
	}
}
