/*
 * Shows a detail page for one downloadable item, looked up in DataManager by the intent's keys. It
 * fills the item's properties, lays out screenshot thumbnails and lists property rows. It also
 * tracks whether the item's file is a remote link, not downloaded, downloading or downloaded.
 * onCreate resolves the item, then initPage builds the screenshots, picks the share text and
 * creates the SKBManager button bar, and only after that runs setDetailInfos and updateState.
 * Button presses arrive through onSKBClick, thumbnail taps through onClick. Download results come
 * back through mDownloadResultCallback, which refreshes the state and opens the saved file.
 */
package com.norlanix.manping.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlanix.manping.R;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DataType;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.FileDownloadManager;
import com.norlanix.manping.data.ItemDetail;
import com.norlanix.manping.data.ItemProps;
import com.norlanix.manping.data.RemoteFileInfo;
import com.norlanix.manping.data.SKBManager;
import com.norlanix.manping.interfaces.ResultCallback;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.util.ImageDownloader;
import com.norlanix.manping.util.ResourceManager;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.util.StringHelper;
import com.norlanix.manping.widget.AutoFitImageView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Acts as both the button-bar listener and the click listener for the screenshot views it
 * inflates.
 */
public class DownloadItemDetailActivity extends BaseActivity implements SKBManager.OnSKBListener, View.OnClickListener {

	ItemDetail mInfos = null;
	DownloadItem mItem = null;
	/**
	 * Holds one of the STATE_ constants below, and only updateState assigns it.
	 */
	int mState = STATE_NOT_DOWNLOAD;
	/**
	 * Read from the setting "key_download_background" in onCreate. When true, downloads report
	 * into this page's progress bar instead of a dialog.
	 */
	boolean mDownloadBackground = false;
	/**
	 * One inflated view per screenshot, in the same order as the image list, so onClick can map a
	 * tapped view back to its image index.
	 */
	private LinearLayout[] mSnapshots = null;
	private SKBManager mSKBManager;
	
	private final static int STATE_NOT_DOWNLOAD = 0;
	private final static int STATE_DOWNLOAD_INIT = 1;
	private final static int STATE_DOWNLOADING = 2;
	private final static int STATE_DOWNLOADED = 3;
	private final static int STATE_REMOTE = 4;
	
	/**
	 * moveDetailInfos acts only once this flag and mDecodeCompleted are both true and mImageWidth
	 * is nonzero.
	 */
	private boolean mMeasureCompleted = false;
	private boolean mDecodeCompleted = false;
	private boolean mDetailInfosMoved = false;
	private int mImageWidth = 0;
	/**
	 * Fixed order, icon and colour for the four known properties. setDetailInfos lists these
	 * before any other keys.
	 */
	private ItemProps[] mItemProps = new ItemProps[] {
			new ItemProps("title", R.drawable.detail_title, R.color.detail_title_text_color),
			new ItemProps("author", R.drawable.detail_author, R.color.detail_author_text_color),
			new ItemProps("size", R.drawable.detail_size, R.color.detail_size_text_color),
			new ItemProps("views", R.drawable.detail_downcount, R.color.detail_views_text_color), };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_detail);
		
		// The keys locate the item in DataManager, and their parent key later picks the share text
		// and the file type.
		String keys = getIntentKeys();
		getIntent().getIntExtra("extra_id", 0);
		mItem = (DownloadItem)DataManager.getItem(keys);
		mInfos = mItem != null ? mItem.getDetail() : null;
		
		// Without both the item and its detail there is nothing to show, so the activity closes
		// right away.
		if(mInfos == null || mItem == null)
			finish();
		else{
			mDownloadBackground = SettingHelper.getValue("key_download_background", false);
			initPage(mInfos, keys);
		}
	}
	
	private void initPage(ItemDetail infos, String keys){
		getIntent();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		String title = mItem.getTitle();
		// An untitled item takes its title from the file name in its URL.
		if(title == null)
			title = getTitleFromUrl(mItem.getUrl());
		mInfos.setProperty("title", title);
		
		// Size and views are written into the detail so that setDetailInfos lists them with the
		// other properties.
		mInfos.setProperty("size", StringHelper.formatBytes(mItem.getFileSize()));
		mInfos.setProperty("views", String.valueOf(mItem.getDownloadCount()));
		if(mItem.getFileSize() == 0)
			updateFileSize();
		
		ViewGroup  screenshot_rect = (ViewGroup)findViewById(R.id.item_detail_screenshot_rect);
		if(screenshot_rect != null){
			ArrayList<Drawable> imageDrawables = infos.getDrawableImages();
			// Drawables already held by the detail take priority. Otherwise thumbnail URLs are
			// used, falling back to full image URLs when there are no thumbnails.
			if(imageDrawables != null && imageDrawables.size() > 0){
				for(int i = 0; i < imageDrawables.size(); i++){
					View v = inflater.inflate(R.layout.item_detail_image, null);
					if(v != null){
						ImageView iv = (ImageView)v.findViewById(R.id.snapshotImage);
						if(iv != null)
							iv.setImageDrawable(imageDrawables.get(i));
						screenshot_rect.addView(v);
					}
				}
			}
			else{
				ArrayList<String> images = infos.getImageThumbs();
				if(images == null)
					images = infos.getImages();
				if(images != null){
					// A list holding only an empty string is replaced by the item's icon, so at
					// least one image appears.
					if(images.size() == 1 && images.get(0).equals(""))
					{
						images.remove(0);
						images.add(mItem.getIcon());
					}
					int padding = DisplayHelper.getPixel(this, R.dimen.item_detail_screenshot_padding);
					int height = DisplayHelper.getRelativePixel(this, R.integer.item_detail_screenshot_rect_height);
					// snapshot width:height = 3:5
					int imageHeight = height - padding * 2;
					int width = (int)(imageHeight / 1.6666666f);
					int imageWidth = width - padding * 2;
					int padding_v = DisplayHelper.getPixel(this, R.dimen.item_detail_screenshot_rect_padding);
					
					if(images.size() > 0){
						mSnapshots = new LinearLayout[images.size()];
						for(int i = 0; i < images.size(); i++){
							mSnapshots[i] = (LinearLayout)inflater.inflate(R.layout.item_detail_image, null);
							if(mSnapshots[i] != null){
								mSnapshots[i].setOnClickListener(this);
								screenshot_rect.addView(mSnapshots[i]);
								LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)mSnapshots[i].getLayoutParams();
								llp.width = imageWidth;
								// The view's height is the image height minus the rectangle's
								// vertical padding on both sides.
								llp.height = imageHeight - padding_v * 2;
								llp.weight = 1;
								llp.gravity = Gravity.CENTER;
								llp.leftMargin = DisplayHelper.getPixel(this, R.dimen.item_detail_screenshot_margin);
								llp.rightMargin = llp.leftMargin;
								mSnapshots[i].setLayoutParams(llp);
								mMeasureCompleted = true;
								mImageWidth = imageWidth;
								
								RemoteFileInfo fileInfo = new RemoteFileInfo(mItem.getId(), images.get(i), 4);
								AutoFitImageView image = (AutoFitImageView)mSnapshots[i].findViewById(R.id.snapshotImage);
								if(image != null)
									ImageDownloader.getInstance().downloadDrawable(fileInfo, image, new ImageDownloader.ImageDecodeCallback() {
										
										@Override
										public void finishDecode(ImageView v, int width, int height) {
											mDecodeCompleted = true;
											moveDetailInfos();
										}
									});
							}
						}
					}
				}
			}
		}
		
		String key = StringHelper.getParentKey(getIntentKeys());
		// The parent key selects which share message template onClickShare formats.
		if(key.equals("category,emoticonpack")){
			mShareRecommendContent = R.string.recommend_item_content1;
		}
		else if(key.equals("category,comic") || key.equals("category,theme")){
			mShareRecommendContent = R.string.recommend_item_content2;
		}
		else{
			mShareRecommendContent = R.string.recommend_item_content;
		}
		
		// The button bar reports its presses back to this activity through onSKBClick.
		mSKBManager = new SKBManager(this, StringHelper.getParentKey(getIntentKeys()), this);
		setDetailInfos();
		updateState();
	}
	
	private void updateFileSize(){
		
	}
	
	private void setDetailInfos()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		
		ViewGroup lv = (ViewGroup)findViewById(R.id.detailInfos);
	
		// Known properties come first, in fixed order, and each appears only when it has a value.
		for (int i = 0; i < mItemProps.length; i++) {
			String value = mInfos.getProperty(mItemProps[i].key);
			if (value != null) {
				addPropView(inflater, lv, mItemProps[i], value);
			}
		}
		
		Set<String> keySet = mInfos.getPropertyKeySet();
		if(keySet != null){
			for(String key : keySet){
				int i;
				for (i = 0; i < mItemProps.length; i++){
					if(mItemProps[i].equals(key))
						break;
				}
				
				// Keys the loop above did not match are added with a bare ItemProps built from the
				// key alone, so they have no icon or colour.
				if(i == mItemProps.length)
				{
					String value = mInfos.getProperty(key);
					if(value != null){
						if(key.equals("size")){
							value = StringHelper.formatNumber(Integer.parseInt(value)) + "Bytes";
						}
						addPropView(inflater, lv, key, value);
					}
				}
			}
		}
	}
	
	private void moveDetailInfos(){
		// Waits until the screenshot sizes are set and at least one image has decoded.
		if(mMeasureCompleted && mDecodeCompleted && mImageWidth != 0){
			View v = findViewById(R.id.detailInfos);
			if(v != null){
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)v.getLayoutParams();
				// Centres the panel on the image width. Example: display width 1080 and image
				// width 268 give a left margin of 406.
				lp.leftMargin = (DisplayHelper.getDisplayWidth(this) - mImageWidth) / 2; 
				v.setLayoutParams(lp);
			}
		}
	}
	
	private void addPropView(LayoutInflater inflater, ViewGroup root, String key, String value){
		addPropView(inflater, root, new ItemProps(key), value);
	}
	
	private void addPropView(LayoutInflater inflater, ViewGroup root, ItemProps props, String value){
		View v = inflater.inflate(R.layout.wallpaper_detail_item, null);
		ImageView ivKey = (ImageView)v.findViewById(R.id.imageItemKey);
		TextView tvKey = (TextView)v.findViewById(R.id.textItemKey);
		TextView tvVal = (TextView)v.findViewById(R.id.textItemValue);
		
		// The icon replaces the text label only for a valid key. A valid icon with an invalid key
		// changes neither view, so the label stays as inflated.
		if(ivKey != null && props.icon != 0){
			if(ItemDetail.isValidKey(props.key))
			{
				ivKey.setImageResource(props.icon);
				ivKey.setVisibility(View.VISIBLE);
				tvKey.setVisibility(View.GONE);
			}
		}else if(tvKey != null){
			if(ItemDetail.isValidKey(props.key))
			{
				// The label text comes from ResourceManager. For an invalid key the label is
				// hidden and only the value shows.
				tvKey.setText(ResourceManager.getKeyString(props.key));
				if (props.isValidColor())
					tvKey.setTextColor(getResources().getColor(props.color));
			}
			else{
				tvKey.setVisibility(View.GONE);
			}
		}
		
		if(tvVal != null){
			tvVal.setText(value);
			if (props.isValidColor())
				tvVal.setTextColor(getResources().getColor(props.color));
		}
		
		root.addView(v);
	}
	
	/**
	 * Example: a file name "My+Pack.zip" becomes "My Pack". Because pos must be above 0, a name
	 * such as ".hidden" keeps its leading dot.
	 */
	private String getTitleFromUrl(String url){
		String fileName = FileHelper.getFileName(url);
		int pos = fileName.lastIndexOf(".");
		if(pos > 0)
			fileName = fileName.substring(0, pos);
		return fileName.replace("+", " ");
	}
	
	private void updateState() {
		// Link URLs are opened rather than downloaded, so they skip the progress check.
		if(FileHelper.isLinkUrl(mItem.getUrl())){
			mState = STATE_REMOTE;
		}
		else{
			// Progress -1 is treated as no download, 100 as finished and anything else as in
			// progress.
			long prog = FileDownloadManager.getInstance().getProgress(new RemoteFileInfo(mItem.getId(), mItem.getUrl(), true));
			if(prog == -1)
				mState = STATE_NOT_DOWNLOAD;
			else if(prog == 100){
				mState = STATE_DOWNLOADED;
				// The page's progress bar is used only in background mode. In dialog mode the
				// state is recorded but nothing is shown.
				if(mDownloadBackground)
					showDownloadProcess(mState);
			}
			else {
				mState = STATE_DOWNLOADING;
				if(mDownloadBackground)
					showDownloadProcess(mState);
			}
		}
	}
	
	private void showDownloadProcess(int state){
		ProgressBar progress = (ProgressBar)findViewById(R.id.item_progressbar);
		if(progress != null){
			// While downloading, the manager is given the bar and the callback, so progress and
			// the result reach this page.
			if(state == STATE_DOWNLOADING)
				FileDownloadManager.getInstance().setProgressObject(this, new RemoteFileInfo(mItem.getId(), mItem.getUrl(), true), progress, mDownloadResultCallback);
			else if(state == STATE_DOWNLOADED)
				progress.setProgress(100);
			// The bar is shown for every state, including STATE_DOWNLOAD_INIT, which leaves its
			// value unchanged.
			progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shared by both download modes and by the progress binding in showDownloadProcess.
	 */
	private ResultCallback mDownloadResultCallback = new ResultCallback() {
		
		@Override
		public void onResult(int result) {
			// 0 means the download succeeded
			if(result == 0)
			{
				// On success, the download count is raised, the state refreshed and a toast shown.
				// The file is recorded in DataManager if present, then opened.
				DataHelper.incDownCount(DownloadItemDetailActivity.this, mItem);
				
				updateState();
				BaseUi.popupText(DownloadItemDetailActivity.this, R.string.download_success);
				
				RemoteFileInfo file = new RemoteFileInfo(mItem.getId(), mItem.getUrl(), true);
				if(file.exists())
					DataManager.saveFile(file.getPath(), mItem.getId(), DataType.toFileType(StringHelper.getParentKey(getIntentKeys())));
				DataHelper.openFile(DownloadItemDetailActivity.this, file.getPath(), StringHelper.getParentKey(getIntentKeys()));
			}
			else{
				BaseUi.popupText(DownloadItemDetailActivity.this, R.string.download_fail);
			}
		}
	};
	
	
	private void doShowUsage(){
		// With no usage page of its own, the item falls back to the host's readme URL.
		if(mInfos.getUsagePageUrl() == null)
			DataHelper.openUrl(this, HostUtils.getUrlReadme());
		else{
			DataHelper.openUrl(this, FileHelper.getRemotePath(mInfos.getUsagePageUrl()));
		} 
	}

	private void doOpenPage(){
		DataHelper.openUrl(this, FileHelper.getRemotePath(mItem.getUrl()));
	}
	
	private void doDownload(){
		RemoteFileInfo file = new RemoteFileInfo(mItem.getId(), mItem.getUrl(), true);
		// An existing file is opened instead of downloaded again. If opening fails, a toast
		// reports it as already downloaded.
		if(!file.exists()){
			// Background mode drives the page's progress bar, while the other branch has the
			// manager show a titled dialog.
			if(mDownloadBackground){
				showDownloadProcess(STATE_DOWNLOAD_INIT);
				BaseUi.popupText(this, R.string.download_starting);
				ProgressBar progress = (ProgressBar)findViewById(R.id.item_progressbar);
				FileDownloadManager.getInstance().add(this, file, progress, mDownloadResultCallback);
			}
			else{
				FileDownloadManager.getInstance().add(this, file, getString(R.string.dialog_title_download_application),
						getString(R.string.dialog_description_downloading),	mDownloadResultCallback);
			}
		}
		else{
			if(DataHelper.openFile(DownloadItemDetailActivity.this, file.getPath(), StringHelper.getParentKey(getIntentKeys())) == false){
				BaseUi.popupText(DownloadItemDetailActivity.this, R.string.download_success_dup);
			}
		}
	}
	
	/**
	 * Chosen in initPage. The format string receives the item title and its remote page URL.
	 */
	private int mShareRecommendContent = R.string.recommend_item_content;
	
	public void onClickShare(View v){
		String subject = getString(R.string.recommend_subject);
		String content = getString(mShareRecommendContent, mItem.getTitle(),
				CommonUtils.getRemotePageUrl(mItem.getUrl()));
		DataHelper.doRecommend(this, subject, content);
	}

	@Override
	public void onClick(View v) {
		if(mSnapshots != null)
		{
			// Compares by identity to find the tapped snapshot's index.
			for(int i = 0; i < mSnapshots.length; i++){
				if(v == mSnapshots[i])
				{
					displaySnapshot(i);
				}
			}
		}
	}

	private void displaySnapshot(int index){
		
		if(index >= 0){
			String filePath = null;
			// The full image is preferred over the thumbnail at the same index. The thumbnail is
			// used only when the full list is missing or too short.
			if(mInfos.getImages() != null && mInfos.getImages().size() > index){
				filePath = mInfos.getImages().get(index);
			}
			
			if(filePath == null && mInfos.getImageThumbs() != null && mInfos.getImageThumbs().size() > index){
				filePath = mInfos.getImageThumbs().get(index);
			}

			if(filePath != null){
				RemoteFileInfo fileInfo = new RemoteFileInfo(mItem.getId(), filePath, 4);
				// A cached file opens at once. Otherwise a WaitDialog downloads it in doWork,
				// where a result above 0 counts as success, and doFinal opens the file or shows a
				// connection error.
				if (fileInfo.exists())
					startSnapshot(fileInfo.getPath());
				else
					WaitDialog.build(this).setPromptString(R.string.load_url)
							.setData(fileInfo)
							.setCallBack(new WaitDialog.WaitCallBack() {
								
								@Override
								public boolean doWork(Context context, Object data,
										Object arg) {
									RemoteFileInfo fileInfo = (RemoteFileInfo)data;
									return DownloadHelper.downloadToDisk(context, fileInfo.getUrl(), fileInfo.getPath()) > 0;
								}
								
								@Override
								public void doFinal(Context context, Object data,
										Object arg, boolean ret) {
									RemoteFileInfo fileInfo = (RemoteFileInfo)data;
									if(!ret)
										Toast.makeText(context, R.string.error_connect_fail, Toast.LENGTH_SHORT).show();
									else
										startSnapshot(fileInfo.getPath());
								}
							}).show();
			}
		}
	}
	
	private void startSnapshot(String filePath){
		Intent intent = new Intent(this, SnapshotActivity.class);
		intent.putExtra("extra_filepath", filePath);
		startActivity(intent);
	}

	@Override
	public boolean onSKBClick(View view, int typeId) {
		// Button type ids map as follows: 1 share, 2 download, 3 extract, 4 open the downloaded
		// file, 6 usage. Other ids do nothing, and the press is always reported as handled.
		switch (typeId) {
		case 1:
			onClickShare(view);
			break;
		case 2:
			doDownload();
			break;
		case 4:{
			RemoteFileInfo fileInfo = new RemoteFileInfo(mItem.getId(), mItem.getUrl(), true);
			DataHelper.openFile(this, fileInfo.getPath());
		}
			break;
		case 3:{
			RemoteFileInfo fileInfo = new RemoteFileInfo(mItem.getId(), mItem.getUrl(), true);
			DataHelper.doExtract(this, fileInfo.getPath());
		}
			break;
		case 6:
			doShowUsage();
			break;
		default:
			break;
		}
		return true;
	}

}
