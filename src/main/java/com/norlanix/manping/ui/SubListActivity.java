/*
 * Shows the category list for the keys carried by the launching intent and finishes if DataManager
 * has no list for them. Row clicks go to CategoryOnClickListener with the same keys.
 * onUpdateActivity reloads the list for those keys and swaps it into the adapter.
 */
package com.norlanix.manping.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.CategoryAdapter;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.ItemBase;

import java.util.ArrayList;

public class SubListActivity extends BaseActivity {
    CategoryAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_list);

        String keys = getIntentKeys();

        // The keys are stored on the base activity so that getKeys returns them later in
        // onUpdateActivity.
        setKeys(keys);

        ArrayList<ItemBase> listItems = DataManager.getListItems(keys);

        if (listItems == null) {
            finish();
        } else {
            mAdapter = new CategoryAdapter(this);
            mAdapter.addData(listItems);

            ListView categories = (ListView) findViewById(R.id.category_list);
            categories.setAdapter(mAdapter);
            categories.setOnItemClickListener(new CategoryOnClickListener(this, getKeys()));
        }
    }

    /**
     * Reloads the list for the stored keys. A null result leaves the current rows unchanged.
     */
    public void onUpdateActivity(int mask) {
        ArrayList<ItemBase> listItems = DataManager.getListItems(getKeys());
        if (listItems != null) {
            mAdapter.replace(listItems);
        }
    }
}
