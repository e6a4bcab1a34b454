package com.telnero.ecard.framework.view.mycamera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.telnero.ecard.framework.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops for CameraActivity through the system crop screen: square (1:1), rect (5:3, the card
 * shape) or free. Without an output Uri the crop comes back as a bitmap in the "data" extra of
 * the result, which saveCroppedImage writes as telnero.jpg.
 */
public class CameraHelper {
    private static final String TAG = "CameraHelper";
    private static final String CROP_ACTION = "com.android.camera.action.CROP";

    private final Activity activity;
    /** The photo file (camera flow) or the pictures folder (gallery flow). */
    private final String path;
    private final boolean fromCamera;
    private final boolean csCamera;
    private final boolean frontCamera;

    public CameraHelper(Activity activity, String path, boolean fromCamera, boolean csCamera, boolean frontCamera) {
        this.activity = activity;
        this.path = path;
        this.fromCamera = fromCamera;
        this.csCamera = csCamera;
        this.frontCamera = frontCamera;
    }

    public void startSquareCrop(Uri source, Uri output, int requestCode, boolean scale) {
        startCrop(source, output, requestCode, scale, 1, 1);
    }

    public void startRectCrop(Uri source, Uri output, int requestCode, boolean scale) {
        startCrop(source, output, requestCode, scale, 5, 3);
    }

    public void startFreeCrop(Uri source, Uri output, int requestCode, boolean scale) {
        startCrop(source, output, requestCode, scale, 0, 0);
    }

    private void startCrop(Uri source, Uri output, int requestCode, boolean scale, int aspectX, int aspectY) {
        Intent intent = new Intent(CROP_ACTION);
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        if (aspectX > 0 && aspectY > 0) {
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
            intent.putExtra("outputX", 300 * aspectX / Math.max(aspectX, aspectY));
            intent.putExtra("outputY", 300 * aspectY / Math.max(aspectX, aspectY));
        }
        intent.putExtra("scale", scale);
        intent.putExtra("noFaceDetection", true);
        if (output != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.putExtra("return-data", false);
        } else {
            intent.putExtra("return-data", true);
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Logger.warning(TAG, "startCrop - no crop screen : " + e);
        }
    }

    /** After the system camera: crops the photo at the helper's path, square. */
    public void cropFromCamera(Intent data) {
        startSquareCrop(Uri.fromFile(new File(path)), null, 2108, false);
    }

    /** After the gallery pick: crops the picked picture by mode (1 square, 2 rect, 3 free). */
    public void cropFromGallery(Intent data, int mode) {
        if (data == null || data.getData() == null) {
            Logger.warning(TAG, "cropFromGallery - no picture");
            return;
        }
        if (mode == 1) {
            startSquareCrop(data.getData(), null, 2108, false);
        } else if (mode == 2) {
            startRectCrop(data.getData(), null, 2108, false);
        } else if (mode == 3) {
            startFreeCrop(data.getData(), null, 2108, false);
        }
    }

    /** Writes the cropped bitmap of the result as dir/telnero.jpg. */
    public void saveCroppedImage(Intent data, String dir) {
        Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        if (bitmap == null) {
            return;
        }
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(folder, "telnero.jpg"));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Logger.error(TAG, "saveCroppedImage - " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.error(TAG, "saveCroppedImage - close " + e);
                }
            }
        }
    }
}
