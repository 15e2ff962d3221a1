/*
 * Caches screen size, density and bar heights in static fields that initialize fills, and scales
 * design values to the current screen. Until initialize runs, the fields keep their defaults
 * (density 1, width and height 0), so dps2Pixel, getHeight, scaleDesignPixel and the grid sizes
 * depend on it being called first. getDisplayHeight and getDisplayWidth keep their own lazily
 * fetched copies instead.
 */
package com.norlanix.manping.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.norlanix.manping.R;

import java.lang.reflect.Field;

/**
 * 화면의 밀도, 크기 계산 함수들의 집합이다.
 */
public class DisplayHelper {
    private static float mDensity = (float) 1.0;
    private static int mWidth = 0;
    private static int mHeight = 0;
    private static int mSoftkeyBarHeight = 90;
    private static int mAdBarHeight = 90;
    private static int mStatusBarHeight = 0;
    /**
     * Nothing here assigns this, so getHeight(boolean, boolean) subtracts 0 for it.
     */
    private static int mTitleBarHeight = 0;
    private static int mItemBarHeight = 0;
    private static int mHeadItemWidth = 0;
    private static int mHeadItemHeight = 0;

    private static String mDpiDescription = "hdpi";

    private static int displayHeight = 0;
    private static int displayWidth = 0;
	private static int density;

    public static void initialize(Context context) {
    	Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        mWidth = display.getWidth();
        mHeight = display.getHeight();
        display.getMetrics(metrics);
        mDensity = metrics.density;

        // Bands include their upper bound: density 1.0 gives "ldpi", 2.625 gives "xhdpi" and 3.5
        // gives "xxhdpi".
        if (mDensity <= 1)
            mDpiDescription = "ldpi";
        else if ( mDensity <= 1.5)
            mDpiDescription = "mdpi";
        else if ( mDensity <= 2)
            mDpiDescription = "hdpi";
        else if ( mDensity <= 3)
            mDpiDescription = "xhdpi";
        else if ( mDensity <= 4)
            mDpiDescription = "xxhdpi";
        else
            mDpiDescription = "xxxhdpi";

        mSoftkeyBarHeight = (int) context.getResources().getDimension(R.dimen.softkey_bar_height);
        mAdBarHeight = (int) context.getResources().getDimension(R.dimen.ad_bar_height);
        mItemBarHeight = (int) context.getResources().getDimension(R.dimen.itembar_height);
        mHeadItemHeight = (int) context.getResources().getDimension(R.dimen.header_bar_height);
        mHeadItemWidth = (int) context.getResources().getDimension(R.dimen.header_item_width);
        mStatusBarHeight = getStatusBarHeight(context);
    }

    public static String getDpiDescription() {
        return mDpiDescription;
    }

    /**
     * The cast truncates: 10 dps at density 2.625 is 26.25, returned as 26.
     */
    public static int dps2Pixel(int dps) {
        return (int)(dps * mDensity);
    }

    public static int getWidth() {
        return mWidth;
    }
    public static int getHeight() {
        return mHeight;
    }
    /**
     * Returns dots per inch rather than the scale factor, for example 2.0 × 160 = 320.
     */
    public static float getDensity() {
        return (mDensity * 160.0f);
    }

    /**
     * With height 1920, status bar 72 and both bars at 90, the result is 1920 − 72 − 90 − 90 =
     * 1668.
     */
    public static int getHeight(boolean hasSoftkey, boolean hasAd) {
        int height = mHeight - mStatusBarHeight - mTitleBarHeight;
        if (hasSoftkey) {
            height -= mSoftkeyBarHeight;
        }
        if (hasAd) {
            height -= mAdBarHeight;
        }
        return height;
    }

    /**
     * Reads the platform's internal status_bar_height dimension id by reflection and converts it
     * to pixels; if the class, field or access lookup fails, 0 is returned and heights then
     * include the status bar.
     */
    private static int getStatusBarHeight(Context context){
        int result = 0;
        try {
            Class<?> SysClass = Class.forName("com.android.internal.R$dimen");
            Object SysObj = SysClass.newInstance();
            Field field = SysClass.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(SysObj).toString());
            result = context.getResources().getDimensionPixelSize(resId);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            result = 0;
        } catch (InstantiationException e) {
            e.printStackTrace();
            result = 0;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            result = 0;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * A 720-wide screen gives about 0.6667.
     */
    public static float getScreenScale() {
        return (float)getWidth() / (float)1080.0f;
    }

    public static int getItemHeight() {
        return mItemBarHeight;
    }

    public static int getHeadItemWidth() {
        return mHeadItemWidth;
    }

    public static int getHeadItemHeight() {
        return mHeadItemHeight;
    }
    public static final int DESIGN_REFERENCE_HEIGHT = 1920;
    public static final float GRID_ICON_RATIO = 1.0f / 0.6f;
    public static final float GRID_WALLPAPER_RATIO = 4.0f / 3.0f;
    public static final float GRID_EMOTICON_RATIO = (float)1.0f;
    public static int[] calcGridImageSize(Context context, int columns) {
        return calcGridImageSize(context, columns, R.dimen.grid_item_item_margin, R.dimen.grid_item_space, R.dimen.grid_item_bgimg_padding, GRID_ICON_RATIO);
    }

    public static int[] calcGridImageSize(Context context, int columns, int margin_id, int space_id, int padding_id) {
        return calcGridImageSize(context, columns, margin_id, space_id, padding_id, GRID_ICON_RATIO);
    }

    /**
     * Column width is (screen width − 2 × margin) / columns − space − 2 × padding, with integer
     * division, and the height is width × ratio truncated. Width 1080, margin 16, 3 columns, space
     * 8 and padding 4 give 1048 / 3 = 349, minus 16 = 333, and GRID_WALLPAPER_RATIO then gives
     * 444.
     */
    public static int[] calcGridImageSize(Context context, int columns, int margin_id, int space_id, int padding_id, float ratio) {
        int[] result = new int[2];
        result[0] = (int)((getWidth() - context.getResources().getDimensionPixelSize(margin_id) * 2) / columns) - context.getResources().getDimensionPixelSize(space_id) - (context.getResources().getDimensionPixelSize(padding_id) * 2);
        result[1] = (int)(result[0] * ratio);
        return result;
    }

    /**
     * Ids above 0x10000000 are read as dimension resources and turned from pixels back into
     * density-independent units; smaller values are taken as plain numbers. Either value is
     * multiplied by 1.5 and then by width / 480, so a plain 10 on a 1080-wide screen gives 15 ×
     * 2.25 = 33.75, returned as 33.
     */
    public static int scaleDesignPixel(Context context, int id) {
        float val;
        if (id > 0x10000000) {
            val = (float)((double)context.getResources().getDimensionPixelSize(id) * 1.5 / (double)mDensity);
        }
        else {
            val = (float)((float)id * 1.5f);
        }
        return (int)(val * ((float)mWidth / (float)480.0f));
    }

    public static int getPixel(Context context, int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    /**
     * Scales an integer resource from the 1920 reference height to the real height: 100 at height
     * 1280 gives 128000 / 1920 = 66.
     */
    public static int getRelativePixel(Context context, int id) {
        return (mHeight * context.getResources().getInteger(id)) / DESIGN_REFERENCE_HEIGHT;
    }

    /**
     * Fetched on the first call and cached; 0 marks the value as not yet fetched.
     */
    public static int getDisplayHeight(Context context) {
    	if (displayHeight == 0) {
    		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    		displayHeight = display.getHeight();
    	}
    	return displayHeight;
    }

    public static int getDisplayWidth(Context context) {
    	if (displayWidth == 0) {
    		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    		displayWidth = display.getWidth();
    	}
    	return displayWidth;
    }

    /**
     * Returns the language code of the current configuration's locale, such as "en".
     */
    public static String getLocal(Context context) {
    	return context.getResources().getConfiguration().locale.getLanguage();
    }
}
