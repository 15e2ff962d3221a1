/*
 * Keeps the app's version settings as two JSON objects and compares them to decide what needs
 * refreshing. One is a local copy persisted in shared preferences. The other is a remote copy
 * filled from server data. The singleton is built on the first getInstance call, which reads the
 * installed package version before loading stored settings because the defaults embed that version
 * name. Server data arrives through initialize, setRemoteVersionCategory and setTypeVersion, and
 * doUpdateProcess downloads and extracts the update package and then adopts the remote copy as
 * local. A separate key list records flagged keys so callers can consume each one once through
 * checkUpdateKey.
 */
package com.norlanix.manping.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.norlanix.manping.ManPing;
import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.ClientVersion;
import com.norlanix.manping.data.NotifyEventInfos;
import com.norlanix.manping.data.VersionInfos;
import com.norlanix.manping.data.ZipUpdater;
import com.norlanix.manping.ui.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager
{
    // update states
    public static final int UPDATE_NONE        = 0;
    /**
     * Bit flags returned by checkVersionUpdate(String): UPDATE_ITEMS is 1 and UPDATE_PARENT is 2.
     */
    public static final int UPDATE_ITEMS       = 0x01;
    public static final int UPDATE_PARENT      = (UPDATE_ITEMS << 1);
    
    /**
     * Created lazily by getInstance; several static methods return early or return defaults while
     * it is null, so server data applied before that point is dropped.
     */
    private static VersionManager mInstance = null;
    
    private static int mVersionCode = 0;
    private static String mVersionName = null;
    /**
     * Local settings as loaded from or saved to the "version_settings" preference; only this
     * object is written by storeSettings.
     */
    private static JSONObject mObject = null;
    /**
     * Settings assembled from server data; it starts empty on each load and reaches preferences
     * only after updateSettings copies it into mObject.
     */
    private static JSONObject mRemote = null;
    
    private Context mContext = null;
    private SharedPreferences mPrefs = null;
    private SharedPreferences.Editor mEditPrefs = null;
    /**
     * Activity that receives the progress show and hide calls during doUpdateProcess; it stays
     * null unless setStartDownloadActivity was given a BaseActivity.
     */
    private BaseActivity mStartDownloadActivity = null;
    
    /**
     * Keys flagged by appendUpdateKey and consumed by checkUpdateKey; guarded by its own monitor
     * rather than the instance lock, and may hold duplicates.
     */
    private ArrayList<String> mUpdateKeyList = null;
    
    // constructor
    private VersionManager(Context context)
    {
        mContext = context;
        mPrefs = mContext.getSharedPreferences("manping", Context.MODE_PRIVATE);
        mEditPrefs = mPrefs.edit();
        
        mUpdateKeyList = new ArrayList<String>();
        
        // Must run before loadSettings, since getDefaultSettings writes mVersionName into the
        // default client entry.
        loadPackageInfos();
        loadSettings();
    }
    
    // getter
    public static VersionManager getInstance()
    {
        // Unsynchronized lazy creation that always uses the application-wide context from ManPing,
        // never a caller's context.
        if (mInstance == null)
            mInstance = new VersionManager(ManPing.getContext());
        return mInstance;
    }
    
    private void loadSettings ()
    {
        synchronized(this)
        {
            try
            {
                // Falls back to the generated defaults when nothing is stored yet; a parse failure
                // leaves mObject at its previous value.
                mObject = new JSONObject(mPrefs.getString("version_settings",
                                                        getDefaultSettings()));
                // Remote data is never loaded from storage, so each load starts it empty until
                // initialize or the setters fill it.
                mRemote = new JSONObject();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
         }
    }

    private void storeSettings ()
    {
        mEditPrefs.putString("version_settings", mObject.toString());
        // commit writes synchronously and blocks until the preference file is saved.
        mEditPrefs.commit();
    }
    
    private void updateSettings ()
    {
        // A top-level modify-time above 0 marks the remote object as real server data; the empty
        // object from loadSettings reads as 0 and is not adopted. After the assignment mObject and
        // mRemote refer to the same JSON tree.
        if (JSONUtils.getLong(mRemote, "modify-time", 0) > 0)
        {
            mObject = mRemote;
            storeSettings();
        }
    }
    
    private String getDefaultSettings ()
    {
        JSONObject obj = new JSONObject();
        
        try
        {
            // Numbers are stored as strings throughout, the same way Helper.newCategory writes
            // them.
            obj.put("modify-time", String.valueOf(0));
        
            // default client infos
            JSONObject client = new JSONObject();
            // Seeding the installed version name means checkClientUpdate compares the app with
            // itself until setClientInfos stores a server version.
            client.put("version", mVersionName);
            client.put("url", "");
            client.put("release-date", "");
            client.put("release-url", "");
            client.put("release-note", "");
            client.put("modify-time", String.valueOf(0));
            obj.put("client", client);
            
            // default notify infos
            JSONObject notify = new JSONObject();
            notify.put("url", "");
            notify.put("infos", "");
            notify.put("version", String.valueOf(0));
            obj.put("notify-event", notify);
            
            // default category infos
            JSONArray arrs = new JSONArray();
            // Three base categories with types 0, 1 and 2, each with id 0 and modify-time 0, so
            // any positive remote time compares as newer.
            arrs.put(Helper.newCategory(0, 0, "category", 0));
            arrs.put(Helper.newCategory(1, 0,  "header",  0));
            arrs.put(Helper.newCategory(2, 0,  "filter",  0));
            obj.put("category", arrs);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return obj.toString();
    }
      
    private void loadPackageInfos()
    {
        // Starting from an empty PackageInfo means a failed lookup leaves mVersionName null and
        // mVersionCode 0 instead of throwing.
        PackageInfo pkgInfo = new PackageInfo();
        try
        {
            pkgInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        mVersionName = pkgInfo.versionName;
        mVersionCode = pkgInfo.versionCode;
    }
    
    public static void initialize (JSONObject obj)
    {
        // Does nothing until getInstance has created the singleton.
        if (mInstance != null)
        {
            synchronized(mInstance)
            {
                // A null argument keeps the current remote object but still reruns the id
                // comparison.
                if (obj != null)
                    mRemote = obj;
                mInstance.checkUpdateAllDatas();
            }
        }
    }
    
    /**
     * Compares every local category with the remote one of the same key. If any id differs, it
     * clears the version-list-downloaded flag so the next doUpdateProcess fetches the whole
     * package again. Example: local "header" with id 0 against remote "header" with id 7 gives a
     * nonzero compare and clears the flag. Keys missing remotely and entries that fail to parse
     * are skipped.
     */
    private void checkUpdateAllDatas ()
    {
        boolean ret = false;
        JSONArray arrLocal = JSONUtils.getArray(mObject, "category");
        JSONArray arrRemote = JSONUtils.getArray(mRemote, "category");
        // Without a remote category array nothing is compared and the flag keeps its value.
        if (arrRemote != null)
        {
            for (int i = 0; i < arrLocal.length(); i++)
            {
                try
                {
                    JSONObject obj0 = arrLocal.getJSONObject(i);
                    JSONObject obj1 = JSONUtils.search(arrRemote, obj0, "key");
                    if (obj1 != null && JSONUtils.compare(obj0, obj1, "id", 0) != 0)
                    {
                        ret = true;
                        // One differing id is enough to force the full download, so the scan stops
                        // there.
                        break ;
                    }
                }
                catch (JSONException e)
                {
                }
            }
        }
        
        // whether should download all version lists again
        if (ret)
            SettingHelper.setVersionListDownloaded(false);
    }
    
    public static String getVersionName()
    {
        return mVersionName;
    }
    
    public static int getVersionCode()
    {
        return mVersionCode;
    }
    
    /**
     * Merges six client fields from object into the local client entry and saves once if at least
     * one update call reported a change.
     */
    public static void setClientInfos (JSONObject object)
    {
        if (mInstance != null)
        {
            boolean update = false;
            JSONObject obj = JSONUtils.getJSONObject(mObject, "client");
            
            if (JSONUtils.update(obj, object, "version"))
                update = true;
            if (JSONUtils.update(obj, object, "url"))
                update = true;
            if (JSONUtils.update(obj, object, "release-date"))
                update = true;
            if (JSONUtils.update(obj, object, "release-url"))
                update = true;
            if (JSONUtils.update(obj, object, "release-note"))
                update = true;
            if (JSONUtils.update(obj, object, "modify-time"))
                update = true;
            
            if (update) {
                JSONUtils.set(mObject, "client", obj);
                mInstance.storeSettings();
            }
        }
    }

    public static ClientVersion getSoftwareVersion ()
    {
        JSONObject obj = JSONUtils.getJSONObject(mObject, "client");
        ClientVersion client = new ClientVersion(obj);
        return client;
    }
    
    /**
     * Uses the same merge pattern as setClientInfos for the notify-event entry, converting the
     * infos string into an array through NotifyEventInfos.EventAction.fromString before storing
     * it.
     */
    public static void setNotifyEvents (JSONObject object)
    {
        if (mInstance != null)
        {
            boolean update = false;
            JSONObject obj = JSONUtils.getJSONObject(mObject, "notify-event");
            
            if (JSONUtils.update(obj, object, "version"))
                update = true;
            if (JSONUtils.update(obj, object, "url"))
                update = true;
            
            String infos = JSONUtils.getString(object, "infos", null);
            JSONArray arrs = null;
            // When object has no infos, arrs stays null and is passed to setIf as is.
            if (infos != null)
                arrs = NotifyEventInfos.EventAction.fromString(infos);
            if (JSONUtils.setIf(obj, "infos", arrs))
                update = true;
            
            if (update) {
                JSONUtils.set(mObject, "notify-event", obj);
                mInstance.storeSettings();
            }
        }
    }
    
    /**
     * Records a category's modify-time first in the remote object and then in the local one,
     * matching by id when pid is nonzero and by key otherwise. A category missing remotely is
     * created with the type DataHelper derives from keys. Example: pid 0, keys "filter", value
     * 1200 sets both "filter" entries to 1200, and it saves only if the local value changed or an
     * entry was added.
     */
    public static void setRemoteVersionCategory (int pid, long value, String keys)
    {
        if (mInstance != null)
        {
            synchronized(mInstance)
            {
                int i;
                JSONArray arrs = JSONUtils.getArray(mRemote, "category");
                if (arrs == null)
                {
                    arrs = new JSONArray();
                    // Attaches the new empty array to mRemote so entries appended below become
                    // part of the remote object.
                    JSONUtils.setIf(mRemote, "category", arrs);
                }
                
                JSONObject category = null;
                for (i = 0; i < arrs.length(); i++)
                {
                    try {
                        category = arrs.getJSONObject(i); }
                    catch (JSONException e) {
                        e.printStackTrace(); }
                    if (category == null)
                        continue ;
                    
                    if (pid != 0) {
                        if (JSONUtils.equal(category, "id", pid, -1)) {
                            JSONUtils.setIf(category, "modify-time", value);
                            break ; }}
                    else {
                        if (JSONUtils.equal(category, "key", keys)) {
                            JSONUtils.setIf(category, "modify-time", value);
                            break ; }}
                }
                // Reaching the array length means the loop ended without a match, so a new
                // category is built and appended.
                if (i == arrs.length())
                {
                    int type = DataHelper.getType(keys);
                    category = Helper.newCategory(type, pid, keys, value);
                    arrs.put(category);
                }
                
                // append category in settings
                if (mObject == null)
                    try { mObject = new JSONObject(mInstance.getDefaultSettings()); }
                catch (JSONException e) {}
                
                // Second pass: the same lookup on the persisted local list.
                arrs = JSONUtils.getArray(mObject, "category");
                
                JSONObject category1 = null;
                boolean update = false;
                boolean found = false;
                for (i = 0; i < arrs.length(); i++)
                {
                    try {
                        category1 = arrs.getJSONObject(i); }
                    catch (JSONException e) {
                        e.printStackTrace(); }
                    if (category1 == null)
                        continue ;
                    
                    if (pid != 0) {
                        if (JSONUtils.equal(category1, "id", pid, -1)) {
                            update = JSONUtils.setIf(category1, "modify-time", value);
                            found = true;
                            break ; }}
                    else {
                        if (JSONUtils.equal(category1, "key", keys)) {
                            update = JSONUtils.setIf(category1, "modify-time", value);
                            found = true;
                            break ; }}
                }
                // An unmatched local list receives the object from the remote pass, either the
                // matched remote entry or the new one, so both arrays then hold the same
                // JSONObject instance.
                if (!found) {
                    arrs.put(category);
                    update = true;
                }
                
                // Only the local object is saved; the remote changes above stay in memory.
                if (update)
                    mInstance.storeSettings();
            }
        }
    }

    /**
     * Updates or adds the remote category of the given type only; the local settings are untouched
     * and nothing is saved.
     */
    public static void setTypeVersion (int type, long value)
    {
        if (mInstance != null)
        {
            synchronized(mInstance)
            {
                int i;
                JSONArray arrs = JSONUtils.getArray(mRemote, "category");
                if (arrs == null)
                {
                    arrs = new JSONArray();
                    JSONUtils.setIf(mRemote, "category", arrs);
                }
                
                // check category is existed or not
                JSONObject category = null;
                for (i = 0; i < arrs.length(); i++)
                {
                    try {
                        category = arrs.getJSONObject(i); }
                    catch (JSONException e) {
                        e.printStackTrace(); }
                    if (category == null)
                        continue ;
                    
                    if (JSONUtils.equal(category, "type", type, -1))
                    {
                        JSONUtils.setIf(category, "modify-time", value);
                        // Returning here skips the append below, so only the first entry of that
                        // type changes.
                        return ;
                    }
                }
                
                // A new entry gets id 0 and a null key; org.json's put drops a null value, so the
                // entry has no key field and only type lookups find it.
                if (i == arrs.length())
                    arrs.put(Helper.newCategory(type, 0, null, value));
            }
        }
    }

    /**
     * True only when the remote notify-event version is greater than the local one. Example: local
     * 3 and remote 4 gives true; a remote without that path reads as 0 and gives false against any
     * local version of 0 or more.
     */
    public static boolean hasNewestNotifyEvent ()
    {
        boolean ret = true;
        
        synchronized(mInstance)
        {
            long n1 = JSONUtils.getLong(mObject, new String[]{"notify-event", "version"}, 0);
            long n2 = JSONUtils.getLong(mRemote, new String[]{"notify-event", "version"}, 0);
            if (n2 <= n1)
                ret = false;
        }
        
        return ret;
    }
    
    // progress display
    public void setStartDownloadActivity (Context context)
    {
        // Other contexts are ignored and leave any previously stored activity in place.
        if (context instanceof BaseActivity)
            mStartDownloadActivity = (BaseActivity)context;
    }
    
    private void showProgress ()
    {
        if (mStartDownloadActivity != null)
        {
            // Posting to the activity's main looper lets the progress UI change from whichever
            // thread runs doUpdateProcess.
            Handler mainHandler = new Handler(mStartDownloadActivity.getMainLooper());
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mStartDownloadActivity.showProgress();
                }
            });
        }
    }
    
    private void hideProgress ()
    {
        if (mStartDownloadActivity != null)
        {
            // Same main-looper posting as showProgress, so show and hide run in the order they
            // were posted.
            Handler mainHandler = new Handler(mStartDownloadActivity.getMainLooper());
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mStartDownloadActivity.hideProgress();
                }
            });
        }
    }
    
    /**
     * Downloads the update zip into the cache only when the version lists are not marked
     * downloaded, extracts it, and on success sets the flag and adopts the remote settings. The
     * zip is deleted after any extraction attempt. A failed download or extraction leaves the flag
     * false, so the next call tries again.
     */
    public static void doUpdateProcess (boolean mFirstBoot)
    {
        if (mInstance != null)
        {
            // show progress
            mInstance.showProgress();
            
            // download the version lists if not done yet
            if (!SettingHelper.isVersionListsDownloaded())
            {
                CommonUtils.LOGD("download update data package");
                
                // download package
                String zipPath = FileHelper.getCachePath("update_data_jsn.zip");
                long n = DownloadHelper.downloadToDisk(mInstance.mContext,
                        CommonUtils.getUpdateZipUrl(), zipPath);
                // n is the size the download reports; zero or less skips extraction and leaves no
                // zip to delete.
                if (n > 0)
                {
                    CommonUtils.LOGD("extract zip file " + zipPath);
                    if (ZipUpdater.extract(zipPath)) {
                        SettingHelper.setVersionListDownloaded(true);
                        // Remote settings are adopted only after a successful extraction, and only
                        // if they carry a positive modify-time.
                        mInstance.updateSettings(); }
                    FileHelper  .delete(zipPath);
                }    
            }
            
            // hide progress
            mInstance.hideProgress();
        }
    }
    
    /**
     * Returns the first category in objs that matches, or null. Type -1 selects by id when id is
     * nonzero and by key otherwise, while any other type matches only the type field and ignores
     * id and key. Example: (0, -1, "header") finds the entry keyed "header"; (0, 1, "header")
     * finds the first entry of type 1.
     */
    private static JSONObject getVersionObject (JSONObject objs, int id, int type, String key)
    {
        JSONArray arrs = JSONUtils.getArray(objs, "category");
        if (arrs != null)
        {
            JSONObject obj;
            
            if (type == -1) {
                for (int i = 0; i < arrs.length(); i++)
                {
                    obj = JSONUtils.getJSONObject(arrs, i);
                    if ((id != 0) ? JSONUtils.equal(obj, "id", id, -1) :
                                    JSONUtils.equal(obj, "key", key, null))
                        return obj; }}
            else {
                for (int i = 0; i < arrs.length(); i++)
                {
                    obj = JSONUtils.getJSONObject(arrs, i);
                    if (JSONUtils.equal(obj, "type",  type, -1))
                        return obj; }}
        }
        
        return null;
    }
    
    /**
     * True when the remote entry for this item has a later modify-time than the item. The item's
     * type picks the lookup: -1 means by id, and any other value takes the first remote entry of
     * that type.
     */
    public boolean checkVersionUpdate (Category item)
    {
        boolean ret = false;
        synchronized(this)
        {
            JSONObject verObj = getVersionObject(mRemote, item.getId(), item.getType(), null);
            if (verObj != null &&
                    JSONUtils.compare(verObj, "modify-time", item.getModifyTime(), 0) > 0)
                ret = true;
        }
        return ret;
    }
    
    /**
     * Compares local and remote entries for key: a different id yields UPDATE_PARENT, otherwise a
     * later remote modify-time yields UPDATE_ITEMS, and 0 means no update. Example: local id 4
     * time 100 against remote id 4 time 150 gives UPDATE_ITEMS; remote id 5 gives UPDATE_PARENT
     * whatever the times.
     */
    public static int checkVersionUpdate (String key)
    {
        int ret = 0;
        synchronized(mInstance)
        {
            if (key != null)
            {
                int type = DataHelper.getType(key);
                JSONObject verObj0 = getVersionObject(mObject, 0, type, key);
                JSONObject verObj1 = getVersionObject(mRemote, 0, type, key);
                // A zero top-level modify-time means no server data has been applied to mRemote,
                // so no update is reported.
                if (JSONUtils.getLong(mRemote, "modify-time", 0) != 0)
                {
                    // check whether id updated or not
                    if (JSONUtils.compare(verObj1, verObj0, "id", 0) != 0)
                        ret = UPDATE_PARENT;
                    // otherswise check modify time
                    else if (JSONUtils.compare(verObj1, verObj0, "modify-time", 0) > 0)
                        ret = UPDATE_ITEMS;
                }
            }
        }
        return ret;
    }
    
    /**
     * True when the local entry for keys has a modify-time below newVer, and false for an unknown
     * key. Example: local 100 with newVer 120 gives true. Runs without the instance lock.
     */
    public static boolean checkVersionUpdate (String keys, long newVer)
    {
        if (mInstance == null)
            return false;
        
        boolean result = false;
        JSONObject verObj = getVersionObject(mObject, 0, -1, keys);
        if (verObj != null)
        {
            if (JSONUtils.compare(verObj, "modify-time", newVer, 0) < 0)
                result = true;
        }
        return result;
    }
    
    public static void appendUpdateKey (String[] keys)
    {
        if (mInstance != null)
        {
            for (int i = 0; i < keys.length; i++)
            {
                synchronized(mInstance.mUpdateKeyList)
                {
                    mInstance.mUpdateKeyList.add(keys[i]);
                }
                // The activity is notified for each key after the list monitor is released, so the
                // callback never runs while holding it.
                ManPing.getInstance().onUpdateActivity(new String[]{keys[i]});
            }
        }
    }
    
    public static void removeUpdateKey (String key)
    {
        if (mInstance != null && key != null)
        {
            synchronized(mInstance.mUpdateKeyList)
            {
                for (int i = 0; i < mInstance.mUpdateKeyList.size(); i++)
                {
                    // Only the first occurrence is removed; a key appended twice needs two
                    // removals.
                    if (key.equals(mInstance.mUpdateKeyList.get(i))) {
                        mInstance.mUpdateKeyList.remove(i);
                        break ; }
                }
            }
        }
    }
    
    public int checkUpdateKey (String key)
    {
        // Wraps the array form, so the result is 1 if key was pending and 0 otherwise.
        return checkUpdateKey (new String[] { key });
    }
    
    /**
     * Returns a bitmask with bit i set when keys[i] was pending, and removes one occurrence of
     * each key found. A repeat call returns 0 unless the keys were appended again. Example: keys
     * {"a","b","c"} with the list holding "b" and "c" gives 0b110, that is 6. Java masks the shift
     * distance to five bits, so key index 32 reuses bit 0.
     */
    public static int checkUpdateKey (String[] keys)
    {
        if (mInstance == null)
            return 0;
        
        int ret = 0;
        if (keys != null)
        {
            synchronized(mInstance.mUpdateKeyList)
            {
                for (int i = 0; i < keys.length; i++)
                {
                    for (int j = 0; j < mInstance.mUpdateKeyList.size(); j++)
                    {
                        if (keys[i].equals(mInstance.mUpdateKeyList.get(j)))
                        {
                            mInstance.mUpdateKeyList.remove(j);
                            ret |= (1 << i);
                            break ;
                        }
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Builds the list URL from the local entry's type and id, defaulting to -1 and 0; null when
     * the key is unknown or no instance exists.
     */
    public static String getVersionUrl (String key)
    {
        String url = null;
        
        if (mInstance != null)
        {
            JSONObject json = getVersionObject(mObject, 0, -1, key);
            if (json != null)
            {
                int id = JSONUtils.getInt(json, "id", 0);
                int type = JSONUtils.getInt(json, "type", -1);
                url = CommonUtils.getListUrl(type, id);
            }
        }
        
        return url;
    }
    
    // get id by key
    public static int getId (String key)
    {
        // Searches the remote list only and returns the id; 0 both when nothing matches and when
        // the matched entry has no id.
        int result = 0;
        if (mInstance == null || mRemote == null)
            return result;
        
        JSONArray arrs = JSONUtils.getArray(mRemote, "category");
        for (int index = 0; index < arrs.length(); index++)
        {
            JSONObject obj  = JSONUtils.getJSONObject(arrs, index);
            String ckey = JSONUtils.getString(obj, "key", null);
            
            if (ckey != null && ckey.equals(key))
                return JSONUtils.getInt(obj, "id", 0);
        }
        
        return result;
    }
    
    public static int getType (String key)
    {
        // Same remote lookup as getId but returns the type; 0 is also the type of the first base
        // category, so it cannot tell a missing key apart.
        int result = 0;
        if (mInstance == null || mRemote == null)
            return result;
        
        JSONArray arrs = JSONUtils.getArray(mRemote, "category");
        for (int index = 0; index < arrs.length(); index++)
        {
            JSONObject obj  = JSONUtils.getJSONObject(arrs, index);
            String ckey = JSONUtils.getString(obj, "key", null);
            
            if (ckey != null && ckey.equals(key))
                return JSONUtils.getInt(obj, "type", 0);
        }
        
        return result;
    }
    
    // operation for client version control
    public static boolean checkClientUpdate ()
    {
        // Compares the version string in the local client entry with the installed name and code
        // through VersionInfos.isNewer; false when the client entry or its version is missing.
        JSONObject client = JSONUtils.getJSONObject(mObject, "client");
        if (client != null)
        {
            String version = JSONUtils.getString(client, "version", null);
            if (version != null)
            {
                VersionInfos current = new VersionInfos(mVersionName, mVersionCode);
                VersionInfos server  = new VersionInfos(version);
                return server.isNewer(current);
            }
        }
        
        return false;
    }
    
    public static PackageInfo getPackageInfo ()
    {
        // Queries the package manager on every call instead of reusing what loadPackageInfos read;
        // null before getInstance or when the lookup fails.
        PackageInfo info = null;
        if (mInstance != null)
        {
            try {
                info = mInstance.mContext.getPackageManager().getPackageInfo(mInstance.mContext.getPackageName(), 0); }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace(); }
        }
        
        return info;
    }
    
    static class Helper
    {
        /**
         * Builds a category entry with type, id and modify-time stored as strings; a null key is
         * left out of the object by org.json's put.
         */
        static JSONObject newCategory (int type, int id, String key, long modify)
        {
            JSONObject obj = new JSONObject();
            
            try
            {
                obj.put("type", String.valueOf(type));
                obj.put("id", String.valueOf(id));
                obj.put("key", key);
                obj.put("modify-time", String.valueOf(modify));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return obj;
        }
    }
}
