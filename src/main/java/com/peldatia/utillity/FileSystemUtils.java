package com.peldatia.utillity;

import android.content.Context;

import java.io.File;

/**
 * Directories for the image editor's files: the app's external files and cache directories, or
 * the internal ones when external storage is not available.
 */
public class FileSystemUtils {

    /**
     * Where the editor creates its image files.
     */
    public static String getExternalDirPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();

        return dir.getAbsolutePath();
    }

    /**
     * A temporary directory; the path ends with File.separator, so a file name can be appended.
     */
    public static String getExternalTemporaryDirPath(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null)
            dir = context.getCacheDir();

        return dir.getAbsolutePath() + File.separator;
    }
}
