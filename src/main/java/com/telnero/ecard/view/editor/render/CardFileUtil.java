/*
 * Keeps the directory where card templates, backgrounds, thumbnails and temporary files are
 * stored, and loads bitmaps from it. baseDir starts under the external storage root. init moves it
 * under the app's external files directory when storage is mounted, or under the data directory
 * otherwise, and then creates it. Every directory getter builds its path from baseDir on each
 * call, so getters called before init return paths under the starting root.
 */
package com.telnero.ecard.view.editor.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.FileUtils;

import java.io.File;

public class CardFileUtil {
    private static String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/editcard/template";

    /**
     * Load bitmap.
     *
     * @param dirName the directory name
     * @return the bitmap
     */
    public static Bitmap loadBitmap(String dirName) {
        String path = dirName + "/";
        return BitmapUtil.decodeFile(path);
    }

    public static Bitmap loadBitmap(String dirName, String fileName) {
        // A null or empty file name returns null without touching the file system.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        String path = dirName + "/" + fileName;
        return BitmapUtil.decodeFile(path);
    }


    /** 根据存储状态确定并创建模板目录 */
    public static void init(Context applicationContext) {
        if (isSdCardMounted()) {
            // getExternalFilesDir can return null when shared storage is unavailable; in that case
            // the previous baseDir is kept.
            File file = applicationContext.getExternalFilesDir(null);
            if (file != null) {
                baseDir = file.getPath() + "/editcard/template";
            }
            Log.e("CardFileUtil", "has SDCard the BASE_DIR is " + baseDir);
        } else {
            baseDir = Environment.getDataDirectory().getAbsolutePath()
                    + "/editcard/template";

            Log.e("CardFileUtil", "not has SDCard the BASE_DIR is " + baseDir);
        }
        // Creates the root and its "Thumbnails/" folder; the "thumbnail" folder from
        // getThumbnailDir and the bg and temp folders are not created here.
        FileUtils.makeDirectory(baseDir);
        FileUtils.makeDirectory(getThumbnailsDir());
    }

    public static boolean isSdCardMounted() {
        String state = android.os.Environment.getExternalStorageState();
        if ((state != null) && state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static String getBaseDir() {
        return baseDir;
    }

    /** 存放缩略图 */
    public static String getThumbnailDir() {
        return baseDir + "/thumbnail";
    }

    public static String getOtherBgDir() {
        return baseDir + "/bg/other";
    }

    public static String getSelfBgDir() {
        return baseDir + "/bg/self";
    }

    public static String getTempDir() {
        return baseDir + "/temp";
    }

    /**
     * Capitalized with a trailing slash, and a separate folder from getThumbnailDir's "thumbnail".
     */
    private static String getThumbnailsDir() {
        return getBaseDir() + "/Thumbnails/";
    }
}
