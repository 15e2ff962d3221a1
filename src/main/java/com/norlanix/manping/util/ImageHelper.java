/*
 * Loads bitmaps from file paths and sizes ImageViews against the screen dimensions reported by
 * DisplayHelper. Every loadImage overload ends in the width/height version. That version either
 * decodes at full size or reads the bounds first and picks a sample size from them. The setImage
 * methods read only the image bounds to compute layout params, then apply them with FIT_XY so the
 * picture stretches to exactly that box.
 */
package com.norlanix.manping.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norlanix.manping.ManPing;

import java.io.File;

public class ImageHelper {
	/**
	 * Values for the align argument of setImage; only the vertical offset in the cover-screen case
	 * reads them.
	 */
	public static final int ALIGN_TOP = 0;
	public static final int ALIGN_MIDDLE = 1;
	public static final int ALIGN_BOTTOM = 2;
	
	/**
	 * 加载原始尺寸的图片
	 * 
	 * @return null if file not exist or error
	 */
	public static Bitmap loadImage(String path) {
		return loadImage(path, 0, 0);
	}
	
	/**
	 * 加载指定尺寸的图片
	 * @param scale	尺寸，(x,y)
	 */
	public static Bitmap loadImage(String path, String scale) {
		// A parsed pair gives width then height; when StringHelper returns null the image loads at
		// full size.
		int[] s = StringHelper.string2Int(scale);
		if(s != null) {
			return loadImage(path, s[0], s[1]);
		} else {
			return loadImage(path, 0, 0);
		}
	}
	
	public static Drawable loadDrawable(String path) {
		return new BitmapDrawable(ManPing.getContext().getResources(),path);
	}
	
	/**
	 * Returns null when the file is missing or decoding runs out of memory; a non-positive width
	 * and height together mean full size.
	 */
	public static Bitmap loadImage(String path, int width, int height) {
		Bitmap bitmap = null;
		File file = new File(path);
		if(!file.exists()){
			return null;
		}
		try {
	        if(width <= 0 && height <= 0) {
	        	bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
	        } else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Bounds-only pass: fills outWidth and outHeight without allocating pixels, so the
				// sample size is known before the real decode.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
				CommonUtils.LOGD("options.outWidth=" + opts.outWidth + ",options.outHeight=" + opts.outHeight);
				
				CommonUtils.getFitScaleSize(opts.outWidth, opts.outHeight, width, height);
				int ss = 1;
				// Width wins when both are given; integer division, so a 2000-pixel-wide image
				// asked for 500 decodes with a sample size of 4.
				if(width > 0) {
					ss = opts.outWidth / width;
				} else if(height > 0) {
					ss = opts.outHeight / height;
				}
				
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = ss;
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	        }
	        
		} catch (OutOfMemoryError error) {
		}
		return bitmap;
	}

	/**
	 * 设置图片显示及调整尺寸
	 */
	public static void setImage(Context context,ImageView image, int resID) {
		setImage(context, image, resID, true, ALIGN_MIDDLE);
	}
	
	/**
	 * 设置图片显示及调整尺寸
	 * <br>
	 * bottom/middle/top正在整图大小不一致时有用<br>
	 * @param flatten	盖住全屏或展示完整图片
	 */
	public static void setImage(Context context, ImageView image, int resID, boolean flatten, int align) {
		if (image != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), resID, options);
			// The ImageView must sit in a FrameLayout, otherwise this cast throws
			// ClassCastException.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)image.getLayoutParams();
			if(!flatten) {	//盖住全屏
				float sr = (float)DisplayHelper.getWidth()/(float)DisplayHelper.getHeight();
				float ir = (float)options.outWidth/options.outHeight;
				// Screen relatively wider than the image: match screen width and let the height
				// overflow. For a 1080x1920 screen and a 600x1200 image, ir is 0.5, height becomes
				// 2160, and middle alignment shifts it up by 120.
				if(sr>ir) {
					lp.width = DisplayHelper.getWidth();
					lp.height = (int) (lp.width/ir);
					if(align==ALIGN_TOP) {
						lp.topMargin = 0;
					} else if(align==ALIGN_BOTTOM) {
						lp.topMargin = -(lp.height-DisplayHelper.getHeight());
					} else {
						lp.topMargin = -(lp.height-DisplayHelper.getHeight())/2;
					}
				} else {
					// Image relatively wider than the screen: match screen height and centre
					// horizontally; align is ignored here.
					lp.height = DisplayHelper.getHeight();
					lp.width = (int) (lp.height*ir);
					lp.leftMargin = -(lp.width-DisplayHelper.getWidth())/2;
				}
			} else {	//按屏宽展示完整图片
				lp.width = DisplayHelper.getWidth();
				lp.height = lp.width*options.outHeight/options.outWidth;
			}
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setLayoutParams(lp);
			image.setImageResource(resID);
		}
	}
	
	/**
	 * 设置图片显示及调整尺寸
	 */
	public static void setImage(ImageView image, String path) {
		if (image != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			ViewGroup.LayoutParams lp = image.getLayoutParams();

			// The bitmap is decoded at full size; only the layout params scale it to screen width.
			Bitmap bitmap = loadImage(path);
			lp.width = DisplayHelper.getWidth();
			lp.height = lp.width*options.outHeight/options.outWidth;
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setLayoutParams(lp);
			image.setImageBitmap(bitmap);
		}
	}

}
