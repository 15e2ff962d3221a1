/*
 * Holds a cached file's name and version, read from and written as a "file,version" line.
 */
package com.norlanix.manping.data;

public class CategoryCacheFileInfo {
	String mFile = null;
	String mVersion = null;
	
	/**
	 * The line needs a comma followed by text, or reading fiinfo[1] throws.
	 */
	public CategoryCacheFileInfo(String line) {
		String [] fiinfo = line.split(",");
		mFile = fiinfo[0];
		mVersion = fiinfo[1];
	}
	public CategoryCacheFileInfo(String file,String version) {
		mFile = file;
		mVersion = version;
	}	
	
	public String getFileName() {
		return mFile;
	}
	
	public String getVersion() {
		return mVersion;
	}
	
	public String toString() {
		return new StringBuilder(String.valueOf(mFile)).append(",").append(mVersion).toString();
	}
}
