/*
 * Subclass of TwoColsGridListFragment that only passes its keys string to the superclass
 * constructor.
 */
package com.norlanix.manping.ui.fragments;

import android.annotation.SuppressLint;

@SuppressLint("ValidFragment")
public class LiveWallpaperFragment extends TwoColsGridListFragment {

    public LiveWallpaperFragment(String keys) {
        super(keys);
    }

}
