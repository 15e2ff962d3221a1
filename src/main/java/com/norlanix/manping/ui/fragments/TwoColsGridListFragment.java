/*
 * Shows the item list stored under one key string in a two-column pull-to-refresh grid, with a
 * bottom menu for sorting and for scrolling back to the top. onCreateView resolves the key, loads
 * the cached items from DataManager into a DownloadItemAdapter, and wires up the refresh and
 * item-click listeners. A pull asks DataManager to refresh that key, and its result is handled on
 * the main thread, where onUpdateActivity reloads the items and the menu is shown again. The
 * mAsyncTask flag is set for the length of a refresh, and while it is set the sort menu entries do
 * nothing.
 */
package com.norlanix.manping.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DataType;
import com.norlanix.manping.data.DownloadItemAdapter;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.interfaces.BaseInterface;
import com.norlanix.manping.ui.DownloadItemOnClickListener;
import com.norlanix.manping.ui.controller.BottomMenuController;
import com.norlanix.manping.util.SortHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

/**
 * The keyed constructor is why lint's fragment check is suppressed. When the system recreates the
 * fragment it uses the no-argument constructor, so mKeys is then null and onCreateView falls back
 * to the "extra_keys" argument.
 */
@SuppressLint("ValidFragment")
public class TwoColsGridListFragment extends BaseFragment implements
        BaseInterface, BottomMenuController.Callback {
    DownloadItemAdapter mAdapter = null;
    PullToRefreshGridView mRefreshGridView = null;
    ArrayList<ItemBase> mData;
    BottomMenuController mBottomMenus = null;

    String mKeys = null;
    /**
     * True from the start of a pull refresh until its result has been applied on the main thread;
     * while it is set, both sort actions return without sorting.
     */
    boolean mAsyncTask = false;

    public TwoColsGridListFragment() {

    }

    public TwoColsGridListFragment(String keys) {
        mKeys = keys;
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup cont, Bundle saved) {
        super.onCreateView(inf, cont, saved);
        View v = inf.inflate(R.layout.fragment_package_grid_list, cont, false);

        if (mKeys == null) {
            mKeys = getString("extra_keys");
        }

        // Passed only to the item-click listener set up below.
        int fileType = getInt("extra_filetype", 0);
        mData = DataManager.getListItems(mKeys);
        mBottomMenus = new BottomMenuController(v, this);

        mAdapter = new DownloadItemAdapter(getContext());
        mAdapter.setLayoutId(R.layout.two_cols_grid_item);
        mAdapter.setOwnerPageType(DataType.PageType.TWO_COLS.ordinal());
        // The adapter starts from the cached list read above; later changes come through replace()
        // in onUpdateActivity or through the sort helpers.
        mAdapter.addAll(mData);

        mRefreshGridView = (PullToRefreshGridView)v.findViewById(R.id.app_list);
        mRefreshGridView.setAdapter(mAdapter);
        mRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                mAsyncTask = true;
                DataManager.refreshItem(getContext(), mKeys, new DataManager.DataCallback() {

                    @Override
                    public void onResult(Context cntx, Object context, boolean ok) {
                        // finish the pull-to-refresh on the UI thread
                        Handler mainHandler = new Handler(cntx.getMainLooper());

                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Reloads the list for the same key before the spinner is
                                // dismissed; the ok flag is not checked, so a failed refresh
                                // simply reloads whatever is cached.
                                onUpdateActivity(0);
                                mRefreshGridView.onRefreshComplete();
                                mBottomMenus.show();
                                // Cleared last, so sort requests stay blocked until the new items
                                // are in the adapter.
                                mAsyncTask = false;
                            }
                        });
                    }
                }); // refresh
            }
        });
        mRefreshGridView.getRefreshableView().setOnItemClickListener(
				new DownloadItemOnClickListener(getContext(), mKeys, fileType));

        getImpl().cancelDataCheck();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onUpdateActivity(int type) {
        ArrayList<ItemBase> newItems = DataManager.getListItems(mKeys);
        // A null result keeps the current adapter contents rather than clearing the grid.
        if(newItems != null) {
            mAdapter.replace(newItems);
        }
    }

    @Override
    public void onClickMenu(View v, int menu) {
        // Any id other than 1, 2 or 16 is ignored, and ids 1 and 2 also do nothing while a refresh
        // is running.
        switch(menu) {
            case 1:
                doRecentlyFilter();
                break;
            case 2:
                doFavoriteFilter();
                break;
            case 16:
                gotoTop();
                break;
            default:
                break;
        }
    }

    private void doFavoriteFilter() {
        if( !mAsyncTask ) {
            SortHelper.doSortPopular(mAdapter);
        }
    }

    private void doRecentlyFilter() {
        if( !mAsyncTask ) {
            SortHelper.doSortNewest(mAdapter);
        }
    }

    private void gotoTop() {
        // Selects position 0, then forces a layout, a change notification and a fresh setAdapter
        // call on the same adapter.
        mRefreshGridView.getRefreshableView().setSelection(0);
        mRefreshGridView.getRefreshableView().requestLayout();
        mAdapter.notifyDataSetChanged();
        mRefreshGridView.setAdapter(mAdapter);
    }
}
