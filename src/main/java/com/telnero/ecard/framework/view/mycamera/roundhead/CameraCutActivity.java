/*
 * Screen that receives a photo path in its intent, shows the photo in a ZoomImageView for
 * cropping, and saves the crop. onCreate reads the EXIF orientation; for 90, 180 and 270 it
 * decodes a downsampled copy and rotates it itself, otherwise it hands the file URI to
 * ImageLoader. Save takes the cropped bitmap, scales it to the ora_cut_head dimension on both
 * axes, and writes a PNG to the app directory for camera photos or the pic directory otherwise. It
 * then broadcasts an action carrying isCamera and finishes; discard just finishes.
 */
package com.telnero.ecard.framework.view.mycamera.roundhead;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.mycamera.CameraActivity;
import com.telnero.ecard.framework.view.mycamera.crophead.ZoomImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/*圆形头像裁剪*/
public class CameraCutActivity extends EventBusActivity implements View.OnClickListener {

    private Button discardButton;
    private Button saveButton;

    /**
     * Created with new and used only for its getAppDirPath and getPicDirPath helpers.
     */
    private CameraActivity photoPathHelper = new CameraActivity();
    /**
     * Static, so it is shared by every instance and is readable from the static ReloadHandler.
     */
    private static String picturePath;  //图片路径
    private String savedPath;           //图片保存路径
    /** 通过imageLoader显示图片 */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private static Bitmap sourceBitmap;         //原始图
    private static Bitmap rotatedBitmap;        //旋转后的图
    /**
     * Every save writes this same name into the chosen directory and deletes any earlier file
     * there.
     */
    private static String outputFileName = "telnero.jpg";
    private String picDirectory = Environment.getExternalStorageDirectory() + "/telnero/pic/";



    /**
     * 裁剪后的图片要用的控件
     */
    private ZoomImageView clipImageView;
    private int degrees ; //记录旋转角度
    /**
     * Chooses the save directory; an intent without the extra counts as a camera photo.
     */
    private boolean isCamera; //标识截取的图片来自相机还是图库

    private boolean isReloading = false;

    /**
     * Rounds the ratio on each axis and keeps the smaller one, so neither side drops far below the
     * request. Example: a 3000x4000 image with a 200x200 request gives ratios 15 and 20, so 15,
     * about 200x267. Images already within the request keep 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqwidth, int reqheight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqheight || width > reqwidth) {
            int heightRatio = Math.round((float) height / (float) reqheight);
            int widthRatio = Math.round((float) width / (float) reqwidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Maps the EXIF orientation tag to degrees; any other tag value, flips included, and any
     * IOException give 0.
     */
    private static int readExifRotation(String filename) {
        int degrees = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filename);
            int rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degrees;
    }

    /**
     * Rotates about the centre with filtering. It returns source itself when degrees is 0, source
     * is null, or the copy runs out of memory.
     */
    private static Bitmap rotateBitmap(Bitmap source, int degrees) {
        Bitmap result = source;
        if (degrees != 0 && source != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) source.getWidth() / 2,
                    (float) source.getHeight() / 2);
            try {
                result = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                        source.getHeight(), m, true);
            } catch (OutOfMemoryError ex) {
            }
        }
        return result;
    }

    /**
     * Returns false for null input, and true once compress has been called without throwing. The
     * bitmap is scaled independently on each axis to the ora_cut_head size, so a non-square input
     * is stretched; an 800x800 crop with a 300 px dimension uses ratio 0.375. The scaled copy is
     * recycled here, but b stays owned by the caller.
     */
    private boolean saveBitmap(Bitmap b, String filePath) {
        if (b != null && filePath != null) {
            boolean flag = false;
            BufferedOutputStream bos = null;
            Bitmap target = null;
            File file = new File(filePath, outputFileName);
            if (file.exists()) {
                Logger.error("BitmapUtils", "图片已存在，需要删除...");
                Logger.error("BitmapUtils---图片路径", "--" + filePath);
                file.delete();
            }
            try {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                float ora_body_tag,ora_body_tag2,ratio,ratio2;
                // getDimension gives the resource value already converted to pixels.
                ora_body_tag = getResources().getDimension(R.dimen.ora_cut_head);
                ora_body_tag2 = getResources().getDimension(R.dimen.ora_cut_head);
                ratio = ora_body_tag / b.getWidth();
                ratio2 = ora_body_tag2 / b.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(ratio,ratio2);
                target = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
                        matrix, false);
                // PNG is lossless, so the quality value 90 has no effect.
                target.compress(Bitmap.CompressFormat.PNG, 90, bos);
                flag = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (null != bos) {
                        bos.flush();
                        bos.close();
                    }
                    if (null != target && !target.isRecycled()) {
                        target.recycle();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return flag;
        } else {
            return false;
        }
    }

    @Override  //保存裁剪后的图片并通知头像更新
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                Bitmap orignal =clipImageView.getCroppedBitmap();
                boolean saved;
                if(isCamera){//图片来自相机
                    // With 0 degrees rotateBitmap returns its input, so both branches save the
                    // same crop and differ only in target directory.
                    rotatedBitmap = rotateBitmap(orignal, 0);   //角度为零，保持不变
                    savedPath = photoPathHelper.getAppDirPath(this);
                    saved = saveBitmap(rotatedBitmap, savedPath);
                }else {
                    savedPath = photoPathHelper.getPicDirPath(this);
                    saved = saveBitmap(orignal, savedPath);
                }
                // On a failed save the screen stays open and no broadcast is sent.
                if (!saved) {
                    break;
                }
                    Intent intent = new Intent();
                    intent.setAction("com.telnero.view.CropImageActivity.setHead");
                    intent.putExtra("isCamera",isCamera);
                    // Receivers learn only the source type through isCamera; they must know the
                    // directory and outputFileName to find the file.
                    sendBroadcast(intent);
                    finish();
                    break;
            case R.id.discard:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_crop_pic);
        //初始化图片加载器
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        picturePath = getIntent().getStringExtra("BitmapPath");
        isCamera = getIntent().getBooleanExtra("isCamera", true);

        Logger.error("CameraCutActivity","isCamera:"+isCamera +"---"+picturePath);

        discardButton = (Button) findViewById(R.id.discard);
        saveButton = (Button) findViewById(R.id.save);

        clipImageView = (ZoomImageView) findViewById(R.id.src_pic);
        // Read from the original path, before the rotation branches may replace picturePath.
        degrees = readExifRotation(picturePath);

        Logger.error("CameraCutActivity","degrees---:"+ degrees );
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; the sample
        // size for roughly 200x200 is then derived from them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);
        options.inSampleSize = calculateInSampleSize(options, 200, 200);
        options.inJustDecodeBounds = false;
        // Only 90, 180 and 270 are decoded and rotated here. After that picturePath holds the pic
        // directory, which ReloadHandler joins with outputFileName.
        if (degrees == 90) {
            sourceBitmap = BitmapFactory.decodeFile(picturePath, options);
            sourceBitmap = rotateBitmap(sourceBitmap, 90);
            picturePath =  photoPathHelper.getPicDirPath(this);
            // The view fits the image on its first global layout that finds a drawable, so setting
            // it here in onCreate is in time for that fit.
            clipImageView.setImageBitmap(sourceBitmap);
        } else if (degrees == 270 || degrees == 180) {
            sourceBitmap = BitmapFactory.decodeFile(picturePath, options);
            sourceBitmap = rotateBitmap(sourceBitmap, degrees);
            picturePath = photoPathHelper.getPicDirPath(this);
            clipImageView.setImageBitmap(sourceBitmap);
        } else {
            // Other orientations are displayed from the original file by
            // ImageLoader.
            imageLoader.displayImage("file://" + picturePath, clipImageView);
        }
        saveButton.setOnClickListener(this);
        discardButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * 收到true时重新加载已保存的图片
     */
    static class ReloadHandler extends Handler {
        /**
         * A weak reference so queued messages do not keep a finished activity alive.
         */
        private final WeakReference<CameraCutActivity> activityRef;

        ReloadHandler(CameraCutActivity activity) {
            activityRef = new WeakReference<CameraCutActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraCutActivity photoActivity = activityRef.get();
            // Expects msg.obj to be a non-null Boolean and the activity to still exist; it
            // displays the saved file at picturePath + outputFileName.
            if ((Boolean) msg.obj) {
                photoActivity.imageLoader.displayImage("file://" + picturePath + outputFileName, photoActivity.clipImageView);
            }
        }
    }

    private CameraCutActivity.ReloadHandler reloadHandler = new CameraCutActivity.ReloadHandler(this);
}
