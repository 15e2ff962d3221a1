/*
 * Lists the installed emoticon apps plus one built-in emoticon entry in a three-column grid and
 * forwards the user's pick to the matching chooser. The built-in entry opens
 * SelectEmoticonActivity, and any other entry opens PackageIconGridActivity for that app's
 * package. Both are started with request code 1 when a result is expected. The returned file path
 * is then passed on by setSelectResult according to the caller's from type.
 */
package com.norlanix.manping.ui;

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
import com.norlanix.manping.widget.CustomGridView;
import com.norlanix.manping.widget.SoftkeyBarView;
import com.norlanix.manping.wxapi.WxApiHelper;

import java.io.File;
import java.util.ArrayList;

public class SelectEmoticonRelAppActivity extends BaseActivity implements AdapterView.OnItemClickListener, SoftkeyBarView.SoftkeyListener  {
	private static final String TAG = "SelectEmoticonRelAppActivity";
	private static final String ADD_NEW = "add_new";
	/**
	 * Package value of the appended built-in entry; onItemClick compares against it to tell that
	 * entry apart from installed apps.
	 */
	private static final String EMOTICONS = "emoticons";
	private static final int MSG_ON_FIRST_DRAW = 1;
	private static final int MSG_ON_SOFTKEY_CLICK = 2;
	private static final int MSG_SELECT_FILTER = 3;
	
	private IconItemAdapter mAdapter = null;
	private ArrayList<PackageIconItem> mItemList = null;
	// 선택된 필터 ID
	private int mFilterId = -1;
	// Grid 항목 정렬 타입
	private int mSortType = 0;
	// Grid 화면의 가로/세로 사이즈
	private int mGridWidth = 0;
	private int mGridHeight = 0;
	
	private CustomGridView mGridView  = null;
	private String mDefaultPath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A missing or zero extra_from is set to 4 before super.onCreate runs, so the default is
		// in the intent from the start; type 4 makes setSelectResult return a file URI.
		if (getIntent().getIntExtra("extra_from", 0) == 0) {
			getIntent().putExtra("extra_from", 4);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_local_rel_app_grid_list);
		DataManager.getInstance(this);
		mItemList = DataManager.getInstalledEmoticonAppInfos();
		// Appended after the installed apps, so the built-in entry is the last grid cell.
		mItemList.add(new PackageIconItem(getString(R.string.normal_emoticon), EMOTICONS, getResources().getDrawable(R.drawable.sticker_normal)));
		
		getWindowManager().getDefaultDisplay();
		mAdapter = new IconItemAdapter(this);
		mAdapter.setLayoutId(R.layout.grid_title_item);
		mAdapter.addAll(mItemList);
		mGridView = (CustomGridView)findViewById(R.id.app_list);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		
		initializeDisplayInfos();
		calcGridViewInfos(mGridView);
		
		setSoftkeyClickListener(this);
		Log.i(TAG, "onCreate");
	}
	
	@Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        
        Log.i(TAG, "onNewIntent " + newIntent);
    }


	private void initializeDisplayInfos() {
		if (DisplayHelper.getWidth() == 0) {
			// 사이즈 계산이 필요한 경우 비동기로 처리
			mGridView = (CustomGridView) findViewById(R.id.app_list);
			if (mGridView != null) {
				// The recalculation is posted to a main-looper Handler; the adapter is already set
				// by then, because onCreate assigns it before this hook is registered.
				mGridView.setOnDrawListener(new OnDrawListener() {
					@Override
					public void onFirstDraw(View targetView, Canvas canvas) {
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
		IconItemAdapter adapter = (IconItemAdapter)gridView.getAdapter();
		int gridColumnNum = 3;

		int[] size = DisplayHelper.calcGridImageSize(this, gridColumnNum, R.dimen.grid_item_item_margin, R.dimen.grid_item_space, R.dimen.grid_item_bgimg_padding);
		
		gridView.setNumColumns(gridColumnNum);
		adapter.setImagePadding(toPixel(R.dimen.grid_item_bgimg_padding));
		// Requests square images, using the first value of the computed size for both width and
		// height.
		adapter.setRequestImageSize(size[0], size[0]);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
		
		Log.i(TAG, "onResume");
		mGridView.setOnItemClickListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSoftkeyClick(View v, int selectedKey) {
		// Every softkey, whatever its index, acts as back.
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int index, long id) {
		PackageIconItem info = (PackageIconItem)mAdapter.getItem(index);
		
		if (info != null) {
			// The built-in entry goes to the emoticon grid; any other entry goes to the icon grid
			// of that app's package.
			if (info.getPackage().equals(EMOTICONS)) {
				Intent intent = new Intent(this, SelectEmoticonActivity.class);
				if (getImpl().getBundle() != null) {
					intent.putExtras(getImpl().getBundle());
				}
				intent.putExtra("extra_from",  1);
				startActivityForResult(intent, 1);
			} else {
				Intent intent = new Intent(this, PackageIconGridActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (getImpl().getBundle() != null) {
					intent.putExtras(getImpl().getBundle());
				}
				intent.putExtra("extra_package", info.getPackage());	
				intent.putExtra("extra_from",  1);
				// The icon grid returns the picked icon instead of sharing it.
				intent.putExtra("extra_local_intent", false);
				// For from types 2 and 0 no result is awaited, so a pick made there never reaches
				// onActivityResult here.
				if (getFromType() == 2 || getFromType() == 0) {
					startActivity(intent);
				} else {
					startActivityForResult(intent, 1);
				}
			}
		}
	}
	
	public void onUpdateActivity(int mask) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is handled when the child picked a file: SelectEmoticonActivity answers
		// RESULT_OK, PackageIconGridActivity RESULT_FIRST_USER. Both return the chosen file path in
		// "extra_filepath".
		if (resultCode != RESULT_OK && resultCode != RESULT_FIRST_USER) { return; }
	
		switch (requestCode) {
			case 1:
				// Request code 1 is the only code onItemClick uses.
				mDefaultPath = data.getStringExtra("extra_filepath");
				setSelectResult();
				break;
			default:
				break;
		}
	}
	
	public void setSelectResult() {
		// Type 3 answers through WxApiHelper. Type 4 returns the path as a file URI in the
		// result's data and finishes. Other types do nothing here.
		if (getFromType() == 3) { 
			 WxApiHelper.getInstance().sendEmojiResp(getImpl().getBundle(), mDefaultPath);
		} else if (getFromType() == 4) {
			 setResult(RESULT_OK, new Intent(null, Uri.fromFile(new File(mDefaultPath))));
			 finish();
		}
	}
	
}
