/*
 * Hosts a two-page pager that browses the wallpaper and flowicon categories, each shown in a
 * fragment built from its category key. onCreate registers both keys in a fixed order, creates the
 * fragments, attaches the adapter and title indicator, and opens on the page saved in
 * SettingHelper. onPageSelected saves each newly selected page. onUpdateActivity forwards a data
 * update to every fragment whose key index the mask marks. The adapter's instantiateItem keeps the
 * fragment fields pointing at the instances the pager really uses.
 */
package com.norlanix.manping.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.Window;

import com.norlanix.manping.R;
import com.norlanix.manping.ui.fragments.FlowiconFragment;
import com.norlanix.manping.ui.fragments.WallpaperFragment;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.widget.CustomViewPager;
import com.norlanix.manping.widget.TitlePageIndicator;

public class WallpaperBrowserActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {

    CustomViewPager mCustomViewPager;
    TitlePageIndicator mPageIndicator;
    WallpaperPagerAdapter mPagerAdapter;
    Fragment mCurrentFragment = null;

    WallpaperFragment wallpaperFragment;
    FlowiconFragment flowiconFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature is set before super.onCreate and setContentView, because features
        // must be requested before content is added.
        getImpl().setWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.multi_page_browser);
        // Index 0 is wallpaper and index 1 is flowicon; onUpdateActivity relies on this order when
        // it checks the mask by index.
        setKeys(new String[] { "category,wallpaper", "category,flowicon" });
        wallpaperFragment = new WallpaperFragment("category,wallpaper");
        flowiconFragment = new FlowiconFragment("category,flowicon");

        mCustomViewPager = (CustomViewPager) findViewById(R.id.page_content);
        mPageIndicator = (TitlePageIndicator) findViewById(R.id.page_title_indicator);
        mPagerAdapter = new WallpaperPagerAdapter(getSupportFragmentManager());
        mCustomViewPager.setAdapter(mPagerAdapter);
        // With only two pages, a limit of 2 keeps both fragments alive while either page is shown.
        mCustomViewPager.setOffscreenPageLimit(2);

        // Opens on page 1, the flowicon page, when no page has been saved yet.
        int page = SettingHelper.getValue("wallpaper_default_page", 1);
        mCustomViewPager.setCurrentItem(page);
        mPageIndicator.setViewPager(mCustomViewPager);
        // Page changes are received through the indicator, which is bound to the pager on the line
        // above.
        mPageIndicator.setOnPageChangeListener(this);
    }

    @Override
    public void onUpdateActivity(int nkeys) {
        super.onUpdateActivity(nkeys);

        String[] keys = getKeysList();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                // Each fragment receives the whole mask, not just its own bit; keys other than the
                // two categories are ignored.
                if (getImpl().maskHasKey(nkeys, i)) {
                    if (keys[i].equals("category,wallpaper")) {
                        wallpaperFragment.onUpdateActivity(nkeys);
                    } else if (keys[i].equals("category,flowicon")) {
                        flowiconFragment.onUpdateActivity(nkeys);
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int page) {
        // Saved so that the next creation of the activity opens on the same page.
        SettingHelper.setValue("wallpaper_default_page", page);
    }

    private class WallpaperPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The titles are resolved from string resources when the adapter is created, and their
         * count, two, is the page count.
         */
        private String[] TITLES = {getString(R.string.wallpaper1),
                getString(R.string.wallpaper2)};

        public WallpaperPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 yields null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = wallpaperFragment;
                    break;

                case 1:
                    fragment = flowiconFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Keeps the fields on the fragment actually shown, including one restored from saved state.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0 && fragment instanceof WallpaperFragment) {
                wallpaperFragment = (WallpaperFragment) fragment;
            } else if (position == 1 && fragment instanceof FlowiconFragment) {
                flowiconFragment = (FlowiconFragment) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow page positions, so index 0 titles the wallpaper page.
            return TITLES[position];
        }

    }

}
