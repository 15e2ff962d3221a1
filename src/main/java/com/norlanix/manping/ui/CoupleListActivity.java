/*
 * Lists the sub-categories found under the intent keys in a ListView, using CategoryAdapter with
 * an image-only row layout. Tapping a category opens CoupleItemListActivity with the category's
 * parent key and filter id, and onUpdateActivity swaps in freshly loaded items.
 */
package com.norlanix.manping.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.norlanix.manping.R;
import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.CategoryAdapter;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.util.ResourceManager;

import java.util.ArrayList;

public class CoupleListActivity extends BaseActivity {
	CategoryAdapter mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_couple_sublist);

		String keys = getIntentKeys();
		setKeys(keys);

		ArrayList<ItemBase> items = DataManager.getListItems(getKeys());
		// Finishing here leaves mAdapter null.
		if (items == null) {
			finish();
			return;
		}

		mAdapter = new CategoryAdapter(this);
		mAdapter.setLayoutId(R.layout.category_couple_item_image_only);
		mAdapter.addData(items);

		ListView lv = (ListView) findViewById(R.id.category_list);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new CategoryCoupleOnClickListener(this, getKeys()));
	}

	private class CategoryCoupleOnClickListener extends CategoryOnClickListener {
		public CategoryCoupleOnClickListener(Context context, String key) {
			super(context, key);
		}

		@Override
		public void openCategory(Category cate) {
			// Passes the category's filter id along with its parent key, so the next screen can
			// split that category's items into its two filtered grids.
			ResourceManager.openList(getContext(), CoupleItemListActivity.class,
					getParentKey(cate.getKey()), cate.getFilterId());
		}
	}

	public void onUpdateActivity(int mask) {
		ArrayList<ItemBase> items = DataManager.getListItems(getKeys());
		// A null reload keeps the adapter's current data.
		if (items != null) mAdapter.replace(items);
	}
}
