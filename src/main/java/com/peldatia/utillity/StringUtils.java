/*
 * String helpers that turn a throwable's stack trace into a String and test for null or empty.
 */
package com.peldatia.utillity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {
	private static final String TAG = StringUtils.class.getSimpleName();

	public static String getStackTrace(Throwable throwable) {
		String str = "";
		if (throwable == null)
			return str;
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);
		// The cause's trace is added as a second block after the full trace, which already lists
		// it under its "Caused by" section.
		if (throwable.getCause() != null)
			throwable.getCause().printStackTrace(printWriter);
		str = stringWriter.toString();
		return str;
	}

	public static boolean isEmpty(String str) {
		return (str == null) || (str.length() == 0);
	}
}
