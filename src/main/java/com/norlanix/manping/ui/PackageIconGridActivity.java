/*
 * Shows the images from one package as a three-column grid. Tapping an image writes it to a cache
 * file, which is then either shared or returned to the caller as a path. onCreate builds a
 * PackageDataManager from the intent extras and closes with a toast if the manager is missing or
 * invalid. When the data is cached, the grid fills at once. Otherwise onResume starts extraction
 * on a worker thread, and onResult reloads the items into the adapter on the main thread.
 */
package com.norlanix.manping.ui;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.PackageDataManager;
import com.norlanix.manping.data.PackageIconItem;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.IntentHelper;
import com.norlanix.manping.widget.CustomGridView;
import com.norlanix.manping.widget.SoftkeyBarView;

import java.io.InputStream;
import java.util.ArrayList;

public class PackageIconGridActivity
        extends BaseActivity
        implements SoftkeyBarView.SoftkeyListener, AdapterView.OnItemClickListener, PackageDataManager.OnResult {
    private static final String TAG = "PackageIconGridActivity";

    private IconItemAdapter mAdapter = null;
    private ArrayList<PackageIconItem> mItemList = null;
    private int mPackageIconResId = -1;
    private CustomGridView mGridView = null;

    PackageDataManager mDataManager;

    /**
     * Chosen by IntentHelper from the launching intent: true makes a tap share the file, false
     * returns its path through setResult.
     */
    private boolean mFromLocal = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_local_rel_app_grid_list);

        mFromLocal = IntentHelper.fromLocal(getIntent());
        String packageName = getIntent().getStringExtra("extra_package");
        int rid = getIntent().getIntExtra("extra_id", 0);
        int fileType = getIntent().getIntExtra("extra_filetype", 0);
        // A non-empty package name takes precedence; otherwise a nonzero resource id is used with
        // the file type, and 0 means the extra is absent.
        if (packageName != null && !packageName.equals("")) {
            mDataManager = new PackageDataManager(this, packageName);
        } else if (rid != 0) {
            mDataManager = new PackageDataManager(this, rid, fileType);            
        }

        /*
         * Only if Data Manager is valid, we can continue to extract file
         */
        if (mDataManager != null && mDataManager.isValid()) {
            if (mDataManager.isCached()) {
                mItemList = mDataManager.getPackageIconInfos();
            } else {
                // The grid starts empty; onResume, which follows at once, starts the extraction
                // (starting it here as well ran two extractions into one folder).
                mItemList = new ArrayList<PackageIconItem>();
            }

            getWindowManager().getDefaultDisplay();

            mAdapter = new IconItemAdapter(this);
            mAdapter.setLayoutId(R.layout.grid_item_image_only);
            mAdapter.addAll(mItemList);

            mGridView = (CustomGridView) findViewById(R.id.app_list);
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(this);

            // Runs before calcGridViewInfos so that, when the display width is still unknown, the
            // sizes are computed again on the first draw.
            initializeDisplayInfos();
            calcGridViewInfos(mGridView);

            setSoftkeyClickListener(this);
        } else {
            BaseUi.popupText(this, R.string.toast_open_url_fail);
            finish();
        }
    }

    /**
     * Passes dimen resource ids, not pixels, to DisplayHelper, and uses itemSize[0] for both width
     * and height, so every cell is square.
     */
    private void calcGridViewInfos(GridView view) {
        int cols = 3;
        int[] itemSize = null;
        int margin = R.dimen.grid_item_item_margin;
        int padding = R.dimen.grid_item_bgimg_padding;
        int spacing = R.dimen.grid_item_space;
        IconItemAdapter adapter = (IconItemAdapter) view.getAdapter();

        itemSize = DisplayHelper.calcGridImageSize(this, cols, margin, spacing, padding);

        view.setNumColumns(cols);

        adapter.setImagePadding(toPixel(R.dimen.grid_item_bgimg_padding));
        adapter.setRequestImageSize(itemSize[0], itemSize[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (getParent() instanceof BaseTabActivity) { 
            ((BaseTabActivity) getParent()).onBackPressed(); 
        } else { super.onBackPressed(); }
    }

    @Override
    public void onSoftkeyClick(View view, int index) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Extraction starts only when it is neither finished (cached) nor already running, so
        // resuming again does not start a second one.
        if (mDataManager != null && !mDataManager.isCached() && !mDataManager.isExtracting())
            extractFile();
        Log.i(TAG, "onResume");
    }

    private void extractFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread and receives this activity, whose onResult refreshes
                // the grid.
                mDataManager.extracting(PackageIconGridActivity.this);
            }
        }).start();
    }

    private void initializeDisplayInfos() {
        // A width of 0 means the display size has not been measured yet.
        if (DisplayHelper.getWidth() == 0) {
            mGridView = (CustomGridView) findViewById(R.id.app_list);
            if (mGridView != null) {
                mGridView.setOnDrawListener(new OnDrawListener() {
                    @Override
                    public void onFirstDraw(View v, Canvas c) {
                        // Posting defers the size calculation until the first draw has completed.
                        Handler handler = new Handler(getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                calcGridViewInfos(mGridView);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PackageIconItem item = (PackageIconItem) mAdapter.getItem(position);

        int fileSize = 0;
        // The cache path depends only on the file type, so each tap overwrites the previous temp
        // file of that type.
        String fileName = FileHelper.getTempFileName(item.getFileType());
        String iconPath = FileHelper.getCacheImagePath(fileName);
        if (item != null) {
            Log.i(TAG, "item="+item+ ",fromType=" + getFromType());
            InputStream is = mDataManager.getInputStream(item);
            fileSize = FileHelper.saveFile(iconPath, is);
        }

        // A local launch shares the file. Otherwise the caller receives result code 1 with the
        // path and the byte count from saveFile, and the activity finishes.
        if (mFromLocal) {
            DataHelper.doShare(this, iconPath);
        } else {
            Intent data = new Intent();
            data.putExtra("extra_filepath", iconPath);
            data.putExtra("extra_size", fileSize);
            setResult(1, data);
            finish();
        }
    }

    public void onUpdateActivity(int mask) {

    }

    /**
     * The success flag is ignored. Whatever infos are available replace the adapter's contents on
     * the main thread.
     */
    @Override
    public void onResult(boolean result) {
        // onResult is called from the extraction thread, so the item list and adapter are touched
        // only inside the posted runnable.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mItemList = mDataManager.getPackageIconInfos();
                mAdapter.replace(mItemList);
            }
        });
    }
}
