/*
 * Exposes the app's local database of categories, items, item details, image records, keyword
 * cache and cached files as a content provider. Static helpers build the URIs that callers pass
 * in. The synchronized query, insert, update and delete methods match each URI against URI_MATCHER
 * and hand the resulting code to private handlers or to the ManPingSQLiteOpenHelper that onCreate
 * obtains, so onCreate must run first. Writes that span several tables run in one transaction, and
 * returning early before setTransactionSuccessful rolls all of them back. Deletes by category
 * resolve related ids into comma-separated lists and clear each dependent table before the
 * category rows.
 */
package com.norlanix.manping.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.util.CommonUtils;

import java.util.List;

public class ManPingProvider extends ContentProvider {

    // authority
    public static final String AUTHORITY = "com.norlanix.manping.database.ManPingProvider";

    private static final String DB_NAME = "manping.db";

    /**
     * Each constant is the first path segment of a URI, and several serve more than one operation:
     * category alone is an insert target, while category/<id> addresses one row for query, update
     * and delete.
     */
    private static final String PATH_KEY_CATEGORY = "category";                 // 插入&修改category信息
    private static final String PATH_KEY_ITEM_LIST = "items";                   // 根据cid 删除Item/获取Items
    private static final String PATH_KEY_ITEM_LIST_TYPE = "items_type";
    private static final String PATH_KEY_CATEGORY_LIST = "categorys";           // 获取子类型列表
    private static final String PATH_KEY_KEY_INFOS = "keys";                    // 获取key list by key
    private static final String PATH_KEY_KEY_INFOS_ID = "keys_id";              // 获取key list by cid
    private static final String PATH_KEY_CATEGORY_BY_TYPE = "type";             // 根据type获取/删除Category
    private static final String PATH_KEY_ITEM_DETAIL = "item_detail";
    private static final String PATH_KEY_ITEM_REL = "item_rel";                 // 根据item rid获取cids
    private static final String PATH_KEY_ITEM = "item";                         // 插入&修改item
    private static final String PATH_KEY_FILE_CACHE = "files_cache";
    private static final String PATH_KEY_FILE_TYPE = "files_type";
    private static final String PATH_KEY_FILE_RID = "rel_id";
    private static final String PATH_KEY_CLEAR = "clear";

    /**
     * These are the codes URI_MATCHER.match returns. They must stay distinct because the switch
     * statements in query, insert, update, delete and getType branch on them.
     */
    private static final int CATEGORY_TYPE = 1;
    private static final int CATEGORY_SUB_IDS = 2;
    private static final int ITEM_IDS = 3;
    private static final int KEY_INFOS = 4;
    private static final int CATEGORY_ADD = 5;
    private static final int ITEM_ADD = 6;
    private static final int ITEMDETAIL_ADD = 7;
    private static final int ONE_CATEGORY = 8;
    private static final int ONE_ITEM = 9;
    private static final int ITEM_DETAIL = 10;
    private static final int KEY_INFOS_ID = 11;
    private static final int ITEM_REL = 12;
    private static final int FILES_CACHE = 13;
    private static final int FILES_BY_TYPE = 14;
    private static final int FILES_BY_TYPE_ID = 15;
    private static final int CLEAR_DB = 16;
    private static final int ITEMS_DEL_ONLY_TYPE = 17;

    /**
     * These aliases reuse existing codes so that delete reads by intent: items/<cid> deletes a
     * category's items, and type/<type> deletes categories of that type.
     */
    private static final int ITEMS_DEL_ONLY = ITEM_IDS;
    private static final int CATEGORY_TYPE_DEL = CATEGORY_TYPE;

    /**
     * add category url
     */
    public static final Uri URI_ADD_CATEGORY = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_CATEGORY);
    /**
     * add item url
     */
    public static final Uri URI_ADD_ITEM = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_ITEM);
    public static final Uri URI_ADD_ITEM_DETAIL = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_ITEM_DETAIL);
    public static final Uri URI_ADD_FILE = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_FILE_CACHE);
    public static final Uri URI_GET_FILE_BY_TYPE = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_FILE_TYPE);
    /**
     * This holds the same value as URI_GET_FILE_BY_TYPE. A URI with a rel id segment comes from
     * getQueryFilesUri(type, rid) instead.
     */
    public static final Uri URI_GET_FILE_BY_TYPE_ID = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_FILE_TYPE);
    /**
     * delete category url
     */
    public static final Uri URI_DEL_CATEGORY = URI_ADD_CATEGORY;
    /**
     * The delete URIs reuse bare paths. delete acts only once a numeric id is appended, for
     * example through getItemUri, because a bare path matches an insert code or nothing at all.
     */
    public static final Uri URI_DEL_ITEM = URI_ADD_ITEM;
    public static final Uri URI_DEL_ITEMS = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_ITEM_LIST);
    /**
     * This matches CLEAR_DB, which drops and recreates every table in clearDb.
     */
    public static final Uri URI_CLEAR_ALL = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_CLEAR);
    /**
     * get category url
     */
    public static final Uri URI_GET_CATEGORY = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_CATEGORY);
    public static final Uri URI_GET_CATEGORYS_BY_ID = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_CATEGORY_LIST);
    /**
     * get item url
     */
    public static final Uri URI_GET_ITEM = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_ITEM);
    public static final Uri URI_GET_ITEMS_BY_ID = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_ITEM_LIST);
    public static final Uri URI_GET_CATEGORYS_BY_TYPE = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_CATEGORY_BY_TYPE);
    public static final Uri URI_GET_KEYINFOS_BY_KEY = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_KEY_INFOS);
    public static final Uri URI_GET_KEYINFOS_BY_ID = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_KEY_INFOS_ID);
    public static final Uri URI_GET_ITEM_DETAIL = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_ITEM_DETAIL);
    public static final Uri URI_GET_ITEM_REL = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_ITEM_REL);

    /**
     * Passing rid 0 gives files_type/<type>, which query handles as FILES_BY_TYPE.
     */
    public static Uri getQueryFilesUri(int type) {
        return getQueryFilesUri(type, 0);
    }

    /**
     * An rid of 0 means no rel id filter. For example, (3, 0) gives files_type/3, and (3, 12)
     * gives files_type/3/rel_id/12, which query splits back into type 3 and rid 12.
     */
    public static Uri getQueryFilesUri(int type, int rid) {
        return rid == 0 ?
                Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_FILE_TYPE + "/" + type) :
                Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_FILE_TYPE + "/" + type + "/" + PATH_KEY_FILE_RID + "/" + rid);
    }

    /**
     * An id of 0 selects every category of a type through type/<type>. Any other id addresses one
     * category through category/<id>, and type is then ignored. For example, (2, 0) gives type/2
     * and (2, 7) gives category/7.
     */
    public static Uri getCategoryUri(int type, int id) {
        return id == 0 ?
                Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_CATEGORY_BY_TYPE + "/" + type) :
                Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_CATEGORY + "/" + id);
    }

    /**
     * This gives item/<id>, which matches ONE_ITEM in query, update and delete.
     */
    public static Uri getItemUri(int id) {
        return Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_ITEM + "/" + id);
    }

    /**
     * A cid of 0 gives items_type/<type>. Any other cid gives items/<cid>, which delete routes to
     * deleteItemsByCid.
     */
    public static Uri getDeleteItemsUri(int type, int cid) {
        return cid == 0 ?
                Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_ITEM_LIST_TYPE + "/" + type) :
                Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_ITEM_LIST + "/" + cid);
    }

    /**
     * With NO_MATCH, any unregistered URI returns -1. No switch below has a case for -1, so the
     * operation returns null or 0.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // These bare paths carry no id and serve as insert targets.
        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_CATEGORY, CATEGORY_ADD);
        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_ITEM, ITEM_ADD);
        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_ITEM_DETAIL, ITEMDETAIL_ADD);

        // The # wildcard matches only a numeric segment, so a non-numeric id produces no match.
        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_CATEGORY + "/#", ONE_CATEGORY);
        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_ITEM + "/#", ONE_ITEM);

        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_CATEGORY_BY_TYPE + "/#", CATEGORY_TYPE);
        // The * wildcard matches any text, so a keyword string can be the last segment.
        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_KEY_INFOS + "/*", KEY_INFOS);
        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_KEY_INFOS_ID + "/#", KEY_INFOS_ID);

        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_CATEGORY_LIST + "/#", CATEGORY_SUB_IDS);
        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_ITEM_LIST + "/#", ITEM_IDS);
        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_ITEM_DETAIL + "/#", ITEM_DETAIL);
        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_ITEM_REL + "/#", ITEM_REL);

        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_FILE_CACHE, FILES_CACHE);
        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_FILE_TYPE + "/#", FILES_BY_TYPE);
        // This two-level pattern is files_type/<type>/rel_id/<rid>. query reads both numbers by
        // looking up each segment's name.
        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_FILE_TYPE + "/#" + "/" + PATH_KEY_FILE_RID + "/#", FILES_BY_TYPE_ID);

        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_CLEAR, CLEAR_DB);

        URI_MATCHER.addURI(AUTHORITY, PATH_KEY_ITEM_LIST_TYPE + "/#", ITEMS_DEL_ONLY_TYPE);
    }

    /**
     * onCreate sets this helper. Every read and write goes through it or through the database it
     * opens.
     */
    private ManPingSQLiteOpenHelper mDbHelper;

    /**
     * 删除
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int ret = 0;
        // The last path segment carries the numeric argument, which CommonUtils.toInt parses.
        // Codes this switch does not list return 0.
        final int match = URI_MATCHER.match(uri);

        int type = 0;
        String paramValue = uri.getLastPathSegment();
        switch (match) {
            // This removes every category of the given type, together with its items, images,
            // relations and keyword cache rows.
            case CATEGORY_TYPE_DEL:     // delete category by type
                type = CommonUtils.toInt(paramValue);
                ret = deleteCategorysByType(type);
                break;
            case ONE_CATEGORY:          // delete category by id
                type = CommonUtils.toInt(paramValue);
                ret = deleteCategorysById(type);
                break;
            case ONE_ITEM:
                type = CommonUtils.toInt(paramValue);
                ret = deleteItemsById(type);
                break;
            // For items/<cid>, this removes the category's items and their relations but keeps the
            // category itself.
            case ITEMS_DEL_ONLY:        // delete items
                type = CommonUtils.toInt(paramValue);
                ret = deleteItemsByCid(type);
                break;
            case CLEAR_DB:              // 清空数据库
                ret = clearDb();
                break;
        }

        return ret;
    }

    /**
     * 清空数据库
     */
    private int clearDb() {
        // Each table is dropped and recreated inside one transaction. SQLite DDL is transactional,
        // so an exception restores the previous tables and rows.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try {
            db.beginTransaction();

            // DROP TABLE without IF EXISTS throws when a table is absent. That lands in the catch
            // block and rolls back the whole reset.
            db.execSQL("DROP TABLE category_data");
            db.execSQL("CREATE TABLE IF NOT EXISTS category_data (  remote_id integer NOT NULL PRIMARY KEY UNIQUE,  parent_id integer NOT NULL default 0,  filter_id integer NOT NULL default 0,  type integer NOT NULL default 0,  key varchar(64) NOT NULL,  small_icon varchar,  sort_order integer,  flags integer,  small_icon_link varchar,  extend_command varchar,  last_modify integer)");

            db.execSQL("DROP TABLE item_data");
            db.execSQL("CREATE TABLE IF NOT EXISTS item_data (  remote_id integer NOT NULL PRIMARY KEY UNIQUE,  key varchar NOT NULL,  downcount integer NOT NULL DEFAULT 0,  hitcount integer,  filesize integer,  url varchar,  flags integer NOT NULL DEFAULT 0,  filters varchar,  small_icon_link varchar,  last_modify integer,  price integer)");

            db.execSQL("DROP TABLE image_infos");
            db.execSQL("CREATE TABLE IF NOT EXISTS image_infos (  _id integer NOT NULL PRIMARY KEY AUTOINCREMENT,  icon_type smallint NOT NULL DEFAULT 0,  rel_id integer,  icon_url varchar(255),  lang varchar,  title varchar(64),  summary text)");

            db.execSQL("DROP TABLE item_exts");
            db.execSQL("CREATE TABLE IF NOT EXISTS item_exts (  _id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,  rel_id integer,  lang smallint NOT NULL DEFAULT 0,  usage_url varchar,  snapshots text,  comment text)");

            db.execSQL("DROP TABLE item_rel");
            db.execSQL("CREATE TABLE IF NOT EXISTS item_rel (  cid integer NOT NULL,  rid integer NOT NULL)");

            db.execSQL("DROP TABLE keys_cache");
            db.execSQL("CREATE TABLE IF NOT EXISTS keys_cache (  cid integer,  keystring varchar,  last_key varchar,  page_type integer)");

            db.execSQL("DROP TABLE files_cache");
            db.execSQL("CREATE TABLE IF NOT EXISTS files_cache (  _id integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,  rid integer NOT NULL DEFAULT 0,  type integer NOT NULL DEFAULT 0,  path varchar(255) NOT NULL,  name varchar(255) NOT NULL,  size integer NOT NULL DEFAULT 0,  last_access_time integer NOT NULL DEFAULT 0)");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Returning here still runs the finally block, which ends the transaction without
            // success so the drops are undone.
            return 0;
        } finally {
            db.endTransaction();
        }

        return 0;
    }

    /**
     * 根据类型删除应用
     */
    private int deleteCategorysByType(int value) {
        // Passing id 0 leaves queryCids to resolve the category ids from the type alone.
        return deleteCategorysAndItems(value, 0);
    }

    private int deleteItemsById(int value) {
        return 0;
    }

    /**
     * 根据id 删除 category
     */
    private int deleteCategorysById(int value) {
        // This passes -1 in the type slot along with the id, and deleteCategorysAndItems hands
        // both to queryCids.
        return deleteCategorysAndItems(-1, value);
    }

    /**
     * 根据cid 删除 item
     */
    private int deleteItemsByCid(int value) {
        // The arguments match deleteCategorysById, but deleteItems stops before category rows and
        // the keyword cache, so those remain.
        return deleteItems(-1, value);
    }

    /**
     * 根据类型或category id 删除应用
     */
    private int deleteCategorysAndItems(int type, int id) {
        // Both cid and rid are spliced into IN (%s) clauses, so they must be comma-separated
        // numeric lists such as "4,9,12".
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int ret = 0;

        String cid = mDbHelper.queryCids(type, id);
        // If queryCids finds nothing, the given id alone is used. For example, id 42 gives "42",
        // and a type-only call (id 0) gives "0".
        if (cid == null) {
            // 可能删除的是最末级了
            cid = String.valueOf(id);
        }

        // This fetches the item ids linked to those categories. A null result means none, and the
        // item tables are then skipped.
        String rid = mDbHelper.queryRids(cid);  // it may contains sub item
        try {
            db.beginTransaction();

            // Item-side rows go first: details, then item images (icon_type 1), then the item
            // rows.
            if (rid != null) {
                ret += deleteItemExts(db, rid);
                ret += deleteImageInfos(db, rid, 1);
                ret += deleteItemData(db, rid);
            }
            // Category-side rows follow: relations, category images (icon_type 0), categories and
            // keyword cache. ret adds up rows from every table. For example, one category with two
            // items, each with one detail and one image, plus one category image, two relations
            // and one key row gives 2+2+2+2+1+1+1 = 11.
            ret += deleteItemRels(db, cid);
            ret += deleteImageInfos(db, cid, 0);
            ret += deleteItemCategory(db, cid);
            ret += deleteKeyCache(db, cid);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any SQL error returns 0. Because setTransactionSuccessful was skipped, the finally
            // block rolls back every deletion made so far.
            return 0;
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * 根据类型或category id 删除Item
     */
    private int deleteItems(int type, int id) {
        // This uses the same lookup as deleteCategorysAndItems but stops after the relation rows,
        // leaving categories, their images and the keyword cache in place.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int ret = 0;

        String cid = mDbHelper.queryCids(type, id);
        if (cid == null) {
            // 可能删除的是最末级了
            cid = String.valueOf(id);
        }

        String rid = mDbHelper.queryRids(cid);  // it may contains sub item
        try {
            db.beginTransaction();

            if (rid != null) {
                ret += deleteItemExts(db, rid);
                ret += deleteImageInfos(db, rid, 1);
                ret += deleteItemData(db, rid);
            }
            ret += deleteItemRels(db, cid);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            return 0;
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * 删除关键词缓存
     */
    private int deleteKeyCache(SQLiteDatabase db, String cid) {
        // The cid list is formatted straight into the clause, with no selection args.
        String where = String.format("cid IN (%s)", cid);
        return db.delete("keys_cache", where, null);
    }

    /**
     * 删除ItemCategory
     */
    private int deleteItemCategory(SQLiteDatabase db, String cid) {
        String where = String.format("remote_id IN (%s)", cid);
        return db.delete("category_data", where, null);
    }

    /**
     * 删除Item信息
     */
    private int deleteItemData(SQLiteDatabase db, String rid) {
        String where = String.format("remote_id IN (%s)", rid);
        return db.delete("item_data", where, null);
    }

    /**
     * 删除图片信息
     */
    private int deleteImageInfos(SQLiteDatabase db, String rid, int type) {
        // Columns.ImageInfos.SQL.FORMAT_WHERE_IDS receives the id list and an icon_type.
        // insertItem stores 1 for item images and insertCategory stores 0 for category images, so
        // the type keeps one kind from deleting the other.
        String where = String.format(Columns.ImageInfos.SQL.FORMAT_WHERE_IDS, rid, type);
        return db.delete("image_infos", where, null);
    }

    /**
     * 删除Item详情
     */
    private int deleteItemExts(SQLiteDatabase db, String rid) {
        // item_exts rows link to items through rel_id rather than remote_id.
        String where = String.format("rel_id IN (%s)", rid);
        return db.delete("item_exts", where, null);
    }

    /**
     * 删除Item与Category关联
     */
    private int deleteItemRels(SQLiteDatabase db, String cid) {
        String where = String.format("cid IN (%s)", cid);
        return db.delete("item_rel", where, null);
    }

    @Override
    public String getType(Uri uri) {
        String type = null;

        // getType returns a MIME type only for the codes listed here. Every other match, including
        // the insert targets and file queries by type, gets null.
        final int uri_type = URI_MATCHER.match(uri);

        switch (uri_type) {
            case CATEGORY_TYPE:
            case CATEGORY_SUB_IDS:
                type = "vnd.android.cursor.dir/category_list";
                break;
            case KEY_INFOS:
                type = "vnd.android.cursor.dir/keycache";
                break;
            case ONE_CATEGORY:
                type = "vnd.android.cursor.dir/category";
                break;
            case ONE_ITEM:
                type = "vnd.android.cursor.dir/item";
                break;
            case ITEM_REL:
                type = "vnd.android.cursor.dir/item_rel";
                break;
            case ITEM_IDS:
                type = "vnd.android.cursor.dir/item_list";
                break;
            case ITEM_DETAIL:
                type = "vnd.android.cursor.dir/item_exts";
                break;
            case FILES_CACHE:
                type = "vnd.android.cursor.dir/files_cache";
                break;
        }
        return type;
    }

    /**
     * 插入
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri item = null;
        // Each handler returns the new row's URI, or null on failure. A URI with no matching case
        // also gets null.
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case CATEGORY_ADD:
                item = insertCategory(values);
                break;
            case ITEM_ADD:
                item = insertItem(values);
                break;
            case ITEMDETAIL_ADD:
                item = insertItemDetail(values);
                break;
            case FILES_CACHE:
                item = insertFile(values);
                break;
        }

        return item;
    }

    @Override
    public boolean onCreate() {
        // onCreate reports success only when getInstance supplied a helper.
        mDbHelper = ManPingSQLiteOpenHelper.getInstance(getContext());
        return mDbHelper != null;
    }

    /**
     * 查询
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        // Most cases parse the last segment and call a dedicated helper query, ignoring
        // projection, selection and sortOrder. Only FILES_CACHE passes those on to a direct table
        // query.
        int match = URI_MATCHER.match(uri);
        switch (match) {
            case CATEGORY_TYPE:
                int type = CommonUtils.toInt(uri.getLastPathSegment());
                cursor = mDbHelper.queryCategorys(type);
                break;
            case KEY_INFOS:
                // The key stays as text, because the * pattern accepts any segment.
                String key = uri.getLastPathSegment();
                cursor = mDbHelper.queryKeyInfos(key);
                break;
            case KEY_INFOS_ID:
                int key_id = CommonUtils.toInt(uri.getLastPathSegment());
                cursor = mDbHelper.queryKeyInfos(key_id);
                break;
            case CATEGORY_SUB_IDS:
                long pid = CommonUtils.toLong(uri.getLastPathSegment());
                cursor = mDbHelper.querySubCategorys(pid);
                break;
            case ONE_CATEGORY:
                int cid = CommonUtils.toInt(uri.getLastPathSegment());
                cursor = mDbHelper.queryCategory(cid);
                break;
            case ONE_ITEM:
                long rid = CommonUtils.toLong(uri.getLastPathSegment());
                cursor = mDbHelper.queryItem(rid);
                break;
            case ITEM_REL:
                int item_rid = CommonUtils.toInt(uri.getLastPathSegment());
                cursor = mDbHelper.queryCids(item_rid);
                break;
            case ITEM_IDS:
                long owner_id = CommonUtils.toLong(uri.getLastPathSegment());
                cursor = mDbHelper.queryItems(owner_id);
                break;
            case ITEM_DETAIL:
                long rel_id = CommonUtils.toLong(uri.getLastPathSegment());
                cursor = mDbHelper.queryItemInfos(rel_id);
                break;
            case FILES_CACHE:
                // The caller's projection, selection, args and order apply directly to
                // files_cache. This read uses the writable database.
                cursor = mDbHelper.getWritableDatabase().query("files_cache", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FILES_BY_TYPE:
                int files_type = CommonUtils.toInt(uri.getLastPathSegment());
                cursor = mDbHelper.queryCacheFiles(files_type);
                break;
            case FILES_BY_TYPE_ID:
                // The segments come in name/value pairs. For files_type/3/rel_id/12, the loop
                // reads files_type then 3, and rel_id then 12, giving f_type 3 and f_rid 12.
                List<String> paths = uri.getPathSegments();
                int f_type = 0;
                int f_rid = 0;
                for (int i = 0; i < paths.size(); i+=2) {
                    if (paths.get(i).equals(PATH_KEY_FILE_TYPE)) {
                        f_type = CommonUtils.toInt(paths.get(i+1));
                    } else if (paths.get(i).equals(PATH_KEY_FILE_RID)) {
                        f_rid = CommonUtils.toInt(paths.get(i+1));
                    }
                }

                cursor = mDbHelper.queryCacheFiles(f_type, f_rid);
                break;
        }

        return cursor;
    }

    /**
     * 更新
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
        // parseId runs before matching and reads the last segment as a number. A non-numeric last
        // segment makes it throw even when the URI would match no case.
        long id = ContentUris.parseId(uri);
        int count = 0;
        int match = URI_MATCHER.match(uri);
        // Only single-category, single-item and item-detail URIs are updated. Any other URI
        // returns 0.
        switch (match) {
            case ONE_CATEGORY:
                count = updateCategory(id, values);
                break;
            case ONE_ITEM:
                count = updateItem(id, values);
                break;
            case ITEM_DETAIL:
                count = updateItemDetail(id, values);
                break;
        }
        return count;
    }

    private int updateItemDetail(long id, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The match is by rel_id alone, so every language row of that item receives the same
        // values.
        return db.update("item_exts", values, "rel_id=?", new String[]{String.valueOf(id)});
    }

    private int updateItem(long id, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return db.update("item_data", values, "remote_id=?", new String[]{String.valueOf(id)});
    }

    private int updateCategory(long id, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return db.update("category_data", values, "remote_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * This upserts the category row and its image row, then records its key through the helper,
     * all in one transaction. It returns category/<remote_id>, or null on failure.
     */
    private Uri insertCategory(ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        long ret = 0;
        long pid = 0;
        // parent_key takes precedence over parent_id. queryKeyId resolves the key to an id, which
        // is written back into values so the copied row carries it. With neither key present,
        // parent_id defaults to 0.
        if (values.containsKey("parent_key")) {
            // 通过父类 parent key 查询应用上级ID
            pid = mDbHelper.queryKeyId(values.getAsString("parent_key"));
            values.put("parent_id", pid);
        } else if (values.containsKey("parent_id")) {
            // pid is kept for saveKeyId further down.
            pid = values.getAsLong("parent_id");
        } else {
            values.put("parent_id", 0);
        }

        // getAsLong returns null for a missing key, so a missing remote_id throws on unboxing
        // before any write. Ids of 0 or below are refused.
        long id = values.getAsLong("remote_id");
        if (id <= 0) {
            return null;
        }


        boolean failed = false;
        db.beginTransaction();
        try {
            // 保存category信息
            if (!failed) {
                ContentValues cvs = Columns.copy(values, Columns.Category.class);
                // An existing remote_id is updated rather than inserted, so repeating the same
                // insert replaces the row instead of hitting the primary key constraint.
                if (mDbHelper.checkExists("category_data", "remote_id=?", id)) {
                    ret = db.update("category_data", cvs, "remote_id=?", new String[]{String.valueOf(id)});
                    // update returns the number of rows changed, and insert returns the new rowid
                    // or -1. Either way, 0 or less counts as failure.
                    failed = ret <= 0;
                } else {
                    ret = db.insert("category_data", null, cvs);
                    failed = ret <= 0;
                }
            }

            // 保存category图片信息
            if (!failed) {
                ContentValues cvs = Columns.copy(values, Columns.ImageInfos.class);
                cvs.put("rel_id", Long.valueOf(id));
                cvs.put("icon_type", 0);
                String whereValue = cvs.getAsString("lang");
                // Category images are unique per rel_id, lang and icon_type 0, so each language
                // keeps its own image row.
                if (mDbHelper.checkExists("image_infos", "rel_id=? and lang=? and icon_type=0", new String[]{String.valueOf(id), whereValue})) {
                    ret = db.update("image_infos", cvs, "rel_id=? and lang=? and icon_type=0", new String[]{String.valueOf(id), whereValue});
                    failed = ret <= 0;
                } else {
                    ret = db.insert("image_infos", null, cvs);
                    failed = ret <= 0;
                }
            }

            // Returning here skips setTransactionSuccessful, so endTransaction rolls back the
            // category write as well.
            if (failed) {
                return null;
            }

            // 保存关键字
            int page_type = -1;
            if(values.containsKey("flags")){
                // page_type stays -1 unless flags are present, in which case ItemBase.getPageType
                // derives it from the flags.
                page_type = ItemBase.getPageType(values.getAsInteger("flags"));
            }

            // 保存 key id - type 对应关系(缓存)
            int cType = -1;
            if(values.containsKey("type")){
                cType = values.getAsInteger("type");
            }
            // This records the parent id, own id, type, key and page type. A result of 0 or less
            // aborts, and this transaction's writes are rolled back.
            ret = mDbHelper.saveKeyId(pid, id, cType, values.getAsString("key"), page_type);
            if (ret <= 0) {
                return null;
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The returned URI matches ONE_CATEGORY, so callers can pass it straight to query, update
        // or delete.
        return Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_CATEGORY + "/" + id);
    }

    private Uri insertItem(ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        boolean failed = false;

        long ret = 0;

        // rid and cid must both be present and above 0. A missing key throws on unboxing, and a
        // value of 0 or less returns null before any write.
        long rid = values.getAsLong("rid");
        long cid = values.getAsLong("cid");
        if (rid <= 0 || cid <= 0) {
            return null;
        }

        db.beginTransaction();
        try {
            // 保存 item 信息
            if (!failed) {
                ContentValues cvs = Columns.copy(values, Columns.Item.class);
                // The item row, the item image (icon_type 1) and the category link are written in
                // that order, and each step runs only if the previous one succeeded.
                if (mDbHelper.checkExists("item_data", "remote_id=?", rid)) {
                    ret = db.update("item_data", cvs, "remote_id=?", new String[]{String.valueOf(rid)});
                    failed = ret <= 0;
                } else {
                    ret = db.insert("item_data", null, cvs);
                    failed = ret <= 0;
                }
            }

            // 保存 item图片信息
            if (!failed) {
                ContentValues cvs = Columns.copy(values, Columns.ImageInfos.class);
                cvs.put("rel_id", Long.valueOf(rid));
                cvs.put("icon_type", 1);
                String lang = cvs.getAsString("lang");
                if (mDbHelper.checkExists("image_infos", "rel_id=? and lang=? and icon_type=1", new String[]{String.valueOf(rid), lang})) {
                    ret = db.update("image_infos", cvs, "rel_id=? and lang=? and icon_type=1", new String[]{String.valueOf(rid), lang});
                    failed = ret <= 0;
                } else {
                    ret = db.insert("image_infos", null, cvs);
                    failed = ret <= 0;
                }
            }

            // 保存 item 与 category 对应关系
            if (!failed) {
                ContentValues cvs = Columns.copy(values, Columns.ItemRel.class);
                // The link is inserted only when the (cid, rid) pair is new. Re-adding an item to
                // the same category leaves failed false and still commits.
                if (!mDbHelper.checkExists("item_rel", "cid=? and rid=?", new String[]{String.valueOf(cid), String.valueOf(rid)})) {
                    ret = db.insert("item_rel", null, cvs);
                    failed = ret <= 0;
                }
            }

            if (failed) {
                return null;
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_ITEM + "/" + rid);
    }

    private Uri insertItemDetail(ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        boolean failed = false;

        long ret = 0;

        // rel_id must be present, or unboxing throws. Detail rows are keyed by rel_id and lang, so
        // each item has at most one detail row per language, updated in place when one exists.
        long rid = values.getAsLong("rel_id");

        db.beginTransaction();
        try {
            // 保存 item 详情
            if (!failed) {
                ContentValues cvs = Columns.copy(values, Columns.ItemExts.class);
                String lang = cvs.getAsString("lang");
                if (mDbHelper.checkExists("item_exts", "rel_id=? and lang=?", new String[]{String.valueOf(rid), lang})) {
                    ret = db.update("item_exts", cvs, "rel_id=? and lang=?", new String[]{String.valueOf(rid), lang});
                    failed = ret <= 0;
                } else {
                    ret = db.insert("item_exts", null, cvs);
                    failed = ret <= 0;
                }
            }

            if (failed) {
                return null;
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // This returns item_detail/<rel_id>, which query and update match as ITEM_DETAIL.
        return Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_ITEM_DETAIL + "/" + rid);
    }

    private Uri insertFile(ContentValues values) {
        Uri uri = null;

        // A missing type or rid defaults to 0. A missing path saves nothing and returns null.
        int type = values.containsKey("type") ? values.getAsInteger("type") : 0;
        int rid = values.containsKey("rid") ? values.getAsInteger("rid") : 0;
        String path = values.containsKey("path") ? values.getAsString("path") : null;

        if (path != null) {
            // The id from saveCacheFile becomes the last segment of the result. For example, id 5
            // gives files_cache/5.
            long id = mDbHelper.saveCacheFile(type, rid, path);
            uri = Uri.parse("content://" + AUTHORITY + "/" + PATH_KEY_FILE_CACHE + "/" + id);
        }

        return uri;
    }
}
