/*
 * Builds a row of PackageNaviIcon views inside packageList and swaps the fragment in
 * fragment_content to match the selected icon. The icons are added in order: the single-emoticon
 * icon (type 3), icons for installed apps, icons for package paths stored in the package_list
 * preferences, and the add icon (type 4). Every icon gets this activity as its callback, and
 * onCreateAttachFragment picks each icon's fragment by its type. Selecting an icon replaces the
 * fragment and marks only that icon as selected.
 */
package com.norlanix.manping.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DataLoader;
import com.norlanix.manping.data.FileItem;
import com.norlanix.manping.ui.fragments.EmoticonSingleGridFragment;
import com.norlanix.manping.ui.fragments.LocalPackageGridListFragment;
import com.norlanix.manping.ui.fragments.RemotePackageGridListFragment;
import com.norlanix.manping.widget.PackageNaviIcon;

import java.util.ArrayList;

public class EmoticonPackageBrowserActivity extends BaseFragmentActivity implements View.OnClickListener,
        PackageNaviIcon.Callback {

    /**
     * Icons are kept in insertion order. Each icon's position here matches the Integer tag set in
     * addPackage.
     */
    private ArrayList<PackageNaviIcon> mPackageList = new ArrayList<PackageNaviIcon>();

    Fragment mCurrentFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate and setContentView, since window features must be
        // requested before content is added.
        getImpl().setWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.package_browser_base);

        // init navi list
        PackageNaviIcon defaultIcon = insertNaviIcon(3, R.drawable.ic_menu_scattered);
        addInstalledUninstalledPackage();
        insertNaviIcon(4, R.drawable.ic_menu_btn_add);
        // The default icon is selected only after every icon has been added, so the selection loop
        // sees the full list.
        selectPackage(defaultIcon);
    }

    private PackageNaviIcon insertNaviIcon(int type, int imageId) {
        PackageNaviIcon naviIcon = (PackageNaviIcon) getLayoutInflater().inflate(
                R.layout.package_navi_item, null);
        naviIcon.setNaviInfo(type, imageId, this);
        addPackage(naviIcon);

        return naviIcon;
    }

    private void selectPackage(PackageNaviIcon naviIcon) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        mCurrentFragment = naviIcon.getAttachFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_content, mCurrentFragment).commit();

        // Exactly one tracked icon ends up selected. onClick relies on that flag to skip the icon
        // already shown.
        for (int i = 0; i < mPackageList.size(); i++) {
            PackageNaviIcon ic = mPackageList.get(i);
            ic.setSelected(ic == naviIcon);
        }
    }

    public void addPackage(PackageNaviIcon view) {

        // If packageList is not in the layout, the icon is neither shown nor tracked. Because of
        // this, addPackage must run after setContentView.
        LinearLayout packageList = (LinearLayout) findViewById(R.id.packageList);
        if (packageList != null) {

            int width = getResources().getDimensionPixelSize(
                    R.dimen.package_navi_icon_width);
            int height = getResources().getDimensionPixelSize(
                    R.dimen.package_navi_icon_height);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                    height);

            view.setLayoutParams(params);
            view.setOnClickListener(this);
            packageList.addView(view);

            // The tag is the index the icon is about to take. For example, the third icon added
            // gets 2.
            view.setTag(new Integer(mPackageList.size()));
            mPackageList.add(view);
        }
    }

    public void addInstalledUninstalledPackage() {
        getSharedPreferences("emoticons", MODE_PRIVATE);

        int i = 0;
        // Installed-app icons come first and stored package paths second. Both sit between the
        // default icon and the add icon.
        ArrayList<PackageNaviIcon> list = DataLoader.getInstalledAppInfos(this);
        for (i = 0; i < list.size(); i++) {
            list.get(i).setCallback(this);
            addPackage(list.get(i));
        }
        // This argument is null when no stored paths exist, not an empty array.
        list = DataLoader.getUninstalledAppInfos(this, getUninstalledPackagePaths());
        for (i = 0; i < list.size(); i++) {
            list.get(i).setCallback(this);
            addPackage(list.get(i));
        }
    }

    public String[] getUninstalledPackagePaths() {

        SharedPreferences share = getSharedPreferences("package_list",
                MODE_PRIVATE);
        ArrayList<String> files = new ArrayList<String>();

        String[] result = null;
        // Reads the keys emoticons0, emoticons1 and so on until the first one is missing. A gap
        // ends the scan early: with keys 0, 1 and 3 stored, only two paths are returned.
        String keyBase = "emoticons";
        int index = 0;

        while (true) {
            String pkg = share.getString(keyBase + index, null);
            if (pkg == null) {
                break;
            }
            files.add(pkg);
            index++;
        }

        // When nothing was found, result stays null.
        if (files.size() > 0) {
            result = new String[files.size()];
            for (int i = 0; i < files.size(); i++) {
                result[i] = files.get(i);
            }
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        // The shown icon is not selected again: replacing a fragment with itself empties the page.
        if (view instanceof PackageNaviIcon && !view.isSelected()) {
            selectPackage((PackageNaviIcon)view);
        }
    }

    @Override
    public ArrayList<FileItem> getData(PackageNaviIcon view, int type, String pkg) {
        // No file list is supplied through this callback; it returns null for every icon.
        return null;
    }

    @Override
    public Fragment onCreateAttachFragment(PackageNaviIcon view, int type, String pkg) {
        Fragment fragPackage = null;

        // Type 3 shows single emoticons, type 4 shows remote packs, and the package types (0
        // installed app, 1 apk file, 2 zip file) show this icon's local package files.
        if (type == 3) {
            fragPackage = new EmoticonSingleGridFragment();

            Bundle bundle = new Bundle();
            // These arguments use the same extra_keys and extra_filter_id names that
            // EmoticonGridActivity reads from its intent.
            bundle.putString("extra_keys", "category,emoticon");
            bundle.putInt("extra_filter_id", 0);
            fragPackage.setArguments(bundle);
        }
        else if (type == 4) {
            fragPackage = new RemotePackageGridListFragment(pkg);

            Bundle bundle = new Bundle();
            bundle.putString("extra_keys", "category,emoticonpack");
            bundle.putInt("extra_filter_id", 0);
            fragPackage.setArguments(bundle);
        }
        else {
            // Local package fragments get no arguments bundle; they are built from the icon's own
            // file list.
            fragPackage = new LocalPackageGridListFragment(view.getFileList());
        }

        return fragPackage;
    }

    public void onUpdateActivity(int mask) {
    }

}
