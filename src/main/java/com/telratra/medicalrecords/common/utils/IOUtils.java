/*
 * Closes streams and database cursors and does nothing for null. For a Closeable, an IOException
 * from close is swallowed, so a call in a finally block needs no try of its own.
 */
package com.telratra.medicalrecords.common.utils;

import android.database.Cursor;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    private IOUtils() {
    }


    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
