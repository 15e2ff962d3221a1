/*
 * Static string helpers for splitting and joining delimited text, comma-joined parent/child keys,
 * percent-encoding URIs, and formatting sizes, counts, speeds and relative dates. The array2String
 * overloads all funnel into the four-argument form. The string2Array overloads funnel into the
 * two-argument one, which uses String.split, so delimiters are regular expressions.
 * formatRelativeDate builds its text from getUnitString and combinTimeString, which read string
 * resources through DataManager.getContext(). The methods share no state apart from the constant
 * tables.
 */
package com.norlanix.manping.util;

import android.database.Cursor;

import com.norlanix.manping.R;
import com.norlanix.manping.data.CategoryCacheFileInfo;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.database.DbUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringHelper {
    /**
     * Regex patterns for the literal separators "{;}" and "{,}"; the braces are escaped because
     * String.split treats its argument as a regex.
     */
    public static final String SEP1 = "\\{;\\}";
    public static final String SEP2 = "\\{,\\}";

    /**
     * Flat list of pairs: each even index holds the text to find and the following odd index holds
     * its replacement, so the length must stay even.
     */
    private static final String[] REPLACE_STRINGS = new String[] {
            "{%26}", "&"
    };

    /**
     * String.split drops trailing empty parts, so a string made only of ";" characters yields an
     * empty array and this returns null, while "" yields one part and one info built from "".
     */
    public static CategoryCacheFileInfo[] splitCategoryCacheFileInfos(String stringlist) {
        if (stringlist != null) {
            String[] list = stringlist.split(";");
            if (list.length > 0) {
                CategoryCacheFileInfo[] infos = new CategoryCacheFileInfo[list.length];
                for (int i = 0; i < list.length; i++) {
                    infos[i] = new CategoryCacheFileInfo(list[i]);
                }
                return infos;
            }
        }
        return null;
    }

    /**
     * Inverse of splitCategoryCacheFileInfos, joining each info's toString with ";"; an empty
     * array gives null, not "".
     */
    public static String joinCategoryCacheFileInfos(CategoryCacheFileInfo[] infos) {
        String stringlist = null;
        for (int i = 0; i < infos.length; i++) {
            if (i == 0) {
                stringlist = infos[i].toString();
            } else {
                stringlist = stringlist + ";" + infos[i].toString();
            }
        }
        return stringlist;
    }

    public static boolean isEmpty(String str) {
        if (str == null || str.equals("")) {
            return true;
        }
        return false;
    }

    /***
     * combine two keys with the separator ','
     */
    public static String appendKey(String key1, String key2) {
        // If both keys are null the result is null; e.g. ("a","b") gives "a,b" and (null,"b")
        // gives "b".
        if (key1 != null) {
            if (key2 == null) {
                return key1;
            } else {
                return key1 + "," + key2;
            }
        }
        return key2;
    }

    /***
     * split a keyString to two keys by the last separator
     */
    public static String[] splitKey(String keyString) {
        // e.g. "a,b,c" gives ["a,b","c"], and "a" gives [null,"a"]; because split drops trailing
        // empty parts, "a,b," gives ["a","b"].
        String[] keys = string2Array(keyString, ",");
        String[] keylist = new String[2];
        for (int i = 0; i < keys.length - 1; i++) {
            if (keylist[0] == null) {
                keylist[0] = keys[i];
            } else {
                keylist[0] = keylist[0] + "," + keys[i];
            }
        }
        if (keys.length > 0) {
            keylist[1] = keys[keys.length - 1];
        }
        return keylist;
    }

    /***
     * get the parent key, or null if the keyString is not a combined key
     */
    public static String getParentKey(String keyString) {
        int pos = keyString.lastIndexOf(",");
        // Requiring pos > 0 means a comma at index 0 does not count, so ",a" has no parent;
        // "a,b,c" gives "a,b".
        if (pos > 0) {
            return keyString.substring(0, pos);
        }
        return null;
    }

    /***
     * get the child key, or the keyString itself if it is not a combined key
     */
    public static String getChildKey(String keyString) {
        // e.g. "a,b,c" gives "c"; a key without a comma after index 0 is returned unchanged.
        int pos = keyString.lastIndexOf(",");
        if (pos > 0) {
            return keyString.substring(pos + 1);
        }
        return keyString;
    }

    public static boolean isResource(String resString) {
        return resString.startsWith("@string") || resString.startsWith("@drawable");
    }

    public static String toResourcePath(String resString) {
        // Drops the leading '@' and appends ".png", e.g. "@drawable/icon" becomes
        // "drawable/icon.png"; "@string" values are returned as given.
        if (resString.startsWith("@drawable")) {
            return resString.substring(1) + ".png";
        }
        return resString;
    }

    /**
     * Convert string array to delimited string
     * 
     * @param list the string array
     * @return the delimited string
     */
    public static String array2String(String[] list) {
        return array2String(list, ",");
    }

    /**
     * Convert int array to delimited string
     * 
     * @param list the int array
     * @return the delimited string
     */
    public static String array2String(int[] list) {
        // A null array gives "", and an empty array also ends up as "" through the four-argument
        // form.
        String[] vals = null;
        if (list != null) {
            vals = new String[list.length];
            for (int i = 0; i < list.length; i++) {
                vals[i] = String.valueOf(list[i]);
            }
            return array2String(vals, ",");
        }
        return "";
    }

    /**
     * Convert string ArrayList to delimited string
     * 
     * @param list the string list
     * @return the delimited string
     */
    public static String array2String(ArrayList<String> list) {
        // A null or empty list gives "" before any copying is done.
        if (list == null || list.size() == 0) {
            return "";
        }
        String[] vals = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            vals[i] = list.get(i);
        }
        return array2String(vals, ",");
    }

    /**
     * Convert string array to delimited string
     * 
     * @param list the string array
     * @return the delimited string
     */
    public static String array2String(String[] list, String delimiter) {
        return array2String(list, -1, null, delimiter);
    }

    public static String array2String(String[] list, int len, String delimiter) {
        return array2String(list, len, null, delimiter);
    }

    /**
     * len > 0 caps how many elements are joined, and len <= 0 joins them all; string, when not
     * null, is appended as one more element, e.g. (["a","b","c"], 2, "x", ",") gives "a,b,x". An
     * empty list gives just string, or "" when string is null.
     */
    public static String array2String(String[] list, int len, String string, String delimiter) {
        StringBuilder build = new StringBuilder();
        if (list.length > 0) {
            int listLen;
            if (len > 0) {
                listLen = Math.min(list.length, len);
            } else {
                listLen = list.length;
            }
            int i = 0;
            build.append(list[i]);
            for (i = 1; i < listLen; i++) {
                build.append(delimiter);
                build.append(list[i]);
            }
            if (string != null) {
                build.append(delimiter);
                build.append(string);
            }
        } else if (string != null) {
            build.append(string);
        }
        return build.toString();
    }

    /**
     * Convert delimited string to string array
     * 
     * @param string the delimited string
     * @return the string array
     */
    public static String[] string2Array(String string) {
        return string2Array(string, ",");
    }

    /**
     * Convert comma delimited string to a pair of ints
     * 
     * @param opts the delimited string
     * @return the first two values, or null if there are fewer than two
     */
    public static int[] string2Int(String opts) {
        // Only the first two parts are parsed and any further ones are ignored, e.g. "640,480,32"
        // gives [640,480]; a part that is not a number throws NumberFormatException to the caller.
        int out[] = null;
        if (opts != null) {
            String[] list = opts.split(",");
            if (list.length >= 2) {
                out = new int[] {
                        Integer.parseInt(list[0]), Integer.parseInt(list[1])
                };
            }
        }
        return out;
    }

    /**
     * Convert delimited string to string array
     * 
     * @param string the delimited string
     * @return the string array
     */
    public static String[] string2Array(String string, String delimiter) {
        // A null string or delimiter gives null.
        String[] out = null;
        if (string != null && delimiter != null) {
            out = string.split(delimiter);
            // An empty result happens only when the string is made entirely of delimiters, e.g.
            // ",,"; the original string is then returned as the single element.
            if (out.length == 0) {
                out = new String[] {
                    string
                };
            }
        }
        return out;
    }

    /**
     * Convert two-level delimited string to two-dimensional string array
     * 
     * @param string the delimited string
     * @return the string arrays
     */
    public static String[][] string2Array(String string, String delimiter1, String delimiter2) {
        // e.g. "a{,}b{;}c" split with SEP1 and then SEP2 gives [["a","b"],["c"]].
        String[][] out = null;
        String[] parts = string2Array(string, delimiter1);
        if (parts != null) {
            out = new String[parts.length][];
            for (int i = 0; i < parts.length; i++) {
                out[i] = string2Array(parts[i], delimiter2);
            }
            return out;
        }
        return out;
    }

    public static String chopPrefix(String string, String prefix) {
        if (string == null || prefix == null) {
            return null;
        }

        // Removes prefix.length() leading characters without checking that they match, so callers
        // must pass a string that starts with prefix.
        return string.substring(prefix.length());
    }

    public static String encodeURI(String argString) {
        // ASCII letters, digits and these marks pass through unchanged; '%' and '+' are not in the
        // set, so they are escaped as "%25" and "%2b".
        final String MARK = "!#$&'()*,/:;=?@-._~";
        StringBuilder buf = new StringBuilder();
        char[] chars = argString.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            char val = chars[i];
            if (val >= '0' && val <= '9' ||
                    val >= 'a' && val <= 'z' ||
                    val >= 'A' && val <= 'Z' ||
                    MARK.indexOf(val) != -1) {
                buf.append(val);
            } else {
                // Hex of each UTF-8 byte, lower case and two digits: space gives "%20", 'é'
                // gives "%c3%a9", tab gives "%09".
                int end = Character.isHighSurrogate(val) && i + 1 < chars.length ? i + 2 : i + 1;
                byte[] bytes = new String(chars, i, end - i).getBytes(Charset.forName("UTF-8"));
                // Moves i to the last char consumed, so the loop's i++ continues after a surrogate
                // pair.
                i = end - 1;
                for (byte b : bytes) {
                    buf.append("%");
                    buf.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
                }
            }
        }
        return buf.toString();
    }

    /**
     * Matches the lower-case "%2b" that encodeURI emits and escapes its percent sign once more,
     * e.g. "a+b" becomes "a%2bb" and then "a%252bb".
     */
    public static String replacePlus(String str) {
        return str.replace("%2b", "%252b");
    }
    
    public static String appendURI(String url, String key, String value) {
        String out = url;
        // Uses "&" if a "?" appears after index 0 and "?" otherwise, e.g. "p?x=1" becomes
        // "p?x=1&k=v"; key and value are appended as given, without encoding.
        out += (url.indexOf("?") > 0 ? "&" : "?");
        out += key + "=" + value;
        return out;
    }

    public static String fileSize(int size) {
        String out;
        // Below 100 KiB the text is KiB and bytes separated by a comma: 5000 gives "4,904Bytes".
        if (size < 100 * 1024) {
            out = size % 1024 + "Bytes";
            int t = size / 1024;
            if (t > 0) {
                out = t + "," + out;
            }
        } else {
            // Above that, the comma separates base-1024 units, not thousands: 3000000 becomes 2929
            // KiB, shown as "2,881KB", meaning 2 MiB and 881 KiB.
            size /= 1024;
            out = size % 1024 + "KB";
            size /= 1024;
            while (size > 0) {
                out = size % 1024 + "," + out;
                size /= 1024;
            }
        }
        return out;
    }

    /***
     * remove all whitespace
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            // The "\\s*" alternative already covers tab, CR and LF, and its empty matches are
            // replaced by nothing, so only whitespace is removed; null yields "".
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /***
     * format number with thousands separators, as ***,***,***
     */
    public static String formatNumber(int num) {
        String result = null;
        while (num > 0) {
            if (result == null) {
                // Groups are zero-padded only while higher digits remain: 1002003 builds "003",
                // then "002,003", then "1,002,003"; zero and negative numbers skip the loop and
                // give "0".
                result = num >= 1000 ? String.format("%03d", num % 1000) : String.valueOf(num % 1000);
            } else {
                result = ((num >= 1000 ? String.format("%03d", num % 1000) : String.valueOf(num % 1000)) + "," + result);
            }
            num = num / 1000;
        }
        if (result == null) {
            result = "0";
        }
        return result;
    }

    public static String formatBytes(long bytes) {
        // Each unit switches at 1000 of the smaller unit but divides by 1024, so 1000 bytes shows
        // as "0.98KB"; String.format uses the default locale, which sets the decimal separator.
        if (bytes < 1000) {
            return bytes + " bytes";
        }
        if (bytes < 1024000) {
            return String.format("%.2fKB", bytes / 1024f);
        }
        if (bytes < 1048576000) {
            return String.format("%.2fMB", bytes / 1048576f);
        }
        return String.format("%.2fGB", bytes / 1073741824f);
    }

    public static String formatSpeed(float s) {
        // Under 1000 the speed is truncated to whole bytes, e.g. 999.9 gives "999B/s"; from 1000
        // up it is shown in KiB with one decimal, e.g. 1536 gives "1.5KB".
        if (s < 1000) {
            return ((int)s) + "B/s";
        }

        return String.format("%.1fKB", s / 1024f);
    }

    /***
     * format date to a string like "xx ago"
     */
    public static String formatRelativeDate(long milliseconds) {
        long msNow = System.currentTimeMillis();
        long msOld = milliseconds;
        long dms = msNow - msOld;

        // Months and years come from 30- and 365-day blocks of the whole day count; e.g. 45 days
        // gives months 1 and days 15.
        int day_num = (int)(dms / (86400 * 1000));
        int days = day_num % 30;
        int months = day_num % 365 / 30;
        int years = day_num / 365;
        int total_secs = (int)(dms % (86400 * 1000) / 1000);
        int hours = (int)(total_secs / 3600);
        int minutes = (int)(total_secs / 60 % 60);
        int seconds = (int)(total_secs % 60);

        String s;
        // Only the largest nonzero unit and the next one down are shown; in the 45-day example
        // days > 7, so the month and week strings are built with 1 and 2.
        if (years > 0) {
            s = combinTimeString(getUnitString(R.string.time_format_year, years),
                    getUnitString(R.string.time_format_month, months));
        } else if (months > 0) {
            if (days > 7) {
                int weeks = days / 7;
                s = combinTimeString(getUnitString(R.string.time_format_month, months),
                        getUnitString(R.string.time_format_week, weeks));
            } else {
                s = combinTimeString(getUnitString(R.string.time_format_month, months),
                        getUnitString(R.string.time_format_day, days));
            }
        } else if (days > 0) {
            if (days > 7) {
                int week = days / 7;
                int day = days % 7;
                s = combinTimeString(getUnitString(R.string.time_format_week, week),
                        getUnitString(R.string.time_format_day, day));
            } else {
                s = combinTimeString(getUnitString(R.string.time_format_day, days),
                        getUnitString(R.string.time_format_hour, hours));
            }
        } else if (hours > 0) {
            s = combinTimeString(getUnitString(R.string.time_format_hour, hours),
                    getUnitString(R.string.time_format_minute, minutes));
        } else if (minutes > 0) {
            s = combinTimeString(getUnitString(R.string.time_format_minute, minutes),
                    getUnitString(R.string.time_format_second, seconds));
        } else if (seconds > 0) {
            s = combinTimeString(getUnitString(R.string.time_format_second, seconds), "");
        } else {
            // Elapsed time under one second, or a timestamp in the future, makes every field zero
            // or negative and gives "".
            s = "";
        }
        return s;
    }

    /**
     * When t1 is empty only t2 is used; the joined text is the format argument of
     * R.string.time_format_ago.
     */
    public static String combinTimeString(String t1, String t2) {
        String timeString;
        if (t1.equals("")) {
            timeString = t2;
        } else {
            timeString = t1 + " " + t2;
        }
        return DataManager.getContext().getString(R.string.time_format_ago, timeString);
    }

    public static String getUnitString(int resId, int num) {
        String s;
        if (num == 0) {
            s = "";
        } else {
            // A count of zero drops out as "", and counts above 1 pass "s" as the format argument
            // of the unit resource, e.g. 3 becomes "3 " plus the unit text formatted with "s".
            String unit = DataManager.getContext().getString(resId, num > 1 ? "s" : "");
            s = num + " " + unit;
        }
        return s;
    }

    public static String replaceStrings(String text) {
        if (text != null) {
            // Steps through the table two entries at a time, applying each find/replace pair in
            // order; a null text is returned as null.
            for (int i = 0; i < REPLACE_STRINGS.length; i += 2) {
                text = text.replace(REPLACE_STRINGS[i], REPLACE_STRINGS[i + 1]);
            }
            return text;
        }
        return text;
    }

    /**
     * Joins column 0 of every row, read with DbUtils.getInt, into a comma-separated list such as
     * "3,7,12"; a null or empty cursor gives null. The cursor is left open after its last row, so
     * closing it stays with the caller.
     */
    public static String idsFromCursor(Cursor c) {
        String out = null;

        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    if (out == null) {
                        out = String.valueOf(DbUtils.getInt(c, 0));
                    } else {
                        out += "," + DbUtils.getInt(c, 0);
                    }
                    c.moveToNext();
                }
                return out;
            }
        } catch (Exception e) {
        }

        // If an exception is thrown partway through, the ids gathered up to that row are returned.
        return out;
    }
}
