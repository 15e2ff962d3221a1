/*
 * Exercises the wallpaper screens on the imported test data, checking item order by reading titles
 * from each grid's adapter. softkey, filterPopup and pull act as a user would on the bottom soft
 * keys, the latest popup window and a pull gesture. idle drains the main looper so adapter changes
 * have landed before titles are read. openBrowser reaches the wallpaper browser from a plain
 * Activity through ResourceManager.openPage. The tests cover page memory and recreation, sorting
 * and filtering, the detail actions with the download setting switched, and the entry points
 * resolved from the manifest.
 */
package com.norlanix.manping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.ui.SelectWallpaperActivity;
import com.norlanix.manping.ui.SelectWallpaperItemActivity;
import com.norlanix.manping.ui.WallpaperBrowserActivity;
import com.norlanix.manping.ui.WallpaperGridActivity;
import com.norlanix.manping.ui.WallpaperItemDetailActivity;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.ResourceManager;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.widget.CustomViewPager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** The wallpaper browser, grids, detail and the select screens. */
public class WallpaperTest extends AppTestBase {

    /**
     * Casts each adapter item to ItemBase and takes its title, so an item of another type throws
     * ClassCastException; an empty adapter gives an empty list.
     */
    static List<String> titles(AdapterView<?> grid) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            t.add(((ItemBase) grid.getAdapter().getItem(i)).getTitle());
        }
        return t;
    }

    /**
     * Looks the button up inside softkeyView only, then drains the looper so the sort or filter it
     * starts has run before the caller reads the grid.
     */
    static void softkey(Activity a, int id) {
        a.findViewById(R.id.softkeyView).findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the app's latest popup window, so it must be called after the filter key opens it; a
     * second call finds the same popup.
     */
    static AdapterView<?> filterPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
    }

    /**
     * A finger pulling the grid down from its top. Animation frames are paused to the looper's
     * clock: the list's scroll animation, timed by the real clock, would otherwise move the
     * looper's clock on by many seconds per frame burst.
     */
    static void pull(View view) {
        ShadowChoreographer.setPaused(true);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Drags from y 10 down to 600 in 30-pixel steps, 20 moves each stamped y ms after the down
        // event, then lifts at 700 ms; the caller checks isRefreshing to see that this long drag
        // past the top counted as a pull.
        for (int y = 30; y <= 600; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 600, 0));
    }

    /** The wallpaper tile: ResourceManager opens the category's screen by its key. */
    static WallpaperBrowserActivity openBrowser() throws Exception {
        // A plain Activity is the caller, so the home screen's own startup plays no part.
        Activity home = Robolectric.setupActivity(Activity.class);
        ResourceManager.openPage(home, "category,wallpaper", 0);
        return next(home);
    }

    @Test
    public void browserShowsTwoPagesAndRemembersPage() throws Exception {
        importData();
        WallpaperBrowserActivity browser = openBrowser();
        CustomViewPager pager = browser.findViewById(R.id.page_content);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Wallpapers", pager.getAdapter().getPageTitle(0));
        assertEquals("Floating icons", pager.getAdapter().getPageTitle(1));
        GridView walls = ((PullToRefreshGridView) pager.findViewById(R.id.app_list)).getRefreshableView();
        GridView icons = ((PullToRefreshGridView) pager.findViewById(R.id.grid)).getRefreshableView();
        assertEquals(Arrays.asList("Blue", "City"), titles(walls));
        assertEquals(Arrays.asList("Star", "Heart"), titles(icons));

        // 1 minus the current page picks the other page, 0 giving 1 and 1 giving 0, so the check
        // below proves the page changed and was remembered.
        int other = 1 - pager.getCurrentItem();
        pager.setCurrentItem(other);
        close(browser);
        // A new browser must open on the page left behind, so the choice outlives the closed
        // screen.
        assertEquals(other, ((CustomViewPager) openBrowser().findViewById(R.id.page_content)).getCurrentItem());
        close();

        // turning the phone rebuilds the screen around its restored pages, which take the updates
        ActivityController<WallpaperBrowserActivity> turned = Robolectric.buildActivity(WallpaperBrowserActivity.class, browser.getIntent()).setup().recreate();
        turned.get().onUpdateActivity(3);
        // The pager is looked up again on the rebuilt screen; the one found before recreation
        // belongs to the old screen.
        pager = turned.get().findViewById(R.id.page_content);
        assertEquals(Arrays.asList("Blue", "City"), titles(((PullToRefreshGridView) pager.findViewById(R.id.app_list)).getRefreshableView()));
        // The recreated screen is taken down through its controller in lifecycle order.
        turned.pause().stop().destroy();
    }

    @Test
    public void gridsFilterAndSort() throws Exception {
        importData();
        Activity home = Robolectric.setupActivity(Activity.class);
        ResourceManager.openList(home, WallpaperGridActivity.class, "category,wallpaper", 32);
        WallpaperGridActivity grid = next(home);
        AdapterView<?> walls = grid.findViewById(R.id.app_list);
        assertEquals(Arrays.asList("Blue", "City"), titles(walls));
        softkey(grid, R.id.softkey_button3); // newest
        assertEquals(Arrays.asList("City", "Blue"), titles(walls));
        softkey(grid, R.id.softkey_button2); // popular
        assertEquals(Arrays.asList("Blue", "City"), titles(walls));
        // The filter key opens a popup of categories; picking position 1, City, leaves only City
        // in the grid.
        softkey(grid, R.id.softkey_button1);
        assertEquals(Arrays.asList("Nature", "City"), titles(filterPopup()));
        filterPopup().performItemClick(null, 1, 1);
        idle();
        assertEquals(Arrays.asList("City"), titles(walls));
        close(grid);

        // the browser's wallpaper page sorts through its bottom menu, shown after a pull to refresh
        PullToRefreshGridView page = openBrowser().findViewById(R.id.app_list);
        View menu = ((View) page.getParent()).findViewById(R.id.bottom_menu_layout);
        // The menu stays hidden after the page loads; pull and the wait below show that the
        // refresh is what reveals it.
        assertEquals(View.GONE, menu.getVisibility());
        pull(page);
        // isRefreshing right after the gesture shows that the drag crossed the refresh threshold.
        assertTrue(page.isRefreshing());
        waitFor(() -> menu.getVisibility() == View.VISIBLE);
        menu.findViewById(R.id.bottom_menu_child_layout1).performClick(); // recent
        // No idle is drained here: the menu's sort is read back straight after the click.
        assertEquals(Arrays.asList("City", "Blue"), titles(page.getRefreshableView()));
        menu.findViewById(R.id.bottom_menu_child_layout2).performClick(); // favourite
        assertEquals(Arrays.asList("Blue", "City"), titles(page.getRefreshableView()));
    }

    @Test
    public void detailDownloadsSavesSetsAndShares() throws Exception {
        importData();
        WallpaperBrowserActivity browser = openBrowser();
        GridView walls = ((PullToRefreshGridView) browser.findViewById(R.id.app_list)).getRefreshableView();
        // The cached image is deleted first so the detail screen has to fetch it, which lets the
        // test compare the downloaded bytes with the server's file.
        File cached = new File(FileHelper.getCacheImagePath("images/wall_blue.png"));
        cached.delete(); // not in the cache yet
        walls.performItemClick(null, 0, 0);
        // with "download in background" off, the first action starts the download
        SettingHelper.setValue(SettingHelper.KEY_DOWNLOAD_BACKGROUND, false);
        WallpaperItemDetailActivity detail;
        try {
            detail = next(browser);
        } finally {
            // Restored in finally so a failed open cannot leave the setting off for later tests;
            // the detail screen has to have read it by the time next returns.
            SettingHelper.setValue(SettingHelper.KEY_DOWNLOAD_BACKGROUND, true);
        }
        ImageView preview = detail.findViewById(R.id.imageWallpaper);

        detail.findViewById(R.id.softkeyView).findViewById(R.id.softkey_button2).performClick(); // save
        // The first save only starts the download; the loading drawable is kept so the wait ends
        // when a different one replaces it.
        Drawable loading = preview.getDrawable();
        waitFor(() -> preview.getDrawable() != loading);
        assertTrue(ShadowToast.showedToast("The wallpaper will be applied when the download finishes."));
        // Read relative to the working directory; the cached copy must match the server's file
        // byte for byte.
        byte[] image = Files.readAllBytes(Paths.get("stubs/server/data/images/wall_blue.png"));
        assertArrayEquals(image, Files.readAllBytes(cached.toPath()));

        // Saving again, now that the file is cached, copies it to Download on external storage.
        softkey(detail, R.id.softkey_button2);
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/wall_blue.png");
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
        assertEquals("Wallpaper saved to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        softkey(detail, R.id.softkey_button3); // set as wallpaper
        assertEquals("Wallpaper set.", ShadowToast.getTextOfLatestToast());
        // Robolectric's WallpaperManager shadow keeps the bitmap set for the system flag, so its
        // height can be read back.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(160, wallpaper.getHeight());

        softkey(detail, R.id.softkey_button1); // share
        // The started intent carries the SEND intent in EXTRA_INTENT, the layout a chooser intent
        // has.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the cached file itself, not the copy in Download.
        assertEquals(Uri.fromFile(cached), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void selectScreensStartFromWallpaperChooserAndLauncher() throws Exception {
        importData();
        // the launcher's wallpaper chooser
        Intent chooser = new Intent(Intent.ACTION_SET_WALLPAPER);
        // MATCH_DEFAULT_ONLY resolves only activities whose filter has the DEFAULT category, so
        // this proves the manifest offers the select screen to the system's wallpaper chooser.
        ResolveInfo info = context.getPackageManager().resolveActivity(chooser, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SelectWallpaperActivity.class.getName(), info.activityInfo.name);
        SelectWallpaperActivity select = start(SelectWallpaperActivity.class, chooser.setClassName(context, info.activityInfo.name));
        AdapterView<?> walls = select.findViewById(R.id.app_list);
        assertEquals(Arrays.asList("Blue", "City"), titles(walls));
        softkey(select, R.id.softkey_button3); // newest
        assertEquals(Arrays.asList("City", "Blue"), titles(walls));
        softkey(select, R.id.softkey_button1);
        filterPopup().performItemClick(null, 0, 0); // nature
        idle();
        assertEquals(Arrays.asList("Blue"), titles(walls));
        walls.performItemClick(null, 0, 0);
        WallpaperItemDetailActivity detail = next(select);
        // The title row is the first child of the info list.
        View title = ((ViewGroup) detail.findViewById(R.id.wallpaperInfos)).getChildAt(0);
        assertEquals("Blue", ((TextView) title.findViewById(R.id.textItemValue)).getText().toString());
        close(select, detail);

        // its launcher entry
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        boolean listed = false;
        for (ResolveInfo r : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            // listed is OR-ed over every launcher entry of this package, so the select item screen
            // need only be one of them, in any position.
            listed |= r.activityInfo.name.equals(SelectWallpaperItemActivity.class.getName());
        }
        assertTrue(listed);
        SelectWallpaperItemActivity item = start(SelectWallpaperItemActivity.class,
                launcher.setClassName(context, SelectWallpaperItemActivity.class.getName()));
        assertEquals(Arrays.asList("Blue", "City"), titles(item.findViewById(R.id.app_list)));
    }
}
