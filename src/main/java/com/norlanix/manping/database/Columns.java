/*
 * Defines table and view names, column names, cursor column positions and SQL text for the app's
 * SQLite data, plus a reflective helper that filters ContentValues. Each nested class pairs its
 * column-name constants with an Index class of positions and a SQL class whose statements are
 * built from those same constants, so a renamed constant flows into every statement that uses it.
 * The two views join category and item rows with their image_infos rows and keep only rows whose
 * flags have bit 64 set. copy() reads the String constants of one nested class to decide which
 * keys survive.
 */
package com.norlanix.manping.database;

import android.content.ContentValues;
import android.provider.BaseColumns;

import java.lang.reflect.Field;

public class Columns {
	
	
	/**
	 * Stored in image_infos.icon_type: the category view joins on 0 and the item view on 1, and
	 * ImageInfos.SQL.WHERE_ID0 and WHERE_ID1 repeat the same numbers as literals.
	 */
	public final static int IMAGE_TYPE_CATEGORY		= 0;
	public final static int IMAGE_TYPE_ITEM			= 1;
	
	public final static String PARENT_KEY			= "parent_key";
	
	public final static int FILE_TYPE_UNKNOW		= 0x000;
	public final static int FILE_TYPE_EMOTICON_SET	= 0x001;
	public final static int FILE_TYPE_ICON_SET		= 0x002;
	public final static int FILE_TYPE_CACHE_FOLDER	= 0x003;
	
	
	/**
	 * Returns a new ContentValues holding only the entries of values whose keys equal a String
	 * constant declared directly in columns, other than TABLE_NAME. For example, with Columns.Item
	 * and values holding key, url and extra, the result keeps key and url. Inherited fields are
	 * not read, so BaseColumns._ID is never copied. Entries whose value is null or of a type other
	 * than the nine handled are dropped.
	 */
	public static ContentValues copy(ContentValues values, Class<?> columns) {
		
		final Field[] fs = columns.getDeclaredFields();
		ContentValues newValues = new ContentValues();
		
		try {
			// The class needs an accessible no-argument constructor; if creating it or reading a
			// field throws one of the caught exceptions, the trace is printed and whatever was
			// copied so far is returned, which is nothing when construction fails.
			Object o = columns.newInstance();
			// A class with fewer than two declared fields yields an empty result.
			if (fs.length > 1) {
				
				for (int i = 0; i < fs.length; ++i) {
					final String f = fs[i].getName();
					
					// Each declared field must hold a String; any other field type makes this cast
					// throw ClassCastException, which is not caught here.
					final String key = (String)fs[i].get(o);
					
					// The field is skipped by name, so the table name is never treated as a key,
					// and keys absent from values are skipped too.
					if ( !f.equals("TABLE_NAME") && values.containsKey(key)) {
						Object obj = values.get(key);
						// Each branch calls the matching typed put, since ContentValues has no put
						// that takes a plain Object.
						if (obj instanceof String) {
							
							newValues.put(key, (String)obj);
						}
						else if ( obj instanceof Integer) {
							
							newValues.put(key, (Integer)obj);
						}
						else if (obj instanceof Long){
							
							newValues.put(key, (Long)obj);
						}
						else if (obj instanceof Float) {
							
							newValues.put(key, (Float)obj);
						}
						else if ( obj instanceof Boolean) {
							
							newValues.put(key, (Boolean)obj);
						}
						else if ( obj instanceof Byte) {
							
							newValues.put(key, (Byte)obj);
						}
						else if ( obj instanceof Short) {
							
							newValues.put(key, (Short)obj);
						}
						else if ( obj instanceof Double) {
							
							newValues.put(key, (Double)obj);
						}
						else if ( obj instanceof byte[]) {
							
							newValues.put(key, (byte[])obj);
						}
						
					}
				}
			}
			
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return newValues;
	}
	
	/**
	 * Column names for category_data, one row per category keyed by its remote id; trailing
	 * comments give the SQL types.
	 */
	public static class Category {
		
		public static final String TABLE_NAME 			= "category_data";
		
		public static final String REMOTE_ID			= "remote_id"; 			//INTEGER
		public static final String PARENT_ID			= "parent_id"; 			//INTEGER
		public static final String FILTER_ID			= "filter_id";			//INTEGER
		public static final String TYPE					= "type";				//INTEGER
		public static final String KEY					= "key";				//VARCHAR
		public static final String FLAGS				= "flags";				//INTEGER
		public static final String ORDER				= "sort_order";			//INTEGER
		public static final String SMALL_ICON			= "small_icon";
		public static final String LINK_SMALL_ICON_LIST	= "small_icon_link";
		public static final String EXTEND_COMMAND		= "extend_command";
		public static final String LAST_MODIFY			= "last_modify";
		
		/**
		 * Positions in CREATE_TABLE's column order, which differs from the order of the constants
		 * above: SMALL_ICON is 5 and ORDER is 6. They hold for SELECT * on category_data.
		 */
		class Index {
			
			public static final int REMOTE_ID			= 0;
			public static final int PARENT_ID			= 1;
			public static final int FILTER_ID			= 2;
			public static final int TYPE				= 3;
			public static final int KEY					= 4;
			public static final int SMALL_ICON			= 5;
			public static final int ORDER				= 6;
			public static final int FLAGS				= 7;
			public static final int LINK_SMALL_ICON_LIST= 8;
			public static final int EXTEND_COMMAND		= 9;
			public static final int LAST_MODIFY			= 10;
		}
		
		public static class SQL {
			
			/**
			 * IF NOT EXISTS lets this run on every open without error. remote_id is the primary
			 * key, so a plain insert of a second row with the same id is rejected; SQLite does not
			 * enforce the 64 in varchar(64).
			 */
			public static final String CREATE_TABLE = 
					  "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ "  " + REMOTE_ID + " integer NOT NULL PRIMARY KEY UNIQUE" 
					+ ",  " + PARENT_ID + " integer NOT NULL default 0" 
					+ ",  " + FILTER_ID + " integer NOT NULL default 0"
					+ ",  " + TYPE + " integer NOT NULL default 0" 
					+ ",  " + KEY + " varchar(64) NOT NULL" 
					+ ",  " + SMALL_ICON + " varchar" 
					+ ",  " + ORDER + " integer" 
					+ ",  " + FLAGS + " integer" 
					+ ",  " + LINK_SMALL_ICON_LIST + " varchar" 
					+ ",  " + EXTEND_COMMAND + " varchar" 
					+ ",  " + LAST_MODIFY + " integer)";
			
			/**
			 * Has no IF EXISTS, so it fails when the table is absent.
			 */
			public static final String DROP 			= "DROP TABLE " + TABLE_NAME;
			public static final String WHERE_ID			= REMOTE_ID + "=?";
			public static final String WHERE_TYPE		= TYPE + "=?";
			/**
			 * A String.format template rather than a bound clause: formatting it with 3,7 gives
			 * remote_id IN (3,7), so the id list is written into the SQL text.
			 */
			public static final String FORMAT_WHERE_IDS	= REMOTE_ID + " IN (%s)";
		}
	}
	
	
	/**
	 * Column names for item_data, one row per item keyed by its remote id.
	 */
	public static class Item {
		
		public static final String TABLE_NAME			= "item_data";
		
		public static final String REMOTE_ID			= "remote_id";
		public static final String KEY					= "key";
		public static final String DOWNCOUNT			= "downcount";
		public static final String HITCOUNT				= "hitcount";
		public static final String FILESIZE				= "filesize";
		public static final String URL					= "url";
		public static final String FLAGS				= "flags";
		public static final String FILTERS				= "filters";
		public static final String LINK_SMALL_ICON_LIST	= "small_icon_link";
		public static final String LAST_MODIFY			= "last_modify";
		public static final String PRICE				= "price";
		
		/**
		 * Positions match CREATE_TABLE's order, from remote_id at 0 to price at 10.
		 */
		class Index {
			public static final int REMOTE_ID			= 0;
			public static final int KEY					= 1;
			public static final int DOWNCOUNT			= 2;
			public static final int HITCOUNT			= 3;
			public static final int FILESIZE			= 4;
			public static final int URL					= 5;
			public static final int FLAGS				= 6;
			public static final int FILTERS				= 7;
			public static final int LINK_SMALL_ICON_LIST= 8;
			public static final int LAST_MODIFY			= 9;
			public static final int PRICE				= 10;
			
		}
		
		public static class SQL {
			/**
			 * downcount and flags default to 0 and key is required; the other columns may be null.
			 */
			public static final String CREATE_TABLE = 
					  "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ "  " + REMOTE_ID + " integer NOT NULL PRIMARY KEY UNIQUE"
					+ ",  " + KEY + " varchar NOT NULL"
					+ ",  " + DOWNCOUNT + " integer NOT NULL DEFAULT 0"
					+ ",  " + HITCOUNT + " integer"
					+ ",  " + FILESIZE + " integer"
					+ ",  " + URL + " varchar"
					+ ",  " + FLAGS + " integer NOT NULL DEFAULT 0"
					+ ",  " + FILTERS + " varchar"
					+ ",  " + LINK_SMALL_ICON_LIST + " varchar"
					+ ",  " + LAST_MODIFY + " integer"
					+ ",  " + PRICE + " integer)";
			
			public static final String DROP = "DROP TABLE " + TABLE_NAME;
			public static final String WHERE_ID = REMOTE_ID + "=?";
			public static final String FORMAT_WHERE_IDS = REMOTE_ID + " IN (%s)";
		}
	}
	
	/**
	 * Links categories to items through pairs of cid and rid.
	 */
	public static class ItemRel implements BaseColumns {
		
		public static final String TABLE_NAME		= "item_rel";
		
		public static final String CATEGORY_ID		= "cid";
		public static final String ITEM_ID			= "rid";
		
		public static class Index {
			public static final int CATEGORY_ID		= 0;
			public static final int ITEM_ID			= 1;
		}
		
		public static class SQL {
			/**
			 * No _id or key column is created despite BaseColumns, and no constraint stops the
			 * same pair from being stored twice.
			 */
			public static final String CREATE_TABLE =
					  "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ "  " + CATEGORY_ID + " integer NOT NULL"
					+ ",  " + ITEM_ID + " integer NOT NULL)";
			public static final String DROP = "DROP TABLE " + TABLE_NAME;
			/**
			 * Takes the category id first, then the item id.
			 */
			public static final String WHERE_ID = CATEGORY_ID + "=? and " + ITEM_ID + "=?";
			/**
			 * Filters on ITEM_ID (rid), so its argument is an item id.
			 */
			public static final String WHERE_CID = ITEM_ID + "=?";
			public static final String FORMAT_WHERE_IDS = CATEGORY_ID + " IN (%s)";			
		}
	}
	
	/**
	 * Per-language icon URL, title and summary for either a category or an item, told apart by
	 * icon_type and linked by rel_id.
	 */
	public static class ImageInfos implements BaseColumns {
		
		public static final String TABLE_NAME		= "image_infos";
		
		
		public static final String TYPE				= "icon_type"; //0 - category, 1 - item
		public static final String REL_ID			= "rel_id"; //category_id, or item_id
		public static final String URL				= "icon_url";
		public static final String LANG				= "lang";
		public static final String TITLE			= "title";
		public static final String SUMMARY			= "summary";
		
		/**
		 * _ID is position 0 because CREATE_TABLE lists the _id column first.
		 */
		class Index {

			public static final int _ID 			= 0;
			public static final int TYPE 			= 1;
			public static final int REL_ID 			= 2;
			public static final int URL 			= 3;
			public static final int LANG 			= 4;
			public static final int TITLE 			= 5;
			public static final int SUMMARY 		= 6;
		}
		
		public static class SQL {
			
			
			public static final String CREATE_TABLE =
							"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
							+ "  " + _ID + " integer NOT NULL PRIMARY KEY AUTOINCREMENT"
							+ ",  " + TYPE + " smallint NOT NULL DEFAULT 0"
							+ ",  " + REL_ID + " integer"
							+ ",  " + URL + " varchar(255)"
							+ ",  " + LANG + " varchar"
							+ ",  " + TITLE + " varchar(64)"
							+ ",  " + SUMMARY + " text)";
			
			public static final String DROP				= "DROP TABLE " + TABLE_NAME;
			/**
			 * Takes two format arguments: for example the list 4,9 and type 1 give rel_id IN (4,9)
			 * AND icon_type=1.
			 */
			public static String FORMAT_WHERE_IDS		= REL_ID + " IN (%s) AND " + TYPE + "=%d";
			/**
			 * Both take the related id, then the language code; WHERE_ID0 matches category rows
			 * and WHERE_ID1 item rows.
			 */
			public static final String WHERE_ID0		= REL_ID + "=? and " + LANG + "=?" + " and " + TYPE + "=0";
			public static final String WHERE_ID1		= REL_ID + "=? and " + LANG + "=?" + " and " + TYPE + "=1";
		}
		
	}
	
	/**
	 * Extra per-language data for an item, whose id is stored in a column named rel_id.
	 */
	public static class ItemExts implements BaseColumns {
		
		public static final String TABLE_NAME		=   "item_exts";
		
		public static final String ITEM_ID			=	"rel_id";
		public static final String LANG				=	"lang";
		public static final String USAGE_URL		=	"usage_url";
		public static final String SNAPSHOTS		=	"snapshots";
		public static final String COMMENT			=	"comment";
		
		public class Index {
			public static final int _ID				=	0;
			public static final int ITEM_ID			=	1;
			public static final int LANG			=	2;
			public static final int USAGE_URL		=	3;
			public static final int SNAPSHOTS		=	4;
			public static final int COMMENT			=	5;
		}
		
		public static class SQL {
			
			public static final String CREATE_TABLE =   "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
														+ "  " + _ID + " integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE"
														+ ",  " + ITEM_ID + " integer"
														+ ",  " + LANG + " smallint NOT NULL DEFAULT 0"
														+ ",  " + USAGE_URL + " varchar"
														+ ",  " + SNAPSHOTS + " text"
														+ ",  " + COMMENT + " text)";
			
			public static final String DROP	= "DROP TABLE " + TABLE_NAME;
			public static final String WHERE_ID = ITEM_ID + "=? and " + LANG + "=?";
			public static final String FORMAT_WHERE_IDS = ITEM_ID + " IN (%s)";
			/**
			 * Returns the rows for one item in the requested language together with its rows whose
			 * lang is '*'; bind the item id, then the language.
			 */
			public static final String SELECT_INFOS	= "SELECT * FROM " + TABLE_NAME + " WHERE " + ITEM_ID + "=? and (" + LANG + "=? or " + LANG + "='*')";
		}
	}
	
	
	/**
	 * Records cached files by path, name, size and last access time, with rid and type as lookup
	 * keys.
	 */
	public static class FilesCache implements BaseColumns {
		
		public static final String TABLE_NAME		= "files_cache";
		
		public static final String RELID			= "rid";
		public static final String TYPE				= "type";
		public static final String PATH				= "path";
		public static final String NAME				= "name";
		public static final String SIZE				= "size";
		public static final String LAST_ACCESS_TIME	= "last_access_time";
		
		
		public class Index {
			public static final int _ID						= 0;
			public static final int RELID					= 1;
			public static final int TYPE					= 2;
			public static final int PATH					= 3;
			public static final int NAME					= 4;
			public static final int SIZE					= 5;
			public static final int LAST_ACCESS_TIME		= 6;
		}
		
		
		/**
		 * SELECT_BY_TYPE_ID binds type then rid, and SELECT_BY_FILE binds path then name.
		 */
		public static class SQL {
			
			public final static String CREATE_TABLE		= 
					"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
							+ "  " + _ID + " integer NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE"
							+ ",  " + RELID + " integer NOT NULL DEFAULT 0"
							+ ",  " + TYPE + " integer NOT NULL DEFAULT 0"
							+ ",  " + PATH + " varchar(255) NOT NULL"
							+ ",  " + NAME + " varchar(255) NOT NULL"
							+ ",  " + SIZE + " integer NOT NULL DEFAULT 0"
							+ ",  " + LAST_ACCESS_TIME + " integer NOT NULL DEFAULT 0)";
			
			public final static String DROP			= "DROP TABLE " + TABLE_NAME;
			public final static String SELECT_ALL	= "SELECT * FROM " + TABLE_NAME;
			public final static String SELECT_BY_TYPE= "SELECT * FROM " + TABLE_NAME + " WHERE " + TYPE + "=?";
			public final static String SELECT_BY_PATH = "SELECT * FROM " + TABLE_NAME + " WHERE " + PATH + "=?";
			public final static String SELECT_BY_TYPE_ID = "SELECT * FROM " + TABLE_NAME + " WHERE " + TYPE + "=? and " + RELID + "=?";
			public final static String SELECT_BY_FILE = "SELECT * FROM " + TABLE_NAME + " WHERE " + PATH + "=? and " + NAME + "=?";
		}
	}
	
	/**
	 * Stores key strings per category id; the table has no _id column and no uniqueness, so
	 * several rows may share a cid.
	 */
	public static class KeysCache implements BaseColumns {
		
		public static final String TABLE_NAME		= "keys_cache";
		
		
		
		public static final String CATEGORY_ID		= "cid";
		public static final String KEYSTRING		= "keystring";
		public static final String LAST_KEY			= "last_key";
		public static final String PAGE_TYPE		= "page_type";
		
		public class Index {
			public static final int CATEGORY_ID		= 0;
			public static final int KEYSTRING		= 1;
			public static final int LAST_KEY		= 2;
			public static final int PAGE_TYPE		= 3;
		}
		
		public static class SQL {
			public static final String CREATE_TABLE =   "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ "  " + CATEGORY_ID + " integer"
					+ ",  " + KEYSTRING + " varchar"
					+ ",  " + LAST_KEY + " varchar"
					+ ",  " + PAGE_TYPE + " integer)";
			
			public static final String DROP				= "DROP TABLE " + TABLE_NAME;
			public static final String WHERE_ID			= CATEGORY_ID + "=?";
			public static final String FORMAT_WHERE_IDS = CATEGORY_ID + " IN (%s)";
			/**
			 * Matches a row whose keystring or last_key equals its argument; both placeholders
			 * must be bound, for instance with the same string to search both columns.
			 */
			public static final String SELECT_ID		= "SELECT * FROM " + TABLE_NAME + " WHERE " + KEYSTRING + "=? or " + LAST_KEY + "=?";
			public static final String SELECT_KEY		= "SELECT * FROM " + TABLE_NAME + " WHERE " + CATEGORY_ID + "=?";
		}
	}
	
	/**
	 * Names of categorys_view columns: the category columns keep their table names, and icon_url,
	 * lang, title and summary come from image_infos.
	 */
	public static class CategorysView {
		
		public static final String VIEW_NAME			= "categorys_view";
		
	
		public static final String REMOTE_ID				= Category.REMOTE_ID;   		//("remote_id");
		public static final String PARENT_ID				= Category.PARENT_ID;			//("parent_id");
		public static final String FILTER_ID				= Category.FILTER_ID;			//("filter_id");
		public static final String TYPE						= Category.TYPE;		 		//("type");
		public static final String KEY						= Category.KEY;	 				//("key");
		public static final String SMALL_ICON				= Category.SMALL_ICON;			//("small_icon");
		public static final String ORDER					= Category.ORDER;				//("sort_order");
		public static final String FLAGS					= Category.FLAGS;	 			//("flags");
																					
		public static final String ICON_URL					= "icon_url";			 		//("icon_url");
		public static final String LANGUAGE					= "lang";   					//("lang");
		public static final String TITLE					= "title";						//("title");
		public static final String SUMMARY					= "summary";					//("summary");
		
		public static final String LINK_SMALL_ICON_LIST		= Category.LINK_SMALL_ICON_LIST;//("small_icon_link");
		public static final String EXTEND_COMMAND			= Category.EXTEND_COMMAND;		//("extend_command");
		public static final String LAST_MODIRY				= Category.LAST_MODIFY;			//("last_modify");
		
		
		/**
		 * Positions follow the select list of CREATE_VIEW, with the image_infos columns at 8 to 11
		 * between flags and small_icon_link.
		 */
		public class Index {
			public static final int REMOTE_ID				= 0;
			public static final int PARENT_ID				= 1;
			public static final int FILTER_ID				= 2;
			public static final int TYPE					= 3;
			public static final int KEY						= 4;
			public static final int SMALL_ICON				= 5;
			public static final int ORDER					= 6;
			public static final int FLAGS					= 7;
				
			
			public static final int ICON_URL				= 8;
			public static final int LANGUAGE				= 9;
			public static final int TITLE					= 10;
			public static final int SUMMARY					= 11;
			
			public static final int LINK_SMALL_ICON_LIST	= 12;
			public static final int EXTEND_COMMAND			= 13;
			public static final int LAST_MODIFY				= 14;
		}
		
		public static class SQL {
			/**
			 * The left join keeps a category that has no image_infos row, with null icon_url,
			 * lang, title and summary, and a category with several language rows appears once per
			 * row. The ON clause admits only type 0 rows. The WHERE keeps rows with bit 64 set in
			 * flags: flags 65 passes, while flags 3 or null is hidden.
			 */
			public static String CREATE_VIEW	= 
					"CREATE VIEW IF NOT EXISTS " + VIEW_NAME + " AS select "
					
							+ "a." + Category.REMOTE_ID + " as " +  REMOTE_ID
							+ ", a." + Category.PARENT_ID + " as " + PARENT_ID
							+ ", a." + Category.FILTER_ID + " as " + FILTER_ID
							+ ", a." + Category.TYPE + " as " + TYPE
							+ ", a." + Category.KEY + " as " + KEY
							+ ", a." + Category.SMALL_ICON + " as " + SMALL_ICON
							+ ", a." + Category.ORDER + " as " + ORDER
							+ ", a." + Category.FLAGS + " as " + FLAGS
							
							+ ", b." + ICON_URL + " as " + ICON_URL
							+ ", b." + LANGUAGE + " as " + LANGUAGE
							+ ", b." + TITLE + " as " + TITLE
							+ ", b." + SUMMARY + " as " + SUMMARY
							
							+ ", a." + Category.LINK_SMALL_ICON_LIST + " as " + LINK_SMALL_ICON_LIST
							+ ", a." + Category.EXTEND_COMMAND + " as " + EXTEND_COMMAND
							+ ", a." + Category.LAST_MODIFY + " as " + LAST_MODIRY
							

							+ " from " + Category.TABLE_NAME + " a left join "
							
					
					
							+ ImageInfos.TABLE_NAME + " b on "
							+ "a." + Category.REMOTE_ID + "=" + "b." + ImageInfos.REL_ID
							
							
							+ " and"
							+ "    b." + ImageInfos.TYPE + "=" + IMAGE_TYPE_CATEGORY
							+ " where ((a." + Category.FLAGS + " & 64)=64)";
			
			/**
			 * Each binds an id or type, then a language; lang '*' rows always match, while rows
			 * with null lang from the left join never do. Results are ordered by sort_order.
			 */
			public static String SELECT_ID = "SELECT * FROM " + VIEW_NAME + " WHERE " + REMOTE_ID + "=? and (" + LANGUAGE + "=? or " + LANGUAGE + "='*') ORDER BY sort_order";
			public static String SELECT_TYPE = "SELECT * FROM " + VIEW_NAME + " WHERE " + TYPE + "=? and (" + LANGUAGE + "=? or " + LANGUAGE + "='*') ORDER BY sort_order";
			public static String SELECT_SUBLIST = "SELECT * FROM " + VIEW_NAME + " WHERE " + PARENT_ID + "=? and (" + LANGUAGE + "=? or " + LANGUAGE + "='*') ORDER BY sort_order";
		}
	}
	
	/**
	 * Names of items_view columns, reusing the item and item_rel names plus the image_infos text
	 * columns.
	 */
	public static class ItemsView {
		
		public static final String VIEW_NAME			= "items_view";
		
		public static final String CATEGORY_ID				= ItemRel.CATEGORY_ID;				//("cid");
		public static final String REMOTE_ID						= Item.REMOTE_ID;					//("remote_id");
		public static final String KEY							= Item.KEY;								//("key");
		public static final String DOWNCOUNT				= Item.DOWNCOUNT;					//("downcount");
		public static final String HITCOUNT					= Item.HITCOUNT;					//("hitcount");
		public static final String FILESIZE					= Item.FILESIZE;					//("filesize");
		public static final String URL								= Item.URL;								//("url");
		public static final String FLAGS							= Item.FLAGS;							//("flags");
		public static final String FILTERS					= Item.FILTERS;						//("filters");
		public static final String LINK_SMALL_ICON_LIST = Item.LINK_SMALL_ICON_LIST;  //("small_icon_link");
		public static final String LAST_MODIFY			  	= Item.LAST_MODIFY;				//("last_modify");
		public static final String PRICE			      	= Item.PRICE;							//("price");
		
		public static final String ICON_URL					= "icon_url";							//("icon_url");
		public static final String LANGUAGE					= "lang";									//("lang");
		public static final String TITLE							= "title";								//("title");
		public static final String SUMMARY						= "summary";						//("summary");
		
		public class Index {
			public static final int REMOTE_ID					= 0;
			public static final int CATEGORY_ID				= 1;
			public static final int KEY								= 2;
			public static final int DOWNCOUNT					= 3;
			public static final int HITCOUNT					= 4;
			public static final int FILESIZE					= 5;
			public static final int URL								= 6;
			public static final int FLAGS							= 7;
			public static final int FILTERS						= 8;
			
			public static final int ICON_URL					= 9;
			public static final int LANGUAGE					= 10;
			public static final int TITLE							= 11;
			public static final int SUMMARY						= 12;
			
			public static final int LINK_SMALL_ICON_LIST		= 13;
			public static final int LAST_MODIFY						= 14;
			public static final int BACKGROUND						= 15;
			public static final int PRICE							= 15;
		}
		
		public static class SQL {
			/**
			 * item_rel is cross-joined with item_data and narrowed by rid = remote_id, so an item
			 * appears once per linked category and not at all without an item_rel row; the left
			 * join then repeats rows for each matching type 1 image_infos row, or fills nulls when
			 * there is none. Only items with bit 64 set in flags are kept.
			 */
			public static String CREATE_VIEW	= 
					"CREATE VIEW IF NOT EXISTS " + VIEW_NAME + " AS select "
					
							
							+ "a." + Item.REMOTE_ID + " as " + REMOTE_ID
							+ ", c." + ItemRel.CATEGORY_ID + " as " + CATEGORY_ID
							+ ", a." + Item.KEY + " as " + KEY
							+ ", a." + Item.DOWNCOUNT + " as " + DOWNCOUNT
							+ ", a." + Item.HITCOUNT + " as " + HITCOUNT
							+ ", a." + Item.FILESIZE + " as " + FILESIZE
							+ ", a." + Item.URL + " as " + URL
							+ ", a." + Item.FLAGS + " as " + FLAGS
							+ ", a." + Item.FILTERS + " as " + FILTERS
					
							
							+ ", b." + ICON_URL + " as " + ICON_URL
							+ ", b." + LANGUAGE + " as " + LANGUAGE
							+ ", b." + TITLE + " as " + TITLE
							+ ", b." + SUMMARY + " as " + SUMMARY
							
							+ ", a." + Item.LINK_SMALL_ICON_LIST + " as " +	LINK_SMALL_ICON_LIST
							
							+ ", a." + Item.LAST_MODIFY + " as " + LAST_MODIFY
							+ ", a." + Item.PRICE + " as " + PRICE
					
							+ " from " + ItemRel.TABLE_NAME + " c, " + Item.TABLE_NAME + " a left join " + ImageInfos.TABLE_NAME + " b on "
							+ "a." + Item.REMOTE_ID + "=" + "b." + ImageInfos.REL_ID
							
							+ " and"
							+ "    b." + ImageInfos.TYPE + "=" + IMAGE_TYPE_ITEM
							+ " where ((a." + Item.FLAGS + " & 64)=64)"
							
							+ " and c." + ItemRel.ITEM_ID + "=a." + Item.REMOTE_ID;
			
			/**
			 * Binds the item id, then the language; an item linked to several categories returns
			 * one row per link.
			 */
			public static String SELECT_ID = "SELECT * FROM " + VIEW_NAME + " WHERE " + Item.REMOTE_ID 
								+ "=? and (" 
								+ Columns.ItemsView.LANGUAGE + "=? or " + Columns.ItemsView.LANGUAGE + "='*'" + ")";
			public static String SELECT_ITEMS = "SELECT * FROM " + VIEW_NAME + " WHERE " + ItemRel.CATEGORY_ID + "=? and (" + Columns.ItemsView.LANGUAGE + "=? or " + Columns.ItemsView.LANGUAGE + "='*'" + ")";
			/**
			 * Both append an ORDER BY to SELECT_ITEMS, so they take the same category id and
			 * language arguments; popular sorts by downcount and newest by last_modify, highest
			 * first.
			 */
			public static String SELECT_ITEMS_BY_POPULAR = SELECT_ITEMS + " ORDER BY " + Item.DOWNCOUNT + " DESC";
			public static String SELECT_ITEMS_BY_NEWEST	 = SELECT_ITEMS + " ORDER BY " + Item.LAST_MODIFY + " DESC"; 
		}
	}
	
	/**
	 * Id lookups across item_rel and category_data that each return a single id column.
	 */
	public static class SQL {
		/**
		 * The one ? binds a single value, so this matches one category id.
		 */
		public static final String SELECT_RIDS = "SELECT " + ItemRel.ITEM_ID + " FROM " + ItemRel.TABLE_NAME + " WHERE " + ItemRel.CATEGORY_ID + " IN (?)"; 
		/**
		 * Binds a parent id, then a category id; passing the same id twice returns that category
		 * and its direct children.
		 */
		public static final String SELECT_CIDS = "SELECT " + Category.REMOTE_ID + " FROM " + Category.TABLE_NAME + " WHERE " + Category.PARENT_ID
													+ "=? OR " + Category.REMOTE_ID + "=?";
		/**
		 * Items linked to the category bound first or to any direct child of the category bound
		 * second; only one level of children is searched, and an item linked twice is returned
		 * twice.
		 */
		public static final String SELECT_ITEM_IDS = "SELECT " + ItemRel.ITEM_ID + " FROM " + ItemRel.TABLE_NAME 
				+ " WHERE " + ItemRel.CATEGORY_ID + "=?" 
				+ " OR " + ItemRel.CATEGORY_ID + " IN (SELECT " + Category.REMOTE_ID + " FROM " + Category.TABLE_NAME + " WHERE " + Category.PARENT_ID + "=?)";
		
		public static final String SELECT_CIDS_BY_TYPE = "SELECT " + Category.REMOTE_ID + " FROM " + Category.TABLE_NAME + " WHERE " + Category.TYPE + "=?";
		
		/**
		 * Items linked to top-level categories (parent_id 0) of the bound type; items found only
		 * in their child categories are not returned.
		 */
		public static final String SELECT_ITEM_IDS_BY_TYPE = "SELECT " + ItemRel.ITEM_ID + " FROM " + ItemRel.TABLE_NAME 
				+ " WHERE " + ItemRel.CATEGORY_ID + " IN (SELECT " + Category.REMOTE_ID + " FROM " + Category.TABLE_NAME 
				+ " WHERE " + Category.TYPE + "=?" + " AND " + Category.PARENT_ID + "=0)";
	}
	
}
