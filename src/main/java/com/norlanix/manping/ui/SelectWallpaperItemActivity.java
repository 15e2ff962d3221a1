/*
 * Reuses the wallpaper grid screen unchanged under a separate activity class.
 */
package com.norlanix.manping.ui;

public class SelectWallpaperItemActivity extends SelectWallpaperActivity {
}
