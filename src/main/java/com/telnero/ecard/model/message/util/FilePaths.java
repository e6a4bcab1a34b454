/*
 * Resolves the folders where message media is stored, and creates them when needed. The image,
 * voice and file folders are the root from FileUtils2.getSnsDir() plus a fixed subfolder, and each
 * getter creates its folder before returning it. The picture and save folders both point to an
 * Imora folder on external storage, which is available only while that storage is mounted.
 */
package com.telnero.ecard.model.message.util;

import android.os.Environment;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.FileUtils2;

import java.io.File;

public class FilePaths {

    private static String basePath = "";
    private static String cachePath = "";

    public static String getRootDir() {
        return FileUtils2.getSnsDir();
    }

    /**
     * mkdirs also creates any missing parent folders, so one call builds the whole chain.
     */
    private static void ensureDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static String getImageDir() {
        // The subfolder constants end with File.separator, so returned paths end with it too and
        // callers append file names directly.
        String imageDirPath = getRootDir() + imageDir;
        FilePaths.ensureDir(imageDirPath);
        return imageDirPath;
    }

    public static String getImoraDir() {
        String dirPath = null;
        // When storage is not mounted, dirPath stays null, the isEmpty check skips creation, and
        // callers receive null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dirPath = Environment.getExternalStorageDirectory() + File.separator + "Imora" + File.separator;
        }
        if (!TextUtils.isEmpty(dirPath)) {
            ensureDir(dirPath);
        }
        return dirPath;
    }

    public static String getPictureDir() {
        return getImoraDir();
    }

    public static String getSaveDir() {
        return getImoraDir();
    }

    public static String getVoiceDir() {
        String voiceDirPath = getRootDir() + voiceDir;
        FilePaths.ensureDir(voiceDirPath);
        return voiceDirPath;
    }

    public static String getFileDir() {
        String fileDirPath = getRootDir() + fileDir;
        FilePaths.ensureDir(fileDirPath);
        return fileDirPath;
    }

    /**
     * Unlike the other subfolder constants, this one has no trailing separator.
     */
    private static final String groupImageDir = "IMAGE" + File.separator + "GROUP";

    private static final String voiceDir = "VOICE" + File.separator;

    private static final String videoDir = "VIDEO" + File.separator;

    private static final String imageDir = "IMAGE" + File.separator;

    private static final String fileDir = "FILE" + File.separator;

    private static final String cacheDir = "CACHE" + File.separator;
    
    private static final String imageLoaderDir = "IMAGE_LOADER" + File.separator;
    
    private static final String imCacheDir = "IM_CACHE" + File.separator;

    public FilePaths() {

    }
}
