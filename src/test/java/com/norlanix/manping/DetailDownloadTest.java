/*
 * Exercises item detail, downloads and list images against the content server, plus loopback
 * servers the test starts itself. Lists are opened the way the app opens them, through
 * ResourceManager.openPage or an explicit intent, and a grid tap is followed by next() or
 * started(). Rows of item_exts are deleted or rewritten directly in the database to force a fresh
 * detail fetch or a different snapshot. files_cache rows are counted to confirm a download was
 * recorded. droppingServer feeds DownloadHelper.downloadProgress connections that break halfway,
 * to check that a download resumes with a Range header and that no partial file is kept.
 */
package com.norlanix.manping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.norlanix.manping.data.*;
import com.norlanix.manping.database.ManPingSQLiteOpenHelper;
import com.norlanix.manping.ui.*;
import com.norlanix.manping.util.*;
import com.norlanix.manping.widget.GifView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DetailDownloadTest extends AppTestBase {

    /** Opens a list as the home tiles do (ResourceManager.openPage from the home screen). */
    static <T extends Activity> T openPage(String keys) throws Exception {
        // A bare Activity serves as the caller, so next() can read the page's started intent from
        // its shadow.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceManager.openPage(home, keys);
        return next(home);
    }

    /**
     * The layout holds a pull-to-refresh wrapper, while item clicks and child views belong to the
     * GridView inside it.
     */
    static GridView grid(Activity list) {
        return ((PullToRefreshGridView) list.findViewById(R.id.app_list)).getRefreshableView();
    }

    /**
     * Returns -1 while the view has no bitmap drawable. Waiting for a value above 0 therefore
     * waits for an image to finish loading.
     */
    static int width(ImageView v) {
        Drawable d = v.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    /** Taps Ocean (id 101) in the themes grid, as opened from its home tile. */
    DownloadItemDetailActivity openOcean() throws Exception {
        TwoColsGridListActivity list = openPage("category,theme");
        grid(list).performItemClick(null, 0, 0);
        return next(list);
    }

    @Test
    public void themeItemShowsDetailFromServerAndSnapshotFullScreen() throws Exception {
        importData();
        // not seen yet: the detail comes from client_get_item_jsn.php
        ManPingSQLiteOpenHelper.getInstance(context).getWritableDatabase().delete("item_exts", "rel_id=?", new String[] {"101"});
        DownloadItemDetailActivity detail = openOcean();
        assertNotNull(DataManager.queryItemDetail(101));   // fetched and stored

        ViewGroup strip = detail.findViewById(R.id.item_detail_screenshot_rect);
        // Ocean's detail from the server lists two snapshots, and each gets one child in the
        // strip.
        assertEquals(2, strip.getChildCount());
        ImageView shot = strip.getChildAt(0).findViewById(R.id.snapshotImage);
        // Snapshots load in the background, so the first one must hold a real bitmap before the
        // rows are read and it is clicked.
        waitFor(() -> width(shot) > 0);
        ViewGroup rows = detail.findViewById(R.id.detailInfos);
        List<String> props = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            props.add(((TextView) rows.getChildAt(i).findViewById(R.id.textItemValue)).getText().toString());
        // The info rows are checked as a set, so their order and any extra rows don't matter.
        assertTrue(props.toString(), props.containsAll(List.of("Ocean", "ManPing sample", "480x800")));

        strip.getChildAt(0).performClick();
        SnapshotActivity full = next(detail);
        assertEquals(90, width(full.findViewById(R.id.snapshotImage)));   // the full image

        // a snapshot named as a bundled drawable shows too, once stored, in place of the detail seen
        DownloadItem ocean = (DownloadItem) DataManager.getItem("category,theme,theme_ocean");
        ItemDetail seen = DataManager.queryItemDetail(101);
        // The stored detail is attached to the item first. The later assertNotSame can then show
        // that reopening the page replaced it with one read from the changed row.
        ocean.setDetail(seen);
        ContentValues drawable = new ContentValues();
        drawable.put("snapshots", "@drawable/detail_title");
        // Once the snapshots column names a drawable reference, the strip must be built from
        // resources, with one child instead of two.
        ManPingSQLiteOpenHelper.getInstance(context).getWritableDatabase().update("item_exts", drawable, "rel_id=?", new String[] {"101"});
        strip = openOcean().findViewById(R.id.item_detail_screenshot_rect);
        assertEquals(1, strip.getChildCount());
        assertNotNull(((ImageView) strip.getChildAt(0).findViewById(R.id.snapshotImage)).getDrawable());
        assertNotSame(seen, ocean.getDetail());
        ManPingSQLiteOpenHelper.getInstance(context).getWritableDatabase().delete("item_exts", "rel_id=?", new String[] {"101"});
        ocean.setDetail(null);   // fetched again when next opened
    }

    @Test
    public void failedDetailFetchOpensNothingUntilTheServerAnswers() throws Exception {
        importData();
        ManPingSQLiteOpenHelper.getInstance(context).getWritableDatabase().delete("item_exts", "rel_id=?", new String[] {"101"});
        TwoColsGridListActivity list = openPage("category,theme");
        // pointAt runs host detection again, so the list that is already open now requests a port
        // where nothing listens.
        pointAt(downHost());   // the server goes down
        // Resetting the toasts makes the wait below see only a toast raised by this tap.
        ShadowToast.reset();
        grid(list).performItemClick(null, 0, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.error_connect_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
        // Besides showing the error, the failed fetch neither starts the detail screen nor stores
        // a detail row.
        assertNull(DataManager.queryItemDetail(101));   // no empty detail stored

        // With the host back, the same tap succeeds, so the failure left nothing that blocks a
        // later fetch.
        pointAt(host());
        grid(list).performItemClick(null, 0, 0);
        assertTrue(next(list) instanceof DownloadItemDetailActivity);
        assertNotNull(DataManager.queryItemDetail(101));
    }

    @Test
    public void softkeysShareTheItemAndOpenItsUsagePage() throws Exception {
        importData();
        DownloadItemDetailActivity detail = openOcean();
        View share = detail.findViewById(R.id.softkey_button1);
        assertEquals(View.VISIBLE, share.findViewById(R.id.softkey_imagebutton).getVisibility());   // its icon
        assertEquals("Share", ((TextView) share.findViewById(R.id.softkey_textbutton)).getText().toString());

        // The share key wraps an ACTION_SEND intent in a chooser. Its text names the item and the
        // apk's URL on the current host, so the host from HostUtils is part of the expected
        // string.
        share.performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("A great theme, Ocean, on ManPing: " + HostUtils.getHost() + "apks/theme_ocean.apk",
                send.getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.softkey_button3).performClick();   // key 2: usage page
        Intent usage = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, usage.getAction());
        assertEquals(HostUtils.getHost() + "client_readme.php?v=2", usage.getDataString());
    }

    /**
     * Asks the content server's counter endpoint for an item's download count. The answer body is
     * just the number, and it is trimmed before parsing.
     */
    static int downloads(int id) throws Exception {
        try (InputStream in = new URL(HostUtils.getHost() + "client_downcount.php?v=2&type=download&ids=" + id).openStream()) {
            return Integer.parseInt(new String(in.readAllBytes()).trim());
        }
    }

    @Test
    public void downloadKeyFetchesRecordsCountsAndInstallsTheApk() throws Exception {
        importData();
        DownloadItemDetailActivity detail = openOcean();
        // The count is read before the tap, so the later wait looks for exactly one more.
        int before = downloads(101);
        detail.findViewById(R.id.softkey_button2).performClick();   // key 1: download
        ProgressBar progress = detail.findViewById(R.id.item_progressbar);   // downloads in the background by default
        assertEquals(View.VISIBLE, progress.getVisibility());

        // The install intent only appears after the download ends. By then the file holds all 1050
        // bytes and the bar shows 100.
        Intent install = started(detail);
        File apk = new File(install.getData().getPath());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(1050, apk.length());
        assertEquals(100, progress.getProgress());
        // One files_cache row with type 0, id 101 and this apk's path means the download was
        // recorded exactly once.
        assertEquals(1, saved(0, 101, apk.getAbsolutePath()));
        // The server's count is raised by a separate request, so it is polled rather than checked
        // once.
        waitFor(() -> downloads(101) == before + 1);

        // the part file of a download that was killed does not stop the next one
        assertTrue(apk.delete());
        // The empty .000 file sits where an unfinished download's part file would be. The second
        // download must still produce the whole 1050 bytes next to it.
        assertTrue(new File(apk.getPath() + ".000").createNewFile());
        detail.findViewById(R.id.softkey_button2).performClick();
        assertEquals(1050, new File(started(detail).getData().getPath()).length());
    }

    /** A file server on loopback that drops the connection halfway through each answer while drops > 0. */
    static String droppingServer(byte[] file, int[] drops, List<String> ranges) throws Exception {
        // Port 0 picks a free port, the backlog is 5 and the socket binds to loopback only. The
        // returned URL carries the chosen port.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Connections are served one at a time. The loop, and the thread with it, ends at the
            // first exception from accept, reading or writing.
            while (true) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    int from = 0;
                    // Headers are read up to the blank line. A Range header is recorded, and its
                    // start offset becomes from; for example, "Range: bytes=5000-9999" gives 5000.
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
                        if (line.toLowerCase().startsWith("range:")) {
                            ranges.add(line.substring(6).trim());
                            from = Integer.parseInt(line.replaceAll(".*=(\\d+)-.*", "$1"));
                        }
                    // Example: for a 10000-byte file and from 5000, the reply is 206 with
                    // Content-Range bytes 5000-9999/10000 and Content-Length 5000. With from 0 it
                    // is a plain 200 of 10000.
                    int len = file.length - from;
                    OutputStream out = s.getOutputStream();
                    out.write(((from == 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes "
                            + from + "-" + (file.length - 1) + "/" + file.length)
                            + "\r\nContent-Length: " + len + "\r\nConnection: close\r\n\r\n").getBytes());
                    // While drops[0] is positive, only half of the promised length is written
                    // before the socket closes, so the client gets a short body. drops[0] goes
                    // down on every answer. With one drop and from 0, 5000 of 10000 bytes are
                    // sent, and the retry asks for bytes=5000-9999.
                    out.write(file, from, drops[0]-- > 0 ? len / 2 : len);
                    out.flush();
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/theme.apk";
    }

    @Test
    public void brokenDownloadResumesWithRangeAndOnlyAWholeFileCounts() throws Exception {
        // The seeded random bytes give the same 10000-byte file on every run, to compare against
        // what was saved.
        byte[] file = new byte[10000];
        new Random(7).nextBytes(file);
        File path = new File(context.getCacheDir(), "theme.apk.000");
        // done keeps the last total passed to onCompleted, and -1 means it was never called.
        long[] done = {-1};
        DownloadCallback cb = new DownloadCallback() {
            public void onStart(long total) {}
            public void onProgress(long current) {}
            public void onCompleted(long total) { done[0] = total; }
        };

        List<String> ranges = new ArrayList<>();
        String url = droppingServer(file, new int[] {1}, ranges);
        // With one drop, the first answer stops at 5000 bytes. Exactly one resume request follows,
        // and the returned length is the full 10000.
        assertEquals(10000, DownloadHelper.downloadProgress(url, path.getPath(), cb));
        assertEquals(List.of("bytes=5000-9999"), ranges);
        assertArrayEquals(file, Files.readAllBytes(path.toPath()));
        assertEquals(10000, done[0]);

        // the connection breaks on every try: no partial file is left or reported as done
        path.delete();
        // With three drops, every answer this download receives breaks halfway, so it stops before
        // any whole answer arrives.
        url = droppingServer(file, new int[] {3}, new ArrayList<>());
        assertEquals(0, DownloadHelper.downloadProgress(url, path.getPath(), cb));
        // done changed from the earlier 10000 to 0, so onCompleted was called with 0 rather than
        // skipped.
        assertEquals(0, done[0]);
        assertFalse(path.exists());
    }

    /** Opens a pack list as the app does (with the file type of its packs) and taps the pack at the position. */
    Intent openPack(String keys, int fileType, int position) throws Exception {
        importData();
        // The list is started directly with the keys and file type the app passes. After the tap,
        // started() returns whatever activity the finished download opens.
        Intent intent = new Intent(context, TwoColsGridListActivity.class).putExtra("extra_keys", keys).putExtra("extra_filetype", fileType);
        TwoColsGridListActivity list = Robolectric.buildActivity(TwoColsGridListActivity.class, intent).setup().get();
        grid(list).performItemClick(null, position, 0);
        return started(list);
    }

    /** The files_cache rows recording the file. */
    static int saved(int type, int id, String path) {
        // Counts matching rows, so a result of 1 means exactly one record with that type, id and
        // path.
        try (Cursor c = ManPingSQLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT _id FROM files_cache WHERE type=? AND rid=? AND path=?", new String[] {"" + type, "" + id, path})) {
            return c.getCount();
        }
    }

    @Test
    public void downloadedEmoticonPackIsExtractedAndStylePackOpensItsScreen() throws Exception {
        Intent open = openPack("category,emoticonpack", 1, 0);   // Cats (141), from the emoticons' "+" tile
        assertEquals(PackageIconGridActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(141, open.getIntExtra("extra_id", 0));
        // For an emoticon pack, the recorded path is the iconset directory from FileHelper for the
        // zip. The zip's cache folder must also hold extracted entries.
        assertEquals(1, saved(1, 141, FileHelper.getIconsetDir("raw/epack_cats.zip")));
        assertTrue(FileHelper.getCacheFolder("raw/epack_cats.zip").list().length > 0);

        open = openPack("category,iconpack", 2, 1);   // Pastel style (192), as the icon-pack browser lists it
        assertEquals(StylePackSettingActivity.class.getName(), open.getComponent().getClassName());
        String pack = open.getStringExtra("extra_filepath");
        assertTrue(new File(pack).length() > 0);
        // A style pack is recorded under the same file path that the settings screen receives in
        // extra_filepath.
        assertEquals(1, saved(2, 192, pack));
    }

    @Test
    public void listImagesComeFromTheServerAndAreCachedOnDisk() throws Exception {
        importData();
        // With the memory cache cleared, the images below must come from the server or from disk,
        // so the disk files checked afterwards must exist.
        ImageDownloader.getInstance().clearCache();   // not in memory: from the server, or from disk
        TwoColsGridListActivity themes = openPage("category,theme");
        ImageView icon = grid(themes).getChildAt(0).findViewById(R.id.imageIcon);
        waitFor(() -> width(icon) > 0);
        assertTrue(new File(FileHelper.getCachePath(), "rico101theme_ocean_icon.png").length() > 0);

        Intent intent = new Intent(context, EmoticonGridActivity.class).putExtra("extra_keys", "category,emoticon")
                .putExtra("extra_local_intent", true);   // as the emoticons screen opens it
        GridView grid = Robolectric.buildActivity(EmoticonGridActivity.class, intent).setup().get().findViewById(R.id.app_list);
        int wink = 0;
        // The grid is searched for the item with id 132, so the check doesn't depend on that
        // item's position.
        while (((ItemBase) grid.getItemAtPosition(wink)).getId() != 132)
            wink++;
        GifView gif = grid.getChildAt(wink).findViewById(R.id.imageIconGif);
        // An animated item shows its GIF view, which is made visible for it.
        assertEquals(View.VISIBLE, gif.getVisibility());
        waitFor(() -> width(gif) == 32);   // under Robolectric the GIF shows as its first frame
        assertTrue(new File(FileHelper.getCachePath(), "rico132emo_wink.gif").length() > 0);
    }
}
