/*
 * Opens the app's SQLite database through a single shared helper, builds the schema for cached
 * categories, items, category–item links, key strings and cached files, and wraps the queries run
 * on it. Methods that return a Cursor hand ownership to the caller, who must close it, and give
 * null when the query throws. Methods that return a scalar close their own cursor. Most item and
 * category queries pass ResourceManager.getLang() as the second bind argument, so results follow
 * the current language. Key-string lookups in keys_cache feed the category and item queries by
 * turning a key path into a category id.
 */
package com.norlanix.manping.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.ResourceManager;
import com.norlanix.manping.util.StringHelper;

import java.io.File;

public class ManPingSQLiteOpenHelper extends SQLiteOpenHelper {

  public static final String DB_NAME = "manping.db";
  public static final int DB_VERSION = 2;

  /**
   * Created lazily by getInstance and reused afterwards, so the context passed on the first call
   * is the one the helper keeps.
   */
  private static ManPingSQLiteOpenHelper mInstance = null;

  private ManPingSQLiteOpenHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  public static ManPingSQLiteOpenHelper getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new ManPingSQLiteOpenHelper(context);
    }
    return mInstance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS category_data (  remote_id integer NOT NULL PRIMARY KEY UNIQUE,  parent_id integer NOT NULL default 0,  filter_id integer NOT NULL default 0,  type integer NOT NULL default 0,  key varchar(64) NOT NULL,  small_icon varchar,  sort_order integer,  flags integer,  small_icon_link varchar,  extend_command varchar,  last_modify integer)");
    db.execSQL("CREATE TABLE IF NOT EXISTS item_data (  remote_id integer NOT NULL PRIMARY KEY UNIQUE,  key varchar NOT NULL,  downcount integer NOT NULL DEFAULT 0,  hitcount integer,  filesize integer,  url varchar,  flags integer NOT NULL DEFAULT 0,  filters varchar,  small_icon_link varchar,  last_modify integer,  price integer)");
    db.execSQL("CREATE TABLE IF NOT EXISTS item_rel (  cid integer NOT NULL,  rid integer NOT NULL)");
    db.execSQL("CREATE TABLE IF NOT EXISTS image_infos (  _id integer NOT NULL PRIMARY KEY AUTOINCREMENT,  icon_type smallint NOT NULL DEFAULT 0,  rel_id integer,  icon_url varchar(255),  lang varchar,  title varchar(64),  summary text)");
    db.execSQL("CREATE TABLE IF NOT EXISTS item_exts (  _id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,  rel_id integer,  lang smallint NOT NULL DEFAULT 0,  usage_url varchar,  snapshots text,  comment text)");
    db.execSQL("CREATE TABLE IF NOT EXISTS keys_cache (  cid integer,  keystring varchar,  last_key varchar,  page_type integer)");
    db.execSQL("CREATE TABLE IF NOT EXISTS files_cache (  _id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,  rid integer NOT NULL DEFAULT 0,  type integer NOT NULL DEFAULT 0,  path varchar(255) NOT NULL,  name varchar(255) NOT NULL,  size integer NOT NULL DEFAULT 0,  last_access_time integer NOT NULL DEFAULT 0)");
    // The two views are created last, once all tables exist.
    db.execSQL(Columns.CategorysView.SQL.CREATE_VIEW);
    db.execSQL(Columns.ItemsView.SQL.CREATE_VIEW);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only the 1→2 upgrade is handled; any other version pair leaves the schema untouched.
    if (oldVersion == 1 && newVersion == 2) {
      // Each step has its own try so that one failing statement, for example adding a column that
      // already exists, does not stop the rest. The view is dropped before the column is added and
      // rebuilt after it, so it is created against the new table shape.
      try {
        db.execSQL("drop view items_view");
      } catch (Exception ex) {}
      try {
        db.execSQL("alter table item_data add column price integer default 0");
      } catch (Exception ex) {}
      try {
        db.execSQL(Columns.ItemsView.SQL.CREATE_VIEW);
      } catch (Exception ex) {}
      try {
        // The condition "where 1" matches every row, so all existing items get price 0.
        db.execSQL("update item_data set price=0 where 1");
      } catch (Exception ex) {}
    }
  }

  public static long currentTime() {
    // Whole seconds since the epoch, truncated: 12,345 ms gives 12.
    return System.currentTimeMillis() / 1000;
  }

  /**
   * Matches both the absolute path and the bare file name, the same pair saveCacheFile stores, and
   * returns column 0 (_id) of the first match. It returns 0 when nothing matches. A relative path
   * is first resolved against the working directory.
   */
  public long queryFileId(String filePath) {
    Cursor cursor = null;

    SQLiteDatabase db = getReadableDatabase();
    File f = new File(filePath);
    try {
      cursor = db.rawQuery(
          "SELECT * FROM files_cache WHERE path=? and name=?",
          new String[] { f.getAbsolutePath(), f.getName() });

      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        return id;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return 0;
  }

  public long saveCacheFile(String filePath) {
    return saveCacheFile(0, 0, filePath);
  }

  /**
   * Acts as an upsert keyed on the file's absolute path. If a row exists it is updated in place,
   * and the method returns 0 when that update touches no row. Otherwise a new row is inserted and
   * its row id is returned, which is -1 if the insert fails. A file missing on disk is recorded
   * with size 0.
   */
  public long saveCacheFile(int type, int rid, String filePath) {
    long id = queryFileId(filePath);

    SQLiteDatabase db = getWritableDatabase();
    File f = new File(filePath);
    long size = 0;
    if (f.exists()) {
      size = f.length();
    }

    ContentValues values = new ContentValues();
    values.put("path", f.getAbsolutePath());
    values.put("type", type);
    values.put("rid", rid);
    values.put("name", f.getName());
    values.put("size", size);
    // Written as the decimal text of the seconds value. SQLite's integer column affinity stores
    // numeric text like this as an integer.
    values.put("last_access_time", Long.toString(currentTime()));

    if (id > 0) {
      int count = db.update("files_cache", values, "_id=?", new String[] { String.valueOf(id) });
      if (count <= 0) {
        id = 0;
      }
    } else {
      id = db.insert("files_cache", null, values);
    }

    return id;
  }

  /**
   * Compares path to the argument exactly, with no absolute-path conversion. A relative path
   * therefore will not match rows saved by saveCacheFile. Returns null when no shared instance has
   * been created yet or when the query throws.
   */
  public Cursor queryCacheFiles(String filePath) {
    Cursor cursor = null;
    if (mInstance != null) {
      SQLiteDatabase db = mInstance.getReadableDatabase();
      try {
        cursor = db.rawQuery("SELECT * FROM files_cache WHERE path=?", new String[] { filePath });
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return cursor;
  }

  public Cursor queryCacheFiles(int type) {
    Cursor cursor = null;

    SQLiteDatabase db = getReadableDatabase();
    try {
      cursor = db.rawQuery(
          "SELECT * FROM files_cache WHERE type=?",
          new String[] { String.valueOf(type) });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return cursor;
  }

  public Cursor queryCacheFiles(int type, int id) {
    Cursor cursor = null;

    SQLiteDatabase db = getReadableDatabase();
    try {
      cursor = db.rawQuery(
          "SELECT * FROM files_cache WHERE type=? and rid=?",
          new String[] { String.valueOf(type), String.valueOf(id) });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return cursor;
  }

  public Cursor queryItems(String keystr) {
    long cid = queryKeyId(keystr);
    return queryItems(cid);
  }

  public Cursor queryItems(long cid) {
    return queryItems(cid, 0);
  }

  /**
   * Binds the category id and the current language. Any sortType other than 1 or 2 falls back to
   * the default SELECT_ITEMS order.
   */
  public Cursor queryItems(long cid, int sortType) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;
    try {
      String sql = Columns.ItemsView.SQL.SELECT_ITEMS;
      // 1: newest first, 2: most popular first
      if (sortType == 1) {
        sql = Columns.ItemsView.SQL.SELECT_ITEMS_BY_NEWEST;
      } else if (sortType == 2) {
        sql = Columns.ItemsView.SQL.SELECT_ITEMS_BY_POPULAR;
      }
      cursor = db.rawQuery(
          sql,
          new String[] { String.valueOf(cid), ResourceManager.getLang() });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return cursor;
  }

  /**
   * Rows tagged '*' are returned alongside those for the current language.
   */
  public Cursor queryItemInfos(long rid) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.rawQuery(
          "SELECT * FROM item_exts WHERE rel_id=? and (lang=? or lang='*')",
          new String[] { String.valueOf(rid), ResourceManager.getLang() });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return cursor;
  }

  /**
   * Maps the key to a category type through DataHelper, then lists the categories of that type.
   */
  public Cursor queryCategorys(String key) {
    int type = DataHelper.getType(key);
    return queryCategorys(type);
  }

  public Cursor queryCategorys(int type) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.rawQuery(
          Columns.CategorysView.SQL.SELECT_TYPE,
          new String[] { String.valueOf(type), ResourceManager.getLang() });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return cursor;
  }

  /**
   * An unknown key resolves to id 0 through queryKeyId.
   */
  public Cursor querySubCategorys(String keystr) {
    long id = queryKeyId(keystr);
    return querySubCategorys(id);
  }

  public Cursor querySubCategorys(long pid) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.rawQuery(
          Columns.CategorysView.SQL.SELECT_SUBLIST,
          new String[] { String.valueOf(pid), ResourceManager.getLang() });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return cursor;
  }

  /**
   * Matches either the full comma-joined key path or just its last segment. It returns column 0,
   * which is cid by the table's column order, from the first matching row. It returns 0 when
   * nothing matches or the query throws.
   */
  public long queryKeyId(String keystr) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor c = null;
    try {
      String sql = "SELECT * FROM keys_cache WHERE keystring=? or last_key=?";
      c = db.rawQuery(sql, new String[] { keystr, keystr });
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        return c.getLong(0);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return 0l;
  }

  /**
   * Column 1 is keystring, the full comma-joined path for that category id. Returns null when the
   * id is unknown.
   */
  public String queryKeyString(long id) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor c = null;
    try {
      c = db.rawQuery(
          "SELECT * FROM keys_cache WHERE cid=?",
          new String[] { String.valueOf(id) });

      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        String keystr = c.getString(1);
        return keystr;
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return null;
  }

  public Cursor queryKeyInfos(String keystr) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;
    try {
      String sql = "SELECT * FROM keys_cache WHERE keystring=? or last_key=?";
      cursor = db.rawQuery(sql, new String[] { keystr, keystr });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return cursor;
  }

  public Cursor queryKeyInfos(int cid) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;
    try {
      String sql = "SELECT * FROM keys_cache WHERE cid=?";
      cursor = db.rawQuery(sql, new String[] { String.valueOf(cid) });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return cursor;
  }

  /**
   * Records the key path that leads to category cid. With a parent, the parent's stored path gets
   * keystr appended: a parent path "a,b" and keystr "c" give keystring "a,b,c" and last_key "c".
   * Without a parent, type -1 stores keystr alone, and any other type prefixes
   * DataHelper.getType(type) and a comma. The return value is the update's affected-row count or
   * the insert's row id. It is 0 when an exception is swallowed.
   */
  public long saveKeyId(long pid, long cid, int type, String keystr, int pageType) {
    SQLiteDatabase db = getWritableDatabase();
    long rowId = 0;
    try {
      ContentValues values = new ContentValues();
      values.put("cid", cid);

      if (pid > 0) {
        String keys = queryKeyString(pid);
        if (keys != null) {
          keys += "," + keystr;
        } else {
          keys = keystr;
        }

        values.put("keystring", keys);
        values.put("last_key", keystr);
      } else {
        String keys;
        if (type == -1) {
          keys = keystr;
        } else {
          keys = DataHelper.getType(type) + "," + keystr;
        }

        values.put("keystring", keys);
        values.put("last_key", keystr);
      }

      // A negative pageType skips the column, so an update keeps the old page_type and an insert
      // leaves it NULL.
      if (pageType >= 0) {
        values.put("page_type", pageType);
      }

      if (checkExists("keys_cache", "cid=?", cid)) {
        rowId = db.update("keys_cache", values, "cid=?", new String[] { String.valueOf(cid) });
      } else {
        rowId = db.insert("keys_cache", null, values);
      }
    } catch (Exception ex) {}
    return rowId;
  }

  public boolean checkExists(String table, String selection, long id) {
    return checkExists(table, selection, new String[] { String.valueOf(id) });
  }

  /**
   * True when at least one row matches; the cursor is closed before returning.
   */
  public boolean checkExists(String table, String selection, String[] selectionArgs) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(table, null, selection, selectionArgs, null, null, null, null);
    boolean result = false;
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        result = true;
      }
      cursor.close();
    }
    return result;
  }

  public Cursor queryCids(int rid) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;
    try {
      String sql = "SELECT cid FROM item_rel WHERE rid=?";
      cursor = db.rawQuery(sql, new String[] { String.valueOf(rid) });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return cursor;
  }

  /**
   * A non-zero cid selects that category plus its direct children, matched on parent_id. A cid of
   * 0 selects every category of the given type. The ids are joined into one string by
   * StringHelper.idsFromCursor, and the method returns null if anything throws.
   */
  public String queryCids(int type, int cid) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;
    try {
      if (cid != 0) {
        cursor = db.rawQuery(
            "SELECT remote_id FROM category_data WHERE parent_id=? OR remote_id=?",
            new String[] { String.valueOf(cid), String.valueOf(cid) });
      } else {
        cursor = db.rawQuery("SELECT remote_id FROM category_data WHERE type=?", new String[] { String.valueOf(type) });
      }
      String cids = StringHelper.idsFromCursor(cursor);

      return cids;
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  /**
   * Splits the comma list, trims each id and binds it to its own placeholder. For example "3, 5"
   * becomes arguments ["3","5"] with "cid IN (?,?)". A null argument throws inside the try, so the
   * method returns null.
   */
  public String queryRids(String cids) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;
    try {
      String[] args = cids.split(",");
      StringBuilder marks = new StringBuilder();
      for (int i = 0; i < args.length; i++) {
        args[i] = args[i].trim();
        marks.append(i == 0 ? "?" : ",?");
      }
      String sql = "SELECT rid FROM item_rel WHERE cid IN (" + marks + ")";
      cursor = db.rawQuery(sql, args);
      String ids = StringHelper.idsFromCursor(cursor);
      return ids;
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  public void deleteItemExts(String rids) {

  }

  /**
   * Returns the single category row for this id, with text for the current language.
   */
  public Cursor queryCategory(int cid) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.rawQuery(
          Columns.CategorysView.SQL.SELECT_ID,
          new String[] { String.valueOf(cid), ResourceManager.getLang() });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return cursor;
  }

  /**
   * Returns the item row with this remote id, filtered to the current language.
   */
  public Cursor queryItem(long rid) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.rawQuery(
          Columns.ItemsView.SQL.SELECT_ID,
          new String[] { String.valueOf(rid), ResourceManager.getLang() });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return cursor;
  }

}
