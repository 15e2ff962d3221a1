/*
 * Stores and reads small settings values as one-line text files under external storage, decodes
 * image files at reduced size, and classifies file names by extension. The KEY_ constants are
 * paths relative to the external storage root, and getSettingPath prefixes that root to make
 * absolute paths. The read helpers take such a path and return only the first line, either raw, as
 * a boolean or as an integer, while writeFile replaces a file's whole content. Every helper
 * catches its own failures and reports them through its return value.
 */
package com.norlanix.manping.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtil {
	
	/**
	 * Each KEY_ path starts with a slash, so plain concatenation with the storage root in
	 * getSettingPath gives a valid absolute path.
	 */
	public final static String KEY_ONOFF = "/.dtemp/drop_settings/onoff.txt";
	public final static String KEY_SIZE = "/.dtemp/drop_settings/size.txt";
	public final static String KEY_TRANS = "/.dtemp/drop_settings/trans.txt";
	public final static String KEY_SPEED = "/.dtemp/drop_settings/speed.txt";
	public final static String KEY_TURN = "/.dtemp/drop_settings/turn.txt";
	public final static String KEY_ROTATE = "/.dtemp/drop_settings/rotate.txt";
	public final static String KEY_RANDOM_SIZE = "/.dtemp/drop_settings/randomsize.txt";
	public final static String KEY_FLOATING_TRANS = "/.dtemp/drop_settings/floating_transparency.txt";
	public final static String KEY_FLOATING_SIZE = "/.dtemp/drop_settings/floating_size.txt";
	public final static String KEY_FLOATING_ANIM = "/.dtemp/drop_settings/floating_animation.txt";
	public final static String KEY_ENABLE = "/.dtemp/drop_settings/enable.txt";
	public final static String KEY_DROP_TEMP = "/.dtemp/drop_temp.png";
	public final static String KEY_DROP_TEMP2 = "/.dtemp/drop_temp2.png";
	public final static String KEY_GRAVITY_TRANS = "/.dtemp/drop_settings/gravity_trans.txt";
	public final static String KEY_SETTINGS = "/.dtemp/drop_settings";
	public final static String KEY_COUNT = "/.dtemp/drop_settings/count.txt";

	/**
	 * For example, a root of /sdcard and KEY_COUNT give /sdcard/.dtemp/drop_settings/count.txt; no
	 * directories are created here.
	 */
	public static String getSettingPath(String key) {
		String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		return extPath + key;
	}

	/**
	 * Returns only the first line, untrimmed, or null when the file is missing, unreadable or
	 * empty.
	 */
	public static String readFile(String file) {

		String value = null;

		BufferedReader bufferReader = null;
		try {
			bufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String tmp;
			tmp = bufferReader.readLine();
			value = tmp;
		} catch (Exception e) {
			value = null;
		} finally {
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e) {
				}
			}
		}
		return value;
	}
	
	public static boolean readFile_boolean(String str) {
		
		boolean retVal = false;
		BufferedReader bufferReader = null;
		try {
			bufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(str)));
			// On an empty file readLine returns null, so trim throws and the catch yields false;
			// only the text true, with surrounding whitespace ignored, yields true.
			String numStr = bufferReader.readLine().trim();
			retVal = numStr.equals("true") ? true : false;
		} catch (Exception e) {
			retVal = false;
		} finally {
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e) {
				}
			}
		}
		return retVal;
	}
	
	public static int readFile_num(String str) {
		
		int retNum = 0;
		BufferedReader bufferReader = null;
		try {
			bufferReader = new BufferedReader(new InputStreamReader(new FileInputStream(str)));
			// The line is not trimmed, so a value like "5 " fails to parse; a parse failure, a
			// missing file and an empty file all yield 0, which callers cannot tell apart from a
			// stored 0.
			String numStr = bufferReader.readLine();
			retNum = Integer.parseInt(numStr);
		} catch (Exception e) {
			retNum = 0;
		} finally {
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e) {
				}
			}
		}
		return retNum;
	}

	/**
	 * Returns false when context is null or any I/O step throws, for example when the parent
	 * directory does not exist, since it is never created here.
	 */
	public static boolean writeFile(String filePath, byte[] context) {
		File file = new File(filePath);
		if (file == null || context == null) {
			return false;
		}
		try {
			if (!file.exists()) {
				file.createNewFile();
			}

			// Opening the stream without append truncates the file, so the new bytes replace all
			// old content.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(context);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static Bitmap decodeFile(String path) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the image dimensions into o, without allocating pixels.
			o.inJustDecodeBounds = true;
			FileInputStream stream = new FileInputStream(path);
			BitmapFactory.decodeStream(stream, null, o);
			stream.close();
			final int REQUIRED_SIZE = 70;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Halves the dimensions while both halves stay at least 70; e.g. 1000x600 passes at
			// 500x300, 250x150 and 125x75, then stops because 62 is below 70, giving scale 8 and a
			// decoded bitmap of about 125x75.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			FileInputStream stream2 = new FileInputStream(path);
			Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
			stream2.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when the file cannot be opened or closed; a file that is not an image also
		// yields null, from decodeStream.
		return null;
	}
	
	public static boolean isApk(String name) {
		// The name must be longer than four characters, so a bare ".apk" is rejected; the match
		// ignores case.
		if (name != null && name.length() > 4) {
			String ext = name.substring(name.length() - 4);
			if (ext.equalsIgnoreCase(".apk")) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isImage(String name) {
		
		// Only four-character extensions are compared, so a name ending in .jpeg is not treated as
		// an image.
		if (name != null && name.length() > 4) {
			String ext = name.substring(name.length() - 4);
			if (ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".jpg")  || ext.equalsIgnoreCase(".bmp") || ext.equalsIgnoreCase(".gif")) {
				return true;
			}
		}
		return false;
	}
}
