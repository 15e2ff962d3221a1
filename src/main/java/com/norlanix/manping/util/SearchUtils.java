/*
 * Tests whether key appears as a substring of scanString by trying each start offset and comparing
 * characters one by one.
 */
package com.norlanix.manping.util;

public class SearchUtils
{
	public static boolean matchString(String scanString, String key)
	{
		int dlen = scanString.length() - key.length();
		int klen = key.length();
		int i, j;

		// A key longer than scanString returns false, and an empty key returns true.
		if (dlen >= 0)
		{
			for (i = 0; i <= dlen; ++i)
			{
				boolean match = true;
				for (j = 0; j < klen; ++j)
				{
					if (scanString.charAt(i + j) != key.charAt(j))
					{
						match = false;
						break;
					}
				}

				if (match)
				{
					return true;
				}
			}
		}
		
		return false;
	}
}
