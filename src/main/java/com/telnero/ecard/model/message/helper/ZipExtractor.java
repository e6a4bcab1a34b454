package com.telnero.ecard.model.message.helper;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import com.telnero.ecard.framework.util.Logger;

public class ZipExtractor {

    /**
     * Extracts only the entry unzippedName into destPath. The password is applied only when
     * zipFile.isEncrypted() is true.
     */
    public static void unzip(String zippedPath, String unzippedName, String destPath, String password) throws ZipException {
        ZipFile zipFile = new ZipFile(zippedPath);
        Logger.debug("unzipSingleFile", "unzipSingleFile zipFile : " + zipFile);
        // check if zip file is encrypted
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(password);
        }
        zipFile.extractFile(unzippedName, destPath);
    }
}
