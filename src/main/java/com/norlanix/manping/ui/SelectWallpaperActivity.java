/*
 * Shows the "category,wallpaper" items in a three-column image grid, which the user can narrow
 * with a filter popup and re-sort from softkeys. When DataManager already has both the wallpaper
 * list and the filter list, onCreate builds the grid at once. Otherwise mHandler runs three steps
 * in order: fetch the wallpaper list, fetch the filter list, then build the grid, and each step
 * posts the message that starts the next. Filter choices and softkey presses also go through
 * mHandler, which keeps the current filter id and sort type. Cell sizes come from the screen
 * width, so the grid is sized again after its first draw when that width was still unknown.
 */
package com.norlanix.manping.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.norlanix.manping.R;
import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.CategoryAdapter;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DataType;
import com.norlanix.manping.data.DownloadGridItemAdapter;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.SortHelper;
import com.norlanix.manping.util.VersionManager;
import com.norlanix.manping.widget.CustomGridView;
import com.norlanix.manping.widget.SoftkeyBarView;

import java.util.ArrayList;

public class SelectWallpaperActivity extends BaseActivity implements
        SoftkeyBarView.SoftkeyListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ThemeChannel";

    /**
     * Message codes handled by mHandler; the first three form the start-up chain, in numeric
     * order.
     */
    private static final int MSG_INITIALIZE_DATA = 1;
    private static final int MSG_INITIALIZE_DATA_SUCCESS = 2;
    private static final int MSG_INITIALIZE_FILTER_SUCCESS = 3;
    private static final int MSG_ON_SOFTKEY_CLICK = 4;
    private static final int MSG_SELECT_FILTER = 5;
    private static final int MSG_INITIALIZE_DISPLAY = 6;

    private DownloadGridItemAdapter mAdapter = null;
    private PopupWindow mFiltereWindow = null;
    /**
     * Unfiltered wallpaper list. filterItems reads it and never modifies it.
     */
    private ArrayList<ItemBase> mAllItemsList = null;
    private ArrayList<ItemBase> mFilterList = null;
    /**
     * Filtered subset shown by the grid. The same list object is cleared and refilled for every
     * filter change.
     */
    private ArrayList<ItemBase> mItemList = null;

    private CustomGridView mGridView = null;
    /**
     * Filter id passed to each item's checkFilter. It stays -1 until the user picks an entry in
     * the filter popup.
     */
    private int mFilterId = -1;
    /**
     * 0 means no sort has been chosen yet. The softkeys set it to 1 or 2, and it is applied again
     * after each filter change.
     */
    private int mSortType = 0;
    private String mDefaultPath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_wallpaper_grid_list);

        VersionManager.getInstance();

        DataManager dataManager = DataManager.getInstance(this);

        if (dataManager != null) {
            mAllItemsList = DataManager.getListItems("category,wallpaper");
            mFilterList = DataManager.getFilterItems("filter,filter_wallpaper");
        }

        // If either list is missing, the start-up chain fetches it, and the grid is built later in
        // thirdInitializeData.
        if ((mAllItemsList == null) || (mFilterList == null)) {
            mHandler.sendEmptyMessage(MSG_INITIALIZE_DATA);
        } else {
            initializeGridView();
        }

        // Runs after the grid may already be built, so it can reuse the mGridView reference or
        // look the view up itself.
        initializeDisplayInfos();

        setSoftkeyClickListener(this);

        // cancel pending background data checks
        getImpl().cancelDataCheck();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Registers the first-draw hook only while DisplayHelper reports width 0. With width 0,
     * calcGridViewInfos would request 0 by 0 images, because 0 / 3 = 0.
     */
    private void initializeDisplayInfos() {
        if (DisplayHelper.getWidth() == 0) {
            mGridView = (CustomGridView) findViewById(R.id.app_list);
            if (mGridView != null) {
                mGridView.setOnDrawListener(new OnDrawListener() {
                    @Override
                    public void onFirstDraw(View container, Canvas canvas) {
                        mHandler.sendEmptyMessage(MSG_INITIALIZE_DISPLAY);
                    }
                });
            }
        }
    }

    /**
     * Step one of the start-up chain. It registers a placeholder "wallpaper" category under
     * "category" and then asks DataManager.checkItem for "category,wallpaper". The callback posts
     * the success message whatever data comes back, so step two must check the list again.
     */
    private void firstInitializeData() {
        if (mAllItemsList == null) {
            // fake a category
            Category category = new Category();
            category.setKey("wallpaper");
            category.setPageType(DataType.PageType.MIXGRID.ordinal());
            DataManager.appendItem("category", category);
            
            DataManager.checkItem(this, "category,wallpaper", new DataManager.DataCallback() {
                @Override
                public void onResult(Context context, Object data, boolean forceCache) {
                    mHandler.sendEmptyMessage(MSG_INITIALIZE_DATA_SUCCESS);
                }
            });
        } else {
            mHandler.sendEmptyMessage(MSG_INITIALIZE_DATA_SUCCESS);
        }
    }

    /**
     * Step two. It re-reads the wallpaper list and closes the screen if the list is still null;
     * the return stops the filter fetch from starting. It then fetches the filter list the same
     * way, using a "filter_wallpaper" placeholder.
     */
    private void secondInitializeData() {
        if (mAllItemsList == null) {
            mAllItemsList = DataManager.getListItems("category,wallpaper");
            if (mAllItemsList == null) {
                finish();
                return;
            }
        }

        if (mFilterList == null) {
            // fake a filter category
            Category category = new Category();
            category.setKey("filter_wallpaper");
            category.setPageType(DataType.PageType.LIST.ordinal());
            DataManager.appendItem("filter", category);
            DataManager.checkItem(this, "filter,filter_wallpaper", new DataManager.DataCallback() {
                @Override
                public void onResult(Context context, Object data, boolean forceCache) {
                    mHandler.sendEmptyMessage(MSG_INITIALIZE_FILTER_SUCCESS);
                }
            });
        } else {
            mHandler.sendEmptyMessage(MSG_INITIALIZE_FILTER_SUCCESS);
        }
    }

    /**
     * Step three. It closes the screen if the filter list is still unavailable; otherwise it
     * builds the grid.
     */
    private void thirdInitializeData() {
        if (mFilterList == null) {
            mFilterList = DataManager.getListItems("filter,filter_wallpaper");
            if (mFilterList == null) {
                finish();
                return;
            }
        }
        initializeGridView();
    }

    /**
     * filterItems has to run before the adapter is filled, because the adapter takes mItemList,
     * which is the filtered subset and not mAllItemsList.
     */
    private void initializeGridView() {
        filterItems();

        getWindowManager().getDefaultDisplay();
        mAdapter = new DownloadGridItemAdapter(this);
        mAdapter.setLayoutId(R.layout.grid_image_only);
        mAdapter.addAll(mItemList);
        if (mGridView == null) {
            mGridView = (CustomGridView) findViewById(R.id.app_list);
        }
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setSelector(R.drawable.wallpaper_selector);

        // hide the filter softkey when there is nothing to filter by
        if (mFilterList == null || mFilterList.size() == 0) {
            getImpl().setSoftkeyVisible(0, false);
        }
        // Sets the column count and image size after the adapter is attached, because
        // calcGridViewInfos reads the adapter back from the grid.
        calcGridViewInfos(mGridView);
    }

    /**
     * Splits the screen width over three columns, with a height of width / 1.3333334, which is
     * about three quarters of the width. For example, a width of 1080 gives 360-pixel cells that
     * are about 270 high.
     */
    private void calcGridViewInfos(GridView gridView) {
        final DownloadGridItemAdapter adapter = (DownloadGridItemAdapter) gridView
                .getAdapter();
        final int colNumber = 3;
        int defaultWidth = DisplayHelper.getWidth() / colNumber;
        int defaultHeight = (int) (defaultWidth / 1.3333334f);
        gridView.setNumColumns(colNumber);
        adapter.setImagePadding(0);
        adapter.setRequestImageSize(defaultWidth, defaultHeight);
    }

    @Override
    public void onDestroy() {
        // Dismisses the popup before the activity goes away, so that its window does not outlive
        // the activity.
        if (mFiltereWindow != null)
            mFiltereWindow.dismiss();
        super.onDestroy();
    }

    /**
     * Passes the softkey index to mHandler as arg1; the MSG_ON_SOFTKEY_CLICK case decides what it
     * does.
     */
    @Override
    public void onSoftkeyClick(View v, int resId) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_SOFTKEY_CLICK,
                resId, 0));
    }

    /**
     * Rebuilds mItemList in mAllItemsList order, keeping each item whose checkFilter accepts
     * mFilterId. Every entry is cast to DownloadItem, so the list must hold only DownloadItem
     * objects.
     */
    private void filterItems() {
        if (mItemList == null) {
            mItemList = new ArrayList<ItemBase>();
        }
        mItemList.clear();
        new Category();
        for (int i = 0; i < mAllItemsList.size(); i++) {
            ItemBase itemBase = mAllItemsList.get(i);
            if ((((DownloadItem) itemBase).checkFilter(mFilterId))) {
                mItemList.add(itemBase);
            }
        }
    }

    /**
     * Toggles the filter popup. The popup is built once on first use and kept; when there are no
     * filter entries nothing is shown. A second press while the popup is showing closes it.
     */
    public void showFilterList() {
        if (mFiltereWindow == null) {
            View view = createFliterListView();
            if (view == null) {
                return;
            }
            mFiltereWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT, true);
            mFiltereWindow.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.bgimg_filter));
            mFiltereWindow.setOutsideTouchable(true);
            mFiltereWindow.setFocusable(true);
        }
        if (mFiltereWindow != null) {
            if (!mFiltereWindow.isShowing()) {
                mFiltereWindow.showAtLocation(getWindow().getDecorView()
                        .getRootView(), Gravity.CENTER, 0, 0);
            } else {
                mFiltereWindow.dismiss();
            }
        }
    }

    /**
     * Returns null when the filter list is null or empty, and showFilterList then stops without
     * creating a popup.
     */
    private View createFliterListView() {
        View view = null;
        if (mFilterList != null && mFilterList.size() != 0) {
            LayoutInflater mInflater = LayoutInflater.from(this);
            view = mInflater.inflate(R.layout.filter_list, null);
            GridView lv = (GridView) view.findViewById(R.id.listView);
            CategoryAdapter adapter = new CategoryAdapter(this);
            adapter.addData(mFilterList);
            adapter.setLayoutId(R.layout.filter_list_item);
            lv.setAdapter(adapter);
            lv.setFocusable(false);
            lv.setOnItemClickListener(new OnFilterItemClickListener());
            lv.setFocusableInTouchMode(true);
        }
        return view;
    }

    /**
     * The position indexes mFilterList directly, because the popup's adapter was filled from that
     * list in the same order. The chosen entry's id travels as arg1 of MSG_SELECT_FILTER.
     */
    class OnFilterItemClickListener implements
            android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                int position, long id) {
            CommonUtils.LOGI("onItemClick " + position);
            mHandler.sendMessage(mHandler
                    .obtainMessage(MSG_SELECT_FILTER, mFilterList
                            .get(position).getId(), 0));
            mFiltereWindow.dismiss();
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_INITIALIZE_DATA:
                firstInitializeData();
                break;
            case MSG_INITIALIZE_DATA_SUCCESS:
                secondInitializeData();
                break;
            case MSG_INITIALIZE_FILTER_SUCCESS:
                thirdInitializeData();
                break;
            case MSG_ON_SOFTKEY_CLICK:
                int resId = msg.arg1;
                // softkey 0 opens the filter list, 1 and 2 change the sort order
                if (resId == 0) {
                    showFilterList();
                } else if (resId == 2) {
                    // Softkey 2 maps to sort type 1 and softkey 1 to sort type 2. The value is
                    // stored so that a later filter change can sort the new list the same way.
                    mSortType = 1;
                    SortHelper.doSort(mSortType, mAdapter);
                } else if (resId == 1) {
                    mSortType = 2;
                    SortHelper.doSort(mSortType, mAdapter);
                }
                break;
            case MSG_INITIALIZE_DISPLAY:
                // The grid is sized again once it has been drawn, if it already has its items.
                if (mAdapter != null) {
                    calcGridViewInfos(mGridView);
                }
                break;
            case MSG_SELECT_FILTER:
                // The new list comes back in mAllItemsList order and replaces the adapter
                // contents. A chosen mSortType is then applied again.
                mFilterId = msg.arg1;
                filterItems();
                mAdapter.replace(mItemList);
                if (mSortType != 0) {
                    SortHelper.doSort(mSortType, mAdapter);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Each grid cell is a DownloadItem, and its click is handed to DownloadItemOnClickListener
     * with the same "category,wallpaper" key used to load the list.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
            int position, long id) {
        DownloadItem item = (DownloadItem) adapterView
                .getItemAtPosition(position);
        new DownloadItemOnClickListener(this, "category,wallpaper").onClick(item);
    }
}
