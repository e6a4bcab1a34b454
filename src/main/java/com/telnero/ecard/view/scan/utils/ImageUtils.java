/*
 * Decodes camera JPEG bytes, downsamples them with one shared sample-size rule, rotates, flips or
 * crops the bitmap, and re-encodes the result as quality-100 JPEG bytes. Each public transform
 * uses the same two-pass decode: read the bounds only, pick inSampleSize with calcInSampleSize,
 * decode the pixels, apply a Matrix, then pass the result to compressToJpeg and recycle the
 * intermediate bitmaps. Errors are printed and turned into a null result rather than thrown.
 * saveJpegFile adds a fixed 270-degree turn and writes the bytes to a file. Helpers also convert
 * dp to pixels and pick the flash icon.
 */
package com.telnero.ecard.view.scan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    /**
     * Pixel limits are public and mutable, so changing them alters the sample size for every later
     * decode.
     */
    public static int maxShortSide = 720;
    public static int maxLongSide = 1200;

    /**
     * A landscape image is measured by its width against maxLongSide and a portrait or square one
     * by its height against maxShortSide. For example, 4000x3000 gives (int)(3.33+0.5)=3, and
     * 1080x1920 gives (int)(2.67+0.5)=3. BitmapFactory rounds inSampleSize down to a power of two,
     * so 3 decodes at half size.
     */
    private static int calcInSampleSize(float height, float width) {
        int sampleSize = 1;
        float hh = maxShortSide;
        float hw = maxLongSide;
        int be = 0;
        if (width > height && width > hw) {
            be = (int) ((double) (width / hw) + 0.5);
        } else if (width <= height && height > hh) {
            be = (int) ((double) (height / hh) + 0.5);
        }
        // Reached when the image is within the limits, or when the bounds decode failed and
        // reported -1 sizes; sampling then stays at 1.
        if (be <= 0) {
            be = sampleSize;
        }
        return be;
    }

    public static int dipToPx(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, for example 54dp at density 3.0 gives 162.5+0.5, which
        // becomes 163.
        return (int) (dipValue * scale + 0.5f);
    }

    private static Bitmap flipVertical(Bitmap bmp) {
        // 获得图片的宽高
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // A blank bitmap of the same size that receives the mirrored copy.
        Bitmap bitmapNew = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapNew);
        Matrix matrix = new Matrix();
        // 上下翻转
        matrix.postScale(1f, -1f);
        // 创建新的图片
        Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
        // Draws the mirrored copy over the whole new bitmap, so the output keeps the input's size.
        canvas.drawBitmap(resizedBitmap, new Rect(0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight()), new Rect(0, 0, width, height), null);
        if (bmp != null) {
            // Both the input and the intermediate are recycled, so the caller must stop using the
            // bitmap it passed in and keep only the return value.
            bmp.recycle();
        }
        if (resizedBitmap != null) {
            resizedBitmap.recycle();
        }
        return bitmapNew;
    }

    /**
     * 设置闪光灯图标
     */
    public static void setFlashIcon(ImageView iv_light, String light) {
        // Only the off and torch modes change the icon; any other mode, or null, leaves the
        // current image in place.
        if (Camera.Parameters.FLASH_MODE_OFF.equals(light)) {
            iv_light.setImageDrawable(BaseApplication.getAppContext().getResources().getDrawable(R.drawable.ca_icon_close_flash_default));
        } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(light)) {
            iv_light.setImageDrawable(BaseApplication.getAppContext().getResources().getDrawable(R.drawable.ca_icon_flash_default));
        }
    }

    /**
     * 旋转后保存图片
     */
    public static void saveJpegFile(byte[] data, String path) {
        BufferedOutputStream bos = null;
        try {
            // Rotation runs first; if decoding throws, the catch below handles it and no file is
            // written.
            data = rotate270(data);
            File file = new File(path);
            // Returns false when the file already exists, and the stream below then overwrites it.
            file.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(data);
            bos.flush();
        } catch (Exception e) {
            // Failures are only printed, so the caller gets no sign that the file was not written.
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 照片过大导致内存不够，对照片进行缩放之后再压缩为JPEG
     */
    public static byte[] scaleAndCompress(Context context, byte[] data,boolean isbg) {
        Bitmap bitmap = null;
        Bitmap newBmp = null;
        try {
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            //开始读入图片，此时把options.inJustDecodeBounds 设回true了
            newOpts.inJustDecodeBounds = true;
            // A bounds-only pass allocates no pixels; it just fills outWidth and outHeight for the
            // sample-size choice.
            BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);

            Logger.debug("ImageUtil", "newOpts.outHeight = === " + newOpts.outHeight);
            Logger.debug("ImageUtil", " newOpts.outWidth = === " + newOpts.outWidth);

            newOpts.inJustDecodeBounds = false;
            // Passes height first to match the calcInSampleSize signature.
            int inSampleSize = calcInSampleSize(newOpts.outHeight, newOpts.outWidth);

            newOpts.inSampleSize = inSampleSize;//设置缩放比例

            //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);

            Matrix matrix = new Matrix();
            if(isbg){
                matrix.reset();
                // isbg turns the image 90 degrees clockwise; otherwise the matrix stays identity
                // and only the downsampling applies.
                matrix.postRotate(90);
            }

            newBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);

            Logger.error("photo: ", "options1:" + newBmp.getByteCount());
            // The JPEG bytes are produced before the finally block recycles the bitmaps.
            return compressToJpeg(newBmp, 100);
        } catch (Exception e) {
            // Undecodable data makes decodeByteArray return null, the getWidth call then throws,
            // and the method returns null.
            e.printStackTrace();
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (newBmp != null) {
                newBmp.recycle();
            }
        }
        return null;
    }

    private static byte[] compressToJpeg(Bitmap bmp, int quality) {
        ByteArrayOutputStream os = null;
        try {
            os = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
            return os.toByteArray();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 图片框与预览图像的正比进行裁剪
     */
    public static byte[] cropImageToView(View ivBd, Context context, byte[] data,boolean cropHeight){
        // A fixed 54dp offset added to the view's top when mapping it onto the picture, for
        // example 163px at density 3.0.
        final int left = dipToPx(context,54);
        Bitmap bitmap = null;
        Bitmap newBmp = null;
        Bitmap cbmp = null;
        try {
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            //开始读入图片，此时把options.inJustDecodeBounds 设回true了
            newOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);

            Logger.debug("ImageUtil", "newOpts.outHeight = === " + newOpts.outHeight);
            Logger.debug("ImageUtil", " newOpts.outWidth = === " + newOpts.outWidth);
            Logger.debug("ImageUtil", " left = === " + left);

            newOpts.inJustDecodeBounds = false;
            int inSampleSize = calcInSampleSize(newOpts.outHeight, newOpts.outWidth);
            newOpts.inSampleSize = inSampleSize;//设置缩放比例

            //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);

            Matrix matrix = new Matrix();
            if(cropHeight){
                matrix.reset();
                // As in scaleAndCompress, the flag turns the bitmap 90 degrees before the crop is
                // measured.
                matrix.postRotate(90);
            }
            newBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);

            int winW, winH;
            ivBd.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            winW = newBmp.getWidth();
            winH = newBmp.getHeight();

            // Laid-out size and position; getTop and getLeft are relative to the view's parent.
            float viewHeight = ivBd.getHeight();
            float viewWidth = ivBd.getWidth();
            float viewTop = ivBd.getTop();
            float viewLeft = ivBd.getLeft();

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float screenHeight = displayMetrics.heightPixels;
            float screenWidth = displayMetrics.widthPixels;

            // 按图片框在屏幕中的位置比例换算到图片上的裁剪区域
            float x = winW * viewLeft / screenWidth;
            // The view's screen position is scaled by the bitmap-to-screen ratio on each axis.
            float y = winH * (viewTop + left) / screenHeight;

            // Example: a 720x1280 bitmap, a 1080x1920 screen and a view at left 90, top 300, size
            // 900x600 with a 163px offset give x=60, y=1280*463/1920≈308, width=600 and
            // height=400.
            int width = (int) (1.0 * winW * viewWidth / screenWidth);
            int height = (int) (1.0 * winH * viewHeight / screenHeight);

            // Throws IllegalArgumentException when the region runs past the bitmap edge; the catch
            // turns this into a null result.
            cbmp = Bitmap.createBitmap(newBmp, (int)x,(int)y,width,height);

            if (cbmp != null) {
                Logger.error("photo: ", "options1:" + cbmp.getByteCount());
                return compressToJpeg(cbmp, 100);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (newBmp != null) {
                newBmp.recycle();
            }
            if (cbmp != null) {
                cbmp.recycle();
            }
        }
        return null;
    }

    public static byte[] decodeFileToJpeg(String imagePath){
        byte[] data = null;
        try {
            // Decodes at full size with no sampling; a missing or undecodable file yields a null
            // bitmap, the compress call then throws, and the method returns null.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            data = bos.toByteArray();
        }catch (Exception e){
            e.printStackTrace();
        }
        return data;
    }


    /**
     * 图片旋转角度
     */
    public static byte[] rotateImage(boolean isFrontCamera ,byte[] data ,int angle) {
        Bitmap bitmap = null;
        Bitmap newBmp = null;
        try {
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            //开始读入图片，此时把options.inJustDecodeBounds 设回true了
            newOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);

            Logger.debug("ImageUtil", "newOpts.outHeight = === " + newOpts.outHeight);
            Logger.debug("ImageUtil", " newOpts.outWidth = === " + newOpts.outWidth);

            newOpts.inJustDecodeBounds = false;
            int inSampleSize = calcInSampleSize(newOpts.outHeight, newOpts.outWidth);

            newOpts.inSampleSize = inSampleSize;//设置缩放比例

            //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);

            Matrix matrix = new Matrix();
            // Angle 0 gives no turn for the front camera and 180 degrees for the back camera; 90
            // and 270 are applied as given, and any other value leaves the matrix at identity.
            if(angle == 0){
                matrix.reset();
                if(isFrontCamera){
                    matrix.postRotate(angle);
                }else{
                    matrix.postRotate(angle+180);
                }
            }else if(angle == 90){
                matrix.reset();
                matrix.postRotate(angle);
            }else if(angle == 180){
                matrix.reset();
                // 180 becomes a 360-degree turn, which leaves the image as it is.
                matrix.postRotate(angle+180);
            }else if(angle == 270){
                matrix.reset();
                matrix.postRotate(angle);
            }


            newBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);

            if(isFrontCamera){
                // flipVertical recycles the bitmap passed in, and the finally block recycles the
                // flipped result it returns.
                newBmp = flipVertical(newBmp);
            }

            Logger.error("photo: ", "options1:" + newBmp.getByteCount());
            return compressToJpeg(newBmp, 100);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (newBmp != null) {
                newBmp.recycle();
            }
        }
        return null;
    }

    /**
     * 缩放并旋转270度后压缩为JPEG
     */
    private static byte[] rotate270(byte[] data) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        // A bounds-only decode returns null, and the variable is reassigned by the full decode
        // below.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);
        newOpts.inJustDecodeBounds = false;

        int inSampleSize = calcInSampleSize(newOpts.outHeight, newOpts.outWidth);

        newOpts.inSampleSize = inSampleSize;//设置缩放比例

        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);
        Matrix matrix = new Matrix();
        matrix.reset();
        // Always turns the image 270 degrees, whatever its orientation.
        matrix.postRotate(270);

        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // This method has no try block, so decode failures propagate to the catch in saveJpegFile.
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (newBitmap != null) {
            newBitmap.recycle();
        }
        // The encoded bytes were already copied into baos, so recycling before this point is safe
        // for the result.
        return baos.toByteArray();
    }
}
