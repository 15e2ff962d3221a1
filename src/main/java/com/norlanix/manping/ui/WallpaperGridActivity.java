/*
 * Shows the downloadable items for the keys passed in the intent as a three-column image grid,
 * with a popup of filter categories and two sort orders. Softkey clicks and filter picks are not
 * handled where they arrive: they are posted as messages to mHandler, which changes mFilterId or
 * mSortType on the main thread. A filter change rebuilds mItemList from mAllItemsList, replaces
 * the adapter's contents and then reapplies the last chosen sort. filterItems needs mAllItemsList
 * to be non-null, so onCreate finishes the activity when the first load returns null, and
 * onUpdateActivity swaps in an empty list.
 */
package com.norlanix.manping.ui;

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
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DownloadGridItemAdapter;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.SortHelper;
import com.norlanix.manping.widget.CustomGridView;
import com.norlanix.manping.widget.SoftkeyBarView;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class WallpaperGridActivity extends BaseActivity implements SoftkeyBarView.SoftkeyListener {
    private static final String TAG = "MixedGridWallpaperActivity";
    
    private static final int MSG_ON_FIRST_DRAW = 1;
    private static final int MSG_ON_SOFTKEY_CLICK = 2;
    private static final int MSG_SELECT_FILTER = 3;

    private DownloadGridItemAdapter mAdapter = null;
    private PopupWindow mFilterWindow = null;
    
    /**
     * Every item for the current keys, reloaded by onUpdateActivity; filterItems reads from it and
     * never changes it.
     */
    private ArrayList<ItemBase> mAllItemsList = null;
    /**
     * Filter categories shown in the popup; when this is null or empty, softkey 0 is hidden and no
     * popup can be built.
     */
    private ArrayList<ItemBase> mFilterList = null;
    /**
     * Filtered subset handed to the adapter; filterItems clears and refills this same list object
     * instead of allocating a new one.
     */
    private ArrayList<ItemBase> mItemList = null;
    
    /**
     * Starts at -1 and is replaced by the id of the category picked in the popup; filterItems
     * passes it unchanged to DownloadItem.checkFilter.
     */
    private int mFilterId = -1;
    /**
     * 0 means no sort has been chosen yet; a filter change re-sorts only when this is non-zero, so
     * the user's order survives refiltering.
     */
    private int mSortType = 0;
    
    private int mGridWidth = 0;
    private int mGridHeight = 0;
    private CustomGridView mGridView = null;
    
    /**
     * Created without a Looper argument, so it runs on the thread that builds the activity, the
     * main thread; all list and adapter changes happen there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ON_SOFTKEY_CLICK) {
                // softkey 0 toggles the filter popup, 2 and 1 pick a sort order
                int index = msg.arg1;
                if (index == 0) {
                    showFilterList();
                } else if (index == 2) {
                    mSortType = 1;
                    SortHelper.doSort(mSortType, mAdapter);
                } else if (index == 1) {
                    mSortType = 2;
                    SortHelper.doSort(mSortType, mAdapter);
                }
            } else if (msg.what == MSG_SELECT_FILTER) {
                // arg1 carries the category id that OnFilterItemClickListener read from
                // mFilterList.
                mFilterId = msg.arg1;
                filterItems();
                // replace loads the freshly filtered list in its stored order, so the chosen sort
                // has to be applied again afterwards.
                mAdapter.replace(mItemList);
                if (mSortType != 0) {
                    SortHelper.doSort(mSortType, mAdapter);
                }
            }
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_wallpaper_grid_list);
        
        String keys = getIntentKeys();
        
        // Defaults to 0 when the extra is absent; it chooses which set of filter categories
        // DataManager returns.
        int filterId = getIntent().getIntExtra("extra_filter_id", 0);
        DataManager.getInstance(this);
        mFilterList = DataManager.getFilterItems(filterId);
        
        setKeys(keys);
        DataManager.getInstance(this);
        mAllItemsList = DataManager.getListItems(getKeys());
        // Returning here keeps the grid and adapter from being built on a null list.
        if (mAllItemsList == null) {
            finish();
            return;
        }
        
        getWindowManager().getDefaultDisplay();
        // Must run before the adapter is created, because the adapter is filled from mItemList.
        filterItems();
        
        mAdapter = new DownloadGridItemAdapter(this);
        mAdapter.setLayoutId(R.layout.grid_image_only);
        mAdapter.addAll(mItemList);

        mGridView = (CustomGridView)findViewById(R.id.app_list);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new DownloadItemOnClickListener(this, getKeys()));
        mGridView.setSelector(R.drawable.wallpaper_selector);
        
        if (mFilterList == null || mFilterList.size() == 0) {
            getImpl().setSoftkeyVisible(0, false);
        }
        // Runs after setAdapter, because calcGridViewInfos reads the adapter back from the grid
        // view.
        calcGridViewInfos(mGridView);
        
        setSoftkeyClickListener(this);
    }
    
    /**
     * Splits the display width into three equal columns and asks the adapter for images in a 4:3
     * ratio; for a 720 px wide display each cell requests roughly 240 by 180 px with no padding.
     */
    private void calcGridViewInfos(GridView gridView) {
        DownloadGridItemAdapter adapter = (DownloadGridItemAdapter) gridView.getAdapter();
        
        final int NUM = 3;
        int itemW = DisplayHelper.getWidth() / NUM;
        int itemH = (int) ((float) itemW / 1.3333334f);
        
        gridView.setNumColumns(NUM);
        adapter.setImagePadding(0);
        adapter.setRequestImageSize(itemW, itemH);
    }
    
    @Override
    public void onDestroy() {
        // Dismisses the popup if it was ever built, so it is not left attached after the activity
        // goes away.
        if (mFilterWindow != null) {
            mFilterWindow.dismiss();
        }
        super.onDestroy();
    }
    
    @Override
    public void onSoftkeyClick(View view, int event) {
        // The event code travels in arg1; the handler maps it to the filter popup or a sort order.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_SOFTKEY_CLICK, event, 0));
    }
    
    /**
     * Keeps only DownloadItem entries whose checkFilter(mFilterId) returns true, in their original
     * order; items of any other ItemBase type are dropped.
     */
    private void filterItems() {
        if (mItemList == null) {
            mItemList = new ArrayList<ItemBase>();
        }
        mItemList.clear();
        
        ItemBase item;
        new Category();
        for(int i = 0; i < mAllItemsList.size(); i++) {
            item = mAllItemsList.get(i);
            if (item instanceof DownloadItem) {
                if (!((DownloadItem) item).checkFilter(mFilterId)) {
                    continue;
                }
                mItemList.add(item);
            }
        }
    }
    
    /**
     * Builds the popup on first use and keeps it for later calls, so each call toggles it: shown
     * centred over the decor view when hidden, dismissed when visible. Nothing happens when there
     * are no filter categories.
     */
    public void showFilterList() {
        View filterView;
        
        if (mFilterWindow == null) {
            filterView = createFliterListView();
            if (filterView == null) {
                return;
            }
            
            // Full-screen and focusable, with outside touches enabled so the popup can be closed
            // without picking a category.
            mFilterWindow = new PopupWindow(filterView, 
                   ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
            mFilterWindow.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.bgimg_filter));
            mFilterWindow.setOutsideTouchable(true);
            mFilterWindow.setFocusable(true);
        }
        
        if (mFilterWindow == null) {
            return;
        }
        
        if (!mFilterWindow.isShowing()) {
            mFilterWindow.showAtLocation(getWindow().getDecorView().getRootView(),
                            Gravity.CENTER, 0, 0);
        } else {
            mFilterWindow.dismiss();
        }
    }
    
    /**
     * Returns null when there are no categories, which showFilterList takes as a signal to show
     * nothing.
     */
    private View createFliterListView() {
        View view = null;
        
        if (mFilterList == null || mFilterList.size() == 0) {
            return null;
        }
        
        LayoutInflater inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.filter_list, null);
        final GridView grid = (GridView)view.findViewById(R.id.listView);
        CategoryAdapter adapter = new CategoryAdapter(this);
        adapter.addData(mFilterList);
        adapter.setLayoutId(R.layout.filter_list_item);
        grid.setAdapter(adapter);
        grid.setFocusable(false);
        grid.setOnItemClickListener(new OnFilterItemClickListener());
        grid.setFocusableInTouchMode(true);
        return view;
    }
    
    /**
     * The click position indexes mFilterList directly, because the category adapter was filled
     * from that same list; the popup is dismissed right after the selection is posted.
     */
    class OnFilterItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CommonUtils.LOGI("onItemClick " + position);
            mHandler.sendMessage(mHandler.obtainMessage(
                    MSG_SELECT_FILTER, mFilterList.get(position).getId(), 0));
            mFilterWindow.dismiss();
        }
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Category category = (Category) parent.getItemAtPosition(position);
        mAdapter.setFilterId(category.getId());
    }
    
    public void onUpdateActivity(int mask) {
        // A null result from getListItems is treated as an empty list, because filterItems reads
        // its size. The current mFilterId is reapplied.
        mAllItemsList = DataManager.getListItems(getKeys());
        if (mAllItemsList == null) {
            mAllItemsList = new ArrayList<ItemBase>();
        }

        filterItems();
        mAdapter.replace(mItemList);
    }
}
