/*
 * Shows the detail page of one downloadable wallpaper: it looks the item up by the intent keys,
 * lists its properties, and gets a preview from a resource, the cached file or a background
 * download. Softkeys share or save the image or set it as the wallpaper. mFileFormDisk gates those
 * actions: until the cached file has been loaded, each action shows an alert toast and calls
 * downloadBackground instead. The download thread writes to the cache path, then posts to
 * mHandler, which decodes the bitmap and sets mFileFormDisk on the main thread; mDownloading and
 * the synchronized method stop a second download from starting.
 */
package com.norlanix.manping.ui;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlanix.manping.R;
import com.norlanix.manping.data.CacheManager;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.ItemDetail;
import com.norlanix.manping.data.ItemProps;
import com.norlanix.manping.data.SKBManager;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.ImageHelper;
import com.norlanix.manping.util.ResourceManager;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.util.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

public class WallpaperItemDetailActivity extends BaseActivity 
    implements GestureDetector.OnGestureListener, SKBManager.OnSKBListener {
    
    /**
     * Toast codes for showToast(int), which posts through mHandler so the download thread can
     * raise them too.
     */
    private static final int TOAST_TYPE_DOWNLOADING = 0;
    private static final int TOAST_TYPE_ALERT = 1;
    private static final int TOAST_TYPE_WALLPAPER = 2;
    private static final int TOAST_TYPE_DOWNLOAD_FAIL = 3;
    
    /**
     * initPage overwrites title, size and views in this detail before the rows are built.
     */
    ItemDetail mInfos = null;
    DownloadItem mItem = null;
    ImageView mWallpaperPreview = null;
    Animation mAnimation = null;
    /**
     * Last BitmapDrawable passed to the preview; doWallpaper sets this decoded bitmap as the
     * wallpaper rather than reading the cached file.
     */
    BitmapDrawable mDrawable = null;
    /**
     * True once the cached file exists and has been loaded. For items whose url is a resource it
     * is set false, so their share, save and wallpaper actions also go through downloadBackground.
     */
    boolean mFileFormDisk = false;
    /**
     * Set before the download thread starts and cleared when it ends. Together with mFileFormDisk it keeps
     * downloadBackground from starting again.
     */
    boolean mDownloading = false;
    private GestureDetector mGestureScanner;
    /**
     * Created on the main thread; the download thread uses it to get view updates and toasts back
     * onto that thread.
     */
    private Handler mHandler = new Handler();
    private SKBManager mSKBManager;
    /**
     * Properties always listed first, in this order, each with its own icon and colour; any other
     * property keys are appended after them.
     */
    private ItemProps[] mItemProps = {
            new ItemProps("title", R.drawable.detail_title, R.color.detail_title_text_color),
            new ItemProps("resolution", R.drawable.detail_resolution, R.color.detail_resolution_text_color),
            new ItemProps("author", R.drawable.detail_author, R.color.detail_author_text_color),
            new ItemProps("size", R.drawable.detail_size, R.color.detail_size_text_color),
            new ItemProps("views", R.drawable.detail_downcount, R.color.detail_views_text_color)
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_wallpaper_detail);
        
        mGestureScanner = new GestureDetector(this);
        mWallpaperPreview = (ImageView) findViewById(R.id.imageWallpaper);
        
        String keys = getIntentKeys();
        mItem = (DownloadItem) DataManager.getItem(keys);
        mInfos = mItem != null ? mItem.getDetail() : null;
        // Finishing before initPage matters, because initPage dereferences both mItem and mInfos.
        if (mInfos == null || mItem == null) {
            finish();
            return;
        }
        
        initPage(mInfos, keys);
    }
    
    /**
     * Joins the localized strings of every comma-separated part after the first with "/"; for
     * "a,b,c" it returns getKeyString("b") + "/" + getKeyString("c"), and it returns null when the
     * key has no comma.
     */
    private String getBoard(String key) {
        String result = null;
        String[] array = key.split(",");
        if (array.length > 1 ) {
            for(int i = 1; i < array.length; i++) {
                if (result == null) {
                    result = ResourceManager.getKeyString(array[i]);
                } else {
                    result += "/" + ResourceManager.getKeyString(array[i]);
                }
            }
            return result;
        }
        return result;
    }
    
    private String getHitCount() {
        return StringHelper.formatNumber(mItem.getDownloadCount());
    }
    
    private String getModifyDateString() {
        return StringHelper.formatRelativeDate(mItem.getModifyTime());
    }
    

    /**
     * mDrawable is updated even when the preview view is missing, and a null drawable shows the
     * loading image. A bitmap at least as wide as the display is fitted to the display width with
     * its height scaled to match; one narrower than half the display is widened to half the
     * display width; anything in between keeps its own size. On a 720 px display, 300×400 becomes
     * 360×480 and 1080×1920 becomes 720×1280.
     */
    private void setPreviewImage(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            mDrawable = (BitmapDrawable)drawable;
        }
        
        if (mWallpaperPreview == null) {
            return;
        }
        
        if (drawable == null) {
            Drawable loading = getResources().getDrawable(R.drawable.loading_white);
            mWallpaperPreview.setImageDrawable(loading);
            return;
        }
        
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bmd = (BitmapDrawable)drawable;
            if (bmd.getBitmap() != null) {
              int height = bmd.getBitmap().getHeight();
              int width = bmd.getBitmap().getWidth();
              ViewGroup.LayoutParams lp = mWallpaperPreview.getLayoutParams();
              CommonUtils.LOGD("width=" + width + ",height=" + height + ",display.width=" + DisplayHelper.getWidth());
              if (width < DisplayHelper.getWidth()) {
                  if (width < DisplayHelper.getWidth() / 2) {
                      lp.width = DisplayHelper.getWidth() / 2;
                      // Multiplying before dividing keeps the integer result close to the exact
                      // ratio.
                      lp.height = lp.width * height / width;
                      mWallpaperPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                  } else {
                      lp.width = width;
                      lp.height = height;
                      mWallpaperPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                  }
              } else {
                  lp.width = DisplayHelper.getWidth();
                  lp.height = lp.width * height / width;
                  mWallpaperPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
              }
              mWallpaperPreview.setLayoutParams(lp);
            }
        }
            
        mWallpaperPreview.setImageDrawable(drawable);
    }
    
    /**
     * Builds the property rows in two passes: first the fixed keys from mItemProps, then a walk
     * over the detail's full key set that skips null values.
     */
    private void setImageInfos() {
        LayoutInflater inflater= LayoutInflater.from(this);
        ViewGroup infosView = (ViewGroup) findViewById(R.id.wallpaperInfos);
        
        String val;
        int i;
        
        for(i = 0; i < mItemProps.length; i++) {
            val = mInfos.getProperty(mItemProps[i].key);
            if (val != null) {
                addPropView(inflater, infosView, mItemProps[i], val);
            }
        }
        
        Set<String> keySet = mInfos.getPropertyKeySet();
        if (keySet != null) {
            for (String key : keySet) {
                for(i = 0; i < mItemProps.length; i++) {
                    if (mItemProps[i].equals(key)) {
                        break;
                    }
                }
                if (i != mItemProps.length) {
                    continue;
                }
                
                val = mInfos.getProperty(key);
                if (val == null) {
                    continue;
                }
                if (key.equals("size")) {
                    val = StringHelper.formatNumber(Integer.parseInt(val)) + "Bytes";
                }
                addPropView(inflater, infosView, key, val);
            }
        }
    }
    
    /**
     * Wraps the bare key in a new ItemProps so both kinds of row share one builder.
     */
    private void addPropView(LayoutInflater inflater, ViewGroup root, String key, String val) {
        addPropView(inflater, root, new ItemProps(key), val);
    }
    
    /**
     * Inflates one row and appends it to root, so rows appear in call order. When an icon is
     * available and the key is valid, the icon replaces the text label. Otherwise the label shows
     * the localized key name and is hidden for an invalid key. The value text is always set, and
     * it is coloured when the props carry a valid colour.
     */
    private void addPropView(LayoutInflater inflater, ViewGroup root, 
            ItemProps props, String val) {
        View view = inflater.inflate(R.layout.wallpaper_detail_item, null);
        ImageView ivKey = (ImageView)view.findViewById(R.id.imageItemKey);
        TextView tvKey = (TextView)view.findViewById(R.id.textItemKey);
        TextView tvVal = (TextView)view.findViewById(R.id.textItemValue);
        
        if (ivKey != null && props.icon != 0) {
            if (ItemDetail.isValidKey(props.key)) {
                ivKey.setImageResource(props.icon);
                ivKey.setVisibility(View.VISIBLE);
                tvKey.setVisibility(View.GONE);
            }
        } else if (tvKey != null) {
            if (ItemDetail.isValidKey(props.key)) {
                tvKey.setText(ResourceManager.getKeyString(props.key));
                if (props.isValidColor()) {
                    tvKey.setTextColor(getResources().getColor(props.color));
                }
            } else {
                tvKey.setVisibility(View.GONE);
            }
        }
        
        if (tvVal != null) {
            tvVal.setText(val);
            if (props.isValidColor()) {
                tvVal.setTextColor(getResources().getColor(props.color));
            }
        }
        root.addView(view);
    }
    
    /**
     * Called from the download thread. The decode and view change are posted so they run on the
     * main thread. mFileFormDisk becomes true even if decoding returns null, so later actions use
     * the file while the preview stays as it was.
     */
    private void downloadWallpaperComplete(final String path) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    Bitmap bm = ImageHelper.loadImage(path, DisplayHelper.getWidth(), 0);
                    if (bm != null) {
                        setPreviewImage(new BitmapDrawable(bm));
                    }
                    mFileFormDisk = true;
                    getImpl().showTitleProcess(false);
                }
            });
        }
    }
    
    /**
     * Sets the properties before setImageInfos so the rows show the item's current title, size and
     * views. The preview comes from a resource, then the cached file, and a download starts here
     * only when the key_download_background setting is on. Otherwise the download waits for the
     * first softkey action.
     */
    private void initPage(ItemDetail infos, String keys) {
        String url = mItem.getUrl();
        DataHelper.incDownCount(this, mItem);
        
        mInfos.setProperty("title", mItem.getTitle());
        mInfos.setProperty("size", StringHelper.formatBytes(mItem.getFileSize()));
        mInfos.setProperty("views", String.valueOf(mItem.getDownloadCount()));
        
        setImageInfos();
        
        if (StringHelper.isResource(url)) {
            mDrawable = (BitmapDrawable)ResourceManager.getResourceDrawable(url);
            mWallpaperPreview.setImageDrawable(mDrawable);
            mFileFormDisk = false;
        } else {
            File file = new File(getWallpaperFileName());
            if (file.exists()) {
                Bitmap bm = ImageHelper.loadImage(file.getAbsolutePath(), DisplayHelper.getWidth(), 0);
                if (bm != null) {
                    mDrawable = new BitmapDrawable(bm);
                    setPreviewImage(mDrawable);
                }
                mFileFormDisk = true;
            } else {
                if (SettingHelper.getValue("key_download_background", false)) {
                    downloadBackground();
                }
            }
        }
        
        // Created last, with this activity as listener, so softkey clicks reach onSKBClick only
        // after the page is set up.
        mSKBManager = new SKBManager(this, StringHelper.getParentKey(getIntentKeys()), this);
    }
    
    /**
     * Returns at once when the file is already loaded or a download is running. While the download
     * runs it shows the item's own drawable if it has one, and otherwise the loading image. An
     * existing cache file is reused without downloading; a size of 0 or less counts as failure and
     * brings up the fail toast. mDownloading is cleared after both success and failure, so a later
     * action can try again.
     */
    private synchronized void downloadBackground() {
        if (mFileFormDisk || mDownloading) {
            return;
        }
        Drawable drawable = mItem.getDrawable();
        if (drawable != null) {
            setPreviewImage(drawable);
        } else {
            Drawable loading = getResources().getDrawable(R.drawable.loading_white);
            mWallpaperPreview.setImageDrawable(loading);
        }
        
        // Set before the thread starts, so a second call made before run begins already sees it
        // and returns.
        mDownloading = true;
        new Thread(new Runnable() {
            long size = 0;
            public void run() {
                mDownloading = true;
                File file = new File(getWallpaperFileName());
                if (!file.exists()) {
                    getImpl().showTitleProcess(true);
                    size = DownloadHelper.downloadToDisk(WallpaperItemDetailActivity.this, 
                            FileHelper.getDownloadPath(mItem.getId(), mItem.getUrl()), 
                            file.getAbsolutePath());
                    if (size > 0) {
                        downloadWallpaperComplete(file.getAbsolutePath());
                        // Only a successful download is recorded in CacheManager.
                        CacheManager.append(file.getAbsolutePath());
                    } else {
                        showToast(TOAST_TYPE_DOWNLOAD_FAIL);
                        mHandler.post(new Runnable() {
                            public void run() {
                                getImpl().showTitleProcess(false);
                            }
                        });
                    }
                } else {
                    downloadWallpaperComplete(file.getAbsolutePath());
                }
                mDownloading = false;
            }
        }).start();
    }
    
    /**
     * Copies the cached file to Download/<name from the url> under external storage. The success
     * toast appears only after a full copy; any exception ends the save with no message.
     */
    private void doSave() {
        if (mFileFormDisk) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            int size = -1;
            
            String filePath = getWallpaperFileName();
            File file = new File(filePath);
            Uri imageFileUri = Uri.fromFile(file);
            
            // The file name comes from the item's url; an existing file of that name in Download
            // is overwritten, and mkdirs creates the folder when it is missing.
            File dfile = new File(Environment.getExternalStorageDirectory(), 
                    "Download/" + FileHelper.getFileName(mItem.getUrl()));
            dfile.getParentFile().mkdirs();
            try {
                fis = new FileInputStream(file);
                fos = new FileOutputStream(dfile);
                byte[] mBuffer  = new byte[102400];
                // Copies in 100 KB chunks until read returns -1 at end of file.
                while ((size = fis.read(mBuffer)) > 0) {
                    fos.write(mBuffer, 0, size);
                }
                
                showToast(getString(R.string.toast_wallpaper_save, dfile.getAbsolutePath()));
            } catch (Exception e) {
            } finally {
               if (fis != null) {
                   try { fis.close(); } catch (IOException e) {}
               }
               if (fos != null) {
                   try { fos.close(); } catch (IOException e) {}
               }
            }
        } else {
            // The user has to repeat the action once the download has finished and mFileFormDisk
            // is true.
            showToast(TOAST_TYPE_ALERT);
            downloadBackground();
        }
    }
    
    /**
     * Does nothing, with no toast, when mDrawable is null; an IOException from WallpaperManager is
     * only printed.
     */
    private void doWallpaper() {
        if (mFileFormDisk) {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            try {
                if (mDrawable != null) {
                    wallpaperManager.setBitmap(mDrawable.getBitmap());
                    showToast(TOAST_TYPE_WALLPAPER);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            showToast(TOAST_TYPE_ALERT);
            downloadBackground();
        }
    }
    
    private void doShare() {
        if (mFileFormDisk) {
            String filePath = getWallpaperFileName();
            File file = new File(filePath);
            Uri imageFileUri = Uri.fromFile(file);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageFileUri);
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, "Share"));
        } else {
            showToast(TOAST_TYPE_ALERT);
            downloadBackground();
        }
    }
    
    private void doOpen() {
        if (mFileFormDisk) {
            String filePath = getWallpaperFileName();
            File file = new File(filePath);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            startActivity(intent);
        } else {
            showToast(TOAST_TYPE_ALERT);
            downloadBackground();
        }
    }
    
    /**
     * The cache path depends only on the url, so items that share a url share one cached file.
     */
    private String getWallpaperFileName() {
        return FileHelper.getCacheImagePath(mItem.getUrl());
    }
    
    /**
     * A type outside the four codes shows nothing.
     */
    private void showToast(final int type) {
        mHandler.post(new Runnable() {
            public void run() {
                if (type == TOAST_TYPE_DOWNLOADING) {
                    Toast.makeText(WallpaperItemDetailActivity.this, 
                            R.string.toast_wallpaper_downloading, Toast.LENGTH_LONG).show();
                } else if (type == TOAST_TYPE_ALERT) {
                    Toast.makeText(WallpaperItemDetailActivity.this, 
                            R.string.toast_wallpaper_download_alert, Toast.LENGTH_LONG).show();
                } else if (type == TOAST_TYPE_WALLPAPER) {
                    Toast.makeText(WallpaperItemDetailActivity.this, 
                            R.string.toast_set_wallpaper_success, Toast.LENGTH_LONG).show();
                } else if (type == TOAST_TYPE_DOWNLOAD_FAIL) {
                    Toast.makeText(WallpaperItemDetailActivity.this, 
                            R.string.toast_download_image_fail, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    
    /**
     * Shows the toast directly rather than posting it, so it must be called on the main thread, as
     * doSave is from onSKBClick.
     */
    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // The gesture detector's result is returned as the activity's answer; onDown returns
        // false.
        return mGestureScanner.onTouchEvent(me);
    }
    

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, 
            float velocityX, float velocityY) {
        // A fling needs more than 100 px of horizontal travel and more than 200 px/s of horizontal
        // speed. It is only logged and never consumed.
        if(e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
            CommonUtils.LOGI("MyGesture", "Fling left");
        } else if(e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
            CommonUtils.LOGI("MyGesture", "Fling right");
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, 
            float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Returns true for every event, including the ones it ignores.
     */
    @Override
    public boolean onSKBClick(View view, int event) {
        // softkey events: 1 share, 2 save, 5 set as wallpaper
        switch (event) {
        case 1:
            doShare();
            break;

        case 2:
            doSave();
            break;
            
        case 5:
            doWallpaper();
            break;

        default:
            break;
        }
        return true;
    }
}
