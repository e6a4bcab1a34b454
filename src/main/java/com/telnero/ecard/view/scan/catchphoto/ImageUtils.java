package com.telnero.ecard.view.scan.catchphoto;

import android.graphics.BitmapFactory;

/** Image helpers of the card cameras. */
public class ImageUtils {

    /** Width and height of the image file, read from its header only; {0, 0} when it can't be read. */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }
}
