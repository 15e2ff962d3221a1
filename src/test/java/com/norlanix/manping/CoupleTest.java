/*
 * Drives the couple screens under AppTestBase. After importData, a bare Activity opens the couple
 * category through CategoryOnClickListener, and next() brings up the CoupleListActivity it starts.
 * A tap on the first row brings up CoupleItemListActivity, and the test reads back the titles and
 * dividers that screen renders.
 */
package com.norlanix.manping;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.ui.CategoryOnClickListener;
import com.norlanix.manping.ui.CoupleItemListActivity;
import com.norlanix.manping.ui.CoupleListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Couples: the couple categories, then one category's woman and man sections. */
public class CoupleTest extends AppTestBase {

    /**
     * Walks the view tree depth first, in child order, so the output follows the screen's order. A
     * title adds its text and ';', and a divider adds '|'. Any other view adds nothing, but its
     * children are still visited, which is how titles nested inside rows are reached.
     */
    private static void titles(View v, StringBuilder out) {
        if (v.getId() == R.id.textTitle) out.append(((TextView) v).getText()).append(';');
        if (v.getId() == R.id.couple_divider) out.append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) titles(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void coupleCategoriesOpenWomanAndManSections() throws Exception {
        importData();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // the couple category, as its home tile opens it
        new CategoryOnClickListener(from, "category").open((Category) DataManager.getItem("category,couple"));
        CoupleListActivity couples = next(from);
        assertEquals("couple_sweet couple_cartoon", ListsTest.keys(couples, R.id.category_list));
        ((ListView) couples.findViewById(R.id.category_list)).performItemClick(null, 0, 0);
        CoupleItemListActivity sweet = next(couples);
        assertEquals("category,couple,couple_sweet", sweet.getIntent().getStringExtra("extra_keys"));
        // a divider, then her items; a divider, then his
        StringBuilder shown = new StringBuilder();
        titles(sweet.findViewById(R.id.couple_list), shown);
        // '|' before each section's titles shows the divider is laid out ahead of them, not after.
        assertEquals("|Sweet (her);|Sweet (his);", shown.toString());
    }
}
