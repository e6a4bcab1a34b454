/*
 * Chooses a directory, namely dirName under parentDir when external storage is mounted and
 * otherwise the app's internal cache directory, where dirName is ignored, and then creates it if
 * it does not exist yet.
 */
package com.unionpay.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageDirectory {
    private File dir;
    public StorageDirectory(Context context, File parentDir, String dirName) {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(parentDir, dirName);
        } else {
            dir = context.getCacheDir();
        }

        if(!dir.exists()) {
            // mkdirs also creates missing parents, so the shared parent folder and the subfolder
            // are made in one call.
            dir.mkdirs();
        }
    }
}
