/*
 * Converts dp to whole pixels using the system display density, which is read on the first call
 * and then kept in a static field.
 */
package com.peldatia.utillity;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class LayoutUtils {
	private static final String MDPI = "mdpi";
	private static final String HDPI = "hdpi";
	private static final String XHDPI = "xhdpi";
	private static final String LDPI = "ldpi";
	private static final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	private static boolean isInited = false;
	private static double density = 0.0d;

	/**
	 * The cast truncates toward zero: 3 dp at density 1.5 gives 4.5, returned as 4.
	 */
	public static int dpToPixel(double dp) {
		if (density == 0.0d)
			density = displayMetrics.density;
		return (int) (dp * density);
	}
}
