/*
 * Wraps a resolved activity entry with its package name, label, optional class name and a checked
 * flag. An instance is built from a ResolveInfo and PackageManager, from explicit fields, or as a
 * copy of another instance with a new checked flag.
 */
package com.norlanix.manping.data;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class AppInfo {
	ResolveInfo icon;
	String packageName;
	CharSequence app_label;
	String className;
	boolean app_check;

	/**
	 * className stays null on this path, and the label is loaded once through the PackageManager.
	 */
	public AppInfo(ResolveInfo ri, PackageManager pm) {
		this.icon = ri;
		this.packageName = ri.activityInfo.packageName;
		this.app_label = ri.loadLabel(pm);
		this.app_check = false;
	}

	public AppInfo(ResolveInfo ri, String clsname, String name, CharSequence label, boolean check) {
		this.icon = ri;
		this.className = clsname;
		this.packageName = name;
		this.app_label = label;
		this.app_check = check;
	}

	public AppInfo(AppInfo appInfo, boolean check) {
		this.icon = appInfo.getIcon();
		this.className = appInfo.getClassName();
		this.packageName = appInfo.getPackageName();
		this.app_label = appInfo.getApp_label();
		this.app_check = check;
	}

	public CharSequence getApp_label() {
		return app_label;
	}

	public String getClassName() {
		return className;
	}

	public ResolveInfo getIcon() {
		return icon;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Built from the ResolveInfo's activityInfo, not from packageName or className, so
	 * setPackageName does not change the result; icon must be non-null here.
	 */
	public ComponentName getComponentName() {
		return new ComponentName(icon.activityInfo.packageName,
				icon.activityInfo.name);
	}
}
