/*
 * Lists the categories for the keys in the launching intent. DataLoader delivers them to
 * onDataLoaded, which appends them to the adapter. Tapping a category opens
 * PackageItemListActivity for its key and filter id. onUpdateActivity replaces the whole list from
 * DataManager.
 */
package com.norlanix.manping.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.CategoryAdapter;
import com.norlanix.manping.data.DataLoader;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.util.ResourceManager;

import java.util.ArrayList;

public class PackageListActivity extends BaseActivity implements DataLoader.DataLoadListener {
    CategoryAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Page type 1 hides the title bar, which must be requested before super.onCreate sets up
        // the window.
        if (intent.getIntExtra("extra_page_type", 0) == 1) {
            setWindowFeature(Window.FEATURE_NO_TITLE);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_package_sublist);

        String keys = getIntentKeys();
        setKeys(keys);

        ArrayList<ItemBase> items = new ArrayList<ItemBase>();

        DataLoader loader = new DataLoader(this);
        // This activity is the listener, so loaded items reach onDataLoaded rather than the local
        // items list.
        loader.loadData(getKeys(), items, this);

        mAdapter = new CategoryAdapter(this);
        mAdapter.setLayoutId(R.layout.category_package_item);

        ListView lv = (ListView) findViewById(R.id.category_list);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new CategoryCoupleOnClickListener(this, getKeys()));

        getImpl().cancelDataCheck();
    }

    public void onUpdateActivity(int mask) {
        ArrayList<ItemBase> items = DataManager.getListItems(getKeys());
        if (items != null) {
            mAdapter.replace(items);
        }
    }


    private class CategoryCoupleOnClickListener extends CategoryOnClickListener {
        public CategoryCoupleOnClickListener(Context context, String parentKey) {
            super(context, parentKey);
        }

        @Override
        public void openCategory(Category category) {
        	// The item list receives the parent key for the category's key together with its
        	// filter id.
        	ResourceManager.openList(getContext(), PackageItemListActivity.class, getParentKey(category.getKey()), category.getFilterId());
        }
    }

    @Override
    public void onDataLoaded(Context context, String keystring, ArrayList<ItemBase> itemList, boolean result) {
        // Appends rather than replaces, so each load adds to the items already shown.
        mAdapter.addData(itemList);
    }    
}
