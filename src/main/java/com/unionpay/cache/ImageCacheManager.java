/*
 * Builds the in-memory bitmap cache and two storage directories, "placard" and "product", under a
 * fixed folder on external storage; StorageDirectory decides whether those paths or the app cache
 * directory are actually used.
 */
package com.unionpay.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ImageCacheManager {
    private BitmapMemoryCache memoryCache;
    private StorageDirectory placardDir;
    private StorageDirectory productDir;

    public ImageCacheManager(Context context) {
        memoryCache = new BitmapMemoryCache();

        // The external path is computed even when storage is not mounted; in that case both
        // StorageDirectory objects fall back to the same app cache directory.
        File external = Environment.getExternalStorageDirectory();
        File ioDir = new File(external, "iOrange");

        placardDir = new StorageDirectory(context, ioDir, "placard");
        productDir = new StorageDirectory(context, ioDir, "product");
    }
}
