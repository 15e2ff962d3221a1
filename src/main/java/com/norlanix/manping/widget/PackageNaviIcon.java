/*
 * An ImageView that stands for one image source and can list that source's images as FileItems.
 * The source is an installed package, an APK or ZIP file on storage, or a caller-defined type.
 * Each setNaviInfo overload records type, path or resource id, and callback, then sets the icon;
 * the file overload reads the icon out of the file itself. getFileList asks the Callback first and
 * uses built-in loaders only on null. Those loaders read an installed package's raw resources, or
 * extract image entries from an archive into a per-path cache folder that later calls reuse.
 * Identity is the string type:resId:path.
 */
package com.norlanix.manping.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.norlanix.manping.data.CacheManager;
import com.norlanix.manping.data.FileItem;
import com.norlanix.manping.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackageNaviIcon extends ImageView {

    /**
     * Only types 0, 1 and 2 have built-in listing. For REMOTE and PACKAGE, getFileList returns
     * just what the callback gives, or null.
     */
    public static final int NAVI_TYPE_INSTALLED_APK = 0;
    public static final int NAVI_TYPE_FILE_APK      = 1;
    public static final int NAVI_TYPE_FILE_ZIP      = 2;
    public static final int NAVI_TYPE_REMOTE        = 3;
    public static final int NAVI_TYPE_PACKAGE       = 4;

    private int mResId = 0;
    private int mType = NAVI_TYPE_INSTALLED_APK;
    private String mPackagePath = null;
    private File mCachePath = null;

    private Callback mCallback = null;
    private static final String TAG="PackageNaviIcon"; 
    /**
     * Any entry whose name ends with this, in any folder, counts as the archive's icon. The first
     * match in enumeration order wins.
     */
    private static final String ZIP_ICON = "ic_launcher.png";
    private static final String PKG_ICON = "res/raw";
    /**
     * Starts as an empty reference so the fragment is created lazily. Being weak, it does not keep
     * the fragment alive; a collected fragment is recreated on the next request.
     */
    private WeakReference<Fragment> mAttachFragment = new WeakReference<Fragment>(null);
    
    public PackageNaviIcon(Context context) {
        super(context);
    }

    public PackageNaviIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PackageNaviIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNaviInfo(String packageUri, Drawable drawable,Callback callback)
    {
        setNaviInfo(packageUri, drawable, NAVI_TYPE_INSTALLED_APK, callback);
    }

    /**
     * Does not reset mResId or mCachePath, so a reused view keeps any earlier resId in its match
     * key.
     */
    public void setNaviInfo(String packageUri,Drawable drawable, int naviType, Callback callback)
    {
        mType  = naviType;
        mPackagePath = packageUri;
        mCallback = callback;
        setImageDrawable(drawable);
    }

    /**
     * Clears the path, so the key becomes type:resId:null.
     */
    public void setNaviInfo(int packageType, int resId, Callback callback){
        mType = packageType;
        mPackagePath = null;
        mCallback = callback;
        mResId = resId;
        setImageResource(resId);
    }

    /**
     * Keeps the previous callback. The icon is read from the file on the calling thread, and a
     * null result leaves the view with no image.
     */
    public void setNaviInfo(String path,boolean isApk) {
        mPackagePath = path;
        mCachePath = getCachePath(getContext(),mPackagePath);
        mType = isApk? NAVI_TYPE_FILE_APK:NAVI_TYPE_FILE_ZIP;
        setImageDrawable(isApk?getPackageIcon():getArchiveIcon());
    }

    public void setCallback(Callback callback){
        mCallback = callback;
    }

    /**
     * E.g. type 1, no resId, path x.zip gives "1:0:x.zip".
     */
    public String getMatchKeyString(){
        return String.valueOf(mType)+":"+String.valueOf(mResId)+":"+mPackagePath;
    }

    public boolean matched(String keyString){
        return getMatchKeyString().equals(keyString);
    }

    /**
     * Icons are equal when their keys match, whatever their drawables or callbacks.
     */
    @Override
    public boolean equals(Object o){
        boolean result = false;
        if(o instanceof PackageNaviIcon){
            PackageNaviIcon view = (PackageNaviIcon)o;
            result = getMatchKeyString().equals(view.getMatchKeyString());
        }
        return result;
    }

    private static File getCachePath(Context context, String name){
        return FileHelper.getCacheFolder(name);
    }

    public String getPackageName(){
        return mPackagePath;
    }
    
    /**
     * getPackageArchiveInfo parses the file. Pointing sourceDir and publicSourceDir at it lets
     * PackageManager load the icon of an uninstalled APK. Returns null when the file is not a
     * parsable package.
     */
    private Drawable getPackageIcon(){
        Drawable drawable = null;
        PackageManager pm = getContext().getPackageManager();
        File file = new File(mPackagePath);
        file.exists();
        PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            appInfo.sourceDir = file.getAbsolutePath();
            appInfo.publicSourceDir = file.getAbsolutePath();
            drawable = pm.getApplicationIcon(appInfo);
        }
        
        return drawable;
    }

    /**
     * Returns null if no entry matches, or on any exception such as an unreadable or non-zip file.
     * The finally block closes the stream and the ZipFile in every case.
     */
    private Drawable getArchiveIcon(){
        ZipFile zipFile = null;
        InputStream iTemp = null;
        BitmapDrawable drawable = null;
        try {
            zipFile = new ZipFile(mPackagePath);
            Enumeration<? extends ZipEntry> entryList = zipFile.entries();
            while (entryList.hasMoreElements()) {
                ZipEntry entry = entryList.nextElement();
                if(entry.getName().endsWith(ZIP_ICON)){
                    iTemp = zipFile.getInputStream(entry);
                    Bitmap bitmap = BitmapFactory.decodeStream(iTemp);
                    drawable = new BitmapDrawable(getResources(),bitmap);
                    break;
                }
                if(iTemp!=null){
                    iTemp.close();
                }
            }
        } catch (Exception ex) {
            // no icon could be read from the archive
        } finally {
            if(iTemp!=null){
                try {
                    iTemp.close();
                } catch (IOException e) {
                }
            }
            com.peldatia.utillity.imageeditor.Util.closeSilently(zipFile);
        }

        return drawable;
    }
    /**
     * The path is used as a package name here. An unknown name prints the stack trace and yields
     * null, so getPackageFileItems then returns an empty list.
     */
    private static Resources getPackageResources(Context context, String path){
        Resources res = null;
        Context ctx = null;
        try {
            ctx = context.createPackageContext(path, Context.CONTEXT_IGNORE_SECURITY);
            if(ctx != null){
                res = ctx.getResources();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return res;
    }
    /**
     * Only a null from the callback triggers the built-in loaders. An empty list is returned as it
     * is.
     */
    public ArrayList<FileItem> getFileList(){
        ArrayList<FileItem> result = null;
        if(mCallback != null){
            result = mCallback.getData(this, mType, mPackagePath);
        }
        if(result == null){
            if(mType == NAVI_TYPE_INSTALLED_APK){
                // 已安装的apk
                result = getPackageFileItems();
            }else if(mType == NAVI_TYPE_FILE_APK || mType == NAVI_TYPE_FILE_ZIP){
                // 安装包apk或者zip图片包
                result = getArchiveFileItems();
            }
        }
        return result;
    }

    /**
     * Asks the callback when no fragment is held. Without a callback this returns null, and the
     * callback itself may also return null.
     */
    public Fragment getAttachFragment(){
        if(mAttachFragment == null || mAttachFragment.get() == null){
            if(mCallback != null){
                mAttachFragment = new WeakReference<Fragment>(mCallback.onCreateAttachFragment(this, mType, mPackagePath));
            }
        }
        return mAttachFragment != null? mAttachFragment.get():null;
    }
    
    public ArrayList<FileItem> getPackageFileItems(){
        return getPackageFileItems(getContext(), mPackagePath);
    }
    /**
     * Reads consecutive raw resource ids from a fixed base, taking a 5-byte header from each. The
     * walk stops at the first id that throws NotFoundException. Ids whose header parseType rejects
     * with -1 are skipped but do not stop the walk, so listed resources must have contiguous ids
     * from the base.
     */
    public static ArrayList<FileItem> getPackageFileItems(Context context, String packagePath){
        Resources res = null;
        ArrayList<FileItem> list = new ArrayList<FileItem>();
        res = getPackageResources(context, packagePath);
        if(res != null){
            byte[] buf = new byte[5];
            int resindex = 0;
            boolean finish = false;
            // walk the package's raw resources from the first raw id until one is missing
            while(!finish){
                try{
                    InputStream is = res.openRawResource(2130968576 + resindex);
                    if(is != null){
                        is.read(buf);
                        int type = FileItem.parseType(buf);
                        if(type != -1){
                            list.add(new FileItem(res,2130968576 + resindex,type));
                        }
                        is.close();
                    }
                }catch(NullPointerException ex){
                    Log.i(TAG, "open raw resource "+Integer.toHexString(2130968576 + resindex)+" fail!");
                }catch(Resources.NotFoundException ex){
                    finish = true;
                }catch(IOException ex){
                }
                resindex++;
            }
        }
        return list;
    }

    private ArrayList<FileItem> getArchiveFileItems(){
        return getArchiveFileItems(getContext(), mPackagePath);
    }
    /**
     * The per-path cache folder acts as a done marker. If it exists, its files are listed without
     * opening the archive. fileType comes from the ".apk" suffix, not from the view's mType.
     */
    public static ArrayList<FileItem> getArchiveFileItems(Context ctx, String path){
        ZipFile zipFile = null;
        int fileCount = 0;
        ArrayList<FileItem> fileList= new ArrayList<FileItem>();
        File dir = getCachePath(ctx,path);
        boolean loadFromFile = false;
        String entryName;
        int fileType = path.endsWith(".apk")?NAVI_TYPE_FILE_APK:NAVI_TYPE_FILE_ZIP;
        if(!dir.exists()){
            try {
                zipFile = new ZipFile(path);
                Enumeration<? extends ZipEntry> e = zipFile.entries();
                // The folder is created before any entry is written. It is deleted again when no
                // entry was kept, so the next call scans the archive afresh.
                dir.mkdirs();
                while (e.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry)e.nextElement();
                    entryName = zipEntry.getName();
                    Log.i(TAG,entryName);
                    if(checkImageFileName(fileType, entryName)){
                        // Entries are flattened to their base names. Two images with the same name
                        // in different folders share one cache file, and the second one counts as
                        // already present.
                        File f = new File(dir,new File(entryName).getName());
                        boolean loadOK = false;
                        if(!f.exists()){
                            loadOK = CacheManager.saveImageFile(zipFile.getInputStream(zipEntry), f);
                        }else{
                            loadOK = true;
                        }
                        if(loadOK){
                            fileList.add(new FileItem(f.getAbsolutePath()));
                            fileCount ++;
                        }
                    }
                    if(loadFromFile){
                        break;
                    }
                }
                if(fileCount == 0){
                    dir.delete();
                }
                if(!loadFromFile){
                    return fileList;
                }
            } catch (Exception ex) {
                return fileList;
            } finally {
                if(zipFile != null){
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // Lists every file in the folder, whatever its name, in listFiles order.
        File[] subFiles = dir.listFiles();
        int subFilesIndex = 0;
        for(subFilesIndex=0; subFilesIndex<subFiles.length; subFilesIndex++){
            fileList.add(new FileItem(subFiles[subFilesIndex].getAbsolutePath()));
        }
        if(zipFile!=null){
            try {
                zipFile.close();
            } catch (IOException e) {
            }
        }
        return fileList;
    }
    /**
     * APK entries qualify only under res/raw and with a type FileItem.parseType accepts. ZIP
     * entries qualify in any folder if parseType accepts the name. Any other type never matches.
     */
    private static boolean checkImageFileName(int type, String fileName){
        boolean result =  false;
        if(type == NAVI_TYPE_FILE_APK){
            if(fileName.startsWith(PKG_ICON)){
                result = FileItem.parseType(fileName) != -1;
            }
        }else if(type == NAVI_TYPE_FILE_ZIP){
            result = FileItem.parseType(fileName) != -1;
        }
        return result;
    }
    
    /**
     * getData may return null to fall back to built-in loading. onCreateAttachFragment is called
     * whenever no fragment is held.
     */
    public interface Callback{
        public ArrayList<FileItem> getData(PackageNaviIcon view, int pkgType, String pkgName);
        public Fragment onCreateAttachFragment(PackageNaviIcon view, int pkgType, String pkgName);
    }
}
