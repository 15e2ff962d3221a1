/*
 * Static helpers that turn catalogue keys and downloaded files into Android actions: opening pages
 * and URLs, installing APKs, sharing images, setting wallpaper, extracting icon packs and handling
 * title-bar and slide-menu clicks. Many entry points first check whether a RemoteFileInfo already
 * exists locally and act at once. Otherwise they queue it with FileDownloadManager and act from
 * its ResultCallback, where a result of 0 is treated as success. Key constants are comma-joined
 * "parent,child" paths, which openMenu splits on commas. Two static fields carry state between
 * calls: a pending share intent replayed by doShare(Context), and the single media-scanner
 * connection used by doExtract.
 */
package com.norlanix.manping.util;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.norlanix.manping.ManPing;
import com.norlanix.manping.R;
import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.ClientVersion;
import com.norlanix.manping.data.DataLoader;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DialogManager;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.FileDownloadManager;
import com.norlanix.manping.data.RemoteFileInfo;
import com.norlanix.manping.interfaces.OnIntentListener;
import com.norlanix.manping.interfaces.ResultCallback;
import com.norlanix.manping.ui.BaseUi;
import com.norlanix.manping.ui.CategoryOnClickListener;
import com.norlanix.manping.ui.FeedbackActivity;
import com.norlanix.manping.ui.PackageIconGridActivity;
import com.norlanix.manping.ui.SettingsActivity;
import com.norlanix.manping.ui.WaitDialog;
import com.norlanix.manping.widget.SlideMenu;
import com.norlanix.manping.wxapi.WxApiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DataHelper {

    private static final String TAG = "ManPing";
    public final static int IMAGE_CATEGORY = 0;
    public final static int IMAGE_ITEM = 1;
    /**
     * Plain keys name one catalogue node. The *_PATH constants join the parent key and the child
     * key with a comma, for example "category,clock".
     */
    public final static String KEY_DATA = "category";
    public final static String KEY_HEADER = "header";
    public final static String KEY_FILTER = "filter";
    public final static String KEY_WIDGET = "widget";
    public final static String KEY_WIDGET_CLOCK = "category,clock";
    public final static String KEY_WIDGET_BATTERY = "category,battery";
    public final static String KEY_WIDGET_PATH = "category,widget";
    public final static String KEY_ICONPACK = "iconpack";
    public final static String KEY_ICONPACK_PATH = "category,iconpack";
    public final static String KEY_WALLPAPER = "wallpaper";
    public final static String KEY_WALLPAPER_PATH = "category,wallpaper";
    public final static String KEY_WALLPAPER_FLOWICON_PATH = "category,flowicon";

    public final static String KEY_THEME = "theme";
    public final static String KEY_LOCKER_PATH = "category,theme";
    public final static String KEY_EMOTICON = "emoticon";
    public final static String KEY_EMOTICON_PATH = "category,emoticon";
    public final static String KEY_EMOTICON_PACK = "emoticonpack";
    public final static String KEY_EMOTICON_PACK_PATH = "category,emoticonpack";
    public final static String KEY_COMIC = "comic";
    public final static String KEY_COMIC_PATH = "category,comic";
    public final static String KEY_COUPLE = "couple";
    public final static String KEY_COUPLE_PATH = "category,couple";
    public final static String KEY_FLOWICON = "flowicon";

    public final static String KEY_FILTER_EMOTICON = "filter_emoticon";
    public final static String KEY_FILTER_EMOTICON_PATH = "filter,filter_emoticon";
    public final static String KEY_FILTER_WALLPAPER = "filter_wallpaper";
    public final static String KEY_FILTER_WALLPAPER_PATH = "filter,filter_wallpaper";

    /**
     * Numeric node types produced by getType(String). TYPE_ITEM has no string form in either
     * getType overload, so it cannot round-trip through them.
     */
    public final static int TYPE_IGNORE = -1;
    public final static int TYPE_CATEGORY = 0;
    public final static int TYPE_HEADER = 1;
    public final static int TYPE_FILTER = 2;
    public final static int TYPE_ITEM = 4;

    /**
     * Maps a node's type string to its numeric code by exact, case-sensitive comparison; "filter"
     * gives 2 and "category" gives 0. Null, "Header" or any other string falls through to
     * TYPE_IGNORE.
     */
    public static int getType(String pType) {
        if (pType != null) {
            if (pType.equals(DataHelper.KEY_HEADER)) {
                return TYPE_HEADER;
            } else if (pType.equals(DataHelper.KEY_FILTER)) {
                return TYPE_FILTER;
            } else if (pType.equals(DataHelper.KEY_DATA)) {
                return TYPE_CATEGORY;
            }
        }
        return TYPE_IGNORE;
    }

    /**
     * Reverse of getType(String) for the category, header and filter codes only. TYPE_ITEM,
     * TYPE_IGNORE or any other int leaves type null, so callers must handle a null result.
     */
    public static String getType(int pType) {
        String type = null;
        switch (pType) {
            case TYPE_CATEGORY:
                type = KEY_DATA;
                break;
            case TYPE_HEADER:
                type = KEY_HEADER;
                break;
            case TYPE_FILTER:
                type = KEY_FILTER;
                break;
        }
        return type;
    }

    /**
     * Bumps the in-memory counter on the item first so the UI can reflect it immediately, then
     * asks DownloadHelper to report the increment for the item's id.
     */
    public static void incDownCount(Context context, DownloadItem item) {
        item.incDownloadCount();
        DownloadHelper.startGrowDownCount(context, item.getId());
    }

    /**
     * Same two-step pattern as incDownCount, but for the hit counter.
     */
    public static void incHitCount(Context context, DownloadItem item) {
        item.incHitCount();
        DownloadHelper.startGrowHitCount(context, item.getId());
    }

    // 打开url
    public static void openUrl(Context context, String actionlink) {
        // Both resolving the link and starting the activity sit inside the try, so any failure in
        // either step becomes the same "open url failed" toast instead of an exception.
        try {
            String url = FileHelper.getRemotePath(actionlink);
            ResourceManager.startActivity(context, url);
        } catch (Exception e) {
            BaseUi.popupText(context, R.string.toast_open_url_fail);
        }
    }

    // 下载url
    public static void downloadUrl(Context context, int id, String url) {
        downloadUrl(context, id, url, null);
    }

    // 下载url
    public static void downloadUrl(final Context context, final int id, final String url, View progress) {
        // A file that is already present skips the download and goes straight to installation.
        // Otherwise the "key_download_background" setting, false by default, picks which
        // FileDownloadManager.add overload is used: one that takes a title resource id, or one
        // that takes resolved title and description strings.
        final RemoteFileInfo fileInfo = new RemoteFileInfo(id, url);
        if (fileInfo.exists()) {
            installPackage(context, fileInfo.getPath());
        } else {
            // 是否以后台下载方式进行
            if (SettingHelper.getValue("key_download_background", false)) {
                // 用FileDownloadManager
                FileDownloadManager.getInstance().add(context, fileInfo, R.string.dialog_title_download_application,
                        new ResultCallback() {

                            @Override
                            public void onResult(int result) {
                                // The result code is not checked here. installPackage itself tests
                                // whether the file exists and shows a toast when it does not.
                                DataHelper.installPackage(context, fileInfo.getPath());
                            }
                        });
            } else {
                // 用FileDownloadManager
                FileDownloadManager.getInstance().add(context, fileInfo,
                        context.getString(R.string.dialog_title_download_application),
                        context.getString(R.string.dialog_description_downloading), new ResultCallback() {

                            @Override
                            public void onResult(int result) {
                                DataHelper.installPackage(context, fileInfo.getPath());
                            }
                        });
            }
        }
    }

    public static void openItem(final Context context, final String parentKey, final DownloadItem item) {
        // Builds the child's composite key from the parent key and the item's own key, then opens
        // the page for the item's page type under that key path.
        String keys = StringHelper.appendKey(parentKey, item.getKey());
        ResourceManager.openPage(context, item.getPageType(), keys);
    }

    public static void openItem(final Context context, final DownloadItem item) {
        // Opens the page by the item's numeric id instead of by a key path.
        ResourceManager.openPage(context, item.getPageType(), item.getId());
    }

    // 安装包
    public static void installPackage(Context context, String path) throws android.content.ActivityNotFoundException {
        // A missing file produces an install-failed toast rather than an exception. When no
        // activity can handle the APK, ActivityNotFoundException is rethrown to the caller, so
        // callers that cannot handle it should catch it.
        File file = new File(path);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                throw e;
            }
        } else {
            BaseUi.popupText(context, R.string.toast_install_fail);
        }
    }

    /**
     * Single shared scanner connection used by doExtract. It is replaced, disconnected and nulled
     * there, so only one scan is tracked at a time.
     */
    static MediaScannerConnection mScannerConn;
    /**
     * Intent chosen for WeChat in doShare, held back until doShare(Context) replays it once and
     * clears it.
     */
    private static Intent mLastShareIntent = null;

    /**
     * Starts the held-back share intent, if any, and clears it so a second call does nothing.
     */
    public static void doShare(Context context) {
        if (mLastShareIntent != null) {
            context.startActivity(mLastShareIntent);
            mLastShareIntent = null;
        }
    }

    // 分享
    public static void doShare(final Context context, final String filePath) {
        doShare(context, filePath, true);
    }

    // 分享
    public static void doShare(final Context context, final String filePath, final boolean hasWechat) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        String mimeType = "image/*";
        if (extension.equalsIgnoreCase("gif"))
            mimeType = "image/gif";
        intent.setType(mimeType);

        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        CommonUtils.LOGW("doShare " + filePath);

        BaseUi.showIntentChooser(context, intent, R.string.image_sendto, new OnIntentListener() {

            @Override
            public void onClickIntent(Intent intent) {
                try {
                    CommonUtils.LOGW("doShare selected " + intent.getComponent().getPackageName());
                    // When WeChat is picked and hasWechat is true, the file is sent through
                    // WxApiHelper and the intent is stored in mLastShareIntent instead of being
                    // started. A null component throws inside the try and is swallowed, so the
                    // code falls through to a normal startActivity.
                    if (hasWechat && intent.getComponent().getPackageName().equals("com.tencent.mm")) {
                        WxApiHelper.getInstance().sendEmojiReq(filePath);
                        mLastShareIntent = intent;
                        return;
                    }
                } catch (Exception e) {
                }

                context.startActivity(intent);
                // A normal share clears any intent held from an earlier WeChat choice.
                mLastShareIntent = null;
            }
        });

    }

    // 保存文件到本地
    public static void downloadBackground(final Context context, final String url, final String extra) {
        // The download is only started here; the toast appears immediately and does not wait for
        // the download to finish.
        DownloadHelper.downloadToDiskBackground(context, url, extra);
        Toast.makeText(context, R.string.toast_wait_and_install, Toast.LENGTH_LONG).show();
    }

    // 分享应用
    public static void doRecommend(final Context context) {
        ClientVersion versionInfos = VersionManager.getInstance().getSoftwareVersion();
        String subject = context.getString(R.string.recommend_subject);
        // The shared text is the recommend_content string with the recommend URL from the current
        // software version appended directly, with no separator added.
        String content = context.getString(R.string.recommend_content) + versionInfos.getRecommendUrl();
        doRecommend(context, subject, content);
    }

    public static void doRecommend(Context context, String subject, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // The NEW_TASK flag is set on the inner SEND intent. The chooser itself is started from
        // the given context without extra flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.recommend_title)));
    }

    // 打开帮助
    public static void doHelp(final Context context) {
        openUrl(context, HostUtils.getUrlHelp());
    }

    public static void setWallpaper(Context context, String path) {
        WallpaperManager wallManager = WallpaperManager.getInstance(context);
        try {
            // The stream is closed in finally even when setStream fails. Any IOException,
            // including a missing file, is only printed, so the caller gets no signal of failure.
            FileInputStream fileInputStream = new FileInputStream(new File(path));
            try {
                wallManager.setStream(fileInputStream);
            } finally {
                fileInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void doUpgradeChecking(final Context context) {
    }

    public static void openPageSettings(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    public static void openPageFeedback(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    public static void submitFeedback(Context context, int age, int gender, String content) {
        // After the URL, the arguments alternate name and value, so age and gender are converted
        // to strings to sit after their names.
        DownloadHelper.submitPost(HostUtils.getUrlFeedback(), "token", "tokenid", "age", String.valueOf(age),
                "gender", String.valueOf(gender), "content", content);
    }

    /**
     * 打开表情，点击直接分享
     * 
     * @param context
     * @param id
     * @param actionlink
     */
    public static void openIcon(final Context context, final int id, String actionlink) {
        // A cached file is shared at once. Otherwise it is downloaded, shared only when the result
        // is 0, and a download-failed toast is shown for any other result.
        final RemoteFileInfo fileInfo = new RemoteFileInfo(id, actionlink, 2);
        if (fileInfo.exists()) {
            doShare(context, fileInfo.getPath());
        } else {
            FileDownloadManager.getInstance().add(context, fileInfo, context.getString(R.string.download_title),
                    context.getString(R.string.load_url), new ResultCallback() {
                        @Override
                        public void onResult(int result) {
                            if (result == 0) {
                                doShare(context, fileInfo.getPath());
                            } else {
                                BaseUi.popupText(context, R.string.download_fail);
                            }
                        }
                    });
        }
    }

    /**
     * 打开表情，将文件路径作为结果返回给调用方
     * 
     * @param context
     * @param id
     * @param actionlink
     */
    public static void openIconResult(final Context context, final int id, String actionlink) {
        // The context must be an Activity because of the casts below. The file's path and size go
        // back as extras with RESULT_FIRST_USER, and the Activity then finishes.
        final RemoteFileInfo fileInfo = new RemoteFileInfo(id, actionlink, 2);
        if (fileInfo.exists()) {
            Intent data = new Intent();
            data.putExtra("extra_filepath", fileInfo.getPath());
            data.putExtra("extra_size", fileInfo.getSize());
            ((Activity) context).setResult(Activity.RESULT_FIRST_USER, data);
            ((Activity) context).finish();
        } else {
            FileDownloadManager.getInstance().add(context, fileInfo, context.getString(R.string.download_title),
                    context.getString(R.string.load_url), new ResultCallback() {
                        @Override
                        public void onResult(int result) {
                            // On a non-zero result the Activity stays open and only a toast is
                            // shown, so no result is set.
                            if (result != 0) {
                                BaseUi.popupText(context, R.string.download_fail);
                                return;
                            }
                            Intent data = new Intent();
                            data.putExtra("extra_filepath", fileInfo.getPath());
                            data.putExtra("extra_size", fileInfo.getSize());
                            ((Activity) context).setResult(Activity.RESULT_FIRST_USER, data);
                            ((Activity) context).finish();
                        }
                    });
        }
    }

    public static void openIconset(Context context, int packageid, String actionlink, int type) {
        // Entry point for a user request, so fromDown is false and a download can be started if
        // the files are missing.
        openIconset(context, packageid, actionlink, type, false);
    }

    public static void openFile(Context context, String path) {
        // APKs are installed and images open in a viewer. Any other file type is ignored without
        // feedback.
        if (FileUtil.isApk(path)) {
            installPackage(context, path);
        } else if (FileUtil.isImage(path)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(new File(path));
            intent.setDataAndType(uri, "image/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean openFile(Context context, String path, String pKey) {
        boolean canShare = false;
        // Order matters here. The emoticon-pack key wins before any file-type check, then APKs,
        // then the brand check. pKey must be non-null because equals is called on it. The method
        // returns true when one of the three branches handled the path and false otherwise.
        if (pKey.equals(KEY_EMOTICON_PACK_PATH)) {
            Intent intent = new Intent(context, PackageIconGridActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extra_package", path);
            context.startActivity(intent);
            canShare = true;
        } else if (FileUtil.isApk(path)) {
            installPackage(context, path);
            canShare = true;
        } else if (BrandUtil.isSupport()) {
            BaseUi.popupText(context, context.getResources().getString(R.string.toast_find_theme_manager, path));
            canShare = true;
        }
        return canShare;
    }

    public static void openIconset(final Context context, final int id, final String url, final int fileType,
            boolean fromDown) {
        // 检查
        if (DataManager.checkFiles(fileType, id)) {
            if (fileType == 2) {
                RemoteFileInfo fileInfo = new RemoteFileInfo(url, FileHelper.getIconsetDir(url));
                ResourceManager.openIconset(context, fileInfo.getPath(), id);
            } else {
                ResourceManager.openPackageFile(context, id, fileType);
            }
        } else if (!fromDown) {
            final ProgressDialog dialog = new ProgressDialog(DialogManager.getParentContext(context));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            dialog.setTitle(R.string.dialog_title_download_iconset);
            dialog.setMessage(context.getString(R.string.dialog_description_downloading));
            dialog.show();
            // Registering the dialog with DialogManager ties it to the context so it can be
            // tracked alongside other dialogs.
            DialogManager.getInstance().add(context, dialog);

            // The download is queued from a new background thread rather than from the calling
            // thread. The dialog and toasts are still raised from the callbacks below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final RemoteFileInfo fileInfo = new RemoteFileInfo(url, FileHelper.getIconsetDir(url));
                    FileDownloadManager.getInstance().add(context, fileInfo, R.string.dialog_title_download_application,
                            new ResultCallback() {
                                @Override
                                public void onResult(int result) {
                                    if (result == 0) {
                                        // On success the file is recorded with DataManager first,
                                        // so the reopen in onComplete can pass checkFiles. The
                                        // archive is then extracted into the cache folder next to
                                        // the downloaded file.
                                        DataManager.saveFile(fileInfo.getPath(), id, fileType);
                                        ZipUtils.extract(new File(fileInfo.getPath()),
                                                FileHelper.getCacheFolder(fileInfo.getPath()),
                                                new FolderScaner.Callback() {
                                                    @Override
                                                    public void onComplete() {
                                                        dialog.hide();
                                                        // 重新打开
                                                        DataHelper.openIconset(context, id, url, fileType, true);
                                                    }

                                                    @Override
                                                    public boolean onFile(File name) {
                                                        return false;
                                                    }
                                                });
                                    } else {
                                        dialog.hide();
                                        BaseUi.popupText(context, R.string.download_fail);
                                    }
                                }
                            });
                }
            }).start();
        }
    }

    public static void showSlideMenu(Activity context, boolean show) {
        // The Activity's layout must contain R.id.slide_menu; otherwise findViewById returns null
        // and the calls below throw.
        final SlideMenu mSlideMenu = (SlideMenu) context.findViewById(R.id.slide_menu);

        if (show) {
            mSlideMenu.openMenu();
        } else {
            mSlideMenu.closeMenu();
        }
    }

    public static void toggleSlideMenu(Activity context) {
        SlideMenu mSlideMenu = (SlideMenu) context.findViewById(R.id.slide_menu);
        // While the main screen is showing, the menu is opened; otherwise it is closed.
        if (mSlideMenu.isMainScreenShowing()) {
            mSlideMenu.openMenu();
        } else {
            mSlideMenu.closeMenu();
        }
    }

    /**
     * Handles title-bar and slide-menu clicks. It returns true for the menu toggle, home, share
     * and info items. The back, data-loading and iconpack cases act but return false, as does any
     * unknown id.
     */
    public static boolean openMenu(final Activity context, final int menuId) {
        switch (menuId) {
        case 0:
        case View.NO_ID: // the title bar's menu button has no id
            toggleSlideMenu(context);
            return true;

        case R.id.title_bar_home_btn:
            Intent intent = new Intent(context, ManPing.getMainActivity());
            context.startActivity(intent);
            return true;

        case R.id.title_bar_share_btn:
            doRecommend(context);
            return true;

        case R.id.title_bar_back_btn:

            // Instrumentation's synchronous key injection cannot run on the main thread, so the
            // back key is sent from a new thread. Any failure is only printed.
            new Thread() {
                public void run() {
                    try {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            break;

        case R.id.slide_menu_theme:
        case R.id.slide_menu_package:
        case R.id.slide_menu_couple:
        case R.id.slide_menu_emoticon:
        case R.id.slide_menu_widget:
        case R.id.slide_menu_wallpaper:

            // Loads data for the chosen menu id. The flag passed back to the listener is then
            // mapped to a key path through ResourceManager.
            final DataLoader loader = new DataLoader(context);
            loader.loadkData(menuId, new DataLoader.DataLoadResultListener() {

                @Override
                public void onResult(final Context context, int flag, boolean success) {
                    final String clickKey = ResourceManager.getKeyByResId(flag);
                    if (clickKey != null) {
                        DataManager dataManager = DataManager.getInstance(context);
                        dataManager.checkItem(context, clickKey, new DataManager.DataCallback() {

                            @Override
                            public void onResult(Context c, Object results, boolean fromCache) {
                                Category root = null;
                                // split always yields at least one element, so the branch depends
                                // on fromCache. For "category,theme", a cached Category is opened
                                // through a listener for "category"; uncached data opens the page
                                // for the full key path.
                                String keys[] = clickKey.split(",");
                                if (fromCache && keys.length > 0) {
                                    CategoryOnClickListener listener = new CategoryOnClickListener(c, keys[0]);
                                    root = (Category) DataManager.getItem(clickKey);
                                    listener.open(root);
                                } else {
                                    ResourceManager.openPage(c, clickKey);
                                }
                            }
                        });
                    }
                }
            });

            break;

        case R.id.slide_menu_iconpack:
            // The iconpack item skips DataLoader and opens the page for its mapped key directly.
            String keystring = ResourceManager.getKeyByResId(menuId);

            ResourceManager.openPage(context, keystring);
            break;

        case R.id.slide_menu_info:
            openPageSettings(context);
            return true;

        default:
            break;
        }
        return false;
    }

    /**
     * 返回组合key对应的多个key
     * 
     * @param keyarg
     * @return
     */
    public static String[] getKeys(String keyarg) {
        // Expands a grouped key into its child key paths. The widget key or its path gives the
        // clock and battery paths. Only the plain wallpaper key, not its path, gives the wallpaper
        // and flowicon paths. Null or any other key returns null.
        if (keyarg != null) {
            if (KEY_WIDGET.equals(keyarg) || KEY_WIDGET_PATH.equals(keyarg))
                return new String[] { KEY_WIDGET_CLOCK, KEY_WIDGET_BATTERY };

            if (KEY_WALLPAPER.equals(keyarg))
                return new String[] { KEY_WALLPAPER_PATH, KEY_WALLPAPER_FLOWICON_PATH };
        }

        return null;
    }

    /**
     * 解压到图标目录，成功后扫描并打开
     * 
     * @param path
     */
    public static void doExtract(Context c, final String path) {
        final Context lContext = c;
        // Output goes to the iconset directory derived from the archive path. The same value is
        // reused for the success toast and the media scan.
        final String lOutput = FileHelper.getIconsetDir(path);
        BaseUi.showWaiting(c, R.string.error_connect_fail, new WaitDialog.WaitCallBack() {
            // Counts the files reported by the extractor during doWork. It lives on the callback
            // object so doWork can return it as a boolean.
            int mCount = 0;

            @Override
            public boolean doWork(Context arg0, Object arg1, Object arg2) {
                ZipUtils.extract(new File(path), new File(lOutput), new FolderScaner.Callback() {

                    @Override
                    public boolean onFile(File name) {
                        mCount++;
                        return false;
                    }

                    @Override
                    public void onComplete() {
                    }
                });
                // True only if the extractor reported at least one file, for example false for an
                // empty or unreadable archive.
                return mCount > 0;
            }

            @Override
            public void doFinal(Context context, Object arg1, Object arg2, boolean flag) {
                // Only when doFinal's flag is set are the success toast and the scan of the output
                // directory run.
                if (flag) {
                    BaseUi.popupText(context, context.getResources().getString(R.string.toast_extracting_success,
                            lOutput));

                    // Because the connection is a shared static, an earlier scan's connection is
                    // disconnected before it is replaced.
                    if (mScannerConn != null) {
                        mScannerConn.disconnect();
                    }
                    mScannerConn = new MediaScannerConnection(context,
                            new MediaScannerConnection.MediaScannerConnectionClient() {

                                @Override
                                public void onMediaScannerConnected() {
                                    // The scan is started only once the connection reports that it
                                    // is ready, since connect() is asynchronous.
                                    mScannerConn.scanFile(lOutput, "image/*");
                                }

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    // If the scan returns a content URI, it is opened in an image
                                    // viewer through the original context; a null URI skips
                                    // straight to disconnecting.
                                    if (uri != null) {
                                        try {

                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(uri, "image/*");
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            lContext.startActivity(intent);
                                        } catch (Throwable e) {
                                            // On failure the shared connection is disconnected and
                                            // cleared before the error is rethrown, so a later
                                            // doExtract does not find a stale connection.
                                            mScannerConn.disconnect();
                                            mScannerConn = null;
                                            throw e;
                                        }
                                    }
                                    mScannerConn.disconnect();
                                    mScannerConn = null;
                                }
                            });
                    // connect() triggers onMediaScannerConnected, which starts the scan that then
                    // leads to onScanCompleted.
                    mScannerConn.connect();
                }

            }
        });

    }
}
