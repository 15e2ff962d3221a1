/*
 * Shows a three-column grid of emoticon sources: installed emoticon apps, entries from
 * DataManager's emoticon set, a fixed normal-emoticons entry and, when opened locally, an add-new
 * entry. Tapping an entry opens TwoColsGridListActivity, EmoticonGridActivity or
 * PackageIconGridActivity, passing on the bundle and the from-type. When not opened locally, the
 * latter two are started for a result, and a result code of 1 carries a file path that is handed
 * back to this activity's caller. On each resume after the first, refresh reloads the list on a
 * worker thread, merges it into mItemList and posts the adapter update.
 */
package com.norlanix.manping.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.PackageIconItem;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.IntentHelper;
import com.norlanix.manping.widget.CustomGridView;
import com.norlanix.manping.widget.SoftkeyBarView;

import java.io.File;
import java.util.ArrayList;

public class EmoticonRelAppGridActivity extends BaseActivity implements SoftkeyBarView.SoftkeyListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "PackageRelAppGridActivity";

    private static final int MSG_ON_FIRST_DRAW = 1;

    private static final int MSG_ON_SOFTKEY_CLICK = 2;

    private static final int MSG_SELECT_FILTER = 3;

    /**
     * Stands in the package slot of the add-new entry and is matched in onItemClick.
     */
    private static final String ADD_NEW = "add_new";

    /**
     * Likewise marks the fixed normal-emoticons entry for onItemClick.
     */
    private static final String EMOTICONS = "normal_emoticons";

    private IconItemAdapter mAdapter = null;

    private ArrayList<PackageIconItem> mItemList = null;

    private int mFilterId = -1;

    private int mSortType = 0;

    private int mGridWidth = 0;

    private int mGridHeight = 0;

    private CustomGridView mGridView = null;

    private String mDefaultPath = null;

    /**
     * mFirst lets the first refresh call be skipped. mRefreshing blocks a second refresh while one
     * is still running.
     */
    private boolean mFirst = true;

    private boolean mRefreshing = false;

    private boolean mFromLocal = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_local_rel_app_grid_list);

        mFromLocal = IntentHelper.fromLocal(getIntent());

        mItemList = loadData();
        getWindowManager().getDefaultDisplay();

        mAdapter = new IconItemAdapter(this);
        mAdapter.setLayoutId(R.layout.grid_title_item);
        mAdapter.addAll(mItemList);

        mGridView = (CustomGridView) findViewById(R.id.app_list);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        // When the display width is not yet known, grid sizes are computed again after the first
        // draw.
        initializeDisplayInfos();

        calcGridViewInfos(mGridView);
        setSoftkeyClickListener(this);

        Log.i(TAG, "onCreate");
    }

    public ArrayList<PackageIconItem> loadData() {
        // The fixed entries are appended to the list DataManager returns, so that list must be
        // non-null. Normal emoticons always come after the loaded entries, and add-new comes last.
        ArrayList<PackageIconItem> list = DataManager.getInstalledEmoticonAppInfos();
        ArrayList<PackageIconItem> deletableList = DataManager.getEmoticionSet();
        if (deletableList != null) {
            list.addAll(deletableList);
        }
        list.add(new PackageIconItem(getString(R.string.normal_emoticon), EMOTICONS,
                getResources().getDrawable(R.drawable.sticker_normal), true));
        if (mFromLocal) {
            list.add(new PackageIconItem(null, ADD_NEW,
                    getResources().getDrawable(R.drawable.sticker_plus), true));
        }
        return list;
    }

    /**
     * Matching uses PackageIconItem.equals, so what counts as the same entry is decided there.
     */
    private boolean containsItem(ArrayList<PackageIconItem> list, PackageIconItem item) {
        boolean contained = false;
        for (PackageIconItem i : list) {
            if (i.equals(item)) {
                contained = true;
                break;
            }
        }

        return contained;
    }

    public void refresh() {
        // skip the first resume, the list was just loaded in onCreate
        if (mFirst || mRefreshing) {
            mFirst = false;
            return;
        }
        mRefreshing = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking on the activity keeps two merge runs from interleaving.
                synchronized (EmoticonRelAppGridActivity.this) {
                    ArrayList<PackageIconItem> newList = loadData();
                    ArrayList<PackageIconItem> delList = new ArrayList<PackageIconItem>();

                    // After this loop, newList holds only entries absent from mItemList, and
                    // delList holds entries no longer loaded. For example, old [A, B, normal] and
                    // loaded [B, C, normal] give delList [A] and newList [C], so the merged list
                    // becomes [C, B, normal].
                    for (PackageIconItem item : mItemList) {
                        if (containsItem(newList, item)) {
                            newList.remove(item);
                        } else {
                            delList.add(item);
                        }
                    }

                    if (delList.size() > 0) {
                        for (PackageIconItem item : delList) {
                            mItemList.remove(item);
                        }
                    }

                    if (newList.size() > 0) {
                        for (PackageIconItem item : newList) {
                            // Each new entry is inserted at index 0, so several new entries end up
                            // in reverse load order: [C, D] becomes [D, C, …].
                            mItemList.add(0, item);
                        }
                    }

                    // The adapter is replaced and the flag is cleared through mHandler, not on the
                    // worker thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.replace(mItemList);
                            mRefreshing = false;
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent " + intent);
    }

    private void initializeDisplayInfos() {
        // A width of 0 means the display size is not known yet, so sizing waits for the grid's
        // first draw.
        if (DisplayHelper.getWidth() == 0) {
            mGridView = (CustomGridView) findViewById(R.id.app_list);
            if (mGridView != null) {
                mGridView.setOnDrawListener(new OnDrawListener() {
                    public void onFirstDraw(View view, Canvas canvas) {
                        // Posting to the main looper runs the recomputation after the current draw
                        // pass instead of inside it.
                        Handler handler = new Handler(getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                calcGridViewInfos(mGridView);
                            }
                        });
                    }
                });
            }
        }
    }

    private void calcGridViewInfos(GridView gridView) {
        IconItemAdapter adapter = (IconItemAdapter) gridView.getAdapter();

        int columns = 3;
        int[] itemSize = DisplayHelper.calcGridImageSize(this, columns,
                R.dimen.grid_item_item_margin, R.dimen.grid_item_space,
                R.dimen.grid_item_bgimg_padding);

        gridView.setNumColumns(columns);
        adapter.setImagePadding(toPixel(R.dimen.grid_item_bgimg_padding));
        adapter.setRequestImageSize(itemSize[0], itemSize[0]);
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.i(TAG, "onResume");
        // The click listener is set again on every resume before the list is refreshed.
        mGridView.setOnItemClickListener(this);
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSoftkeyClick(View view, int buttonIndex) {
        // Any softkey acts as back.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PackageIconItem item = (PackageIconItem) mAdapter.getItem(position);
        if (item != null) {
            String path = null;
            // The package name is preferred, and the path is used only when there is none. The
            // chosen value must be non-null, since equals is called on it.
            if (item.getPackage() != null) {
                path = item.getPackage();
            } else {
                path = item.getPath();
            }
            if (path.equals(ADD_NEW)) {
                final Intent intent = new Intent(this, TwoColsGridListActivity.class);
                // The add-new entry exists only when mFromLocal is true, so it is always started
                // without waiting for a result.
                if (getImpl().getBundle() != null) {
                    intent.putExtras(getImpl().getBundle());
                }
                // The activity starts only from DataManager's callback, and the success flag is
                // not checked.
                DataManager.checkItem(this, "category,emoticonpack",
                        new DataManager.DataCallback() {
                            @Override
                            public void onResult(Context context, Object object, boolean success) {
                                intent.putExtra("extra_keys",
                                        "category,emoticonpack");
                                intent.putExtra("extra_from",
                                        getImpl().getFromType());
                                intent.putExtra("extra_filetype", 1);

                                startActivity(intent);
                            }
                        });
            }
            else if (path.equals(EMOTICONS)) {
                final Intent intent = new Intent(this, EmoticonGridActivity.class);
                DataManager.checkItem(this, "category,emoticon",
                        new DataManager.DataCallback() {
                            @Override
                            public void onResult(Context context, Object object, boolean success) {
                                // The bundle is copied in first, so the extras put after it
                                // replace any keys with the same names.
                                if (getImpl().getBundle() != null) {
                                    intent.putExtras(getImpl().getBundle());
                                }
                                intent.putExtra("extra_keys",
                                    "category,emoticon");
                                intent.putExtra("extra_from",
                                    getImpl().getFromType());
                                intent.putExtra("extra_local_intent", mFromLocal);

                                if (mFromLocal) {
                                    startActivity(intent);
                                }
                                else {
                                    // Request code 1 is sent, but onActivityResult switches only
                                    // on the result code.
                                    startActivityForResult(intent, 1);
                                }
                            }
                        });
            }
            else {
                Intent intent = new Intent(this, PackageIconGridActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (getImpl().getBundle() != null) {
                    intent.putExtras(getImpl().getBundle());
                }
                intent.putExtra("extra_package", path);
                intent.putExtra("extra_from", getImpl().getFromType());
                intent.putExtra("extra_local_intent", mFromLocal);

                if (mFromLocal) {
                    startActivity(intent);
                }
                else {
                    startActivityForResult(intent, 1);
                }
            }
        }
    }

    public void onUpdateActivity(int mask) {
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {

        // A result code of 1, not RESULT_OK, signals that a file was picked; data must then be
        // non-null.
        switch (resultCode) {
            case 1:
                mDefaultPath = data
                        .getStringExtra("extra_filepath");
                setSelectResult();
                break;
            default:
                break;
        }
    }

    public void setSelectResult() {

        // The checked path becomes a file Uri returned with RESULT_OK. The activity then finishes,
        // so the selection passes up to whatever started this screen.
        String local = FileHelper.checkTargetFile(mDefaultPath);

        Intent intent = new Intent(null, Uri.fromFile(new File(local)));
        setResult(RESULT_OK, intent);
        finish();
    }
}
