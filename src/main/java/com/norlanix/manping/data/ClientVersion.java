/*
 * Holds one client release's version, download path, date, notes, recommend link and modify time,
 * parsed either from a {;}-separated string or from JSON.
 */
package com.norlanix.manping.data;

import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.JSONUtils;
import com.norlanix.manping.util.StringHelper;

import org.json.JSONObject;

public class ClientVersion {

	private static final int IDX_VERSION = 0;
	private static final int IDX_PATH = 1;
	private static final int IDX_PUBLIC_DATE = 2;
	private static final int IDX_DESCRIPTION = 3;
	private static final int IDX_RECOMMENDURL = 4;
	private static final int IDX_MODIFYTIME = 5;
	
	private String mVersion = null;
	private String mPath = null;
	private String mDate = null;
	private String mDescription = null;
	private String mRecommendUrl = null;
	private long mModifyTime = 0;
	
	//format: version{;}url{;}public date[{;}description[{;}recommendurl[{;}modify time]]]
	public ClientVersion(String infos) {
		// Fields are positional and optional: a string with fewer parts leaves the later fields
		// null, or the modify time 0. Example: "2.0{;}app.apk" sets only the version and the path.
		// The path part is turned into a local download path, and an unparsable modify time stays
		// 0.
		if (infos != null) {
			String[] versionInfos = StringHelper.replaceStrings(infos).split("\\{;\\}");
			if ( versionInfos.length > IDX_VERSION) {
				mVersion = versionInfos[IDX_VERSION];
			}
			if ( versionInfos.length > IDX_PATH) {
				mPath = FileHelper.getDownloadPath(0,versionInfos[IDX_PATH]);
			}
			if ( versionInfos.length > IDX_PUBLIC_DATE) {
				mDate = versionInfos[IDX_PUBLIC_DATE];
			}
			if ( versionInfos.length > IDX_DESCRIPTION) {
				mDescription = versionInfos[IDX_DESCRIPTION];
			}	
			if ( versionInfos.length > IDX_RECOMMENDURL) {
				mRecommendUrl = versionInfos[IDX_RECOMMENDURL];
			}	
			if ( versionInfos.length > IDX_MODIFYTIME) {
				try {
					mModifyTime = Long.parseLong(versionInfos[IDX_MODIFYTIME]);
				} catch(Exception e) {
					
				}
			}
		}
	}
	
	/**
	 * Missing JSON keys get fixed defaults; the url is kept as given and not turned into a
	 * download path as in the string form.
	 */
	public ClientVersion(JSONObject json) {
		mVersion = JSONUtils.getString(json, "version", "1.0.0");
		mPath = JSONUtils.getString(json, "url", "");
		mDate = JSONUtils.getString(json, "release-date", "2015-09-17");
		mRecommendUrl = JSONUtils.getString(json, "release-url", "");
		mDescription = JSONUtils.getString(json, "release-note", "");
		mModifyTime = JSONUtils.getLong(json, "modify-time", 0L);
	}
	
	/**
	 * Default release built through the string form, with empty path and description parts.
	 */
	public ClientVersion() {
		this("1.0.0{;}{;}2015-09-17{;}{;}https://play.google.com/store/apps/details?id=com.esuny.manping");
	}
	
	public String getVersion() {
		return mVersion;
	}
	
	public String getUrl() {
		return mPath;
	}



	public String getDate() {
		return mDate;
	}	
	
	public String getDescription(){
		return mDescription;
	}

	/**
	 * A null or empty recommend link falls back to a fixed store link.
	 */
	public String getRecommendUrl(){
		if(mRecommendUrl != null && !mRecommendUrl.equals("")){
			CommonUtils.LOGD("mRecommendUrl=" + mRecommendUrl);
			return mRecommendUrl;
		}else{
			return "https://play.google.com/store/apps/details?id=com.norlanix.manping";
		}
	}
	
	public long getModifyTime() {
		return mModifyTime;
	}
	
}
