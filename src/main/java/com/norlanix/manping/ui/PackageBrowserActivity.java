/*
 * Shows a row of navigation icons supplied by a subclass and swaps the fragment attached to the
 * chosen icon into the content area. onCreate takes the icons from getNavigationIcons, builds the
 * row, and reopens the page whose match key was last saved through SettingHelper. If no icon
 * matches, it falls back to the default icon, then to the first one. Every resume after the first
 * rescans the icons on a worker thread and diffs them against the current list. It then applies
 * the additions and removals on the main thread and rebuilds the row. Most access to the list is
 * synchronized on mPackageList itself.
 */
package com.norlanix.manping.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.norlanix.manping.R;
import com.norlanix.manping.data.FileItem;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.widget.PackageNaviIcon;

import java.util.ArrayList;

public abstract class PackageBrowserActivity extends BaseFragmentActivity
		implements View.OnClickListener, PackageNaviIcon.Callback {

	/**
	 * Icons currently shown in the row, in display order; the list object also serves as the lock
	 * for the methods below.
	 */
	private ArrayList<PackageNaviIcon> mPackageList = new ArrayList<PackageNaviIcon>();
	/**
	 * Icons that are new after a rescan; the worker thread fills this and the runnable it posts to
	 * the main thread consumes it.
	 */
	private ArrayList<PackageNaviIcon> mAddList = null;
	/**
	 * Icons that are gone after a rescan, filled and consumed the same way as mAddList.
	 */
	private ArrayList<PackageNaviIcon> mDelList = null;

	Fragment mCurrentFragment = null;
	boolean isFirstResume = true;
	/**
	 * Keeps at most one rescan running; it is cleared when a rescan finds no change or when its
	 * posted main-thread update has finished.
	 */
	boolean isScanning = false;

	private Handler mHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getImpl().setWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.package_browser_base);

		// Bound to the main looper so that rescan results change the views only on the UI thread.
		mHandler = new Handler(getMainLooper());
		isFirstResume = true;

		ArrayList<PackageNaviIcon> naviList = getNavigationIcons();
		synchronized (mPackageList) {
			mPackageList = naviList;
			initializeLocked();
		}

	}

	/**
	 * The caller must hold the mPackageList lock. Clears the row, re-adds each icon at the fixed
	 * dimension size with this activity as click listener, then reselects the saved page.
	 */
	private void initializeLocked() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.packageList);
		if (ll != null) {
			ll.removeAllViews();
			int iconW = getResources().getDimensionPixelSize(R.dimen.package_navi_icon_width);
			int iconH = getResources().getDimensionPixelSize(R.dimen.package_navi_icon_height);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconW, iconH);
			for (int i=0; i<mPackageList.size(); i++) {
				PackageNaviIcon icon = mPackageList.get(i);
				icon.setLayoutParams(lp);
				icon.setOnClickListener(this);
				ll.addView(icon);
				// Tags are 1-based positions, so the third icon gets tag 3.
				icon.setTag(i+1);
			}
		}

		// Returns null when no page was saved, and findPackage then falls back to the default
		// icon.
		String matchKey = SettingHelper.getValue(SettingHelper.getDefaultPageKey(getKeys()), null);
		PackageNaviIcon navi = findPackage(matchKey);
		selectPackage(navi);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume is skipped because onCreate has just loaded the icons.
		if (!isFirstResume)
			rescanPackages();
		isFirstResume = false;		
	}

	private void rescanPackages() {
		if (!isScanning) {
			isScanning = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					mAddList = getNavigationIcons();
					synchronized (mPackageList) {
						mDelList = new ArrayList<PackageNaviIcon>();
						mDelList.addAll(mPackageList);
						// Removes every fresh icon that is already shown from both lists, so
						// mAddList keeps only new icons and mDelList only vanished ones. For
						// example, shown [A,B] and fresh [B,C] give add [C] and del [A]. i
						// advances only when nothing was removed, because a removal shifts the
						// next element into slot i.
						for (int i=0; i<mAddList.size(); ) {
							if (mDelList.contains(mAddList.get(i))) {
								mDelList.remove(mAddList.get(i));
								mAddList.remove(i);
							} else {
								i++;
							}
						}
						// With nothing to change, the flag is cleared here and no repaint is
						// posted.
						if (mAddList.size() <= 0 && mDelList.size() <= 0)
							isScanning = false;
						else {
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									synchronized (mPackageList) {
										boolean needToRepaint = false;							
										while (mDelList.size() > 0) {
											// The list is checked again here because addPackage
											// may have changed it since the diff was taken.
											if (mPackageList.contains(mDelList.get(0))) {
												mPackageList.remove(mDelList.get(0));
												needToRepaint = true;												
											}
											mDelList.remove(0);
										}
										while (mAddList.size() > 0) {
											if (!mPackageList.contains(mAddList.get(0))) {
												mPackageList.add(mAddList.get(0));
												needToRepaint = true;
											}
											mAddList.remove(0);
										}
										// A repaint rebuilds the whole row and reselects the saved
										// page.
										if (needToRepaint)
											initializeLocked();
									}
									isScanning = false;							
								}
							});
						}
					}
				}
			}).start();
		}
	}

	/**
	 * @return the package view with matching key, otherwise default package
	 */
	private PackageNaviIcon findPackage(String key) {
		// Returns the first icon whose match key fits, else the subclass default, else the first
		// icon, or null when the list is empty.
		PackageNaviIcon navi;
		synchronized (mPackageList) {
			if (key != null) {
				for (PackageNaviIcon n : mPackageList)
					if (n.matched(key)) {
						navi = n;
						return n;
					}
			}
			navi = getDefaultNavigationIcon();
			if (navi == null && mPackageList.size() > 0)
				navi = mPackageList.get(0);
			return navi;
		}
	}

	/**
	 * Does nothing for a null icon or an icon without a fragment. Otherwise it replaces the
	 * content fragment, marks only this icon as selected and saves its key, so the next launch
	 * reopens it.
	 */
	private void selectPackage(PackageNaviIcon naviIcon) {
		synchronized (mPackageList) {
			if (naviIcon == null)
				return;
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = naviIcon.getAttachFragment();
			if (fragment == null)
				return;
			
			fragmentManager
				.beginTransaction()
				.replace(R.id.fragment_content, fragment)
				.commit();
			mCurrentFragment = fragment;
			
			for (int i=0; i<mPackageList.size(); i++) {
				PackageNaviIcon icon = mPackageList.get(i);
				icon.setSelected(icon == naviIcon);
			}
			
			// save the matched keystring as the default one
			SettingHelper.setValue(SettingHelper.getDefaultPageKey(getKeys()), naviIcon.getMatchKeyString());
		}
	}

	/**
	 * Appends the icon only when the row view exists. Its tag is size+1, taken before the add, so
	 * the 1-based numbering continues.
	 */
	public void addPackage(PackageNaviIcon naviIcon) {
		synchronized (mPackageList) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.packageList);
			if (ll != null) {
				int iconW = getResources().getDimensionPixelSize(R.dimen.package_navi_icon_width);
				int iconH = getResources().getDimensionPixelSize(R.dimen.package_navi_icon_height);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconW, iconH);
				naviIcon.setLayoutParams(lp);
				naviIcon.setOnClickListener(this);
				ll.addView(naviIcon);
				naviIcon.setTag(mPackageList.size() + 1);
				mPackageList.add(naviIcon);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof PackageNaviIcon) {
			selectPackage((PackageNaviIcon) v);
		}
	}

	public void onUpdateActivity(int mask) {
        
    }

	public abstract PackageNaviIcon getDefaultNavigationIcon();
	public abstract ArrayList<PackageNaviIcon> getNavigationIcons();

	@Override
	public ArrayList<FileItem> getData(PackageNaviIcon view, int type, String params) {
		return null;
	}
}
