/*
 * Re-encodes a photo as JPEG until it is roughly 100 KB or smaller, then writes the bytes to a
 * compress directory and returns that path. One shared instance is created lazily from the
 * application context. compressImage decodes the source, shrinks quality in steps, frees the
 * bitmap, then writes the buffered bytes under the source's own file name. It returns null when
 * decoding or writing fails.
 */
package com.telnero.ecard.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressor {

    private Context appContext;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile ImageCompressor instance;

    static {
        instance = null;
    }

    private ImageCompressor(Context appContext) {
        super();
        this.appContext = appContext;
    }

    /**
     * Keeps the application context rather than the caller's context, so the singleton does not
     * hold on to an Activity; later calls ignore their argument.
     */
    public static ImageCompressor getInstance(Context context){
        if (instance == null) {
            synchronized (ImageCompressor.class) {
                if (instance == null) {
                    instance = new ImageCompressor(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The target is the "Images" folder under the compress directory, with the source's file name;
     * two sources with the same name write to the same target.
     */
    private String getImageSavePath(String sourceFile){
        File srcFile = new File(sourceFile);
        File destDir = new File(FileUtils2.getImageCompressDir() + "/" + "Images");

        if (!destDir.exists()) {
            destDir.mkdirs();
        }


        return destDir.getAbsolutePath() + File.separator  + srcFile.getName();
    }

    /**
     * Returns null when the file cannot be decoded as an image or the output cannot be written.
     */
    public String compressImage(String src) {
        // decode the photo file
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = null;
        int rate = 100;
        FileOutputStream fos = null;

        try {
            bitmap = BitmapFactory.decodeFile(src);
            if (bitmap == null) {
                return null;
            }
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            int i = baos.toByteArray().length;
            // Quality steps 100 → 90 → 80 → 70 → 60 → 50, stopping once the size is below 101 KB
            // (integer division: 103423 bytes passes, 103424 does not). At quality 50 it stops
            // regardless, so a large photo may still exceed the limit.
            while (i / 1024 > 100) {
                baos.reset();
                rate -= 10;
                rate = rate > 0 ? rate : 0;
                bitmap.compress(Bitmap.CompressFormat.JPEG, rate, baos);
                i = baos.toByteArray().length;
                if(rate == 50){
                    break;
                }
            }

        }finally {
            // The bitmap is freed here because the encoded bytes already sit in baos; nothing
            // after this point reads the bitmap.
            if(bitmap != null){
                bitmap.recycle();
            }
        }


        String compressFileSavePath = getImageSavePath(src);


        try {
            fos = new FileOutputStream(compressFileSavePath);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write(baos.toByteArray());
            bos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        }

        return compressFileSavePath;

    }
}
