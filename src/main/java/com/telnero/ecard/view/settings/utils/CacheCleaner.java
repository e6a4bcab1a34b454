package com.telnero.ecard.view.settings.utils;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

/**
 * Measures and empties the app's cache folders (the internal cache and the external one).
 */
public class CacheCleaner {

    /** The size of both cache folders as a short text such as "1.2 MB". */
    public String getCacheSize(Context context) throws Exception {
        long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        return Formatter.formatFileSize(context, size);
    }

    /** Deletes what both cache folders hold; the folders themselves stay. */
    public void cleanCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    /** The size left after cleanCache. */
    public String getResult(Context context) throws Exception {
        return getCacheSize(context);
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
