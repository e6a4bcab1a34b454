/*
 * Bitmap helpers for decoding, scaling, rotating, rounding, compressing and padding images, and
 * for showing images through Universal Image Loader. decodeFileScaled first reads only the image
 * bounds. It then picks a target size capped at 2048, decodes with a sample size, and finishes
 * with scaleBitmap, which recycles its input. Pictures are treated as landscape: portrait results
 * are turned by -90 degrees both when displayed and before a file is padded to 5:3. displayImage
 * keeps the last requested URL in a view tag, so repeating a call whose image is still cached does
 * nothing.
 */
package com.telnero.ecard.framework.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.telnero.ecard.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ImageUtil
{
    /**
     * Shared display options: images are cached in memory and on disk, and the default avatar is
     * shown when a load fails.
     */
    public static final com.nostra13.universalimageloader.core.DisplayImageOptions defaultOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageOnFail(R.drawable.ic_me_default_avatar_normal)
            .build();

    /**
     * 计算缩放比率
     */
    private static float calcScale(int bitmapWidth, int bitmapHeight,
            int targetWidth, int targetHeight)
    {
        // Takes the larger axis ratio, so the scaled image covers the target in both dimensions.
        // Example: 4000x3000 to 1000x1000 gives max(0.25, 0.333) = 0.333.
        float scaleX = (float) targetWidth / bitmapWidth;
        float scaleY = (float) targetHeight / bitmapHeight;

        return scaleX > scaleY ? scaleX : scaleY;
    }

    /**
     * 读取照片中照相的旋转角度
     *
     * @param path 照片路径
     * @return 角度
     */
    public static int readPictureDegree(String path)
    {
        // Maps the EXIF orientation to degrees. A missing tag, a mirrored orientation, or an
        // unreadable file (its IOException is printed) all give 0.
        int digree = 0;
        ExifInterface exifInterface = null;
        try
        {
            exifInterface = new ExifInterface(path);

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    digree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    digree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    digree = 270;
                    break;
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Logger.error("ImageUtil", "readPictureDegree path:" + path);
        Logger.error("ImageUtil", "readPictureDegree degree:" + digree);
        return digree;
    }

    /**
     * 旋转bitmap
     */
    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap)
    {
        // 旋转bitmap
        Bitmap bm = null;
        // For 90 or 270 degrees the result has width and height swapped. The input bitmap is not
        // recycled here, so the caller still owns it.
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Logger.debug("ImageUtil", "angle2=" + degrees);
        // ...创建新的图片
        bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        return bm;
    }

    public static Bitmap toRoundedBitmap(
            Bitmap bitmap)
    {
        // The source is painted as a shader through a rounded rectangle with 50 px corner radii.
        // Only pixels inside the rounded shape are drawn; the corners stay transparent from
        // eraseColor(0). ARGB_4444 keeps an alpha channel at two bytes per pixel.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        output.eraseColor(0);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        paint.setAntiAlias(true);

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), 50, 50, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(output, rect, rect, paint);

        return output;
    }

    /**
     * 创建缩放后的图片,同时销毁原来的大图
     *
     * @param origin      原始大小图
     * @param ratio       缩放比率
     * @return 缩放后的bitmap
     */
    public static Bitmap scaleBitmap(Bitmap origin, float ratio)
    {
        // A null or zero-sized bitmap gives null. A ratio of exactly 1 returns the same object,
        // without copying or recycling it.
        if (!isValidBitmap(origin))
        {
            return null;
        }

        if (ratio == 1.0f)
        {
            return origin;
        }

        Bitmap resultBitmap = null;
        try
        {
            int width = origin.getWidth();
            int height = origin.getHeight();

            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio); // 长和宽放大缩小的比例
            resultBitmap = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);

            // createBitmap can hand back the source itself when nothing changes, so recycling is
            // skipped in that case. Otherwise the original is recycled, and callers must not use
            // it after this call.
            if (resultBitmap != origin)
            {
                origin.recycle();
            }
        }
        catch (Exception e)
        {
            // On an Exception the original is still recycled and null is returned. An Error is
            // handled separately below.
            e.printStackTrace();
            if (origin != null)
            {
                origin.recycle();
                resultBitmap = null;
            }
        }
        catch (Error e)
        {
            // 出错时同样销毁原图,再抛出
            if (origin != null)
            {
                origin.recycle();
            }
            throw e;
        }

        return resultBitmap;
    }

    /**
     *
     * @param maxsize 单位KB
     */
    public static Bitmap compressBitmap(Bitmap bitmap,int maxsize){
        // JPEG size grows roughly with pixel count, so the first scale is the square root of the
        // size ratio. Example: maxsize 100 and a first encode of 400 KB give sqrt(102400/409600) =
        // 0.5, which halves both sides. If the first encode is already under the limit, the ratio
        // is capped at 1 and the size is kept.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 压缩
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        byte b[] = baos.toByteArray();
        int length = b.length;
        // 计算出缩放比：Math.sqrt():开平方
        float ratio = Math.min(1f, (float)Math.sqrt((float)(maxsize*1024)/length));
        Matrix m = new Matrix();
        m.setScale(ratio, ratio);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        // The JPEG bytes are used only to measure size. The method returns the resized bitmap, not
        // the encoded data, so the caller must compress again to get the file contents.
        baos.reset();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        // 压缩到指定容量为止
        while (baos.toByteArray().length > maxsize*1024) {
            System.out.println(baos.toByteArray().length);
            m.setScale(0.9f,0.9f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), m, true);
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        }
        return bitmap;
    }

    /**
     * 将Drawable转为Bitmap.
     *
     * @param drawable 要转换的Drawable.
     * @return 转换后的Bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        // Opaque drawables use RGB_565 at two bytes per pixel; translucent or transparent ones
        // keep alpha with ARGB_8888. The drawable needs a positive intrinsic size, because
        // createBitmap rejects zero or negative dimensions.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 读取图片文件,用于根据图片的大小来加载到合适的大小来显示
     *
     * @param imageFile    图片文件
     * @param targetWidth  最大宽度
     * @param targetHeight 最大高度
     * @return 缩放后的bitmap
     */
    public static Bitmap decodeFileScaled(File imageFile, int targetWidth, int targetHeight)
    {
        // With inJustDecodeBounds set, the first decode fills only outWidth and outHeight and
        // allocates no pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), options);
        int initWidth = options.outWidth;
        int initHeight = options.outHeight;

        // 计算数字:目标宽高(实际存储的时候 会以最大的2048)
        int[] targetSize = calcTargetSize(initWidth, initHeight, targetWidth, targetHeight);

        // 计算存储时需要缩放的比率
        float scale = calcScale(initWidth, initHeight, targetSize[0], targetSize[1]);

        // 重新计算宽高
        if (scale != 0)
        {
            // Example: a 4000x3000 file with no target (0, 0) gets target 2048x1536 and scale
            // 0.512, so the sizes become 2048 and 1536.
            initWidth = (int) (initWidth * scale);
            initHeight = (int) (initHeight * scale);
        }

        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;

        // Decoding is at a quarter of full size below 0.125 and at half below 0.25. scaleBitmap
        // then applies scale times the sample size, so the two steps multiply back to scale.
        // Example: scale 0.2 decodes at 1/2, then scales by 0.4.
        if (scale < 0.125)
        {
            options.inSampleSize = 4;
        }
        else if (scale < 0.25)
        {
            options.inSampleSize = 2;
        }
        else
        {
            options.inSampleSize = 1;
        }

        options.outWidth = initWidth;
        options.outHeight = initHeight;
        options.inJustDecodeBounds = false;
        options.inDither = false;

        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);

        // If the decode fails, scaleBitmap receives null and returns null, so callers must check
        // the result.
        return scaleBitmap(bitmap, scale * options.inSampleSize);
    }

    /**
     * 使用ImageLoader设置图片
     */
    public static void displayImage(final ImageView imageView, String url, com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions)
    {
        displayImage(imageView, url, displayOptions, false);
    }

    public static void displayImage(final ImageView imageView, String url, com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions, boolean b)
    {
        // An empty URL cancels any pending load, clears the image and stores the empty URL in the
        // tag, so the next non-empty URL counts as a change.
        if (TextUtils.isEmpty(url))
        {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
            imageView.setTag(R.id.image_display_helper_for_image_loader, url);
            return;
        }

        // A missing tag becomes the text null rather than a null reference, so the equals check
        // below does not throw.
        String preUrl = String.valueOf(imageView.getTag(R.id.image_display_helper_for_image_loader));
        //检查内存缓存
        List<Bitmap> bitmapList = com.nostra13.universalimageloader.utils.MemoryCacheUtils.findCachedBitmapsForImageUri(url, com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache());
        // Loading is skipped only when the load is not forced, the URL matches the one last set on
        // this view, and the memory cache still holds a bitmap for it. Otherwise the old task is
        // cancelled and a fresh load starts.
        if (b || !url.equals(preUrl) || bitmapList.isEmpty())
        {
            imageView.setTag(R.id.image_display_helper_for_image_loader, url);

            //取消以前图片的下载组
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(imageView);

            //找不到就使用imageloader加载
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView, displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String s, View view)
                {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap)
                {
                    // A portrait result is rotated by -90 degrees and set again, replacing what
                    // the loader displayed. Landscape results stay as the loader shows them.
                    if (bitmap.getHeight() > bitmap.getWidth())
                    {
                        Bitmap b = ImageUtil.rotateBitmap(-90, bitmap);
                        imageView.setImageBitmap(b);
                    }
                }

                @Override
                public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason b)
                {

                }

                @Override
                public void onLoadingCancelled(String s, View view)
                {

                }
            });
        }
    }

    /**
     * 把图片填充到5:3
     *
     * @param filePath  图片的路劲
     * @param fillColor 填充的颜色
     */
    public static void padFileToRatio(String filePath, int fillColor)
    {
        // Returns without changes for a missing path, a directory, or a file that does not decode.
        File file = new File(filePath);
        if ((!file.exists()) || file.isDirectory())
        {
            return;
        }

        try
        {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            FileInputStream f = new FileInputStream(filePath);
            opt.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeStream(f, null, opt);
            try
            {
                f.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if (bm == null)
            {
                return;
            }
            // Portrait pictures are turned to landscape first, so the 5:3 target is reached from a
            // wide image.
            if (bm.getHeight() > bm.getWidth())
            {
                bm = ImageUtil.rotateBitmap(-90, bm);
            }

            int width = bm.getWidth();
            int height = bm.getHeight();

            Logger.error("ImageUtils", "width111:" + width + "  height111:" + height);

            final double RATIO = 5d / 3;

            double picRatio = width * 1f / height;
            final double PRECISION = 0.01d;

            //如果两个比例在0.01的范围内 就不处理
            if (Math.abs(picRatio - RATIO) <= PRECISION)
            {
                return;
            }

            int destWidth = 0;
            int destHeight = 0;

            // Example: 1200x900 has ratio 1.333, below 5/3, so it widens to 1500x900 with 150
            // pixels of fill on each side. 2000x900 (ratio 2.22) instead grows to a height of
            // 1200, with 150 pixels of fill above and below.
            if (picRatio < RATIO)
            {
                destWidth = (int) (height * RATIO);
                destHeight = height;
            }
            else if (picRatio > RATIO)
            {
                destHeight = (int) (width / RATIO);
                destWidth = width;
            }

            // RGB_565 has no alpha channel, so the fill is stored opaque, and transparent parts of
            // the source show the fill colour.
            Bitmap resultBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.RGB_565);

            resultBitmap.eraseColor(fillColor);

            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(bm, (destWidth - width) / 2, (destHeight - height) / 2, null);

            // 覆盖原文件
            String paddedPath = new File(file.getParentFile(), "pad_" + file.getName()).getPath();
            try {
                // The padded image is saved beside the file first and then moved over it, so a
                // failed save (an IOException, which is only printed) leaves the file as it was.
                FileUtils.saveBitmap(resultBitmap, paddedPath);
                FileUtils.deleteRecursively(filePath);
                new File(paddedPath).renameTo(file);
            } catch (IOException e)
                {
                    // Removes the partly written pad_ file, so only the untouched original
                    // remains.
                    FileUtils.deleteRecursively(paddedPath);
                    e.printStackTrace();
                }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 把图片填充到5:3
     *
     * @param bm  bitmap
     * @param fillColor 填充的颜色
     */
    public static Bitmap padBitmapToRatio(Bitmap bm, int fillColor)
    {
        // Applies the same 5:3 padding as padFileToRatio but without the portrait rotation. It
        // returns a new bitmap and leaves the input unrecycled; an input already close to 5:3
        // comes back as the same object.
        int width = bm.getWidth();
        int height = bm.getHeight();

        Log.e("ImageUtilsss", "width:" + width + "  height:" + height);

        final double RATIO = 5d / 3;

        double picRatio = width * 1f / height;
        final double PRECISION = 0.01d;

        //如果两个比例在0.01的范围内 就不处理
        if (Math.abs(picRatio - RATIO) <= PRECISION)
        {
            return bm;
        }

        int destWidth = 0;
        int destHeight = 0;

        if (picRatio < RATIO)
        {
            destWidth = (int) (height * RATIO);
            destHeight = height;
        }
        else if (picRatio > RATIO)
        {
            destHeight = (int) (width / RATIO);
            destWidth = width;
        }

        Bitmap resultBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.RGB_565);

        resultBitmap.eraseColor(fillColor);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bm, (destWidth - width) / 2, (destHeight - height) / 2, null);
        return resultBitmap;
    }

    /**
     * 清除图片在sdcard和内存的缓存
     */
    public static void clearCache(String path)
    {
        if (path == null)
        {
            return;
        }
        if (!path.startsWith("http"))
        {
            path = com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(path);
        }
        final com.nostra13.universalimageloader.core.ImageLoader AL = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(path, AL.getMemoryCache());
        AL.getDiskCache().remove(path);
    }

    /**
     * 检查原图有效性
     *
     * @return true为有效,false为无效
     */
    private static boolean isValidBitmap(Bitmap bitmap)
    {
        if (bitmap == null)
        {
            Logger.error("ImageUtil", "原图Bitmap为空了");
            return false;
        }

        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
        {
            Logger.error("ImageUtil", "原图Bitmap大小为0");
            return false;
        }

        return true;
    }

    /**
     * 计算存储时的宽高(实际存储的时候最大的2048)
     *
     * @return Array(targetWidth,targetHeight)
     */
    private static int[] calcTargetSize(int initWidth, int initHeight,
            int targetWidth, int targetHeight)
    {
        // A target of zero or less means the source size on that axis. Above 2048, the other axis
        // is scaled by 2048 over the source size, and width is capped once more at the end.
        // Example: 1000x4000 with no target leaves width 1000, then caps height to 2048 and sets
        // width to (int)(2048/4000*1000) = 512.
        int[] result = new int[2];

        // 1-计算数值:目标宽高,若不指定,则使用原图大小
        int result1 = (targetWidth > 0) ? targetWidth : initWidth;
        int result2 = (targetHeight > 0) ? targetHeight : initHeight;

        // 2-若大于最大值,则按照比率重新计算
        final int RESIZE_MAX = 2048;
        if (result1 > RESIZE_MAX)
        {
            result2 = (int) (result2 * ((float) RESIZE_MAX / initWidth));
            result1 = RESIZE_MAX;
        }

        if (result2 > RESIZE_MAX)
        {
            result1 = (int) ((float) RESIZE_MAX / initHeight * result1);
            result2 = RESIZE_MAX;
        }

        if (result1 > RESIZE_MAX)
        {
            result1 = RESIZE_MAX;
        }

        result[0] = result1;
        result[1] = result2;

        return result;
    }
}
