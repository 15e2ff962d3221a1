/*
 * Wraps one image held either at a file path or under a resource id, and hands it out as a stream,
 * bytes, Uri, Bitmap or Drawable. A non-null mFilePath selects the file branch in every accessor.
 * Otherwise the id is read through mResources if it is set, or through the Context passed to the
 * accessor. For file items the type comes from the file extension; for resource items the caller
 * supplies it.
 */
package com.norlanix.manping.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.norlanix.manping.R;
import com.norlanix.manping.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileItem {

	private static final String	PREFIX_WALLPAPER	= "wallpaper";
	public static final int		TYPE_PNG			= 0;
	public static final int		TYPE_GIF			= 1;
	public static final int		TYPE_JPEG			= 2;
	public static final int		TYPE_BMP			= 3;
	public static final int		TYPE_UNKNOWN		= -1;
	public static final int		FIRST_RAW_ID		= R.anim.ad_bar_rotate;
	/**
	 * Null makes the resource accessors use the passed Context, but getInputStream has no Context
	 * and reads this field directly.
	 */
	Resources					mResources			= null;
	String						mFilePath			= null;
	int							mResId;
	int							mType;

	public FileItem(int resId, int type) {
		mResId = resId;
		mType = type;
	}

	public FileItem(Resources res, int resId, int type) {
		mResources = res;
		mResId = resId;
		mType = type;
	}

	public FileItem(String fileName) {
		mFilePath = fileName;
		mType = parseType(mFilePath);
	}

	/**
	 * Tests the PNG, GIF, JPEG and BMP signatures in that order; the first test reads index 3, so
	 * the array needs at least four bytes.
	 */
	public static int parseType(byte[] bufs) {
		int typeId;

		if (bufs[1] == 0x50 && bufs[2] == 0x4E && bufs[3] == 0x47) {
			typeId = TYPE_PNG;
		} else if (bufs[0] == (byte) 0x47 && bufs[1] == (byte) 0x49 && bufs[2] == (byte) 0x46) {
			typeId = TYPE_GIF;
		} else if (bufs[0] == (byte) 0xFF && bufs[1] == (byte) 0xD8) {
			typeId = TYPE_JPEG;
		} else if (bufs[0] == (byte) 0x42 && bufs[1] == (byte) 0x4D) {
			typeId = TYPE_BMP;
		} else {
			typeId = TYPE_UNKNOWN;
		}

		return typeId;
	}

	/**
	 * Only lower-case suffixes match, so "a.PNG" or "a.jpeg" gives TYPE_UNKNOWN.
	 */
	public static int parseType(String fileName) {
		int typeId;

		if (fileName.endsWith(".png")) {
			typeId = TYPE_PNG;
		} else if (fileName.endsWith(".gif")) {
			typeId = TYPE_GIF;
		} else if (fileName.endsWith(".jpg")) {
			typeId = TYPE_JPEG;
		} else if (fileName.endsWith(".bmp")) {
			typeId = TYPE_BMP;
		} else {
			typeId = TYPE_UNKNOWN;
		}

		return typeId;
	}

	public int getResId() {
		return mResId;
	}

	public int getType() {
		return mType;
	}

	/**
	 * Needs a file-backed item, since mFilePath is null for resource items; only the file name is
	 * tested, not its directory.
	 */
	public boolean isWallpaper() {
		File file = new File(mFilePath);
		return file.getName().startsWith(PREFIX_WALLPAPER);
	}

	public InputStream getInputStream() {
		// Stays null if the file cannot be opened.
		InputStream ins = null;

		if (mFilePath != null) {
			try {
				File file = new File(mFilePath);
				// Buffer size and mark limit are one byte larger than the file, so a caller can
				// read the whole file and still reset() to the start.
				final int len = (int) (file.length() + 1);
				ins = new BufferedInputStream(new FileInputStream(file), len);
				ins.mark(len);
			}
			catch (FileNotFoundException e) {}
		} else {
			// Resource items built without Resources must be read through a Context instead, as
			// getUri does.
			ins = mResources.openRawResource(mResId);
		}

		return ins;
	}

	public byte[] getByteArray() {
		byte[] bufs = null;

		if (mFilePath != null) {
			bufs = Util.readFromFile(mFilePath);
		}
		return bufs;
	}

	public String getFile() {
		return mFilePath;
	}

	public Uri getUri(Context context) {
		Uri uri;

		if (mFilePath != null) {
			uri = Uri.fromFile(new File(mFilePath));
		} else {
			// Resource images are copied to a cache file to get a Uri, and a failed save returns
			// null.
			InputStream ins = (mResources != null) ? getInputStream() : context.getResources().openRawResource(mResId);
			if (CacheManager.saveImageFile(context, ins) != false) {
				uri = CacheManager.getTempFileUri(context);
			} else {
				uri = null;
			}
		}

		return uri;
	}

	public void displayImage(Context context, ImageView icon) {
		if (mFilePath != null) {
			// decodeFile returns null on failure, which leaves the ImageView empty.
			Bitmap image = BitmapFactory.decodeFile(mFilePath);
			icon.setImageBitmap(image);
		} else if (mResources != null) {
			icon.setImageDrawable(mResources.getDrawable(mResId));
		} else {
			icon.setImageDrawable(context.getResources().getDrawable(mResId));
		}
	}

	public Bitmap getBitmap(Context context) {
		Bitmap bmp = null;

		if (mFilePath != null) {
			bmp = BitmapFactory.decodeFile(mFilePath);
		} else {
			Canvas canvas = new Canvas();
			Drawable drawable = null;
			if (mResources != null) {
				drawable = mResources.getDrawable(mResId);
			} else {
				drawable = context.getResources().getDrawable(mResId);
			}
			// Draws the drawable at its intrinsic size, so the drawable must report a positive
			// width and height.
			bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			canvas.setBitmap(bmp);
			drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
			drawable.draw(canvas);
			canvas.setBitmap(null);
		}

		return bmp;
	}

	public Drawable getDrawable(Context context) {
		Drawable image = null;

		if (mFilePath != null) {
			Bitmap bmp = BitmapFactory.decodeFile(mFilePath);
			image = new BitmapDrawable(context.getResources(), bmp);
		} else {
			if (mResources != null) {
				image = mResources.getDrawable(mResId);
			} else {
				image = context.getResources().getDrawable(mResId);
			}
		}

		return image;
	}
}
