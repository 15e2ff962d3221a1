/*
 * Holds a three-part version name, a version code and a modify time. These come from a name plus a
 * code, or from one underscore-joined string. Only the code decides which version is newer.
 */
package com.norlanix.manping.data;

import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.StringHelper;

public class VersionInfos {
	int[] versionName;
	int versionCode;
	long modifyTime;
	
	public VersionInfos() {
		versionName = new int[3];
		versionCode = 0;
		modifyTime = 0;
	}
	
	public VersionInfos(String name, int code) {
		this();
		// Parts past the third are ignored and missing parts stay 0, so "2.1" gives [2, 1, 0]. A
		// part that is not a number makes parseInt throw.
		String[] infos = StringHelper.string2Array(name, "\\.");
		for (int i=0; i<versionName.length && i<infos.length; i++) {
			versionName[i] = Integer.parseInt(infos[i]);
		}
		versionCode = code;
	}
	
	/**
	 * Expects name_code_time. For example, "1.4.2_37_500" gives [1, 4, 2], code 37 and time 500.
	 * Name parts go through CommonUtils.toInt, while the code and time use the standard parsers.
	 */
	public VersionInfos(String info) {
		this();
		String[] infos = StringHelper.string2Array(info, "_");
		if (infos.length > 0) {
			String[] nums = StringHelper.string2Array(infos[0], "\\.");
			for (int i=0; i<versionName.length && i<nums.length; i++) {
				versionName[i] = CommonUtils.toInt(nums[i]);
			}
		}
		if (infos.length > 1) {
			versionCode = Integer.parseInt(infos[1]);
		}
		if (infos.length > 2) {
			modifyTime = Long.parseLong(infos[2]);
		}
	}
	
	/**
	 * Compares version codes only. Equal codes return false.
	 */
	public boolean isNewer(VersionInfos info) {
		return this.versionCode > info.versionCode;
	}
}
