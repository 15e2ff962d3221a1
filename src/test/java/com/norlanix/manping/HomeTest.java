package com.norlanix.manping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norlanix.manping.ui.MainActivity;
import com.norlanix.manping.widget.GalleryFling;
import com.norlanix.manping.widget.SlideMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Home: menu tiles and headers open their screens; the slide menu; Back. */
public class HomeTest extends AppTestBase {

    private static void assertOpens(Activity home, String screen, String keys) throws Exception {
        Intent intent = started(home);
        assertEquals(screen, intent.getComponent().getShortClassName());
        assertEquals(keys, intent.getStringExtra("extra_keys"));
    }

    @Test
    public void homeOpensScreensSlideMenuAndAsksBeforeExit() throws Exception {
        importData();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The header gallery pages itself every 3 s; under Robolectric a fling never ends (the
        // clock stands still inside one looper run), so it is stopped as leaving the screen does.
        ((GalleryFling) home.findViewById(R.id.header_list)).stop();

        // couple: its key's screen; comic: no screen for its key, so its page type's (grid)
        home.findViewById(R.id.menu_couple).performClick();
        assertOpens(home, ".ui.CoupleListActivity", "category,couple");
        home.findViewById(R.id.menu_theme_anime).performClick();
        assertOpens(home, ".ui.TwoColsGridListActivity", "category,comic");
        // headers: "linkto" a category, "linkitem" an item's detail
        AdapterView<?> headers = home.findViewById(R.id.header_list);
        headers.performItemClick(null, 0, 0);
        assertOpens(home, ".ui.TwoColsGridListActivity", "category,theme");
        headers.performItemClick(null, 1, 1);
        assertOpens(home, ".ui.WallpaperItemDetailActivity", "category,wallpaper,wall_blue");

        // the title bar's "Menu" button (it has no id) opens and closes the slide menu
        SlideMenu menu = home.findViewById(R.id.slide_menu);
        View button = ((ViewGroup) home.findViewById(R.id.title_bar_share_btn).getParent()).getChildAt(0);
        button.performClick();
        assertFalse(menu.isMainScreenShowing());
        home.findViewById(R.id.slide_menu_widget).performClick();
        assertOpens(home, ".ui.TwoColsGridListActivity", "category,widget");
        button.performClick();
        assertTrue(menu.isMainScreenShowing());

        home.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.dialog_confirm_description_exit), shadowOf(dialog).getMessage());
        // "No" keeps the app (Yes would end the JVM through System.exit)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertFalse(home.isFinishing());
    }
}
