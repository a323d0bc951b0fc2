/*
 * Stream helpers: one reads a whole InputStream into UTF-8 text, and one closes any Closeable and
 * ignores the IOException.
 */
package com.torterex.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class GPStreamUtil {

    private GPStreamUtil() {
    }

    /**
     * The whole stream as UTF-8 text, or null when it can't be read.
     */
    public static String readString(InputStream in) {
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until read returns -1; the input stream is not closed here, so the
        // caller still owns it.
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding starts only after all bytes are collected, so a multibyte character split
            // across two chunks still decodes whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w("GPStreamUtil", "readString failed", e);
            return null;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        // A null closeable is a no-op.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
