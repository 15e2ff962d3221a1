/*
 * Wraps an archive file as an icon item: the constructor stores the path, extracts the archive's
 * first entry into its cache folder and loads mDrawable from it; exists() checks the archive, not
 * the extracted icon.
 */
package com.norlanix.manping.data;

import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.ResourceManager;
import com.norlanix.manping.util.ZipUtils;

import java.io.File;

public class ZipPackageIconItem extends PackageIconItem {

	public File icon;
	public String mZipPath;
	
	public ZipPackageIconItem(int id, String file) {
		super(id, file);
		
		String ext = FileHelper.getExtension(file);
		if("apk".equalsIgnoreCase(ext)) {
			
		}
		else if("zip".equalsIgnoreCase(ext)) {}
		
		// mZipPath must be set before extractFirst, which reads it.
		mZipPath = file;
		extractFirst();
	}
	
	private void extractFirst() {
		File file = new File(mZipPath);
		File ext = FileHelper.getCacheFolder(mZipPath);
		
		icon = ZipUtils.extractFirst(file, ext);
		
		mDrawable = ResourceManager.getDrawable(icon);
	}
	
	public boolean exists() {
		return FileHelper.existFile(mZipPath);
	}

}
