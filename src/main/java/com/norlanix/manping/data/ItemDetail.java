/*
 * Holds one item's detail: a usage-page URL, image paths with optional thumbnails, resource
 * drawables, and a comment that is parsed into lowercase-keyed properties. An instance is built
 * from a database cursor row or from a JSON "iteminfo" object. In both cases resource references
 * are resolved to drawables or strings where possible. save writes the fields back through the
 * content provider, linked to an owner id.
 */
package com.norlanix.manping.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norlanix.manping.database.DbUtils;
import com.norlanix.manping.database.ManPingProvider;
import com.norlanix.manping.util.JSONUtils;
import com.norlanix.manping.util.ResourceManager;
import com.norlanix.manping.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目详情：使用说明、截图及由注释解析出的属性
 */
public class ItemDetail {
	/**
	 * These are lowercase property keys, which match the lowercasing done by setProperty and
	 * parseComment.
	 */
	public static final String DOWNCOUNT = "downcount";
	public static final String AUTHOR = "author";
	public static final String RESOLUTION = "resolution";
	public static final String VIEWS = "views";
	public static final String TITLE = "title";
	public static final String SIZE = "size";
	private int mId = 0; 	// 当前项的唯一标识号
	private String mUsageUrl = null;
	private ArrayList<String> mImageThumbs = null;
	private ArrayList<String> mImages = null;
	private ArrayList<Drawable> mDrawableImages = null;
	private String mComment = null;
	private HashMap<String, String> mProps = null;
	
	public int getId() {
		return mId;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public String getUsagePageUrl() {
		return mUsageUrl;
	}

	public void setUsagePageUrl(String readmeUrl) {
		mUsageUrl = readmeUrl;
	}

	public void addImageThumb(String image) {
		if (mImageThumbs == null) {
			mImageThumbs = new ArrayList<String>();
		}
		mImageThumbs.add(image);
	}

	/**
	 * An entry can carry a thumbnail after a colon: "a.png:a_t.png" adds a.png to the images and
	 * a_t.png to the thumbnails.
	 */
	public void addImage(String image) {
		if (mImages == null) {
			mImages = new ArrayList<String>();
		}
		String[] imgs = StringHelper.string2Array(image, ":");
		mImages.add(imgs[0]);
		if(imgs.length > 1){
			addImageThumb(imgs[1]);
		}
	}
	
	public void addImage(Drawable image) {
		if (mDrawableImages == null) {
			mDrawableImages = new ArrayList<Drawable>();
		}
		mDrawableImages.add(image);
	}
	
	public ArrayList<String> getImageThumbs(){
		return mImageThumbs;
	}

	public ArrayList<String> getImages(){
		return mImages;
	}
	
	public ArrayList<Drawable> getDrawableImages(){
		return mDrawableImages;
	}

	public String getComment() {
		return mComment;
	}

	/**
	 * The comment is parsed on every set. Earlier properties are not cleared, so keys from a
	 * previous comment stay unless they are overwritten.
	 */
	public void setComment(String comment) {
		mComment = comment;
		parseComment();
	}

	public void setProperty(String key, String value) {
		if (mProps == null)
			mProps = new HashMap<String, String>();
		// Keys are lowercased on both set and get, so lookups ignore case.
		mProps.put(key.toLowerCase(), value);
	}

	public String getProperty(String key) {
		if (mProps != null && mProps.containsKey(key.toLowerCase())) {
			return mProps.get(key.toLowerCase());
		}
		return null;
	}

	public Set<String> getPropertyKeySet() {
		return mProps != null ? mProps.keySet() : null;
	}

	public HashMap<String, String> getProperityTable() {
		return mProps;
	}

	private void parseComment() {
		if (mProps == null)
			mProps = new HashMap<String, String>();
		if (mComment != null) {
			// Three formats are handled. The first is "{;}"-separated parts, such as
			// "author=abc{;}plain", which gives author→abc and #key0→plain. The second is a JSON
			// object. The third is a single key=value.
			if (mComment.indexOf("{;}") >= 0) {
				String[] comments = mComment.split("\\{;\\}");
				int idx = 0;
				for (int i = 0, pos = 0; i < comments.length; i++) {
					pos = comments[i].indexOf("=");
					// An "=" at position 0, or no "=" at all, makes the part unnamed, and it is
					// stored under #key0, #key1 and so on in order.
					if (pos > 0) {
						mProps.put(comments[i].substring(0, pos).toLowerCase(),
								comments[i].substring(pos + 1));
					} else {
						mProps.put("#key" + idx, comments[i]);
						idx++;
					}
				}
			} else if (mComment.startsWith("{")) {
				try {
					JSONObject objs = new JSONObject(mComment);
					Iterator<String> it = objs.keys();
					String key = null;
					String val = null;
					while (it.hasNext()) {
						key = it.next().toString();
						val = objs.getString(key);
						// JSON keys are lowercased like the other formats.
						mProps.put(key.toLowerCase(), val);
					}
				} catch (JSONException e) {
					// A malformed JSON comment is only logged. Any properties already read stay in
					// the map.
					e.printStackTrace();
				}
			} else {
				int pos = mComment.indexOf("=");
				if (pos > 0) {
					mProps.put(mComment.substring(0, pos).toLowerCase(),
							mComment.substring(pos + 1));
				} else {
					mProps.put("#key" + 0, mComment);
				}
			}
		}
	}
	
	public String getAuthor() {
		// This returns "" rather than null when there is no author property.
		return mProps != null && mProps.containsKey(AUTHOR) ? mProps.get(AUTHOR)
				: "";
	}

	public static boolean isValidKey(String key) {
		// A null key or a generated "#key" name is not a real property name.
		return key == null || key.startsWith("#key") ? false : true;
	}

	public static ItemDetail newFrom(Cursor cursor) {
		ItemDetail d = new ItemDetail();
		// Values are read by column index: 1 id, 3 usage URL, 4 image list, 5 comment.
		d.setId(DbUtils.getInt(cursor, 1));
		d.setUsagePageUrl(DbUtils.getString(cursor, 3));
		String imagestring = DbUtils.getString(cursor, 4);
		String [] imagepaths = StringHelper.string2Array(imagestring);
		if(imagepaths != null) {
			for(int i = 0; i < imagepaths.length; i++) {
				// For a resource reference, the drawable is stored if it resolves. If not, its
				// resource path is stored as a plain image string.
				if(!StringHelper.isResource(imagepaths[i]))
					d.addImage(imagepaths[i]);
				else {
					Drawable drawable = ResourceManager.getResourceDrawable(imagepaths[i]);
					if(drawable != null) {
						d.addImage(drawable);
					}
					else{
						d.addImage(StringHelper.toResourcePath(imagepaths[i]));
					}
				}
			}
		}
		String comment = DbUtils.getString(cursor, 5);
		if (comment != null) {
			// A resource reference in the comment is replaced by the resource's string before
			// parsing.
			if(!StringHelper.isResource(comment))
			d.setComment(comment);
			else {
				String string = ResourceManager.getResourceString(comment);
				d.setComment(string);
			}
		}
		return d;
	}

	public static ItemDetail newFrom(JSONObject jsonObj){
		ItemDetail detail = new ItemDetail();
		
		// Without "iteminfo", an empty detail with id 0 is returned.
		JSONObject detailObj = JSONUtils.getJSONObject(jsonObj, "iteminfo");
    	if(detailObj != null) {
    		detail.setId(JSONUtils.getInt(detailObj, "id", 0));
    		// Every string read from the JSON passes through StringHelper.replaceStrings before
    		// use.
    		detail.setUsagePageUrl(StringHelper.replaceStrings(JSONUtils.getString(detailObj, "usage-url", null)));
    		String imagestring = StringHelper.replaceStrings(JSONUtils.getString(detailObj, "snapshot", null));
    		String [] imagepaths = StringHelper.string2Array(imagestring);
    		if(imagepaths != null) {
    			for(int i = 0; i < imagepaths.length; i++) {
    				if(!StringHelper.isResource(imagepaths[i]))
    					detail.addImage(imagepaths[i]);
    				else {
    					Drawable drawable = ResourceManager.getResourceDrawable(imagepaths[i]);
    					if(drawable != null) {
    						detail.addImage(drawable);
    					}
    					else{
    						detail.addImage(StringHelper.toResourcePath(imagepaths[i]));
    					}
    				}
    			}
    		}

    		String comment = StringHelper.replaceStrings(JSONUtils.getString(detailObj, "comment", null));
    		if (comment != null) {
    			if(!StringHelper.isResource(comment))
    			detail.setComment(comment);
    			else {
    				String string = ResourceManager.getResourceString(comment);
    				detail.setComment(string);
    			}
    		}

    	}
		return detail;
	}
	public Uri save(Context context, long relId){
		ContentValues values = new ContentValues();
		// The id is replaced by relId, cast to int, before the row is built. The row is inserted
		// with lang "*", and only the string image list is written to snapshots.
		setId((int)relId);
		values.put("rel_id", getId());
		values.put("lang", "*");
		values.put("usage_url", getUsagePageUrl());
		values.put("snapshots", StringHelper.array2String(getImages()));
		values.put("comment", getComment());
		return context.getContentResolver().insert(ManPingProvider.URI_ADD_ITEM_DETAIL, values);
	}
}
