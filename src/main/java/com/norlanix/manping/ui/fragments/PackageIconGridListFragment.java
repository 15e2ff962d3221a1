/*
 * Shows the icons of one package in a three-column grid and hands over the tapped icon, either by
 * sharing it or by returning its file path to the calling activity. The data source comes from the
 * arguments: a non-empty package name wins, otherwise a nonzero resource id with a file type is
 * used. A cached package fills the grid at once; otherwise extraction runs on a worker thread, and
 * on success the list is posted to the adapter on the main looper. A click saves the icon stream
 * to a cache file, and getFromType decides between sharing and finishing with the result.
 */
package com.norlanix.manping.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.PackageDataManager;
import com.norlanix.manping.data.PackageIconItem;
import com.norlanix.manping.interfaces.BaseInterface;
import com.norlanix.manping.ui.BaseUi;
import com.norlanix.manping.ui.IconItemAdapter;
import com.norlanix.manping.ui.OnDrawListener;
import com.norlanix.manping.ui.controller.BottomMenuController;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.ResourceManager;
import com.norlanix.manping.widget.CustomGridView;

import java.io.InputStream;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class PackageIconGridListFragment extends BaseFragment
    implements BaseInterface, BottomMenuController.Callback, AdapterView.OnItemClickListener {
    private static final String TAG = "PackageIconGridListFragment";

    /**
     * Null when the arguments give neither a package name nor a resource id.
     */
    PackageDataManager mDataManager;

    ArrayList<PackageIconItem> mItemList;

    IconItemAdapter mAdapter = null;
    CustomGridView mGridView;
    String mKeys = null;

    /**
     * The no-argument form leaves mKeys null.
     */
    public PackageIconGridListFragment() {
    }
    public PackageIconGridListFragment(String keys) {
        mKeys = keys;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle saveInstanceState) {
        super.onCreateView(inflater, container, saveInstanceState);
        View view = inflater.inflate(R.layout.fragment_package_icon_grid_list, container, false);

        String packageName = getString("extra_package");
        int rid = getInt("extra_id", 0);
        int fileType = getInt("extra_filetype", 0);

        // An empty package name is treated like a missing one, so the resource id is used instead.
        if(packageName != null && !packageName.equals("")) {
            mDataManager = new PackageDataManager(getActivity(), packageName);
        } else if(rid != 0) {
            mDataManager = new PackageDataManager(getActivity(), rid, fileType);
        }

        // A missing or invalid manager shows a toast and returns the layout without an adapter or
        // click listener.
        if(mDataManager != null && mDataManager.isValid()) {
            if(mDataManager.isCached()) {
                mItemList = mDataManager.getPackageIconInfos();
            } else {
                // The grid starts empty while the package is extracted off the main thread; a
                // successful extraction then fills it on the main thread.
                mItemList = new ArrayList<PackageIconItem>();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mDataManager.extracting(new PackageDataManager.OnResult() {
                            @Override
                            public void onResult(boolean success) {
                                if(success) {
                                    // The list is fetched before posting, so the main-thread
                                    // runnable works with a fixed list.
                                    final ArrayList<PackageIconItem> list = mDataManager.getPackageIconInfos();
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // mAdapter is assigned later in onCreateView on the
                                            // main thread, and this runnable is queued behind that
                                            // work on the same looper.
                                            mAdapter.replace(list);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }).start();
            }

            // Built after the branch so that both the cached and the extracting paths share the
            // same grid setup.
            mAdapter = new IconItemAdapter(getActivity());
                mAdapter.setLayoutId(R.layout.grid_item_image_only);
                mAdapter.addAll(mItemList);

            mGridView = (CustomGridView)view.findViewById(R.id.app_list);
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(this);

            // The sizes are calculated now and, when the display width is still unknown, again at
            // the first draw.
            initializeDisplayInfos(view);
            calcGridViewInfos(mGridView);
        } else {
            BaseUi.popupText(getActivity(), R.string.toast_open_url_fail);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    private void initializeDisplayInfos(View v) {

        // A width of 0 means DisplayHelper has no display size yet; only then is the first-draw
        // hook added.
        if(DisplayHelper.getWidth() == 0) {
            mGridView = (CustomGridView)v.findViewById(R.id.app_list);
            if(mGridView != null) {
                // Recalculate the grid sizes once the display width is known
                mGridView.setOnDrawListener(new OnDrawListener(){
                    @Override
                    public void onFirstDraw(View view, Canvas canvas) {
                        // Posting moves the sizing out of the draw pass to a later turn of the
                        // main looper.
                        Handler handler = new Handler(getActivity().getMainLooper());
                        handler.post(new Runnable(){
                          public void run() {
                              calcGridViewInfos(mGridView);
                          }
                        });
                    }
                });
            }
        }
    }

    /**
     * Same sizing as the emoticon grid: three columns and square requests of itemSize[0] pixels.
     */
    private void calcGridViewInfos(GridView view) {
        IconItemAdapter adapter = (IconItemAdapter)view.getAdapter();

        int colNum = 3;
        int[] itemSize = DisplayHelper.calcGridImageSize(getActivity(), colNum, R.dimen.grid_item_item_margin, R.dimen.grid_item_space, R.dimen.grid_item_bgimg_padding);
        view.setNumColumns(colNum);
        adapter.setImagePadding(ResourceManager.toPixel(R.dimen.grid_item_bgimg_padding));
        adapter.setRequestImageSize(itemSize[0], itemSize[0]);
    }

    public void onUpdateActivity(int mask) {
    }

    @Override
    public void onClickMenu(View v, int menu) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read from the adapter, which may already hold the extracted list.
        PackageIconItem item = (PackageIconItem)mAdapter.getItem(position);
        String iconPath = FileHelper.getCacheImagePath(FileHelper.getTempFileName(item.getFileType()));
        // Stays 0 when nothing is saved and is returned as extra_size.
        int fileSize = 0;

        if(item != null) {
            Log.i(TAG, "item=" + item +",fromType=" + getFromType());
            InputStream is = mDataManager.getInputStream(item);
            fileSize = FileHelper.saveFile(iconPath, is);
        }
        // Share directly unless the caller expects the file as a result
        if(getFromType()==0 || getFromType()==2) {
            // From types 0 and 2 share the file; any other value returns extra_filepath and
            // extra_size with RESULT_OK and closes the activity.
            DataHelper.doShare(getActivity(), iconPath);
        } else {
            Intent data = new Intent();
            data.putExtra("extra_filepath", iconPath);
            data.putExtra("extra_size", fileSize);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

}
