package com.norlanix.manping.util;

import java.io.File;

/**
 * Per-file callback of a folder or archive walk (ZipUtils.extract calls it for each extracted
 * file).
 */
public class FolderScaner {

    public static interface Callback {
        /**
         * Called for each file. Returns true when the callback consumed the file (e.g. moved it).
         */
        boolean onFile(File file);

        /**
         * Called once after the last file.
         */
        void onComplete();
    }
}
