/*
 * Shows a three-column grid of download items that DataManager returns for this screen's keys,
 * narrowed by the chosen filter and optionally sorted. onCreate loads the full list into
 * mAllItemsList. filterItems then copies the matching entries into mItemList, which feeds the
 * adapter. Softkey presses and filter picks are posted to mHandler, which toggles the filter
 * popup, re-sorts the adapter, or re-filters and replaces the adapter contents. mSortType survives
 * filter changes, so a newly filtered list is sorted the same way as before.
 */
package com.norlanix.manping.ui;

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
import com.norlanix.manping.data.DownloadGridItemAdapter;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.IntentHelper;
import com.norlanix.manping.util.SortHelper;
import com.norlanix.manping.widget.CustomGridView;
import com.norlanix.manping.widget.SoftkeyBarView;

import java.util.ArrayList;

public class EmoticonGridActivity extends BaseActivity implements SoftkeyBarView.SoftkeyListener {

    private static final String TAG = "MixedGridEmotionActivity";

    private static final int MSG_ON_FIRST_DRAW = 1;

    private static final int MSG_ON_SOFTKEY_CLICK = 2;

    private static final int MSG_SELECT_FILTER = 3;

    private DownloadGridItemAdapter mAdapter = null;

    private PopupWindow mFiltereWindow = null;

    private ArrayList<ItemBase> mAllItemsList = null;

    private ArrayList<ItemBase> mFilterList = null;

    private ArrayList<ItemBase> mItemList = null;

    /**
     * Stays -1 until a filter is picked in the popup. The extra_filter_id read in onCreate selects
     * which filter categories are offered; it does not set this value.
     */
    private int mFilterId = -1;

    /**
     * 0 means unsorted. Softkey 2 sets 1 and softkey 1 sets 2, and any nonzero value is applied
     * again after each filter change.
     */
    private int mSortType = 0;

    private int mGridWidth = 0;

    private int mGridHeight = 0;

    private CustomGridView mGridView = null;

    private boolean mFromLocal = true;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Softkey 0 toggles the filter popup, softkeys 1 and 2 pick a sort type, and any other
            // index is ignored.
            if (msg.what == MSG_ON_SOFTKEY_CLICK) {
                int buttonIndex = msg.arg1;
                if (buttonIndex == 0) {
                    showFilterList();
                }
                else if (buttonIndex == 2) {
                    mSortType = 1;
                    SortHelper.doSort(mSortType, mAdapter);
                }
                else if (buttonIndex == 1) {
                    mSortType = 2;
                    SortHelper.doSort(mSortType, mAdapter);
                }
            }
            else if (msg.what == MSG_SELECT_FILTER) {
                // For example, picking a category with id 5 rebuilds mItemList from the items
                // whose checkFilter(5) is true. The rebuilt list follows mAllItemsList order, so a
                // chosen sort is run again afterwards.
                mFilterId = msg.arg1;
                filterItems();
                mAdapter.replace(mItemList);
                if (mSortType != 0) {
                    SortHelper.doSort(mSortType, mAdapter);
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_emoticon_grid_list);

        mFromLocal = IntentHelper.fromLocal(getIntent());

        String keys = getIntentKeys();
        int filterId = getIntent().getIntExtra("extra_filter_id", 0);

        DataManager.getInstance(this);
        // These categories fill the popup. A null or empty result hides softkey 0 further down.
        mFilterList = DataManager.getFilterItems(filterId);

        // The keys are stored before getKeys() is read below, both for the item lookup and for the
        // click listener.
        setKeys(keys);

        DataManager.getInstance(this);
        mAllItemsList = DataManager.getListItems(getKeys());

        // A null result becomes an empty list, so filterItems and the adapter never see null. The
        // user gets a toast instead.
        if (mAllItemsList == null) {
            mAllItemsList = new ArrayList<ItemBase>();
            BaseUi.popupText(this, R.string.toast_empty_list);
        }

        getWindowManager().getDefaultDisplay();

        // This must run before addAll, because mItemList is still null until filterItems creates
        // it.
        filterItems();
        mAdapter = new DownloadGridItemAdapter(this);
        mAdapter.setLayoutId(R.layout.grid_item_image_only);
        mAdapter.addAll(mItemList);

        mGridView = (CustomGridView) findViewById(R.id.app_list);

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new DownloadItemOnClickListener(this, getKeys(), mFromLocal));

        if (mFilterList == null || mFilterList.size() == 0) {
            getImpl().setSoftkeyVisible(0, false);
        }

        calcGridViewInfos(mGridView);

        setSoftkeyClickListener(this);
    }

    private void calcGridViewInfos(GridView gridView) {
        DownloadGridItemAdapter adapter = (DownloadGridItemAdapter) gridView.getAdapter();

        // The column count is fixed. Only itemSize[0] is used, for both width and height, so the
        // requested images are square.
        int columns = 3;
        int[] itemSize = DisplayHelper.calcGridImageSize(this, columns,
                R.dimen.grid_item_item_margin, R.dimen.grid_item_space,
                R.dimen.grid_item_bgimg_padding);

        gridView.setNumColumns(columns);
        adapter.setImagePadding(toPixel(R.dimen.grid_item_bgimg_padding));
        adapter.setRequestImageSize(itemSize[0], itemSize[0]);
    }

    @Override
    public void onDestroy() {
        // A popup still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (mFiltereWindow != null) {
            mFiltereWindow.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSoftkeyClick(View view, int buttonIndex) {
        // The press is posted rather than handled inline. mHandler was created with the activity,
        // so it runs on that thread's looper.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_SOFTKEY_CLICK, buttonIndex, 0));
    }

    private void filterItems() {

        // The list is created on the first call and then cleared and refilled in place on every
        // later call.
        if (mItemList == null) {
            mItemList = new ArrayList<ItemBase>();
        }
        mItemList.clear();

        new Category();
        for (int i = 0; i < mAllItemsList.size(); i++) {
            ItemBase item = mAllItemsList.get(i);
            // Every entry is cast to DownloadItem, so the loaded list must hold only that type.
            if (((DownloadItem) item).checkFilter(mFilterId)) {
                mItemList.add(item);
            }
        }
    }

    public void showFilterList() {
        // The popup is built once and reused. With no filter categories the view is null and the
        // button does nothing.
        if (mFiltereWindow == null) {
            View view = createFliterListView();
            if (view == null) {
                return;
            }

            mFiltereWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            mFiltereWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgimg_filter));
            mFiltereWindow.setOutsideTouchable(true);
            mFiltereWindow.setFocusable(true);
        }

        if (mFiltereWindow != null) {
            // The same softkey both opens and closes the popup.
            if (!mFiltereWindow.isShowing()) {
                mFiltereWindow.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.CENTER, 0, 0);
            } else {
                mFiltereWindow.dismiss();
            }
        }
    }

    private View createFliterListView() {
        View view = null;
        if (mFilterList == null || mFilterList.size() == 0) {
            return view;
        }

        view = LayoutInflater.from(this).inflate(R.layout.filter_list, null);

        GridView gridView = (GridView) view.findViewById(R.id.listView);
        CategoryAdapter categoryAdapter = new CategoryAdapter(this);
        categoryAdapter.addData(mFilterList);
        categoryAdapter.setLayoutId(R.layout.filter_list_item);
        gridView.setAdapter(categoryAdapter);
        gridView.setFocusable(false);
        gridView.setOnItemClickListener(new OnFilterItemClickListener());
        gridView.setFocusableInTouchMode(true);

        return view;
    }

    class OnFilterItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            CommonUtils.LOGI("onItemClick " + position);

            // The popup adapter was filled from mFilterList, so the position indexes it directly.
            // The category's id, not the position, goes into arg1.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SELECT_FILTER,
                    mFilterList.get(position).getId(), 0));

            mFiltereWindow.dismiss();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Category filter = (Category) parent.getItemAtPosition(position);

        mAdapter.setFilterId(filter.getId());
    }

    public void onUpdateActivity(int mask) {
        // The current mFilterId is kept. mSortType is not applied here, so the new contents follow
        // mAllItemsList order.
        mAllItemsList = DataManager.getListItems(getKeys());
        if (mAllItemsList == null) {
            mAllItemsList = new ArrayList<ItemBase>();
        }

        filterItems();
        mAdapter.replace(mItemList);
    }

}
