/*
 * Parses a packed notification event string into a version, an image name and a list of click
 * actions, each with a type, an optional URL, a hit rectangle and text. The getters check the
 * index against the action count and return defaults past it. EventAction also converts between
 * the packed form, JSON objects and Rect values, and setScale rescales each action's rectangle in
 * place.
 */
package com.norlanix.manping.data;

import android.graphics.Rect;

import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.JSONUtils;
import com.norlanix.manping.util.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyEventInfos {
	private static final int IDX_VERSION = 0;
	private static final int IDX_FILE = 1;
	private static final int IDX_ACTION_LIST = 2;
	
	private long mVersion = 0;
	private String mImageUrl = null;
	private int mActionNum = 0;
	private EventAction[] mActions = null;
	
	public static final int TYPE_URL = 0;
	public static final int TYPE_CLOSE = 1;
	public static final int TYPE_CLOSE_TODAY = 2;
	
	public NotifyEventInfos(String infos) {
		parse(infos);
	}
	
	public NotifyEventInfos(JSONObject infos) {
		
	}
	
	public long getVersion() {
		return mVersion;
	}
	
	public String getImageUrl() {
		return FileHelper.getResourcePath(mImageUrl);
	}
	
	public int getActionSize() {
		return mActionNum;
	}
	
	/**
	 * An index at or past the action count yields 0, which equals TYPE_URL.
	 */
	public int getActionType(int index) {
		return (index < mActionNum && mActions[index] != null) ? mActions[index].mType : 0;
	}
	
	public Rect getActionRect(int index) {
		return (index < mActionNum && mActions[index] != null) ? mActions[index].mRect : new Rect(0,0,0,0);
	}
	
	public String getActionText(int index) {
		// Empty text is reported as null, the same as missing text.
		return (index < mActionNum && mActions[index] != null && mActions[index].mText != null && !mActions[index].mText.equals("")) ? mActions[index].mText : null;
	}
	
	public String getActionUrl(int index) {
		return (index < mActionNum && mActions[index] != null) ? mActions[index].mUrl : null;
	}
	
	public void setScale(float scale) {
		// Scaling replaces the stored rects, so calling it twice multiplies the factors.
		for(int i=0; i < mActionNum; i++) {
			if(mActions[i] != null) {
				mActions[i].setScale(scale);
			}
		}
	}
	
	// 格式: 版本{;}图片{;}动作1{;}动作2...
	private void parse(String infos) {
		// Example: "3{;}banner{;}close" gives version 3, image banner and one close action. Any
		// exception is swallowed, keeping whatever was set before it; a non-numeric version leaves
		// every field at its default.
		try {
        	String[] eventInfos = StringHelper.string2Array(infos, "\\{;\\}");
        	if(eventInfos.length > IDX_VERSION) {
        		mVersion = Long.parseLong(eventInfos[IDX_VERSION]);
        	} 
        	if(eventInfos.length > IDX_FILE) {
        		mImageUrl = eventInfos[IDX_FILE];
        	}
        	if(eventInfos.length > IDX_ACTION_LIST) {
        		
        		mActionNum = eventInfos.length - IDX_ACTION_LIST;
        		if(mActionNum > 0) {
        			mActions = new EventAction[mActionNum];
        		}
        		
        		for(int i=IDX_ACTION_LIST; i < eventInfos.length; i++) {
        			String[] actions = StringHelper.string2Array(eventInfos[i], "\\{,\\}");
        			mActions[i-IDX_ACTION_LIST] = new EventAction(actions);
        		}
        	}
        	
        } catch(Exception e) {
        	
        }
	}
	
	public static class EventAction {
		private static final String CLOSE = "close";
		private static final String CLOSE_TODAY = "close_today";
		
		private static final int INDEX_ACTION = 0;
		private static final int INDEX_RECT = 1;
		private static final int INDEX_TEXT = 2;

		int mType;
		String mUrl = null;
		Rect mRect = new Rect(0,0,0,0);
		String mText = null;
		
		public EventAction() {
		}
		
		public EventAction(String[] infos) {
			if(infos != null) {
				// The first field picks the type: either close keyword selects a close type, and
				// anything else is kept as the URL to open.
				if(infos[INDEX_ACTION].equals(CLOSE)) {
					mType = TYPE_CLOSE;
				} else if(infos[INDEX_ACTION].equals(CLOSE_TODAY)) {
					mType = TYPE_CLOSE_TODAY;
				} else {
					mType = TYPE_URL;
					mUrl = infos[INDEX_ACTION];
				}
				
				if(infos.length > INDEX_RECT) {
					mRect = toRect(infos[INDEX_RECT]);
				}
				
				if(infos.length > INDEX_TEXT) {
					mText = infos[INDEX_TEXT];
				}
			}
		}
		
		public static JSONArray fromString(String infos) {
			String[] eventInfos = StringHelper.string2Array(infos, "\\{;\\}");
			JSONArray arrs = new JSONArray();
			
			for(int i=0; i < eventInfos.length; i++) {
				String[] fields = StringHelper.string2Array(eventInfos[i], "\\{,\\}");
				arrs.put(new EventAction(fields).toObject());
			}
			
			// Returns null instead of an empty array when no actions were produced.
			if(arrs.length() <= 0) {
				arrs = null;
			}
			
			return arrs;
		}
		
		public static EventAction fromJson(JSONObject json) {
			EventAction obj = new EventAction();
			
			// Missing keys fall back to TYPE_URL, no URL, a rect parsed from "0,0,0,0" and no
			// text.
			obj.mType = JSONUtils.getInt(json, "type", 0);
			obj.mUrl = JSONUtils.getString(json, "url", null);
			obj.mRect = toRect(JSONUtils.getString(json, "rect", "0,0,0,0"));
			obj.mText = JSONUtils.getString(json, "desc", null);
			
			return obj;
		}
		
		public JSONObject toObject() {
			JSONObject obj = new JSONObject();
			
			JSONUtils.set(obj, "type", mType);
			JSONUtils.setIf(obj, "url", mUrl);
			JSONUtils.setIf(obj, "rect", toString(mRect));
			JSONUtils.set(obj, "desc", mText);
			
			return obj;
		}
		
		public void setScale(float scale) {
			// Each edge is multiplied and truncated toward zero, so left 15 at scale 0.5 becomes
			// 7.
			int[] val = {
					(int)(mRect.left * scale),
					(int)(mRect.top * scale),
					(int)(mRect.right * scale),
					(int)(mRect.bottom * scale)};
			mRect = new Rect(val[0], val[1], val[2], val[3]);
		}
		
		public static String toString(Rect rect) {
			// Produces left,top,right,bottom joined by commas, such as 0,0,10,20.
			return new StringBuilder(String.valueOf(rect.left)).append(",").append(rect.top).append(",").append(rect.right).append(",").append(rect.bottom).toString();
		}
		
		public static Rect toRect(String text) {
			String[] rectInfos = StringHelper.string2Array(text);
			int[] val = CommonUtils.toInt(rectInfos);
			
			// Fewer than four numbers, or a null from toInt, yields an empty Rect.
			if(val == null || val.length < 4) {
				return new Rect();
			}
			return new Rect(val[0], val[1], val[2], val[3]);
		}
	}
}
