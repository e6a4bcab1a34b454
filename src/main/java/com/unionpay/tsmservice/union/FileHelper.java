/*
 * Creates or checks files by path. createFile ignores whether the file already existed and returns
 * it either way, and any IOException comes from createNewFile.
 */
package com.unionpay.tsmservice.union;

import java.io.File;
import java.io.IOException;

public class FileHelper {
    public File createFile(String name) throws IOException {
        File logFile = new File(name);
        logFile.createNewFile();
        return logFile;
    }

    public boolean fileExists(String name) {
        File file = new File(name);
        return file.exists();
    }
}
