/*
 * Builds the home screen: a header gallery with one page-indicator view per item, above category
 * entries whose sizes and positions come from the screen size. onCreate loads the header and
 * category lists from DataManager, sizes the views, then wires the gallery. onResume handles any
 * notification launch flagged in mGCMStart, may schedule a delayed client-update prompt and a
 * version-list download, re-checks the header data and starts the gallery; onPause stops it. Later
 * header data, from the DataManager callback or from onUpdateActivity, is pushed into the adapter
 * and indicator row by updateHeadadViews. Menu and gallery clicks become CategoryOnClickListener
 * calls.
 */
package com.norlanix.manping.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norlanix.manping.ManPing;
import com.norlanix.manping.R;
import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DialogManager;
import com.norlanix.manping.data.GalleryAdapter;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.NotificationHelper;
import com.norlanix.manping.util.ResourceManager;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.util.VersionManager;
import com.norlanix.manping.widget.GalleryFling;

import java.util.ArrayList;
import java.util.Iterator;

public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
{
    /** activity done boolean */
    private static boolean mFirstLauncher = true;
    /** MainActivity context */
    private BaseActivity mContext;
    /** main menu categorys list */
    private ArrayList<ItemBase> mCategorys = null;
    /** headers list */
    private ArrayList<ItemBase> mHeaders = null;
    /** layout inflater */
    private LayoutInflater mInflater = null;
    /** header game images */
    private GalleryFling mHeaderView = null;
    /** identfiler view list */
    private View[] mIdtViews = null;
    /** Handler for post messages to main thread */
    private Handler mHandler = new Handler();
    /** gallery adapter of header view */
    private GalleryAdapter mGalleryAdapter = null;
    /** Lunched by GCM */
    private boolean mGCMStart = false;
    /** Need Download Client software */
    private boolean mDownloadClient = false;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // must be before super.onCreate(...)
        getImpl().setWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main_slide_menu);
        mContext = this;

        // cancel boot complete update data check
        getImpl().cancelDataCheck();
        // initialize layout inflater
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // mFirstLauncher is static, so it is reset on every creation; onResume clears it on its
        // first pass, so the update prompt is scheduled once per created activity rather than on
        // every resume.
        mFirstLauncher = true;
        
        CommonUtils.LOGD("intent=" + getIntent());
        CommonUtils.LOGD("from=" + getImpl().getFromType());
        // A from-type of 5 only raises mGCMStart here; the work is deferred to handleGCMStart in
        // onResume, which also runs after onNewIntent sets the same flag for an already running
        // instance.
        if (getImpl().getFromType() == 5) {
            mGCMStart = true;
        }
        // initialize mainmenu views
        mCategorys = DataManager.getListItems("category");

        // update ui size/layout
        updateAllViewLayoutParams();        
        // initialize header view and add some listeners
        initializeHeaderView();
        // The order of these keys matters: onUpdateActivity walks getKeysList(), tests each index
        // against the mask and then acts on the key string at that index.
        getImpl().setKeys(new String[] {"header", "category"});

        // record boot time only when header and category data are loaded
        if (mHeaders != null &&
            mCategorys != null &&
            mHeaders.size() > 0 && mCategorys.size() > 0)
        {
            // After initializeHeaderView, mHeaders is never empty because a placeholder is added,
            // so in practice only a non-empty category list decides whether the boot time is
            // stored.
            SettingHelper.setValue("last_boot_completed_time", System.currentTimeMillis());
        }
    }
    
    /**
     * Must run after updateAllViewLayoutParams, because the adapter size is taken from the
     * gallery's lp.width and lp.height, which that method has just set from the screen size.
     */
    private void initializeHeaderView()
    {
        // header images listview
        mHeaders = DataManager.getListItems("header");
        if (mHeaders.size() == 0) {
            // The placeholder keeps the gallery and the indicator row non-empty when no header
            // data has been loaded yet.
            Category headad = new Category("default_headad");
            headad.setBackground("#67DCC1");
            headad.setIcon(getResources().getDrawable(R.drawable.default_headad));
            mHeaders.add(headad);
        }

        mHeaderView = (GalleryFling) findViewById(R.id.header_list);
        if (mHeaderView != null) {
            //
            // change header view parameter
            //
            ViewGroup.LayoutParams lp      = mHeaderView.getLayoutParams();
            mGalleryAdapter                = new GalleryAdapter(this);
            mGalleryAdapter.setLayoutId(R.layout.header_image_item);
            mGalleryAdapter.setSize(lp.width, lp.height);
            //
            // setting gallery adapter
            //
            mHeaderView.setAdapter(mGalleryAdapter);
            //
            // add header view images page indentifier
            //
            if (mHeaders != null && mHeaders.size() > 0) {
                // mIdtViews is indexed by gallery position: onItemSelected marks entry i when
                // position i is selected, so the array length must match the number of headers.
                mIdtViews = new View[mHeaders.size()];
                LinearLayout mPageIdt = (LinearLayout) findViewById(R.id.header_page_idt);
                if (mPageIdt != null) {
                    for (int i = 0; i < mHeaders.size(); i++) {
                        mIdtViews[i] = mInflater.inflate(R.layout.headad_idt_image, null);
                        mPageIdt.addView(mIdtViews[i]);
                    }
                }
                mGalleryAdapter.addData(mHeaders);
                // Initial selection rule: a single header selects index 0, and two or more select
                // index 1. For example, three headers start on the second item with its indicator
                // marked.
                int defIdx = -1;
                if (mHeaders.size() > 0) {
                    defIdx = 0;
                }
                if (mHeaders.size() > 1) {
                    defIdx = 1;
                }
                if (defIdx >= 0) {
                    mHeaderView.setSelection(defIdx);
                    mIdtViews[defIdx].setSelected(true);
                    mIdtViews[defIdx].invalidate();
                }                
            }
            // listen gallery item actions
            mHeaderView.setOnItemClickListener(MainActivity.this);
            // Both listeners are this activity: a tap opens the tapped header, and a change of
            // selection moves the indicator.
            mHeaderView.setOnItemSelectedListener(MainActivity.this);
        }        
    }
    
    /**
     * Forwards start or stop to the header gallery; it is called with true from onResume and false
     * from onPause, and it does nothing if the layout has no header_list view.
     */
    public void playHeaderView(boolean start)
    {
        if (mHeaderView != null) {
            if (start) {
                mHeaderView.start();
            } else {
                mHeaderView.stop();
            }
        }
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so handleGCMStart's getIntent() reads this
        // intent's extra_id rather than that of the intent the activity was created with.
        setIntent(intent);
        CommonUtils.LOGD("onNewIntent=" + getIntent());
        CommonUtils.LOGD("from=" + getImpl().getFromType());
        if (getImpl().getFromType() == 5) {
            // click notification here
            mGCMStart = true;
        }
    }

    private View getDividerLine(LayoutInflater inflater)
    {
        return inflater.inflate(R.layout.list_divider, null);
    }
        
    @Override
    public void onResume()
    {
        super.onResume();

        // handleGCMStart must run before the update check below, because it may set
        // mDownloadClient, which that check reads.
        if (mGCMStart) {
            handleGCMStart();
        }

        CommonUtils.LOGD("mFirstLauncher=" + mFirstLauncher + "\nmDownloadClient=" + mDownloadClient + "\nneedCheckVersionList=" + CommonUtils.needCheckVersionList());
        // The check is posted one second later. Inside it, mDownloadClient forces the confirm even
        // when VersionManager reports no update, and it is then cleared so later resumes do not
        // repeat the prompt.
        if (mFirstLauncher || mDownloadClient) {
            mFirstLauncher = false;

            // The update hint setting defaults to true; turning it off suppresses only the
            // ordinary check, not a download requested through a notification.
            boolean updateHint = SettingHelper.getValue("key_version_update_hint", true);
            if (updateHint || mDownloadClient) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (VersionManager.checkClientUpdate() || mDownloadClient) {
                            BaseUi.showNewestSoftwareConfirm(mContext);
                        }
                        mDownloadClient = false;
                    }
                }, 1000);
            }
        }
        
        // The version-list download is posted half a second after resume, and
        // setCheckVersionListState is called right after the download is started.
        if (CommonUtils.needCheckVersionList()) {
           mHandler.postDelayed(new Runnable() {
               @Override
               public void run()
               {
                   DownloadHelper.downloadVersionList(mContext);
                   CommonUtils.setCheckVersionListState();
               }
           }, 500);
        }
        
        // checkHeaderVersion queries DataManager only once the version lists have been downloaded,
        // so on a first run the header refresh waits for a later resume or for onUpdateActivity.
        checkHeaderVersion();
        // start play the headerview
        playHeaderView(true);
    }
    
    private void checkHeaderVersion()
    {
        if (SettingHelper.isVersionListsDownloaded()) {
            DataManager.checkItem(MainActivity.this, "header", new DataManager.DataCallback() {
                @Override
                public void onResult(Context context, Object results, boolean updated)
                {
                    if (updated) {
                        // The refresh is posted through mHandler, which was created on the main
                        // thread, so the list swap and view rebuild run there whatever thread
                        // delivers onResult.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                mHeaders = DataManager.getListItems("header");
                                updateHeadadViews(mInflater);
                            }
                        });
                    }
                }
            });
        }        
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // stop play the headerview
        playHeaderView(false);
    }

    /**
     * A positive extra_id cancels that notification, and id 10001 also sets mDownloadClient so
     * that the resume code shows the newest-software confirm. mGCMStart is cleared in every case,
     * so the intent is processed only once.
     */
    private void handleGCMStart()
    {
        //
        // here may be process some common functions from notify click
        //
        int id = getIntent().getIntExtra("extra_id", -1);
        if (id > 0) {
           NotificationHelper.cancel(MainActivity.this, id);
           if (id == 10001) {
               mDownloadClient = true;
           }
        }
        mGCMStart = false;
    }
    
    @Override
    public void showProgress()
    {
        super.showProgress();
        // Adds a popup with the update-progress text on top of the base progress display.
        BaseUi.popupText(this, R.string.toast_update_data_progress);
    }

    @Override
    public void onBackPressed()
    {
        // Back never closes the screen directly; only the positive button calls ManPing's exit.
        // The dialog is registered with DialogManager together with this activity.
        Dialog mDialog = new AlertDialog.Builder(this)
           .setIcon(R.drawable.ic_dialog)
           .setTitle(R.string.dialog_confirm_title)
           .setMessage(R.string.dialog_confirm_description_exit)
           .setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        ManPing.getInstance().exit();
                    }
                })
           .setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener()
                {
                   public void onClick(DialogInterface dialog, int whichButton)
                   {
                        dialog.dismiss();
                   }
                }).create();        
        mDialog.show();
        DialogManager.getInstance().add(this, mDialog);
    }

    @Override
    public void onMenuItemClick(View v)
    {
        // The view id is mapped to a "type,key" string. Three category keys open dedicated
        // screens. Any other category key is looked up in mCategorys, and ids with no mapping go
        // to DataHelper.openMenu.
        String cv = ResourceManager.getKeyByResId(v.getId());
        if(cv != null)
        {        	
            String[] key = cv.split(",");
            if(cv.equals("category,widget")){
        		CategoryOnClickListener ccl = new CategoryOnClickListener(this, "category");
        		ccl.openWidget();
            }else if(cv.equals("category,wallpaper")){
        		CategoryOnClickListener ccl = new CategoryOnClickListener(this, "category");
        		ccl.openWallpaper();
            }else if(cv.equals("category,iconpack")){
        		CategoryOnClickListener ccl = new CategoryOnClickListener(this, "category");
        		ccl.openIconpack();
            }else if(key[0].equals("category") && mCategorys != null){
        		for (ItemBase item : mCategorys) {	                
	                if (item.getKey().equals(key[1])) {
	                    CategoryOnClickListener ccl = new CategoryOnClickListener(this, "category");
	                    ccl.open((Category) item);
	                    break;
	                }
	            }
        	}
            
        }
        else
        {
            // the Menu button (no id), the share button, and the slide menu's entries without a
            // category key (settings)
            DataHelper.openMenu(this, v.getId());
        }
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.header_list:
            {
                // The selected header is opened only for positions above 0, and only when
                // header_list itself is the clicked view.
                int index = mHeaderView.getSelectedItemPosition();
                if (index > 0 && mHeaders != null) {
                    CategoryOnClickListener ccl = new CategoryOnClickListener(this, "header");
                    ccl.open((Category) mHeaders.get(index));
                }
                break;
            }
        }   
    }

    public void onSoftkeyClick(View v)
    {
        
    }    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // open headad
        if (mHeaders != null) {
            CategoryOnClickListener ccl = new CategoryOnClickListener(this, "header");
            // The position is used directly as an index into mHeaders, which lines up with the
            // adapter because both were filled from the same list.
            ccl.open((Category) mHeaders.get(position));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
    {
        if (mIdtViews != null) {
            for (int i = 0; i < mIdtViews.length; i++) {
                // Afterwards only the indicator whose index equals the gallery position is
                // selected; a position outside the array leaves all of them unselected.
                mIdtViews[i].setSelected((position == i));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    { }
    
    @Override
    public void onUpdateActivity(int mask)
    {
        // headad will be updated when renewed data come in
        super.onUpdateActivity(mask);
        
        // Refreshes only the keys whose index is set in mask. The header refresh rebuilds the
        // gallery and indicators, while the category refresh only reloads the list that
        // onMenuItemClick searches.
        String keys[] = getImpl().getKeysList();
        for (int i=0; i<keys.length; i++) {
            if (getImpl().maskHasKey(mask, i)) {
                if (keys[i].equals("header")) {
                    // update headad list and gallery images
                    // replace it
                    mHeaders = DataManager.getListItems("header");
                    updateHeadadViews(mInflater);
                } else if (keys[i].equals("category")) {
                    mCategorys = DataManager.getListItems("category");                    
                }
            }
        }
    }
    
    /**
     * Restores the same default-selection rule as initializeHeaderView. Unlike the initial load,
     * an empty list gets no placeholder here, so defIdx stays -1 and nothing is selected.
     */
    private void updateHeadadViews(LayoutInflater inflater)
    {
        CommonUtils.LOGD("updateHeadadViews");
        if (mHeaders != null) {
            CommonUtils.LOGD("replace data");
            mGalleryAdapter.replace(mHeaders);
            //
            // add header view images page indentifier
            // clear viewgroup
            //
            LinearLayout mPageIdt = (LinearLayout) findViewById(R.id.header_page_idt);
            // Clearing first keeps a second set of indicators from being appended after those
            // created at startup, so the row count matches the new list.
            mPageIdt.removeAllViews();
            mIdtViews = new View[mHeaders.size()];
            for (int i = 0; i < mHeaders.size(); i++) {
                mIdtViews[i] = mInflater.inflate(R.layout.headad_idt_image, null);
                mPageIdt.addView(mIdtViews[i]);
            }
            
            int defIdx = -1;
            if (mHeaders.size() > 0) { defIdx = 0; }
            if (mHeaders.size() > 1) { defIdx = 1; }
            if (defIdx >= 0) {
                mHeaderView.setSelection(defIdx);
                mIdtViews[defIdx].setSelected(true);
                mIdtViews[defIdx].invalidate();
            }
        }        
    }

    private void updateAllViewLayoutParams()
    {
        int   height = DisplayHelper.getHeight(false, false);
        float scale = DisplayHelper.getScreenScale();
        // The content area gets 1000 scaled units of height and the header gets the rest. For
        // example, a height of 1280 with a scale of 0.75 gives a 750 px content area and a 530 px
        // header; the gallery is given the same size as header_rect.
        int cntHeight = (int)(1000 * scale);
        
        View rectView = findViewById(R.id.header_rect);
        if (rectView != null) {
            ViewGroup.LayoutParams lp = rectView.getLayoutParams();
            lp.width = DisplayHelper.getWidth();
            lp.height = (height - cntHeight);
            rectView.setLayoutParams(lp);

            // view pager
            View pagerView = findViewById(R.id.header_list);
            ViewGroup.LayoutParams lp1 = null;
            if (pagerView != null) {
                lp1 = pagerView.getLayoutParams();
                lp1.width = lp.width;
                lp1.height = lp.height;
                pagerView.setLayoutParams(lp1);
            }
        }
        
        rectView = findViewById(R.id.content_rect);
        if (rectView != null) {
            ViewGroup.LayoutParams lp = rectView.getLayoutParams();
            lp.width = DisplayHelper.getWidth();
            lp.height = cntHeight;
            rectView.setLayoutParams(lp);        

            //
            // category layout
            //
            String idList[] = getResources().getStringArray(R.array.menu_list_ids);
            String coordList[] = getResources().getStringArray(R.array.menu_list_coords);
            for (int i = 0; i < idList.length; i++) {
                int resId = getResources().getIdentifier(idList[i], "id", getPackageName());
                Rect rect = CommonUtils.toRect(coordList[i]);
                setViewLayoutParams(resId, scale, rect.left, rect.top, rect.width(), rect.height());
            }
        }
    }
    
    /**
     * The view's parent must use FrameLayout.LayoutParams. For example, x 100 and width 300 at
     * scale 0.75 give a leftMargin of 75 and a width of 225, truncated toward zero; each view
     * found is made visible here.
     */
    private void setViewLayoutParams(int vid, float scale, int x, int y, int width, int height)
    {
        View view = findViewById(vid);
        if (view != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
            lp.width        = (int)(width * scale);
            lp.height       = (int)(height * scale);
            lp.leftMargin   = (int)(x     * scale);
            lp.topMargin    = (int)(y     * scale);
            view.setLayoutParams(lp);
            view.setVisibility(View.VISIBLE);
        }        
    }
}
