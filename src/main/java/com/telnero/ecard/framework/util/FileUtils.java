package com.telnero.ecard.framework.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.telnero.ecard.framework.BaseApplication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * File helpers: existence, directories, copy, move, delete, read and write.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean pathExists(String path) {
        return path != null && new File(path).exists();
    }

    public static String getFileName(String path) {
        return path == null ? null : new File(path).getName();
    }

    public static boolean makeDirectory(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean createDirectory(String path) {
        return makeDirectory(path);
    }

    public static boolean deleteRecursively(String path) {
        return path != null && deleteRecursively(new File(path));
    }

    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /** Copies src to dest; a dest that is a directory (or ends with a separator) gets src's name. */
    public static boolean copyFile(String src, String dest) {
        return copySingleFile(src, dest) != null;
    }

    public static File copySingleFile(String src, String dest) {
        if (src == null || dest == null || !new File(src).isFile()) {
            return null;
        }
        File target = new File(dest);
        if (dest.endsWith(File.separator) || target.isDirectory()) {
            target = new File(target, new File(src).getName());
        }
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try {
            InputStream in = new FileInputStream(src);
            try {
                copyStream(in, new FileOutputStream(target));
            } finally {
                in.close();
            }
            return target;
        } catch (IOException e) {
            Logger.error(TAG, "copySingleFile failed: " + e.getMessage());
            return null;
        }
    }

    public static boolean moveFile(String src, String dest) {
        if (src == null || dest == null) {
            return false;
        }
        File from = new File(src);
        File to = new File(dest);
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        if (from.renameTo(to)) {
            return true;
        }
        return copyFile(src, dest) && from.delete();
    }

    /** Moves everything inside the src folder into the dest folder, then removes src. */
    public static boolean moveFolder(String src, String dest) {
        if (src == null || dest == null) {
            return false;
        }
        File from = new File(src);
        if (!from.isDirectory()) {
            return false;
        }
        makeDirectory(dest);
        boolean ok = true;
        File[] children = from.listFiles();
        if (children != null) {
            for (File child : children) {
                File to = new File(dest, child.getName());
                if (child.isDirectory()) {
                    ok &= moveFolder(child.getAbsolutePath(), to.getAbsolutePath());
                } else {
                    to.delete();
                    ok &= moveFile(child.getAbsolutePath(), to.getAbsolutePath());
                }
            }
        }
        from.delete();
        return ok;
    }

    public static byte[] readBytes(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copyStream(in, out);
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, "readBytes failed: " + e.getMessage());
            return null;
        }
    }

    public static StringBuilder readFile(File file, String charset) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append(line);
                }
                return sb;
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, "readFile failed: " + e.getMessage());
            return null;
        }
    }

    /** The distinct lines of a text file, in file order. */
    public static Set<String> readLines(String path) throws IOException {
        Set<String> lines = new LinkedHashSet<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    public static boolean writeString(String path, String content, boolean append) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            OutputStream out = new FileOutputStream(file, append);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "writeString failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean writeBytes(String dir, String fileName, byte[] data) {
        if (dir == null || fileName == null || data == null) {
            return false;
        }
        makeDirectory(dir);
        try {
            OutputStream out = new FileOutputStream(new File(dir, fileName));
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "writeBytes failed: " + e.getMessage());
            return false;
        }
    }

    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, 100, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /** Copies the asset folder (or file) assetPath into destDir, keeping the tree. */
    public static boolean copyAssets(Context context, String assetPath, String destDir) {
        AssetManager assets = context.getAssets();
        try {
            String[] names = assets.list(assetPath);
            if (names == null || names.length == 0) {
                makeDirectory(destDir);
                InputStream in = assets.open(assetPath);
                try {
                    copyStream(in, new FileOutputStream(new File(destDir, new File(assetPath).getName())));
                } finally {
                    in.close();
                }
                return true;
            }
            boolean ok = true;
            for (String name : names) {
                String child = assetPath + "/" + name;
                String[] sub = assets.list(child);
                if (sub != null && sub.length > 0) {
                    ok &= copyAssets(context, child, new File(destDir, name).getAbsolutePath());
                } else { // a listing may name a file inside a folder ("bank/front.png"): it keeps its folder
                    ok &= copyAssets(context, child, new File(destDir, name).getParent());
                }
            }
            return ok;
        } catch (IOException e) {
            Logger.error(TAG, "copyAssets failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean copyAssetsToDir(String assetPath, String destDir) {
        return copyAssets(BaseApplication.getAppContext(), assetPath, destDir);
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            if (!(out instanceof ByteArrayOutputStream)) {
                out.close();
            }
        }
    }
}
