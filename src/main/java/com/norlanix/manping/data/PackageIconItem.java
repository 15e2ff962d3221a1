/*
 * Represents one picture or entry to display. It can come from a resource id in a given Resources,
 * from a file path, or from a name and package with a ready drawable. The stored file type lets
 * callers pick animated GIF handling, and getInputStream reopens the underlying data from
 * whichever source the item came from.
 */
package com.norlanix.manping.data;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class PackageIconItem {
	/**
	 * The type codes match what PackageDataManager's detectors return; 0 is also their fallback
	 * for unknown data.
	 */
	public final static int FT_PNG = 0;
	public final static int FT_JPG = 1;
	public final static int FT_GIF = 2;
	public final static int FT_BMP = 3;
	/**
	 * Marks an item whose type has not been determined.
	 */
	public final static int FT_AUTO = -1;
	
	protected int mResId = 0;
	protected String mPath;
	protected Drawable mDrawable;
	protected Resources mResources = null;
	protected int mFileType;
	protected boolean mIsCommand = false;
	
	protected String mName;
	protected String mPackage;
	
	public PackageIconItem(int resId, Drawable drawable, int fileType) {
		mResId = resId;
		mDrawable = drawable;
		mFileType = fileType;
	}
	
	/**
	 * Leaves the drawable null; only the path and id are kept.
	 */
	public PackageIconItem(int resId, String path) {
		mResId = resId;
		mPath = path;
		mFileType = FT_AUTO;
	}

	/**
	 * Loads the drawable right away. An id missing from resources makes this constructor throw,
	 * which is what ends PackageDataManager's resource walk.
	 */
	public PackageIconItem(Resources resources, int resId, int fileType) {
		mResources = resources;
		mResId = resId;
		mDrawable = resources.getDrawable(resId);
		mFileType = fileType;
	}
	
	public PackageIconItem(String path) {
		mResId = 0;
		mPath = path;
		mFileType = PackageDataManager.getIconFileType(path);
		mDrawable = ResourceManager.getDrawable(new File(path));
	}
	
	/**
	 * For entries identified by name and package rather than by file or resource. The type is
	 * fixed to PNG.
	 */
	public PackageIconItem(String name, String pack, Drawable drawable, boolean isCommand) {
        mName = name;
        mPackage = pack;
        mDrawable = drawable;
        mFileType = FT_PNG;
        mIsCommand = isCommand;
    }
	
	public PackageIconItem(String name, String pack, Drawable drawable) {
        this(name, pack, drawable, false);
    }

	/**
	 * Name, package, path and id must all match. The drawables are compared only when the item has
	 * no id, no path and is not a command. Two items that differ only in type are therefore equal.
	 */
	public boolean equals(Object object) {
		boolean result = false;
		if (object instanceof PackageIconItem) {
			PackageIconItem item = (PackageIconItem) object;
			if (CommonUtils.equals(mName, item.mName)
					&& CommonUtils.equals(mPackage, item.mPackage)
					&& CommonUtils.equals(mPath, item.mPath)
					&& mResId == item.mResId
					&& (mResId != 0 || mPath != null || mIsCommand || CommonUtils
							.equals(mDrawable, item.mDrawable)))
				result = true;
		}
		return result;
	}
	
	 public String getName() {
        return mName;
    }
	 
	  public String getPackage() {
	        return mPackage;
	  }
		
	public String getPath() {
		return mPath;
	}
	
	public int getResId() {
		return mResId;
	}
	
	public Drawable getDrawable() {
		return mDrawable;
	}
	
	public boolean isGif() {
		return mFileType == FT_GIF;
	}
	
	public int getFileType() {
		return mFileType;
	}
	
	/**
	 * A path is opened as a file, giving null if it is missing. Otherwise the raw resource is
	 * opened from mResources, which only the Resources constructor sets.
	 */
	public InputStream getInputStream() {
		InputStream is = null;
		String path = this.getPath();
		if (path != null) {
			try {
				is = new FileInputStream(path);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			is = mResources.openRawResource(mResId);
		}
		return is;
	}
	
	public String toString() {
        return String.format("{name:%s,package:%s,resId:0x%08x,fileType:%d}", 
        		mName, mPackage, mResId, mFileType);
    }
}
