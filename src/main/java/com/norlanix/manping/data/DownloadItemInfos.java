/*
 * Plain holder for one download's display details: id, resource and usage page URLs, title,
 * comment, modify time, and two separate image lists. One image list holds URL strings and the
 * other holds Drawables, and each addImage overload fills only its own list. The download count
 * and size are kept as display strings, starting as 0 and 0KB. The getters return the live lists,
 * so callers that change them change this object.
 */
package com.norlanix.manping.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class DownloadItemInfos {
	private int mId = 0;
	private String mUrl = null;
	private String mUsageUrl = null;
	/**
	 * Filled by addImage(String); the Drawable overload fills mDrawableImages, and the two lists
	 * are not tied together by index.
	 */
	private ArrayList<String> mImages = new ArrayList<String>();
	private ArrayList<Drawable> mDrawableImages = new ArrayList<Drawable>();
	private String mTitle = null;
	private String mSummary = null;
	private String mDownloadCount = "0";
	private String mSize = "0KB";
	private String mModifyTime = null;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getResUrl() {
		return mUrl;
	}

	public void setResUrl(String url) {
		mUrl = url;
	}

	public String getUsagePageUrl() {
		return mUsageUrl;
	}

	public void setUsagePageUrl(String url) {
		mUsageUrl = url;
	}

	public void addImage(String image) {
		mImages.add(image);
	}

	public void addImage(Drawable image) {
		mDrawableImages.add(image);
	}

	public ArrayList<String> getImages() {
		return mImages;
	}

	public ArrayList<Drawable> getDrawableImages() {
		return mDrawableImages;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * The comment text is stored in mSummary.
	 */
	public String getComment() {
		return mSummary;
	}

	public void setComment(String summary) {
		mSummary = summary;
	}
	
	public String getDownloadCount() {
		return mDownloadCount;
	}

	public void setDownloadCount(String count) {
		mDownloadCount = count;
	}
	public String getModifyTime(){
	    return mModifyTime;
	}
	public void setModifyTime(String time){
	    mModifyTime = time;
	}
	public String getSize(){
		return mSize;
	}
	public void setSize(String size){
		mSize = size;
	}

}
