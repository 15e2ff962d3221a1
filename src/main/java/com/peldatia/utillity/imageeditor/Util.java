package com.peldatia.utillity.imageeditor;

import java.io.Closeable;
import java.io.IOException;

public class Util {

    /**
     * Closes c if it is not null and ignores any IOException.
     */
    public static void closeSilently(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
