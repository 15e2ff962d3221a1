/*
 * Supplies the navigation icons and their fragments for a package browser centred on icon packs.
 * getNavigationIcons builds the list: first a fixed remote entry set up with index 3, then the
 * installed icon-pack apps, then the icon-pack set from DataManager. Each icon gets this activity
 * as its callback. onCreateAttachFragment maps an icon's index to a fragment and its argument
 * bundle, and the remote entry is the default selection.
 */
package com.norlanix.manping.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.ui.fragments.LocalPackageGridListFragment;
import com.norlanix.manping.ui.fragments.PackageIconGridListFragment;
import com.norlanix.manping.ui.fragments.RemotePackageGridListFragment;
import com.norlanix.manping.ui.fragments.TwoColsGridListFragment;
import com.norlanix.manping.widget.PackageNaviIcon;

import java.util.ArrayList;

public class IconPackBrowserActivity extends PackageBrowserActivity {
    /**
     * Set only in getNavigationIcons, so getDefaultNavigationIcon returns null until that has run.
     */
    private PackageNaviIcon mNaviRemote = null;

    @Override
    public Fragment onCreateAttachFragment(PackageNaviIcon view, int index, String url) {
        Fragment fragment = null;
        Bundle bundle = null;
        if (index == 3) {
            fragment = new TwoColsGridListFragment();
            bundle = new Bundle();
            bundle.putString("extra_keys", "category,iconpack");
            bundle.putInt("extra_filetype", 2);
            bundle.putInt("extra_filter_id", 0);
        }
        else if (index == 2 || index == 1) {
            fragment = new PackageIconGridListFragment(url);
            bundle = new Bundle();
            bundle.putString("extra_package", view.getPackageName());
            bundle.putInt("extra_filetype", 2);
        }
        else if (index == 4) {
            fragment = new RemotePackageGridListFragment(url);
            bundle = new Bundle();
            bundle.putString("extra_keys", "category,emoticonpack");
            bundle.putInt("extra_filter_id", 0);
        }
        else if (index == 0) {
            fragment = new LocalPackageGridListFragment(view.getPackageFileItems());
            bundle = null;
        }
        // Index 0 leaves the bundle null, so its fragment gets no arguments.
        if (bundle != null)
            fragment.setArguments(bundle);
        
        return fragment;
    }

    @Override
    public void onUpdateActivity(int mask) {
    }

    @Override
    public ArrayList<PackageNaviIcon> getNavigationIcons() {
        ArrayList<PackageNaviIcon> naviIcons = new ArrayList<PackageNaviIcon>();
        PackageNaviIcon naviIcon;
        
        naviIcon =  (PackageNaviIcon)getLayoutInflater().inflate( R.layout.package_navi_item, null);
        naviIcon.setNaviInfo(3, R.drawable.ic_iconpack, this);
        naviIcon.setCallback(this);
        mNaviRemote = naviIcon;
        naviIcons.add(naviIcon);
        
		ArrayList<PackageNaviIcon> pkgs = DataManager.getInstalledIconPackAppInfos();
        for (int i = 0; i < pkgs.size(); i++) {
        	PackageNaviIcon pkg = pkgs.get(i);
        	
            pkg.setCallback(this);
            naviIcons.add(pkg);
        }
        
		pkgs = DataManager.getIconPackSet();
        for (int i = 0; i < pkgs.size(); i++) {
        	PackageNaviIcon pkg = pkgs.get(i);
        	
            pkg.setCallback(this);
            naviIcons.add(pkg);
        }

        return naviIcons;
    }

    @Override
    public PackageNaviIcon getDefaultNavigationIcon() {
        return mNaviRemote;
    }
}
