/*
 * Shows a list of FileItem entries, given to the constructor, in a grid through
 * PackageImageListAdapter. The list is kept by reference and handed to the adapter when the view
 * is created, so the grid and the click handler index the same list. Nothing is loaded here, and
 * the data-load and update callbacks have empty bodies. An item click looks up the FileItem at the
 * clicked position and takes no further action.
 */
package com.norlanix.manping.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DataLoader;
import com.norlanix.manping.data.FileItem;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.data.PackageImageListAdapter;
import com.norlanix.manping.interfaces.BaseInterface;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class LocalPackageGridListFragment extends BaseFragment
    implements BaseInterface, DataLoader.DataLoadListener, AdapterView.OnItemClickListener {

    private PackageImageListAdapter mAdapter = null;
    /**
     * The caller's list, stored as given by the constructor.
     */
    private ArrayList<FileItem> mFileItems = null;

    private String mKeys = null;

    public LocalPackageGridListFragment(ArrayList<FileItem> fileItems) {
        mFileItems = fileItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle saveInstanceState) {
        super.onCreateView(inflater, container, saveInstanceState);
        // Reuses the emoticon grid layout, whose grid view has the id app_list.
        View view = inflater.inflate(R.layout.fragment_emoticon_grid_list, container, false);

        GridView grid = (GridView)view.findViewById(R.id.app_list);
        mAdapter = new PackageImageListAdapter(getContext());
        mAdapter.setData(mFileItems);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onDataLoaded(Context context, String keystring, ArrayList<ItemBase> itemList, boolean result) {
    }

    @Override
    public void onUpdateActivity(int mask) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mFileItems directly, the same list given to the adapter.
        FileItem item = mFileItems.get(position);
    }

}
