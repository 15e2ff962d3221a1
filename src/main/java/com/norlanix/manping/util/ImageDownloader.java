/*
 * Loads images from remote files into ImageViews, keeping decoded bitmaps in two caches: an
 * access-ordered hard map of up to 300 entries, whose evicted entries move into a static map of
 * soft references. download tries the caches first, then a file already on disk, and then
 * forceDownload, which depending on mode either loads on the calling thread or starts a background
 * task. In CORRECT mode the view gets a DownloadedDrawable that points back to its task, so a
 * later request for the same view can find that task and cancel it, or skip starting a duplicate.
 * GifView targets receive a file path instead of a bitmap. Callbacks report the image's pixel
 * size, or 0x0 when no bitmap was loaded.
 */
package com.norlanix.manping.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.norlanix.manping.LocalAsyncTask;
import com.norlanix.manping.data.DownloadCallback;
import com.norlanix.manping.data.PackageDataManager;
import com.norlanix.manping.data.RemoteFileInfo;
import com.norlanix.manping.widget.GifView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageDownloader {
    private static final String LOG_TAG = "ImageDownloader";

    /**
     * Receives the target view and the image's pixel size once a load ends; the Bitmap overload of
     * doCallback passes 0,0 when there is no bitmap.
     */
    public interface ImageDecodeCallback {
        void finishDecode(ImageView view, int imageWidth, int imageHeight);
    }

    /**
     * Once the hard cache holds more than 300 entries, each put evicts one; the soft map starts
     * with room for 150.
     */
    private static final int HARD_CACHE_CAPACITY = 300;
    /**
     * 10 * 1000 ms, so a purge runs 10 seconds after the most recent resetPurgeTimer call.
     */
    private static final int DELAY_BEFORE_PURGE = 10 * 1000;

    /**
     * Static, so it is shared by every instance; the GC may clear any value, and
     * getBitmapFromCache removes keys whose reference has been cleared.
     */
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
            HARD_CACHE_CAPACITY / 2);

    private static final String TAG = "ImageDownloader";

    /**
     * NO_ASYNC_TASK loads on the calling thread; NO_DOWNLOADED_DRAWABLE starts a task but sets no
     * placeholder, so cancelPotentialDownload cannot find it; CORRECT sets a placeholder that
     * links the view to its task.
     */
    public enum Mode {
        NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT
    }

    /**
     * Assigning this field directly leaves the caches intact; setMode clears them as well.
     */
    public Mode mode = Mode.CORRECT;


    private static ImageDownloader instance;
    /**
     * Set to the bitmap most recently served by download or by the synchronous load path; it is
     * set to null on a cache miss before loading.
     */
    public Bitmap lastBitmap;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the instance, so the
     * first getInstance call must come from a thread that has one.
     */
    private final Handler purgeHandler = new Handler();

    private final Runnable purger = new Runnable() {
        public void run() {
            clearCache();
        }
    };

    /**
     * The third constructor argument, true, makes the order follow access, so get moves an entry
     * to the newest end; removeEldestEntry runs after every put.
     */
    private final HashMap<String, Bitmap> sHardBitmapCache = new LinkedHashMap<String, Bitmap>(
            HARD_CACHE_CAPACITY / 2, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            // Example: the put that brings the map to 301 entries moves the least recently used
            // entry into the soft cache and drops it here.
            if (size() > HARD_CACHE_CAPACITY) {
                // Entries push-out of hard reference cache are transferred to soft reference cache
                sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            } else
                return false;
        }
    };

    /**
     * Null bitmaps are never cached; puts take the map's lock, as getBitmapFromCache does.
     */
    private void addBitmapToCache(String url, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (sHardBitmapCache) {
                sHardBitmapCache.put(url, bitmap);
            }
        }
    }

    /**
     * Returns true when the caller should start a new load. Only a BitmapDownloaderTask reached
     * through the view's DownloadedDrawable is found. getUrl returns null until doInBackground has
     * run, so a task that has not started yet does not match even the same URL, and it is
     * cancelled.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.getUrl();
            if (!url.equals(bitmapUrl)) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * A null fileInfo clears the view. Otherwise the load goes ahead only if no task is already
     * loading the same URL into this view.
     */
    private void forceDownload(RemoteFileInfo fileInfo, ImageView imageView, String opts,
            ImageDecodeCallback callback) {
        if (fileInfo == null) {
            imageView.setImageDrawable(null);
            return;
        }

        if (cancelPotentialDownload(fileInfo.getUrl(), imageView)) {
            Bitmap bitmap;

            boolean isGif = (imageView instanceof GifView);

            try {
                switch (mode) {
                    // Blocks the calling thread for the whole download and decode.
                    case NO_ASYNC_TASK:
                        if (isGif) {
                            if (downloadFileOnly(fileInfo)) {
                                setImageGif((GifView) imageView, fileInfo);
                            }

                            // Called whether or not the file arrived; the size is read from the
                            // file's header.
                            doCallback(callback, imageView, fileInfo.getPath());
                        } else {
                            bitmap = downloadBitmap(fileInfo, opts);
                            addBitmapToCache(fileInfo.getUrl(), bitmap);
                            setImageBitmap(imageView, bitmap, fileInfo);
                            lastBitmap = bitmap;

                            doCallback(callback, imageView, bitmap);
                        }
                        break;

                    case NO_DOWNLOADED_DRAWABLE:
                        // With no placeholder on the view, a later request for this view cannot
                        // find or cancel this task.
                        BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, opts,
                                callback);
                        task.execute(fileInfo);
                        break;

                    case CORRECT:
                        task = new BitmapDownloaderTask(imageView, opts, callback);
                        // The placeholder goes in before execute so that a second request for this
                        // view finds the task at once.
                        imageView.setImageDrawable(new DownloadedDrawable(task));

                        task.execute(fileInfo);
                        break;
                    default:
                        break;
                }
            } catch (ExceptionInInitializerError e) {
                CommonUtils.LOGD(Log.getStackTraceString(e));
                // The (Bitmap) cast selects the overload that reports 0,0 instead of decoding a
                // path.
                doCallback(callback, imageView, (Bitmap) null);
            } catch (Exception e) {
                CommonUtils.LOGD(Log.getStackTraceString(e));
                doCallback(callback, imageView, (Bitmap) null);
            }
        }
    }

    /**
     * Works like forceDownload, but decodes the file straight into a Drawable, with no scaling and
     * no caching.
     */
    private void forceDownloadDrawable(RemoteFileInfo fileInfo, ImageView imageView,
            ImageDecodeCallback callback) {
        if (fileInfo == null) {
            imageView.setImageDrawable(null);
            return;
        }

        // cancelPotentialDownload sees only BitmapDownloaderTask placeholders, so a
        // DrawableDownloaderTask already on the view neither gets cancelled nor blocks a new task.
        if (cancelPotentialDownload(fileInfo.getUrl(), imageView)) {
            boolean isGif = (imageView instanceof GifView);

            try {
                switch (mode) {
                    case NO_ASYNC_TASK:
                        if (downloadFileOnly(fileInfo)) {
                            if (isGif) {
                                setImageGif((GifView) imageView, fileInfo);
                            } else {
                                setImageRemoteFileInfo(imageView, fileInfo);
                            }
                        }

                        doCallback(callback, imageView, fileInfo.getPath());
                        break;

                    case NO_DOWNLOADED_DRAWABLE:
                        DrawableDownloaderTask task = new DrawableDownloaderTask(imageView,
                                callback);
                        task.execute(fileInfo);
                        break;

                    case CORRECT:
                        task = new DrawableDownloaderTask(imageView, callback);
                        // getBitmapDownloaderTask returns null for a drawable that wraps this task
                        // type.
                        imageView.setImageDrawable(new DownloadedDrawable(task));

                        task.execute(fileInfo);
                        break;
                    default:
                        break;
                }
            } catch (ExceptionInInitializerError e) {
                CommonUtils.LOGD(Log.getStackTraceString(e));
                doCallback(callback, imageView, (Bitmap) null);
            } catch (Exception e) {
                CommonUtils.LOGD(Log.getStackTraceString(e));
                doCallback(callback, imageView, (Bitmap) null);
            }
        }
    }

    /**
     * Returns null when the view is null, shows some other drawable, or its placeholder's task has
     * been garbage collected.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    private void doCallback(ImageDecodeCallback callback, ImageView v, Bitmap bitmap) {
        if (callback != null) {
            if (bitmap == null) {
                callback.finishDecode(v, 0, 0);
            } else {
                callback.finishDecode(v, bitmap.getWidth(), bitmap.getHeight());
            }
        }
    }

    /**
     * With inJustDecodeBounds set, decodeFile reads only the header and allocates no pixels; the
     * size lands in outWidth and outHeight.
     */
    private void doCallback(ImageDecodeCallback callback, ImageView v, String path) {
        if (callback != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            callback.finishDecode(v, opts.outWidth, opts.outHeight);
        }
    }

    /**
     * A hit in the soft cache is returned without being copied back into the hard cache.
     */
    private Bitmap getBitmapFromCache(String url) {
        synchronized (sHardBitmapCache) {
            Bitmap bitmap = sHardBitmapCache.get(url);
            if (bitmap != null) {
                // Bitmap found in hard cache
                // Move element to the most recently used position, so that it is removed last
                sHardBitmapCache.remove(url);
                // In an access-ordered map, the get above has already moved the entry; remove
                // followed by put leaves it at the newest end as well.
                sHardBitmapCache.put(url, bitmap);
                return bitmap;
            }
        }

        Bitmap bitmap = null;
        SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(url);
        if (bitmapReference != null) {
            bitmap = bitmapReference.get();
            if (bitmap == null) {
                // Drops the dead key so the map does not keep growing with cleared references.
                sSoftBitmapCache.remove(url);
            }
        }
        return bitmap;
    }

    /**
     * Creates the shared instance on the first call; that call also fixes the Looper used by
     * purgeHandler.
     */
    public static ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
        }

        return instance;
    }

    /**
     * Removing the pending purger first keeps only one purge queued, so clearing happens 10
     * seconds after the latest call.
     */
    private void resetPurgeTimer() {
        purgeHandler.removeCallbacks(purger);
        purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
    }

    public void clearCache() {
        // The soft map is static, so this empties it for every instance.
        sHardBitmapCache.clear();
        sSoftBitmapCache.clear();
    }

    /**
     * Wraps the URL in a RemoteFileInfo and passes no opts and no callback.
     */
    public void download(String url, ImageView imageView) {
        download(new RemoteFileInfo(url, 2), imageView, null, null);
    }

    public void download(RemoteFileInfo fileInfo, ImageView imageView) {
        download(fileInfo, imageView, null, null);
    }

    /**
     * fileInfo must not be null, because it is dereferenced before forceDownload's null check. The
     * order is: memory caches, then the file on disk, decoded and scaled, then a fresh download.
     */
    public void download(RemoteFileInfo fileInfo, ImageView imageView, String opts,
            ImageDecodeCallback callback) {
        Bitmap bitmap;

        if (imageView instanceof GifView) {
            if (fileInfo.exists()) {
                ((GifView) imageView).setMovieFile(fileInfo.getPath());
                doCallback(callback, imageView, fileInfo.getPath());
            } else {
                forceDownload(fileInfo, imageView, opts, callback);
            }
        } else {
            bitmap = getBitmapFromCache(fileInfo.getUrl());
            lastBitmap = bitmap;

            if (bitmap == null) {
                if (fileInfo.exists()) {
                    // The cache key is the URL alone, so a later call with different opts gets the
                    // bitmap that was scaled for the first call.
                    bitmap = ImageHelper.loadImage(fileInfo.getPath(), opts);
                    bitmap = scaleBitmap(bitmap, opts);
                    addBitmapToCache(fileInfo.getUrl(), bitmap);
                    lastBitmap = bitmap;
                }

                if (bitmap == null) {
                    forceDownload(fileInfo, imageView, opts, callback);
                    return;
                }
            }

            // Cancels a task still pending on this view for a different URL, so its late result
            // cannot replace this bitmap; the return value is not needed.
            cancelPotentialDownload(fileInfo.getUrl(), imageView);

            setImageBitmap(imageView, bitmap, fileInfo);

            doCallback(callback, imageView, bitmap);
        }
    }

    /**
     * Never decodes into a bitmap or touches the caches. A file already on disk is shown at once;
     * otherwise forceDownloadDrawable fetches it.
     */
    public void downloadDrawable(RemoteFileInfo fileInfo, ImageView imageView,
            ImageDecodeCallback callback) {
        if (imageView instanceof GifView) {
            if (fileInfo.exists()) {
                ((GifView) imageView).setMovieFile(fileInfo.getPath());
                doCallback(callback, imageView, fileInfo.getPath());
            } else {
                forceDownloadDrawable(fileInfo, imageView, callback);
            }
        } else {
            if (fileInfo.exists()) {
                setImageRemoteFileInfo(imageView, fileInfo);
                doCallback(callback, imageView, fileInfo.getPath());
            } else {
                forceDownloadDrawable(fileInfo, imageView, callback);
            }
        }
    }

    /**
     * Returns null if the file does not exist after downloadProgress returns, or if decoding or
     * scaling runs out of memory.
     */
    public Bitmap downloadBitmap(RemoteFileInfo fileInfo, String opts) {
        DownloadHelper.downloadProgress(fileInfo.getUrl(), fileInfo.getPath(), null);

        Bitmap bmp = null;

        if (fileInfo.exists()) {
            try {
                bmp = ImageHelper.loadImage(fileInfo.getPath(), opts);
                bmp = scaleBitmap(bmp, opts);
            } catch (OutOfMemoryError e) {
                // continue
            }
        }

        return bmp;
    }

    /**
     * Reports whether the file exists once downloadProgress returns, so a file left from an
     * earlier download also counts as success.
     */
    public boolean downloadFileOnly(RemoteFileInfo fileInfo) {
        DownloadHelper.downloadProgress(fileInfo.getUrl(), fileInfo.getPath(), null);

        return fileInfo.exists();
    }

    /**
     * Success means onCompleted saw a total greater than zero; onStart and onProgress are ignored.
     */
    public void downloadFileOnly(final RemoteFileInfo fileInfo, final PackageDataManager.OnResult cbResult) {
        DownloadHelper.downloadProgress(fileInfo.getUrl(), fileInfo.getPath(), new DownloadCallback() {

            @Override
            public void onStart(long total) {
            }

            @Override
            public void onProgress(long current) {
            }

            @Override
            public void onCompleted(long total) {
                cbResult.onResult((total > 0));
            }
        });
    }

    /**
     * Runs the download on a new thread and posts the result to the main Looper, so cbResult runs
     * on the UI thread; a null cbResult is skipped.
     */
    public void downloadFileOnlyAsync(Context context, final RemoteFileInfo fileInfo,
            final PackageDataManager.OnResult cbResult) {
        final Handler handler = new Handler(context.getMainLooper());

        new Thread(new Runnable() {

            @Override
            public void run() {
                downloadFileOnly(fileInfo, new PackageDataManager.OnResult() {

                    @Override
                    public void onResult(final boolean result) {
                        if (cbResult != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    cbResult.onResult(result);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * xy[0] and xy[1] are the target width and height, and -1 means not set. Example: a 200x100
     * bitmap with 100,-1 gives 100x50. With 100,100, ratio1 1 is less than ratio 2, so the height
     * becomes 100/2 = 50 and the result is 100x50, which fits inside the box with the original
     * aspect ratio.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, String opts) {
        int[] xy = StringHelper.string2Int(opts);
        if (bitmap != null && xy != null && (xy[0] != -1 || xy[1] != -1)) {
            int dstWidth = bitmap.getWidth();
            int dstHeight = bitmap.getHeight();

            float ratio = 0;

            // A zero height leaves ratio at 0, which turns off the aspect correction below.
            if (dstHeight > 0) {
                ratio = (float) dstWidth / dstHeight;
            }

            if (bitmap.getWidth() > 0 && xy[0] > 0 && bitmap.getWidth() != xy[0]) {
                dstWidth = xy[0];
                if (xy[1] <= 0) {
                    // Integer arithmetic, so the result is truncated: 100 * 75 / 200 gives 37.
                    dstHeight = bitmap.getHeight() * dstWidth / bitmap.getWidth();
                }
            }
            if (bitmap.getHeight() > 0 && xy[1] > 0 && bitmap.getHeight() != xy[1]) {
                dstHeight = xy[1];
                if (xy[0] <= 0) {
                    dstWidth = bitmap.getWidth() * dstHeight / bitmap.getHeight();
                }
            }

            float ratio1 = 0;
            if (dstHeight > 0) {
                ratio1 = (float) dstWidth / dstHeight;
            }

            // The 0.001 tolerance ignores ratio differences caused by integer rounding.
            if (Math.abs(ratio - ratio1) > 0.001 && ratio != 0) {
                // Example: a 100x200 bitmap (ratio 0.5) with 100,100 gives ratio1 1 > 0.5, so the
                // width becomes 100 * 0.5 = 50 and the result is 50x100.
                if (ratio1 > ratio) {
                    dstWidth = (int) (dstHeight * ratio);
                } else {
                    dstHeight = (int) (dstWidth / ratio);
                }
            }

            if (bitmap.getWidth() != dstWidth || bitmap.getHeight() != dstHeight) {
                CommonUtils.LOGD(String.format("scale (%d,%d) to (%d,%d)", bitmap.getWidth(),
                        bitmap.getHeight(), dstWidth, dstHeight));
                try {
                    // filter=false gives nearest-neighbour scaling. The source is recycled, so
                    // callers must use only the returned bitmap; on OutOfMemoryError the original
                    // comes back unscaled.
                    Bitmap bm = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);
                    bitmap.recycle();
                    bitmap = bm;
                } catch (OutOfMemoryError e) {
                    CommonUtils.LOGD("Out of memory!");
                }
            }
        }

        return bitmap;
    }

    public void setMode(Mode newMode) {
        mode = newMode;
        clearCache();
    }

    /**
     * extendData may be a ScaleType, a Boolean, or an Object[] holding either; within an array,
     * later items override earlier ones. With failEmpty true, the default, a null bitmap clears
     * the view; with false, the view keeps its current image.
     */
    private void setImageBitmap(ImageView view, Bitmap bitmap, RemoteFileInfo fileInfo) {
        ImageView.ScaleType scaleType = null;
        boolean failEmpty = true;

        if (fileInfo.getExtendData() instanceof ImageView.ScaleType) {
            scaleType = (ImageView.ScaleType) fileInfo.getExtendData();
        } else if (fileInfo.getExtendData() instanceof Boolean) {
            failEmpty = (Boolean) fileInfo.getExtendData();
        } else if (fileInfo.getExtendData() instanceof Object[]) {
            Object[] extDatas = (Object[]) fileInfo.getExtendData();

            for (int i = 0; i < extDatas.length; i++) {
                if (extDatas[i] instanceof ImageView.ScaleType) {
                    scaleType = (ImageView.ScaleType) extDatas[i];
                } else if (extDatas[i] instanceof Boolean) {
                    failEmpty = (Boolean) extDatas[i];
                }
            }
        }

        if (scaleType != null) {
            view.setScaleType(scaleType);
        }

        if (bitmap != null || failEmpty) {
            view.setImageBitmap(bitmap);
        }
    }

    private void setImageGif(GifView view, RemoteFileInfo fileInfo) {
        view.setMovieFile(fileInfo.getPath());
    }

    private void setImageRemoteFileInfo(ImageView view, RemoteFileInfo fileInfo) {
        Drawable drawable = BitmapDrawable.createFromPath(fileInfo.getPath());
        view.setImageDrawable(drawable);
    }

    /**
     * skip() keeps going until n bytes have been skipped or the stream ends, and returns the count
     * actually skipped.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            // Some streams return 0 from skip before the end. Reading one byte tells a stall apart
            // from end of stream, where read() returns -1. A byte that was read counts as one
            // skipped.
            while (totalBytesSkipped < n) {
                long bytesSkipped = super.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break;
                    }
                    totalBytesSkipped += 1;
                } else {
                    totalBytesSkipped += bytesSkipped;
                }
            }
            return totalBytesSkipped;
        }
    }

    /**
     * Inner class, so it reads mode and fills the caches of the outer instance; the view is held
     * weakly, so a pending download does not keep a discarded view alive.
     */
    class BitmapDownloaderTask extends LocalAsyncTask<RemoteFileInfo, Void, Bitmap> {
        private RemoteFileInfo fileInfo = null;
        private String opts = null;

        private final WeakReference<ImageView> imageViewReference;
        private ImageDecodeCallback callback;
        private boolean isGif = false;

        public BitmapDownloaderTask(ImageView imageView, String opts, ImageDecodeCallback callback) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            isGif = (imageView instanceof GifView);
            this.opts = opts;
            this.callback = callback;
        }

        /**
         * fileInfo is set only in doInBackground, so this is null until the task has started.
         */
        String getUrl() {
            return fileInfo == null ? null : fileInfo.getUrl();
        }

        @Override
        protected Bitmap doInBackground(RemoteFileInfo... params) {
            // Written on the background thread and read later by getUrl and onPostExecute.
            fileInfo = params[0];

            Bitmap bitmap = null;
            // GIF targets need only the file, so the result stays null.
            if (isGif) {
                downloadFileOnly(fileInfo);
            } else {
                bitmap = downloadBitmap(fileInfo, opts);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task hands a null bitmap on, so nothing gets cached.
            if (isCancelled()) {
                bitmap = null;
            }

            if (isGif) {
                if (imageViewReference != null) {
                    GifView imageView = (GifView) imageViewReference.get();
                    if (imageView != null) {
                        setImageGif(imageView, fileInfo);
                    }
                    // Runs even if the view has been collected, in which case the callback gets a
                    // null view.
                    doCallback(callback, imageView, fileInfo.getPath());
                }
            } else {
                addBitmapToCache(fileInfo.getUrl(), bitmap);

                if (imageViewReference != null) {
                    ImageView imageView = imageViewReference.get();
                    if (imageView != null) {
                        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

                        // In CORRECT mode a finished task touches the view only while the view
                        // still points to this task; other modes always do. A null bitmap from a
                        // cancelled task is skipped by addBitmapToCache.
                        if ((this == bitmapDownloaderTask) || (mode != Mode.CORRECT)) {
                            setImageBitmap(imageView, bitmap, fileInfo);
                            doCallback(callback, imageView, bitmap);
                        }
                    }
                }
            }
        }
    }

    /**
     * A placeholder with no bitmap that holds its task weakly; once the task is collected, both
     * getters return null. Each construction calls System.gc().
     */
    static class DownloadedDrawable extends BitmapDrawable {
        private final WeakReference<LocalAsyncTask<RemoteFileInfo, Void, ?>> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super();
            bitmapDownloaderTaskReference = new WeakReference<LocalAsyncTask<RemoteFileInfo, Void, ?>>(
                    bitmapDownloaderTask);

            System.gc();
        }

        public DownloadedDrawable(DrawableDownloaderTask bitmapDownloaderTask) {
            super();
            bitmapDownloaderTaskReference = new WeakReference<LocalAsyncTask<RemoteFileInfo, Void, ?>>(
                    bitmapDownloaderTask);

            System.gc();
        }

        /**
         * Null unless this DownloadedDrawable was built from a BitmapDownloaderTask.
         */
        public BitmapDownloaderTask getBitmapDownloaderTask() {
            LocalAsyncTask<RemoteFileInfo, Void, ?> task = bitmapDownloaderTaskReference.get();
            return task instanceof BitmapDownloaderTask ? (BitmapDownloaderTask) task : null;
        }

        /**
         * The cast throws ClassCastException if the held task is a BitmapDownloaderTask, so call
         * this only on drawables built from a DrawableDownloaderTask.
         */
        public DrawableDownloaderTask getDrawableDownloaderTask() {
            return (DrawableDownloaderTask) bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * Downloads the file in the background and always returns null; onPostExecute then decodes the
     * file on the UI thread.
     */
    class DrawableDownloaderTask extends LocalAsyncTask<RemoteFileInfo, Void, Drawable> {
        private RemoteFileInfo fileInfo = null;

        private final WeakReference<ImageView> imageViewReference;
        private ImageDecodeCallback callback;
        private boolean isGif = false;

        public DrawableDownloaderTask(ImageView imageView, ImageDecodeCallback callback) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            isGif = (imageView instanceof GifView);
            this.callback = callback;
        }

        /**
         * Valid only after doInBackground has set fileInfo.
         */
        String getUrl() {
            return fileInfo.getUrl();
        }

        @Override
        protected Drawable doInBackground(RemoteFileInfo... params) {
            fileInfo = params[0];

            downloadFileOnly(fileInfo);

            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // A cancelled task neither updates the view nor calls the callback.
            if (isCancelled()) {
                return;
            }

            if (imageViewReference != null) {
                if (isGif) {
                    GifView imageView = (GifView) imageViewReference.get();
                    if (imageView != null) {
                        setImageGif(imageView, fileInfo);
                    }

                    doCallback(callback, imageView, fileInfo.getPath());
                } else {
                    ImageView imageView = imageViewReference.get();

                    if (imageView != null) {
                        setImageRemoteFileInfo(imageView, fileInfo);
                    }

                    doCallback(callback, imageView, fileInfo.getPath());
                }
            }
        }
    }
}
