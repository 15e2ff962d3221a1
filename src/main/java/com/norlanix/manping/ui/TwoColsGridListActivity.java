/*
 * Shows a two-column-style pull-to-refresh grid of download items merged from one or more data
 * keys, with any item of the DEPEND page type moved into a separate bar above the grid. onCreate
 * reads the keys from the intent, loadItems merges their lists, and checkAndShowDependBar splits
 * out the depend item before the rest fill the adapter. Soft keys and bottom menu entries sort the
 * adapter by newest or by popularity. onRefresh sets mAsyncTask, asks DataManager to refresh every
 * key, and the posted callback reloads the list on the main thread and clears the flag, which
 * keeps menu sorts off in the meantime.
 */
package com.norlanix.manping.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DataType;
import com.norlanix.manping.data.DownloadGridItemAdapter;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.ui.controller.BottomMenuController;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.SortHelper;
import com.norlanix.manping.widget.SoftkeyBarView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

public class TwoColsGridListActivity extends BaseActivity implements SoftkeyBarView.SoftkeyListener,
        PullToRefreshBase.OnRefreshListener<GridView>, BottomMenuController.Callback {
    /**
     * Holds the items shown in the grid; onUpdateActivity replaces its contents wholesale.
     */
    DownloadGridItemAdapter mAdapter = null;
    PullToRefreshGridView mRefreshGridView;
    BottomMenuController mBottomMenus = null;
    /**
     * True between the start of onRefresh and the end of its main-thread callback; only the menu
     * sort paths check it.
     */
    boolean mAsyncTask = false;
    /**
     * Raw key string from the intent, either split into several keys by DataHelper.getKeys or used
     * as a single key.
     */
    String mKeys;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.two_cols_app_grid_list);
        mKeys = getIntentKeys();
        setKeys(mKeys);

        getWindowManager().getDefaultDisplay();
        // Must follow setContentView, since the depend bar is looked up in this layout; the depend
        // items never reach the adapter.
        ArrayList<ItemBase> items = checkAndShowDependBar(loadItems());
        mAdapter = new DownloadGridItemAdapter(this);
        // Marks the adapter as owned by the TWO_COLS page type, while the item layout set next is
        // the two-column grid item.
        mAdapter.setOwnerPageType(DataType.PageType.TWO_COLS.ordinal());
        mAdapter.setLayoutId(R.layout.two_cols_grid_item);
        mAdapter.addAll(items);

        mRefreshGridView = (PullToRefreshGridView) findViewById(R.id.app_list);
        mRefreshGridView.setAdapter(mAdapter);
        mRefreshGridView.setOnRefreshListener(this);

        // Defaults to 0 when the extra is missing and is handed to the item click listener with
        // the keys.
        int filetype = this.getIntent().getIntExtra("extra_filetype", 0);
        mRefreshGridView.getRefreshableView()
                .setOnItemClickListener(new DownloadItemOnClickListener(this, getKeys(), filetype));

        // The controller is bound to the decor view and reports taps through onClickMenu on this
        // activity.
        mBottomMenus = new BottomMenuController(this.getWindow().getDecorView(), this);
        setSoftkeyClickListener(this);
    }

    /**
     * Merges the lists of every key of mKeys.
     */
    private ArrayList<ItemBase> loadItems() {
        // If getKeys yields no array, mKeys itself is taken as the only key, so keys cannot be
        // null below.
        String[] keys = DataHelper.getKeys(mKeys);
        if (keys == null) {
            keys = new String[1];
            keys[0] = mKeys;
        }
        ArrayList<ItemBase> items = null;
        ArrayList<ItemBase> list = new ArrayList<ItemBase>();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                items = DataManager.getListItems(keys[i]);
                if (items != null) {
                    for (ItemBase item : items) {
                        // Each returned item object is tagged in place with the key it was loaded
                        // under, which is what distinguishes sources after merging.
                        item.setTag(keys[i]);
                    }
                    // Items are appended key by key in key order; a key whose list is null
                    // contributes nothing.
                    list.addAll(items);
                }
            }
        }
        return list;
    }

    /**
     * Sets three columns on the grid and gives the adapter the padding and image size that
     * DisplayHelper computes from the dimension resources. It casts the grid's adapter, so that
     * adapter must be a DownloadGridItemAdapter.
     */
    private void calcGridViewInfos(GridView gridview) {
        int gridWidth = DisplayHelper.getWidth();
        DownloadGridItemAdapter adapter = (DownloadGridItemAdapter) gridview.getAdapter();
        ArrayList<ItemBase> items = adapter.getItems();
        int columns = 3;
        int[] itemSize = DisplayHelper.calcGridImageSize(this, columns, R.dimen.grid_item_item_margin, R.dimen.grid_item_space, R.dimen.grid_item_bgimg_padding);
        int imgWidth = this.toPixel(R.dimen.grid_item_bgimg_padding);

        gridview.setNumColumns(columns);
        adapter.setImagePadding(imgWidth);
        adapter.setRequestImageSize(itemSize);
    }

    /**
     * Removes every DEPEND item from the list it returns, but when there are several, only the
     * last one is turned into the bar.
     */
    private ArrayList<ItemBase> checkAndShowDependBar(ArrayList<ItemBase> items) {
        ArrayList<ItemBase> newItems = new ArrayList<ItemBase>();
        ItemBase dependItem = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPageType() == DataType.PageType.DEPEND.ordinal()) {
                dependItem = items.get(i);
            } else newItems.add(items.get(i));
        }

        // A layout without depend_bar just gets the filtered list back.
        LinearLayout ll = (LinearLayout) findViewById(R.id.depend_bar);
        if (ll != null) {
            if (dependItem != null) {
                // A depend item of another class leaves the bar exactly as it was.
                if (dependItem instanceof DownloadItem) {
                    DownloadItem downloadItem = (DownloadItem) dependItem;
                    downloadItem.setDependerDownloadListener(new OnDependerDownloadClick(this, downloadItem));
                    View dependBar = dependItem.newView(LayoutInflater.from(this), 0);
                    dependBar.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            getResources().getDimensionPixelSize(R.dimen.itembar_height)));
                    // Clearing the old view keeps repeated reloads from stacking bars.
                    ll.removeAllViews();
                    ll.addView(dependBar);
                    ll.setVisibility(View.VISIBLE);
                }
            } else {
                // Hides the bar once the data holds no depend item.
                ll.setVisibility(View.GONE);
            }
        }
        return newItems;
    }

    @Override
    public void onSoftkeyClick(View view, int button) {
        // 0 means newest first and 1 means by popularity; other buttons do nothing, and a running
        // refresh does not block these.
        if (button == 0) {
            SortHelper.doSortNewest(mAdapter);
        } else if (button == 1) {
            SortHelper.doSortPopular(mAdapter);
        }
    }

    /**
     * Re-reads all keys, re-splits the depend item and replaces the adapter contents; mask is
     * ignored.
     */
    public void onUpdateActivity(int mask) {
        mAdapter.replace(checkAndShowDependBar(loadItems()));
    }

    @Override
    public void onClickMenu(View v, int menu) {
        // Ids 1, 2 and 16 are handled; the rest fall through silently.
        switch (menu) {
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
        }
    }

    private void doFavoriteFilter() {
        if (!mAsyncTask) {
            SortHelper.doSortPopular(mAdapter);
        }
    }

    private void doRecentlyFilter() {
        if (!mAsyncTask) {
            SortHelper.doSortNewest(mAdapter);
        }
    }

    /**
     * Selects position 0, relayouts, notifies the adapter and sets it on the pull-to-refresh view
     * again.
     */
    private void gotoTop() {
        mRefreshGridView.getRefreshableView().setSelection(0);
        mRefreshGridView.getRefreshableView().requestLayout();
        mAdapter.notifyDataSetChanged();
        mRefreshGridView.setAdapter(mAdapter);
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        // Raised before the request starts, so menu sorts wait for the refreshed data.
        mAsyncTask = true;
        String[] keys = DataHelper.getKeys(mKeys);
        if (keys == null) {
            keys = new String[1];
            keys[0] = mKeys;
        }
        // onResult may come on another thread, so the UI work is posted to the main looper of the
        // given context; the reload runs even when success is false.
        DataManager.refreshItem(TwoColsGridListActivity.this, keys, new DataManager.DataCallback() {

            @Override
            public void onResult(final Context context, Object obj, boolean success) {
                new Handler(context.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        onUpdateActivity(0);
                        mRefreshGridView.onRefreshComplete();
                        if (mBottomMenus != null) {
                            mBottomMenus.show();
                        }
                        // Cleared last, after the new list is in the adapter.
                        mAsyncTask = false;
                    }
                });
            }
        });
    }
}
