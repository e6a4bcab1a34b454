package com.telnero.ecard.model.message.helper;

import b.a.a.a.b_2;
import b.a.a.c.a_2;

import com.telnero.ecard.framework.util.Logger;

public class ZipExtractor {

    /**
     * Extracts only the entry unzippedName into destPath. The password is applied only when
     * zipFile.a() is true.
     */
    public static void unzip(String zippedPath, String unzippedName, String destPath, String password) throws a_2 {
        b_2 zipFile = new b_2(zippedPath);
        Logger.debug("unzipSingleFile", "unzipSingleFile zipFile : " + zipFile);
        // check if zip file is encrypted
        if (zipFile.a()) {
            zipFile.a(password);
        }
        zipFile.a(unzippedName, destPath);
    }
}
