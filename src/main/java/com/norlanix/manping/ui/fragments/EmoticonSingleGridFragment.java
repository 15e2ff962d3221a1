/*
 * Shows a three-column grid of downloadable items for the keys in this fragment's arguments, with
 * softkeys for a filter popup and for sorting. DataLoader supplies the items. filterItems copies
 * those that pass mFilterId into mItemList, which is pushed into the adapter; onDataLoaded and
 * onUpdateActivity take the same path. Softkey clicks and filter picks are posted as messages to
 * mHandler, which sets mSortType or mFilterId and re-sorts after refiltering when a sort has been
 * chosen. The host must implement BaseActivityImpl.ImplInterface, because getImpl() is used
 * directly.
 */
package com.norlanix.manping.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.norlanix.manping.R;
import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.CategoryAdapter;
import com.norlanix.manping.data.DataLoader;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DownloadGridItemAdapter;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.ui.DownloadItemOnClickListener;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.SortHelper;
import com.norlanix.manping.widget.CustomGridView;
import com.norlanix.manping.widget.SoftkeyBarView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class EmoticonSingleGridFragment extends BaseFragment
    implements SoftkeyBarView.SoftkeyListener, DataLoader.DataLoadListener {

    private static final int MSG_ON_FIRST_DRAW = 1;
    private static final int MSG_ON_SOFTKEY_CLICK = 2;
    private static final int MSG_SELECT_FILTER = 3;

    private DownloadGridItemAdapter mAdapter = null;

    private CustomGridView mGridView = null;

    private PopupWindow mFiltereWindow = null;

    private String mKeys = null;

    /**
     * Every loaded item, replaced as a whole by onDataLoaded and onUpdateActivity.
     */
    private ArrayList<ItemBase> mAllItemsList = null;
    /**
     * Categories offered in the filter popup; when null or empty, softkey 0 is hidden and no popup
     * is built.
     */
    private ArrayList<ItemBase> mFilterList = null;
    /**
     * A single list that filterItems clears and refills each time.
     */
    private ArrayList<ItemBase> mItemList = null;

    /**
     * Passed unchanged to checkFilter; -1 until a filter is picked.
     */
    private int mFilterId = -1;
    /**
     * 0 means no sort has been chosen yet; softkey 2 sets 1 and softkey 1 sets 2.
     */
    private int mSortType = 0;
    private int mGridWidth = 0;
    private int mGridHeight = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what == MSG_ON_SOFTKEY_CLICK) {
                int index = msg.arg1;
                // Index 0 toggles the filter popup, 2 and 1 pick sort types 1 and 2, and any other
                // index is ignored.
                if(index == 0) {
                    showFilterList();
                } else if(index==2) {
                    mSortType = 1;
                    SortHelper.doSort(mSortType, mAdapter);
                } else if(index==1) {
                    mSortType = 2;
                    SortHelper.doSort(mSortType, mAdapter);
                }
            } else if (msg.what == MSG_SELECT_FILTER) {
                // arg1 carries the id of the chosen Category.
                mFilterId = msg.arg1;
                filterItems();
                mAdapter.replace(mItemList);
                // replace() loads the list in filtered order, so the last chosen sort is applied
                // again.
                if (mSortType != 0) {
                    SortHelper.doSort(mSortType, mAdapter);
                }
            }
        };
    };

    public void EmoticonSingleGridFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle saveInstanceState) {
        super.onCreateView(inflater, container, saveInstanceState);

        View view = inflater.inflate(R.layout.fragment_emoticon_grid_list, container, false);

        // Keys and filter group come from this fragment's arguments.
        mKeys = getString("extra_keys");
        // Selects which filter group DataManager returns, defaulting to 0.
        int filterId = getInt("extra_filter_id", 0);
        DataManager.getInstance(getActivity());
        mFilterList = DataManager.getFilterItems(filterId);

        mAllItemsList = new ArrayList<ItemBase>();

        DataLoader loader = new DataLoader(getContext());
        // Loaded items reach onDataLoaded, which replaces mAllItemsList and refreshes the adapter.
        loader.loadData(mKeys, mAllItemsList, this);

        getActivity().getWindowManager().getDefaultDisplay();

        // Must run before the adapter is filled, because filterItems creates mItemList on first
        // use.
        filterItems();

        mAdapter = new DownloadGridItemAdapter(getContext());
        mAdapter.setLayoutId(R.layout.grid_item_image_only);
        mAdapter.addAll(mItemList);

        mGridView = (CustomGridView)view.findViewById(R.id.app_list);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(
                new DownloadItemOnClickListener(getContext(), mKeys));

        // With no filter categories, softkey 0, which opens the filter, is hidden.
        if(mFilterList==null || mFilterList.size()==0) {
            getImpl().setSoftkeyVisible(0, false);
        }

        // Must follow setAdapter, because calcGridViewInfos reads the adapter back from the grid.
        calcGridViewInfos(mGridView);

        getImpl().setSoftkeyClickListener(this);

        return view;
    }

    /**
     * Uses a fixed three columns and requests square images, using itemSize[0] for both width and
     * height.
     */
    private void calcGridViewInfos(GridView view) {
        DownloadGridItemAdapter adapter = (DownloadGridItemAdapter)view.getAdapter();

        int colNum = 3;
        int[] itemSize = DisplayHelper.calcGridImageSize(getContext(), colNum, R.dimen.grid_item_item_margin, R.dimen.grid_item_space, R.dimen.grid_item_bgimg_padding);

        view.setNumColumns(colNum);
        adapter.setImagePadding(getImpl().toPixel(R.dimen.grid_item_bgimg_padding));
        adapter.setRequestImageSize(itemSize[0], itemSize[0]);
    }

    /**
     * Dismisses the popup so it does not stay open after the fragment is gone.
     */
    public void onDestroy() {
        if(mFiltereWindow != null) {
            mFiltereWindow.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onSoftkeyClick(View v, int index) {
        // Posting defers the work to mHandler's looper, with the softkey index carried in arg1.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_SOFTKEY_CLICK, index, 0));
    }

    /**
     * Each entry of mAllItemsList is cast to DownloadItem, so the list must hold only that type.
     */
    private void filterItems() {
        if(mItemList == null) {
            mItemList = new ArrayList<ItemBase>();
        }

        mItemList.clear();

        Category categoryItem = new Category();
        for(int i = 0; i < mAllItemsList.size(); i++) {
            ItemBase item = mAllItemsList.get(i);
            if(((DownloadItem)item).checkFilter(mFilterId)) {
                mItemList.add(item);
            }
        }
    }

    /**
     * The popup is built on the first call and then reused, and each later call toggles it between
     * shown and dismissed. No popup is made when there are no filter categories.
     */
    public void showFilterList() {
        if(mFiltereWindow == null) {
            View v = createFliterListView();
            if(v==null) {
                return;
            }

            // A full-screen popup that takes focus, so touches go to the filter list.
            mFiltereWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            mFiltereWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgimg_filter));
            mFiltereWindow.setOutsideTouchable(true);
            mFiltereWindow.setFocusable(true);
        }

        if(mFiltereWindow != null) {
            if(!mFiltereWindow.isShowing()) {
                // Centred on the activity's root decor view.
                mFiltereWindow.showAtLocation(getActivity().getWindow().getDecorView().getRootView(), Gravity.CENTER, 0, 0);
            } else {
                mFiltereWindow.dismiss();
            }
        }
    }

    /**
     * Returns null when there are no categories; showFilterList then returns without a popup.
     */
    private View createFliterListView() {
        View v = null;

        if(mFilterList != null && mFilterList.size()!=0) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.filter_list, null);

            GridView listView = (GridView)v.findViewById(R.id.listView);
            CategoryAdapter adapter = new CategoryAdapter(getContext());
            adapter.addData(mFilterList);
            adapter.setLayoutId(R.layout.filter_list_item);
            listView.setAdapter(adapter);
            listView.setFocusable(false);
            listView.setOnItemClickListener(new OnFilterItemClickListener());
            listView.setFocusableInTouchMode(true);

        }

        return v;
    }

    /**
     * position indexes mFilterList, the list given to the popup's adapter; the chosen id is posted
     * before the popup closes.
     */
    class OnFilterItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            CommonUtils.LOGI("onItemClick " + position);
            mHandler.sendMessage(
                    mHandler.obtainMessage(MSG_SELECT_FILTER, mFilterList.get(position).getId(), 0));
            mFiltereWindow.dismiss();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Category item = (Category)parent.getItemAtPosition(position);
        mAdapter.setFilterId(item.getId());
    }

    /**
     * Reloads every item for mKeys and refilters, but does not apply mSortType again.
     */
    public void onUpdateActivity(int mask) {
        mAllItemsList = DataManager.getListItems(mKeys);
        filterItems();
        mAdapter.replace(mItemList);
    }

    @Override
    public void onDataLoaded(Context context, String keystring,
            ArrayList<ItemBase> itemList, boolean result) {
        mAllItemsList = itemList;
        filterItems();
        mAdapter.replace(mItemList);
    }
}
