/*
 * Reads int, long and String values from an Android Cursor, returning a caller-chosen default
 * instead of throwing. Each column-name overload resolves the column index with getColumnIndex and
 * hands off to the matching position overload, which holds the only try/catch, so every variant
 * falls back the same way.
 */
package com.norlanix.manping.database;

import android.database.Cursor;

public class DbUtils {

  public static int getInt(final Cursor cursor, final int position) {
    return getInt(cursor, position, 0);
  }

  /**
   * Any exception from the cursor read, such as a bad index or a cursor not on a row, is swallowed
   * and defValue comes back, so a caller cannot tell a failed read from a stored value equal to
   * the default.
   */
  public static int getInt(final Cursor cursor, final int position, final int defValue) {
    int value = defValue;
    try {
      value = cursor.getInt(position);
    } catch (Exception e) {}
    return value;
  }

  public static int getInt(final Cursor cursor, final String columnName) {
    return getInt(cursor, columnName, 0);
  }

  /**
   * If the column is absent, getColumnIndex gives -1, and a read that throws on that index yields
   * defValue.
   */
  public static int getInt(final Cursor cursor, final String columnName, final int defValue) {
    int columnIndex = cursor.getColumnIndex(columnName);
    return getInt(cursor, columnIndex, defValue);
  }

  public static long getLong(final Cursor cursor, final int position) {
    return getLong(cursor, position, 0);
  }

  public static long getLong(final Cursor cursor, final int position, final long defValue) {
    long value = defValue;
    try {
      value = cursor.getLong(position);
    } catch (Exception e) {}
    return value;
  }

  /**
   * Falls back to 0 on a failed read, like the int overload.
   */
  public static long getLong(final Cursor cursor, final String columnName) {
    int columnIndex = cursor.getColumnIndex(columnName);
    return getLong(cursor, columnIndex);
  }

  public static long getLong(final Cursor cursor, final String columnName, final long defValue) {
    int columnIndex = cursor.getColumnIndex(columnName);
    return getLong(cursor, columnIndex, defValue);
  }

  /**
   * Defaults to null, so callers must handle a null result.
   */
  public static String getString(final Cursor cursor, final int position) {
    return getString(cursor, position, null);
  }

  public static String getString(final Cursor cursor, final int position, final String defValue) {
    String value = defValue;
    try {
      value = cursor.getString(position);
    } catch (Exception e) {}
    return value;
  }

  public static String getString(final Cursor cursor, final String columnName) {
    int columnIndex = cursor.getColumnIndex(columnName);
    return getString(cursor, columnIndex);
  }

  public static String getString(final Cursor cursor, final String columnName, final String defValue) {
    int columnIndex = cursor.getColumnIndex(columnName);
    return getString(cursor, columnIndex, defValue);
  }

}
