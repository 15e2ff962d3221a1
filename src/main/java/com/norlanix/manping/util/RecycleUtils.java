package com.norlanix.manping.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Releases a view tree's drawables when its screen goes away. Bitmaps are only dropped, never
 * recycled, because they may be shared (ImageDownloader caches, resources).
 */
public class RecycleUtils {

    public static void recursiveRecycle(View root) {
        if (root == null)
            return;

        try {
            Drawable background = root.getBackground();
            if (background != null) {
                background.setCallback(null);
                root.setBackgroundDrawable(null);
            }

            if (root instanceof ImageView) {
                ImageView imageView = (ImageView) root;
                Drawable drawable = imageView.getDrawable();
                if (drawable != null)
                    drawable.setCallback(null);
                imageView.setImageDrawable(null);
            }

            if (root instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) root;
                for (int i = 0; i < group.getChildCount(); i++)
                    recursiveRecycle(group.getChildAt(i));

                // AdapterView.removeAllViews throws UnsupportedOperationException.
                if (!(root instanceof AdapterView))
                    group.removeAllViews();
            }
        } catch (Throwable e) {
            // releasing is best effort
        }
    }
}
