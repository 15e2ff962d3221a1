/*
 * Null-tolerant wrappers around org.json for reading, merging and comparing JSON values. Readers
 * return the caller's default or null when the object is null, the key is missing, or the value
 * has the wrong type, printing the JSONException rather than throwing. The update and setIf
 * methods read through getObject and report whether anything changed. The equal, compare and
 * search methods are built on the same getters, so a missing key compares as its default.
 */
package com.norlanix.manping.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	/**
	 * 读取jsn串
	 */
	public static JSONObject load(String strJson) {
		JSONObject obj = null;
		// Only text whose first character is '{' is parsed, so leading whitespace or a JSON array
		// yields null, as does any parse error.
		if(strJson!=null && strJson.startsWith("{")) {
			try {
				obj = new JSONObject(strJson);
			} catch (JSONException e) {}
		}
		return obj;
	}
	
	/**
	 * 从文件读取jsn
	 */
	public static JSONObject load(File file) {
		JSONObject obj = null;
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(file);
			// The whole file is sized with available() and read in one call, then decoded with the
			// platform default charset; an empty file or any read or parse error returns null.
			int size = fi.available();
			if(size>0) {
				byte[] buffer = new byte[size];
				if (fi.read(buffer) > 0) {
					obj = new JSONObject(new String(buffer));
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(fi!=null) {
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}
	
	public static String getString(JSONObject obj , String key, String defaultValue) {
		String value = defaultValue;
		if(obj!=null && obj.has(key)) {
			try {
				// org.json coerces where it can, so a stored number comes back as its text.
				value = obj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	public static int getInt(JSONObject obj , String key, int defaultValue) {
		int value = defaultValue;
		if(obj!=null && obj.has(key)) {
			try {
				// A numeric string such as "12" is coerced to 12; a non-numeric value throws and
				// the default is kept.
				value = obj.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	public static long getLong(JSONObject obj , String key, long defaultValue) {
		long value = defaultValue;
		if(obj!=null && obj.has(key)) {
			try {
				value = obj.getLong(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	public static double getFloat(JSONObject obj , String key, double defaultValue) {
		double value = defaultValue;
		if(obj!=null && obj.has(key)) {
			try {
				value = obj.getDouble(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	public static boolean getBoolean(JSONObject obj , String key, boolean defaultValue) {
		boolean value = defaultValue;
		if(obj!=null && obj.has(key)) {
			try {
				value = obj.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	public static Object getObject(JSONObject obj , String key) {
		Object object = null;
		if(obj!=null && obj.has(key)) {
			try {
				object = obj.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	public static JSONObject getJSONObject(JSONObject obj , String key) {
		JSONObject object = null;
		if(obj!=null && obj.has(key)) {
			try {
				object = obj.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	public static JSONObject getJSONObject(JSONArray arrays, int position) {
		JSONObject object = null;
		// An index at or past the end returns null without calling getJSONObject; a non-object
		// element also returns null through the catch.
		if(arrays!=null && position<arrays.length()) {
			try {
				object = arrays.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	public static boolean isArray(JSONObject obj , String key) {
		if(obj!=null && obj.has(key)) {
			try {
				// getJSONArray throws unless the stored value is an array, so reaching the return
				// proves the type.
				obj.getJSONArray(key);
				return true;
			} catch (JSONException e) {

			}
		}
		return false;
	}
	
	public static JSONArray getArray(JSONObject obj , String key) {
		JSONArray array = null;
		if(obj!=null && obj.has(key)) {
			try {
				array = obj.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}
	
	/**
	 * 相同Key更新
	 * @return true:数据有变化
	 */
	public static boolean update(JSONObject objnew ,JSONObject objold, String key) {
		return update(objnew, key, objold, key);
	}
	
	/**
	 * 不同key更新
	 * @return true:数据有变化
	 */
	public static boolean update(JSONObject objnew , String keynew, JSONObject objold, String keyold) {
		// objold's value wins: it is copied over objnew's whenever they differ or objnew lacks the
		// key, and a missing old value leaves objnew untouched. E.g. new {v:1} and old {v:2} set
		// new to {v:2} and return true. A null objold reads as missing.
		boolean change = false;
		if(objnew!=null) {
			try {
				Object vnew = getObject(objnew, keynew);
				Object vold = getObject(objold, keyold);
				if(vnew!=null && vold!=null) {
					// equals is plain Java equality, so an Integer 1 and a Long 1 count as
					// different and still trigger the copy.
					if(!vnew.equals(vold)) {
						objnew.put(keynew, vold);
						change = true;
					}
				} else if(vnew==null && vold!=null) {
					objnew.put(keynew, vold);
					change = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return change;
	}

	/**
	 * 增加json对象
	 */
	public static void set(JSONObject obj , String key, JSONObject jsnchild) {
		try {
			obj.put(key, jsnchild);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 增加String内容
	 */
	public static void set(JSONObject obj , String key, String value) {
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 增加int内容
	 */
	public static void set(JSONObject obj , String key, int value) {
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 增加long内容
	 */
	public static void set(JSONObject obj , String key, long value) {
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 不空且不一样则设置
	 * @return true:设置成功
	 */
	public static boolean setIf(JSONObject obj , String key, Object value) {
		// Only an existing key is replaced: if obj lacks key, getObject returns null, nothing is
		// written and the result is false.
		boolean change = false;
		if(value!=null) {
			try {
				Object vold = getObject(obj, key);
				if(vold!=null && !vold.equals(value)) {
					obj.put(key, value);
					change = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return change;
	}
	
	/**
	 * 不空且不一样则设置
	 * @return true:设置成功
	 */
	public static boolean setIf(JSONObject obj , String key, JSONObject value) {
		return setIf(obj, key, (Object)value);
	}
	
	/**
	 * 不空且不一样则设置
	 * @return true:设置成功
	 */
	public static boolean setIf(JSONObject obj , String key, JSONArray value) {
		return setIf(obj, key, (Object)value);
	}
	
	/**
	 * 不空且不一样则设置
	 * @return true:设置成功
	 */
	public static boolean setIf(JSONObject obj , String key, String value) {
		return setIf(obj, key, (Object)value);
	}
	
	/**
	 * 不一样则设置
	 * @return true:设置成功
	 */
	public static boolean setIf(JSONObject obj , String key, int value) {
		// The int and long overloads box to Integer and Long, so setIf(obj, "n", 5L) over a parsed
		// Integer 5 counts as different and rewrites it.
		return setIf(obj, key, (Object)value);
	}
	
	/**
	 * 不一样则设置
	 * @return true:设置成功
	 */
	public static boolean setIf(JSONObject obj , String key, long value) {
		return setIf(obj, key, (Object)value);
	}
	
	/**
	 * 比较long值
	 * @return true: equal to
	 */
	public static boolean equal(JSONObject jsn, String key, long value) {
		// A missing key reads as 0, so asking whether it equals 0 returns true.
		long l = getLong(jsn, key, 0);
		if(l==value) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 比较long值
	 * @return true: equal to
	 */
	public static boolean equal(JSONObject jsn, String key, long value, long defValue) {
		long l = getLong(jsn, key, defValue);
		if(l==value) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 比较字符串
	 * @return true: equal to
	 */
	public static boolean equal(JSONObject jsn, String key, String value) {
		return equal(jsn, key, value, "");
	}

	/**
	 * 比较long值
	 * @return 0: equal to, 1:bigger ,otherwise:smaller
	 */
	public static int compare(JSONObject jsn, String key, long value, long defValue) {
		// Returns exactly -1 when the stored value is smaller; a missing key compares as defValue.
		long l = getLong(jsn, key, defValue);
		if(l>value) {
			return 1;
		} else if(l<value){
			return -1;
		} else {
			return 0;
		}
	}
	
	/**
	 * 比较long值
	 * @param jsn	新的json对象
	 * @param jsn1	旧的json对象
	 * @return 0: equal to, 1:bigger ,otherwise:smaller
	 */
	public static int compare(JSONObject jsn, JSONObject jsn1, String key, long defValue) {
		// Keys missing from either object take defValue, so two objects both lacking the key
		// compare as 0.
		long l0 = getLong(jsn, key, defValue);
		long l1 = getLong(jsn1, key, defValue);
		if(l0>l1) {
			return 1;
		} else if(l0<l1){
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * 比较字符串
	 * @return true: equal to
	 */
	public static boolean equal(JSONObject jsn, String key, String value, String defValue) {
		String s = getString(jsn, key, defValue);
		
		// s is null only when the key is absent and defValue is null; it then matches only a null
		// value.
		if(s==null && value==null) {
			return true;
		} else if(s==null || value==null) {
			return false;
		}
		
		return s.equals(value);
	}
	
	/**
	 * 比较Object值
	 */
	public static boolean equal(JSONObject jsn0, JSONObject jsn1, String key) {
		Object obj0 = getObject(jsn0, key);
		Object obj1 = getObject(jsn1, key);
		if(obj0==null && obj1==null) {
			return true;
		} else if (obj0==null || obj1==null) {
			return false;
		}
		return obj0.equals(obj1);
	}
	
	/**
	 * 一路下来拿字段～
	 */
	public static long getLong(JSONObject jsn, String[] keys, int defValue) {
		if(jsn != null) {
			// keys must be non-empty: an empty array skips this branch and the loop, then indexes
			// keys[-1] and throws ArrayIndexOutOfBoundsException.
			if(keys.length==1){
				return getLong(jsn, keys[0], defValue);
			} else {
				JSONObject obj = jsn;
				for(int i=0;i<keys.length-1;i++) {
					// A missing intermediate key yields null, and every later lookup on null
					// returns null, so the final read falls back to defValue. E.g. keys {"a","b"}
					// on {"a":{"b":7}} returns 7, and on {} returns defValue.
					obj = getJSONObject(obj, keys[i]);
				}
				return getLong(obj, keys[keys.length-1], defValue);
			}
		}
		return defValue;
	}
	
	/**
	 * 寻寻觅觅～
	 * <br>
	 * 找到就返界
	 * @param arr		集合
	 * @param json	数据
	 * @param key	比较项
	 * @return	找着了反回找到的JSN，要不就空
	 */
	public static JSONObject search(JSONArray arr, JSONObject json, String key) {
		try {
			// Linear scan returning the first element whose value under key equals json's; a
			// non-object element throws, and the catch ends the search with null.
			for(int i=0;i<arr.length();i++) {
				if(equal(arr.getJSONObject(i), json, key)) {
					return arr.getJSONObject(i);
				}
			}
		} catch (JSONException e) {	}
		return null;
	}
	
	public static boolean has(JSONObject json, String key) {
		if(json != null) {
			return json.has(key);
		}
		return false;
	}
}
