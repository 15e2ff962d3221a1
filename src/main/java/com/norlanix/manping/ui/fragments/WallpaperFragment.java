/*
 * A two-column grid fixed to the "category,wallpaper" key unless another key string is passed in.
 */
package com.norlanix.manping.ui.fragments;

import android.annotation.SuppressLint;

@SuppressLint("ValidFragment")
public class WallpaperFragment extends TwoColsGridListFragment {

    public WallpaperFragment() {
        super("category,wallpaper");
    }

    public WallpaperFragment(String keys) {
        super(keys);
    }
}
