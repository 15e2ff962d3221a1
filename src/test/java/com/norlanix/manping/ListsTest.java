package com.norlanix.manping;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DataType.PageType;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.ui.CategoryOnClickListener;
import com.norlanix.manping.ui.ThreeColsGridListActivity;
import com.norlanix.manping.util.ResourceManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Lists and grids: each shows its key's items, sorts, shows the depender, refreshes. */
public class ListsTest extends AppTestBase {

    /** The keys a list or grid screen shows, in order. */
    static String keys(Activity a, int listId) {
        android.view.View v = a.findViewById(listId);
        Adapter ad = (v instanceof PullToRefreshGridView ? ((PullToRefreshGridView) v).getRefreshableView() : (AbsListView) v).getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ad.getCount(); i++) b.append(' ').append(((ItemBase) ad.getItem(i)).getKey());
        return b.toString().trim();
    }

    static String keys(Activity a) {
        return keys(a, R.id.app_list);
    }

    static String dependBar(Activity a) {
        ViewGroup bar = a.findViewById(R.id.depend_bar);
        assertEquals(1, bar.getChildCount());
        return ((TextView) bar.findViewById(R.id.textTitle)).getText().toString();
    }

    private Activity from() throws Exception {
        importData();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void appListShowsSortsAndDownloadsItsDepender() throws Exception {
        Activity from = from();
        ResourceManager.openList(from, PageType.LIST.ordinal(), "category,comic", 0);
        Activity list = next(from);
        // the depender first, then the newest (robot is a day newer, hero has more hits)
        assertEquals("comic_engine comic_robot comic_hero", keys(list));
        list.findViewById(R.id.softkey_button2).performClick();
        assertEquals("comic_engine comic_hero comic_robot", keys(list));
        list.findViewById(R.id.softkey_button1).performClick();
        assertEquals("comic_engine comic_robot comic_hero", keys(list));

        // the depender's download: the file comes from the server, then goes to the installer
        ((ViewGroup) list.findViewById(R.id.app_list)).getChildAt(0).findViewById(R.id.buttonDownload).performClick();
        Intent install = started(list);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File("stubs/server/data/apks/comic_engine.apk").length(), new File(install.getData().getPath()).length());

        // opened as an item opens its list page (no filter group): all items, hers and his
        ResourceManager.openPage(from, PageType.LIST.ordinal(), "category,couple,couple_sweet");
        assertEquals("sweet_woman sweet_man", keys(next(from)));
    }

    @Test
    public void gridsShowTheirKeysItemsAndSort() throws Exception {
        Activity from = from();
        // widget, as its home tile opens it: the clock and battery lists merged
        new CategoryOnClickListener(from, "category").openWidget();
        Activity widgets = next(from);
        assertEquals("clock_round clock_digital battery_bar battery_ring", keys(widgets));
        widgets.findViewById(R.id.softkey_button2).performClick();
        assertEquals("clock_round battery_bar clock_digital battery_ring", keys(widgets));

        // a key with no screen of its own opens the generic grid
        ResourceManager.openPage(from, "category,comic");
        Activity comics = next(from);
        assertEquals("GridListActivity", comics.getClass().getSimpleName());
        assertEquals("Comic theme engine", dependBar(comics));
        comics.findViewById(R.id.softkey_button1).performClick();
        assertEquals("comic_robot comic_hero", keys(comics));

        ResourceManager.openList(from, ThreeColsGridListActivity.class, "category,comic", 0);
        Activity three = next(from);
        assertEquals("Comic theme engine", dependBar(three));
        three.findViewById(R.id.softkey_button2).performClick();
        assertEquals("comic_hero comic_robot", keys(three));
        three.findViewById(R.id.softkey_button1).performClick();
        assertEquals("comic_robot comic_hero", keys(three));
    }

    @Test
    public void pullToRefreshFetchesTheListAgain() throws Exception {
        Activity from = from();
        // the comic category, as its home tile opens it
        new CategoryOnClickListener(from, "category").open((Category) DataManager.getItem("category,comic"));
        Activity comics = next(from);
        PullToRefreshGridView grid = comics.findViewById(R.id.app_list);
        comics.findViewById(R.id.softkey_button1).performClick();
        assertEquals("comic_robot comic_hero", keys(comics));
        // a finger pulls the grid down from its top and lets go
        sServerLog.clear();
        long t = android.os.SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
        for (int y = 50; y <= 1000; y += 50)
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(grid.isRefreshing());
        waitFor(() -> !grid.isRefreshing());
        // the list was asked for again, and the grid shows it as it came, still with one depend bar
        waitFor(() -> serverGot("GET /", "&id=12&"));
        assertEquals("comic_hero comic_robot", keys(comics));
        assertEquals("Comic theme engine", dependBar(comics));
        // the bottom menu (shown for a while after the refresh) sorts: recent, then favourite
        comics.findViewById(R.id.bottom_menu_child_layout1).performClick();
        assertEquals("comic_robot comic_hero", keys(comics));
        comics.findViewById(R.id.bottom_menu_child_layout2).performClick();
        assertEquals("comic_hero comic_robot", keys(comics));
    }

    @Test
    public void subListsShowCategoriesAndOpenThem() throws Exception {
        Activity from = from();
        ResourceManager.openPage(from, PageType.SUBLIST.ordinal(), "category");
        Activity all = next(from);
        assertEquals("SubListActivity", all.getClass().getSimpleName());
        assertEquals(12, keys(all, R.id.category_list).split(" ").length);

        ResourceManager.openPage(from, PageType.SUBSET.ordinal(), "category,couple");
        Activity set = next(from);
        assertEquals("couple_sweet couple_cartoon", keys(set, R.id.category_list));
        ((AbsListView) set.findViewById(R.id.category_list)).performItemClick(null, 1, 1);
        Activity cartoon = next(set);
        assertEquals("category,couple,couple_cartoon", cartoon.getIntent().getStringExtra("extra_keys"));
        assertEquals("cartoon_woman cartoon_man", keys(cartoon));
    }
}
