package com.norlanix.manping.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Byte helpers for the WeChat messages (emoji data, thumbnails).
 */
public class Util {

    /**
     * The whole file, or null when it is missing or cannot be read.
     */
    public static byte[] readFromFile(String path) {
        if (path == null)
            return null;

        File file = new File(path);
        if (!file.isFile())
            return null;

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) != -1)
                off += n;
            return off == data.length ? data : null;
        } catch (IOException e) {
            return null;
        } finally {
            com.peldatia.utillity.imageeditor.Util.closeSilently(in);
        }
    }

    /**
     * JPEG at quality 85, small enough for WeChat's 64 KB thumbData limit at thumbnail sizes. With
     * needRecycle the bitmap is recycled after compressing.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
        if (needRecycle)
            bmp.recycle();

        return output.toByteArray();
    }
}
