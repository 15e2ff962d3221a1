/*
 * Category list for the intent's keys, like SubListActivity, except that a missing list shows an
 * empty-content view instead of closing the screen. The adapter and click listener are therefore
 * always set up, and onUpdateActivity can fill in rows once DataManager has data for the keys.
 */
package com.norlanix.manping.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.CategoryAdapter;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.ItemBase;

import java.util.ArrayList;

public class SubListIconSetActivity extends BaseActivity {
    CategoryAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_list);

        String keys = getIntentKeys();

        setKeys(keys);

        ArrayList<ItemBase> listItems = DataManager.getListItems(getKeys());

        // With no data yet, an empty list keeps the adapter and ListView valid, and the base
        // activity's empty-content state is shown.
        if (listItems == null) {
            listItems = new ArrayList<ItemBase>();
            setEmptyContent();
        }

        mAdapter = new CategoryAdapter(this);
        mAdapter.addData(listItems);

        ListView categories = (ListView) findViewById(R.id.category_list);
        categories.setAdapter(mAdapter);
        categories.setOnItemClickListener(new CategoryOnClickListener(this, getKeys()));
    }

    /**
     * Replaces the adapter contents when the keys now resolve to a list. A null result keeps
     * whatever is shown, including the empty state.
     */
    public void onUpdateActivity(int mask) {
        ArrayList<ItemBase> listItems = DataManager.getListItems(getKeys());
        if (listItems != null) {
            mAdapter.replace(listItems);
        }
    }
}
