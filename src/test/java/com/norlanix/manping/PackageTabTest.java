/*
 * Checks the package tab host, which runs child activities through LocalActivityManager and places
 * the chosen one's window content in a single container. A Robolectric shadow answers false to the
 * SDK-sandbox intent check, so those child launches can go ahead. The test checks that the local
 * tab shows at start and that its radio button is selected. It then switches to the cloud tab and
 * waits for the cloud list's two entries. Last, on a PackageListActivity over all categories,
 * tapping the "Packages" row opens a grid holding that category's two packages.
 */
package com.norlanix.manping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.ui.EmoticonRelAppGridActivity;
import com.norlanix.manping.ui.PackageIconTabActivity;
import com.norlanix.manping.ui.PackageItemListActivity;
import com.norlanix.manping.ui.PackageListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The package tabs (nothing in the app starts them; no extras needed). */
@Config(shadows = PackageTabTest.NoSdkSandbox.class)
public class PackageTabTest extends AppTestBase {

    /** Robolectric can't run this SDK-sandbox check of LocalActivityManager's launch. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        /**
         * Answering false for every intent treats each one as an ordinary activity launch; the
         * shadow names its class as a string because that class is not in the public SDK.
         */
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    private static String title(android.widget.Adapter adapter, int position) {
        return ((ItemBase) adapter.getItem(position)).getTitle();
    }

    @Test
    public void tabsShowLocalAndCloudListsAndACategoryOpensItsPackages() throws Exception {
        importData();
        PackageIconTabActivity tabs = Robolectric.buildActivity(PackageIconTabActivity.class,
                new Intent(context, PackageIconTabActivity.class)).setup().get();
        ViewGroup container = tabs.findViewById(R.id.container);
        // assertSame shows that the container's first child is the local activity's own decor
        // view, so the tab is on screen and not only created.
        assertSame(tabs.getLocalActivityManager().getActivity("TAB_SPEC_LOCAL").getWindow().getDecorView(),
                container.getChildAt(0));
        assertTrue(tabs.getLocalActivityManager().getActivity("TAB_SPEC_LOCAL") instanceof EmoticonRelAppGridActivity);
        assertTrue(tabs.findViewById(R.id.radio_button0).isSelected());

        // Radio button 1 selects the cloud tab: the container's first child becomes the cloud
        // activity's decor view, and the selection moves from button 0 to button 1.
        tabs.findViewById(R.id.radio_button1).performClick();
        PackageListActivity cloud = (PackageListActivity) tabs.getLocalActivityManager().getActivity("TAB_SPEC_CLOUD");
        assertSame(cloud.getWindow().getDecorView(), container.getChildAt(0));
        assertTrue(tabs.findViewById(R.id.radio_button1).isSelected());
        assertFalse(tabs.findViewById(R.id.radio_button0).isSelected());
        ListView list = cloud.findViewById(R.id.category_list);
        // The cloud list fills asynchronously, so its count is polled until both entries are
        // there.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Ocean", title(list.getAdapter(), 0));

        // The sample "category,theme" holds items only, so the category step runs on the list of
        // all categories: "Packages" opens its packages.
        PackageListActivity categories = Robolectric.buildActivity(PackageListActivity.class,
                new Intent(context, PackageListActivity.class).putExtra("extra_keys", "category")).setup().get();
        ListView rows = categories.findViewById(R.id.category_list);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        // The "Packages" row is found by its title rather than by a fixed position, because the
        // row order comes from the imported data.
        int packages = 0;
        while (!title(rows.getAdapter(), packages).equals("Packages")) {
            packages++;
        }
        rows.performItemClick(null, packages, packages);
        PackageItemListActivity items = next(categories);
        GridView grid = items.findViewById(R.id.app_list);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Faces", title(grid.getAdapter(), 0));
    }
}
