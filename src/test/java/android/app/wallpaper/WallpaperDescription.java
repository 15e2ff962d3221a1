package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Test-only stand-in: Robolectric 4.18's ShadowWallpaperManager names this SDK 36 class, which the
 * SDK 35 android-all lacks, so WallpaperManager cannot load without it.
 */
public final class WallpaperDescription {
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
