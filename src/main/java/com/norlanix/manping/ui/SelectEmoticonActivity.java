/*
 * Shows a three-column grid of downloadable emoticons, lets the user narrow it with a filter popup
 * and reorder it from the softkey bar, and returns the local path of the chosen emoticon. The
 * emoticon and filter lists are first read from DataManager. If either is missing, a chain of
 * handler messages fetches the emoticon list, then the filter list, and only then builds the grid.
 * The activity finishes if a list is still absent after its fetch. Softkey presses, filter picks
 * and first-draw events go through the same handler, so changes to the lists, the adapter and the
 * sort state run on the handler's thread. A picked item is downloaded first if its file is not
 * already on disk.
 */
package com.norlanix.manping.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.norlanix.manping.R;
import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.CategoryAdapter;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DataType;
import com.norlanix.manping.data.DownloadGridItemAdapter;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.FileDownloadManager;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.data.RemoteFileInfo;
import com.norlanix.manping.interfaces.ResultCallback;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.SortHelper;
import com.norlanix.manping.widget.CustomGridView;
import com.norlanix.manping.widget.SoftkeyBarView;
import com.norlanix.manping.wxapi.WxApiHelper;

import java.util.ArrayList;

public class SelectEmoticonActivity extends BaseActivity implements SoftkeyBarView.SoftkeyListener, AdapterView.OnItemClickListener  {
	private static final String TAG = "ThemeChannel";
	/**
	 * Message codes for mHandler; codes 1 to 3 form the loading chain in that order, and each step
	 * posts the next.
	 */
	private static final int MSG_INITIALIZE_DATA = 1;
	private static final int MSG_INITIALIZE_DATA_SUCCESS = 2;
	private static final int MSG_INITIALIZE_FILTER_SUCCESS = 3;
	private static final int MSG_ON_SOFTKEY_CLICK = 4;
	private static final int MSG_SELECT_FILTER = 5;
	private static final int MSG_INITIALIZE_DISPLAY = 6;
	private DownloadGridItemAdapter mAdapter = null;
	private PopupWindow mFiltereWindow = null;
	/**
	 * Full emoticon list from DataManager; filterItems copies the entries that pass the current
	 * filter into mItemList, which is the list the adapter shows.
	 */
	private ArrayList<ItemBase> mAllItemsList = null;
	private ArrayList<ItemBase> mFilterList = null;
	private ArrayList<ItemBase> mItemList = null;
	private CustomGridView mGridView  = null;
	// 선택된 필터 ID
	private int mFilterId = -1;
	// Grid 항목 정렬 타입
	private int mSortType = 0;
	
	/**
	 * Local path of the last tapped item, set before any download starts and read by
	 * setSelectResult.
	 */
	private String mDefaultPath = null;
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_INITIALIZE_DATA:
				firstInitializeData();
				break;
			case MSG_INITIALIZE_DATA_SUCCESS:
				secondInitializeData();
				break;
			case MSG_INITIALIZE_FILTER_SUCCESS:
				thirdInitializeData();
				break;
			case MSG_ON_SOFTKEY_CLICK:
				// 0번 키: 필터 목록, 1/2번 키: 정렬
				int indexOfMenu = msg.arg1;
				// Key 2 maps to sort type 1 and key 1 to sort type 2. The type is kept so that a
				// later filter change can sort again.
				if (indexOfMenu == 0) {
					showFilterList();
				} else if (indexOfMenu == 2) {
					mSortType = 1;
					SortHelper.doSort(mSortType, mAdapter);
				} else if (indexOfMenu == 1) {
					mSortType = 2;
					SortHelper.doSort(mSortType, mAdapter);
				}
				break;
			case MSG_SELECT_FILTER:
				mFilterId = msg.arg1;
				// mItemList is rebuilt in the order of mAllItemsList, so a non-zero mSortType is
				// applied again after the swap.
				filterItems();
				mAdapter.replace(mItemList);
				if (mSortType != 0) {
					SortHelper.doSort(mSortType, mAdapter);
				}
				break;
			case MSG_INITIALIZE_DISPLAY:
				// Once the first draw has run, the grid image size is computed again.
				if (mGridView != null && mGridView.getAdapter() != null) {
					calcGridViewInfos(mGridView);
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_emoticon_grid_list);
		
		DataManager manager = DataManager.getInstance(this);
		if (manager != null) {
			mAllItemsList = DataManager.getListItems("category,emoticon");
			mFilterList = DataManager.getFilterItems("filter,filter_emoticon");
		}
		// Either list may come back null, and then the async loading chain starts instead of
		// building the grid now.
		if (mAllItemsList == null || mFilterList == null) {
			mHandler.sendEmptyMessage(MSG_INITIALIZE_DATA);
		} else {
			initializeGridView();
		}
		
		// Runs in both branches, so the first-draw hook is in place even while the grid waits for
		// data.
		initializeDisplayInfos(); 
		setSoftkeyClickListener(this);
		
		getImpl().cancelDataCheck();
	}
	
	@Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
    }
	
	private void initializeDisplayInfos() {
		if (DisplayHelper.getWidth() == 0) {
			// 사이즈 계산이 필요한 경우 비동기로 처리
			mGridView = (CustomGridView) findViewById(R.id.app_list);
			if (mGridView != null) {
				mGridView.setOnDrawListener(new OnDrawListener() {
					@Override
					public void onFirstDraw(View targetView, Canvas canvas) {
						mHandler.sendEmptyMessage(MSG_INITIALIZE_DISPLAY);
					}
				});
			}
		}
	}

	/**
	 * Step 1 of the loading chain registers an emoticon category of page type MIXGRID and asks
	 * DataManager to fetch it. The callback posts step 2 whatever its status is, so a failed fetch
	 * is caught in secondInitializeData when the list is read back as null.
	 */
	private void firstInitializeData() {
		if (mAllItemsList == null) {	
			Category cateGory = new Category();
			cateGory.setKey("emoticon");
			cateGory.setPageType(DataType.PageType.MIXGRID.ordinal());
			DataManager.appendItem("category", cateGory);	
			DataManager.checkItem(this, "category,emoticon", new DataManager.DataCallback() {
				@Override
				public void onResult(Context context, Object obj, boolean status) {
					mHandler.sendEmptyMessage(MSG_INITIALIZE_DATA_SUCCESS);
				}
			});
		} else {
			mHandler.sendEmptyMessage(MSG_INITIALIZE_DATA_SUCCESS);
		}
	}
	
	/**
	 * Step 2 reads back the emoticon list and finishes the activity if it is still null. It then
	 * registers and fetches the filter category the same way and posts step 3 from the callback.
	 */
	private void secondInitializeData() {
		if (mAllItemsList == null) {	
			mAllItemsList = DataManager.getListItems("category,emoticon");
			if (mAllItemsList == null) {
				finish();
				return;
			}
		}
		
		if (mFilterList == null) {	
			Category cateGory = new Category();
			cateGory.setKey("filter_emoticon");
			cateGory.setPageType(DataType.PageType.LIST.ordinal());
			DataManager.appendItem("filter", cateGory);
			DataManager.checkItem(this, "filter,filter_emoticon", new DataManager.DataCallback() {
				@Override
				public void onResult(Context context, Object obj, boolean status) {
					mHandler.sendEmptyMessage(MSG_INITIALIZE_FILTER_SUCCESS);
				}
			});
		} else {
			mHandler.sendEmptyMessage(MSG_INITIALIZE_FILTER_SUCCESS);
		}
	}
	
	/**
	 * Step 3 reads back the filter list and finishes if it is null, so the grid is built only once
	 * both lists are present.
	 */
	private void thirdInitializeData() {
		if (mFilterList == null) {	
			mFilterList = DataManager.getListItems("filter,filter_emoticon");
			if (mFilterList == null) {
				finish();
				return;
			}
		}
		
		initializeGridView();
	}
	
	/**
	 * Requires mAllItemsList to be non-null, since filterItems walks it. mGridView may already be
	 * set by initializeDisplayInfos; otherwise it is looked up here.
	 */
	private void initializeGridView() {
		filterItems();
		getWindowManager().getDefaultDisplay();
		mAdapter = new DownloadGridItemAdapter(this);
		mAdapter.setLayoutId(R.layout.grid_item_image_only);
		mAdapter.addAll(mItemList);
		if (mGridView == null) {
			mGridView = (CustomGridView)findViewById(R.id.app_list);
		}
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		// With no filter entries, softkey 0, which opens the filter popup, is hidden.
		if (mFilterList == null || mFilterList.size() == 0) {
			getImpl().setSoftkeyVisible(0, false);
		}
		
		calcGridViewInfos(mGridView);
	}
	
	/**
	 * Fixes the grid at three columns. The adapter receives the image size DisplayHelper derives
	 * from that column count and the margin, spacing and padding dimensions, together with the
	 * padding in pixels.
	 */
	private void calcGridViewInfos(GridView gridView) {
		DownloadGridItemAdapter adapter = (DownloadGridItemAdapter)gridView.getAdapter();
		int gridColumnNum = 3;

		int[] size = DisplayHelper.calcGridImageSize(this, gridColumnNum, R.dimen.grid_item_item_margin,
				R.dimen.grid_item_space, R.dimen.grid_item_bgimg_padding);
		
		gridView.setNumColumns(gridColumnNum);
		adapter.setImagePadding(toPixel(R.dimen.grid_item_bgimg_padding));
		adapter.setRequestImageSize(size);
	}
	
	@Override
	public void onDestroy() {
		// Dismissing here keeps the popup from staying attached to the window of an activity that
		// is being destroyed.
		if (mFiltereWindow != null) {
			mFiltereWindow.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onSoftkeyClick(View v, int selectedKey) {
		// The key index travels in arg1 so that handleMessage can pick the action.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_SOFTKEY_CLICK, selectedKey, 0));
	}
	
	/**
	 * Refills the reused mItemList in place with the entries of mAllItemsList whose checkFilter
	 * accepts mFilterId, keeping their order. Each entry is cast to DownloadItem. While mFilterId
	 * keeps its start value of -1, the result depends only on what checkFilter returns for -1.
	 */
	private void filterItems() {
		if (mItemList == null) {
			mItemList = new ArrayList<ItemBase>();
		}
		
		mItemList.clear();
		ItemBase Item = new Category();
		for (int i = 0; i < mAllItemsList.size(); i++) {
			Item = mAllItemsList.get(i);
			if (((DownloadItem)Item).checkFilter(mFilterId)) {
				mItemList.add(Item);
			}
		}
	}
	
	/**
	 * Builds the popup once and reuses it. Each later call toggles it, showing it centred over the
	 * whole window or dismissing it if it is already up. With no filter entries nothing is shown.
	 */
	public void showFilterList() {
        if (mFiltereWindow == null) {
        	View faltmenu = createFliterListView();
        	
        	if(faltmenu == null) {
        		return;
        	}
        	
        	mFiltereWindow = new PopupWindow(faltmenu, LayoutParams.MATCH_PARENT,
        			LayoutParams.MATCH_PARENT, true);
        	mFiltereWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgimg_filter));
        	mFiltereWindow.setOutsideTouchable(true);
        	mFiltereWindow.setFocusable(true);
        }

        if(mFiltereWindow != null) {
        	if(mFiltereWindow.isShowing() == false) {
    			mFiltereWindow.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.CENTER, 0, 0);
        	} else {
        		mFiltereWindow.dismiss();
        	}
        }
	}
	
    /**
     * <p>카테고리를 선택하는 팝업의 아이템 항목을 설정한다.</p>     
     * @return View  생성된 카테고리 선택용 팝업 뷰 (필터 항목이 없으면 null)
     */
    private View createFliterListView() {
        GridView listView = null;        
        View listViewLayout = null ;
        
        if(mFilterList == null || mFilterList.size() == 0) {
        	return null;
        }

        listViewLayout = LayoutInflater.from(this).inflate(R.layout.filter_list, null);
        listView = (GridView)listViewLayout.findViewById(R.id.listView);
      
        // 생성된 카테고리 리스트를 가지고 옴
        CategoryAdapter adapter = new CategoryAdapter(this);
        adapter.addData(mFilterList);
        
        // Layout 설정
        adapter.setLayoutId(R.layout.filter_list_item);
        listView.setAdapter(adapter);
        listView.setFocusable(false);  
        // 아이템 선택 Layout 및 OnClick Event 등록
        listView.setOnItemClickListener(new OnFilterItemClickListener());
        listView.setFocusableInTouchMode(true);
      
        return listViewLayout;
    }
    
    /**
     * <p>카테고리 선택 팝업 Item OnClick Event Listener</p>     
     */
    class OnFilterItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      	  CommonUtils.LOGI("onItemClick " + position);
      	  // The filter's id, not the tapped position, goes into arg1 and becomes mFilterId.
      	  mHandler.sendMessage(mHandler.obtainMessage(MSG_SELECT_FILTER, mFilterList.get(position).getId(), 0));
      	  mFiltereWindow.dismiss();
        }
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int index, long id) {
		// The path is stored first because both the on-disk case and the download callback read it
		// in setSelectResult. A download result other than 0 leaves the activity open with no
		// result.
		DownloadItem item = (DownloadItem)adapterView.getItemAtPosition(index);
		RemoteFileInfo fileInfo = new RemoteFileInfo(item.getId(), item.getUrl(), 2);
		mDefaultPath = fileInfo.getPath();
		if (fileInfo.exists()) {
			setSelectResult();
		} else {
			 FileDownloadManager.getInstance().add(this, fileInfo, getString(R.string.download_title), getString(R.string.load_url), new ResultCallback() {
				 @Override
					public void onResult(int resultCode) {
						if (resultCode == 0) {
							setSelectResult();
						}
					}
			 });	
		}
	}
	
	/**
	 * With from type 3, the path is sent back through WxApiHelper and the activity stays open. Any
	 * other type returns the path in extra_filepath with RESULT_OK and finishes.
	 */
	public void setSelectResult() {
		if (getFromType() == 3) { 
			 WxApiHelper.getInstance().sendEmojiResp(getImpl().getBundle(), mDefaultPath);
		} else {
			Intent intent = new Intent();
			intent.putExtra("extra_filepath", mDefaultPath);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
