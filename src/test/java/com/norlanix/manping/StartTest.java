/*
 * Walks from the launcher screen to the home screen as a user would, then records what home shows.
 * The loop calls next on each screen until a MainActivity appears, tapping the first Button in the
 * event notice's layout when that screen comes up. collectTexts then gathers the visible text of
 * the home window. The decor view is measured, laid out at the display size and drawn into a
 * bitmap; NATIVE graphics mode makes that drawing render real pixels.
 */
package com.norlanix.manping;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norlanix.manping.ui.LauncherActivity;
import com.norlanix.manping.ui.MainActivity;
import com.norlanix.manping.ui.NewStartEventActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app through the manifest's MAIN/LAUNCHER intent, as a user does, and
 * follows it to the home screen; prints each screen, the home screen's texts, and writes
 * target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void launcherReachesHome() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        while (!(screen instanceof MainActivity)) {
            // Only the event notice gets a tap; every other screen receives no input here, so it
            // must move on to the next one by itself.
            if (screen instanceof NewStartEventActivity) {
                // the event notice: tap its first area, as a user closes it
                ViewGroup areas = (ViewGroup) screen.findViewById(R.id.absoluteLayout);
                for (int i = 0; i < areas.getChildCount(); i++) {
                    if (areas.getChildAt(i) instanceof Button) {
                        areas.getChildAt(i).performClick();
                        break;
                    }
                }
            }
            screen = next(screen);
            System.out.println("screen: " + screen.getClass().getSimpleName());
        }
        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("home texts:" + texts);
        // Passes if home shows any non-empty visible text at all.
        assertTrue(texts.length() > 0);

        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs at the display size give the whole view tree full-screen bounds before
        // drawing, so the picture has the screen's size and layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/home.png"))) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped together with its whole subtree, so
     * text inside hidden or gone containers is left out. Each non-empty TextView, buttons included
     * since they extend TextView, adds one bracketed entry, e.g. " [Home]".
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
