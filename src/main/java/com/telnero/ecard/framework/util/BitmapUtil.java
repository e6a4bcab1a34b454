/*
 * Loads, resizes, encodes and saves Android bitmaps, and renders Code 128 barcodes for card
 * numbers. Decoding runs in two passes: a bounds-only pass fills in the image size, then a sample
 * factor from calculateInSampleSize or calculateSampleSize keeps the second, real decode small.
 * File helpers chain these steps; for example compressImageFileTo goes through loadScaledBitmap,
 * then scaleToFit, then an optional rotation and a JPEG write. Static state is shared by all
 * callers: decodeWidth and decodeHeight set the pixel budget of decodeByteArray, and lastSavedPath
 * is what the static callback receives.
 */
package com.telnero.ecard.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.telnero.ecard.model.bean.FunctionCardBean;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    /**
     * Default bounds for compressImageFile; they are public and mutable, so a change affects every
     * later call.
     */
    public static int maxWidth = 1280;

    public static int maxHeight = 720;

    /**
     * Together with decodeHeight this sets the pixel budget decodeWidth * decodeHeight for
     * decodeByteArray (128 * 128 = 16384 by default); setSize and resetSize change both.
     */
    private static int decodeWidth = 128;

    private static int decodeHeight = 128;

    /**
     * The single listener told by notifyCallback, shared by every caller of this class.
     */
    private static BitmapUtil.PathCallback callback;

    /**
     * Set by saveBitmapFormat before each write attempt, so it holds the path of the latest
     * attempt even when that attempt failed.
     */
    private static String lastSavedPath;


    /**
     * 按比例缩放原图片，缩放比例接近1时返回原图
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
        // Example: a 2000x1000 source fit into 1280x720 gives wRatio 0.64 and hRatio 0.72. The
        // smaller ratio wins, so the result is 1280x640 and always lies inside the box. On null or
        // non-positive input it logs and returns null.
        Bitmap result = null;

        if (bitmap != null) {
            if (width > 0 && height > 0) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                float ratio = 0;

                float wRatio = (float)width / w;
                float hRatio = (float)height /h;

                ratio = wRatio < hRatio ? wRatio : hRatio;

                // Compound assignment truncates the float product back to int, so fractional
                // pixels are dropped.
                w *= ratio;
                h *= ratio;

                // Only ratios strictly between 0.95 and 1.05 skip the copy and return the same
                // instance. A caller must not recycle the result separately from the source in
                // that case.
                if (!(ratio > 0.95f && ratio < 1.05f)) {
                    result = Bitmap.createScaledBitmap(bitmap, w, h, false);
                } else {
                    result = bitmap;
                }
            } else {
                Logger.error("BitmapUtil", "指定长和宽不能小于等于0");
            }
        } else {
            Logger.error("BitmapUtil", "指定参数bitmap不能为空");
        }

        return result;
    }

    /**
     * Stretches to exactly width x height without keeping the aspect ratio, and does no filtering;
     * it returns null on bad input.
     */
    public static Bitmap scaleBitmapExact(Bitmap bitmap, int width, int height) {
        Bitmap result = null;

        if (bitmap != null) {
            if (width > 0 && height > 0) {
                result = Bitmap.createScaledBitmap(bitmap, width, height, false);
            } else {
                Logger.error("BitmapUtil", "指定长和宽不能小于等于0");
            }
        } else {
            Logger.error("BitmapUtil", "指定参数bitmap不能为空");
        }

        return result;
    }

    /**
     * Uses the larger side for both fields, so the budget becomes a square. For example,
     * setSize(300, 500) gives 500 * 500 = 250000 pixels for every later decodeByteArray call,
     * until resetSize runs.
     */
    public static void setSize(int width, int height) {
        int size = width;
        if (height > width)
            size = height;
        decodeWidth = size;
        decodeHeight = size;
    }

    public static void resetSize() {
        decodeWidth = 128;
        decodeHeight = 128;
    }

    /**
     * The lower bound is the factor needed to fit the pixel budget, and the upper bound is the
     * factor that keeps the shorter side at minSideLength. With minSideLength -1, as
     * decodeByteArray passes, a 4000x3000 image and a 16384 budget give ceil(sqrt(12000000 /
     * 16384)) = 28.
     */
    private static int computeInitialSampleSize (BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = (double) options.outWidth;
        double h = (double) options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        if (upperBound < lowerBound) {
            return lowerBound;
        } else {
            if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
                return 1;
            } else if (minSideLength == -1) {
                return lowerBound;
            } else {
                return upperBound;
            }
        }
    }

    public static Bitmap decodeByteArray(byte[] data) {
        Bitmap bitmap = null;

        if (data != null) {

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bounds-only pass allocates no pixels; it only fills outWidth and outHeight,
                // which calculateSampleSize reads.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Passing -1 means only the pixel budget limits the sample factor. The field
                // values at call time decide the budget, so a pending setSize call changes the
                // result here.
                options.inSampleSize = calculateSampleSize (options, -1, decodeWidth * decodeHeight);
                options.inJustDecodeBounds = false;

                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (Exception e) {

                // Any decode failure ends here and the method returns null; a null array also
                // returns null.
                e.printStackTrace();
            }

        }

        return bitmap;
    }

    /**
     * Decodes with sampling, then scales so the larger of the two overshoot ratios fits the box.
     * For example, 2000x1500 into 1000x1000 gives ratios 2 and 1.5, so it divides by 2 and returns
     * 1000x750. A smaller image such as 500x400 gives scale 0.5 and is enlarged to 1000x800.
     */
    public static Bitmap getForShowBitmap(String path, int width, int height) {

        Bitmap result = null;

        if (width > 0 && height > 0) {
            Bitmap tmp = BitmapUtil.decodeSampledFile(path, width, height);
            if (null != tmp) {

                if (tmp.getWidth() > 0 && tmp.getHeight() > 0) {

                    float scaleWidth = tmp.getWidth() * 1f / width;
                    float scaleHeight = tmp.getHeight() * 1f / height;

                    float scale = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
                    Logger.debug("BitmapUtil", "getForShowBitmap - scaleX : " + scaleWidth + ", scaleY : " + scaleHeight + ", scale : " + scale);

                    // Only an exact match returns the decoded bitmap itself; every other case gets
                    // a filtered copy.
                    if (1f == scale) {
                        tmp.getWidth();
                        tmp.getHeight();
                        result = tmp;
                    } else {

                        int rw = (int) (tmp.getWidth() / scale);
                        int rh = (int) (tmp.getHeight() / scale);
                        Logger.debug("BitmapUtil", "getForShowBitmap - tmpW : " + tmp.getWidth() + ", tmpH : " + tmp.getHeight() + ", rw : " + rw + ", rh : " + rh);
                        result = Bitmap.createScaledBitmap(tmp, rw, rh, true);
                    }

                } else {
                    Logger.warning("BitmapUtil", "getForShowBitmap - illegal bitmap size - width : " + tmp.getWidth() + ", height : " + tmp.getHeight());
                }
            }
        } else {
            Logger.warning("BitmapUtil", "getForShowBitmap - illegal parameters - width : " + width + ", height : " + height);
        }

        return result;
    }

    /**
     * 从文件路径下创建指定大小位图
     *
     * @param path   文件路径
     * @param width  指定宽度
     * @param height 指定高度
     */
    public static Bitmap decodeSampledFile(String path, int width, int height) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only reads the dimensions, which the sample-size
        // step below needs.
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, width, height);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Forces an exact 1200x700 measure and layout whatever the view's own size, then draws it into
     * a new ARGB_8888 bitmap of that size.
     */
    public static Bitmap captureView(Context context, View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),

                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // Drawn into a bitmap of its own: a drawing cache larger than the screen is not built.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        return bitmap;
    }


    public static Bitmap generateBarCode(Context context, FunctionCardBean item, int w, int h) {
        Bitmap barCode = null;

        Logger.info("BitmapUtil", "generateBarCode: id " + item.getCardno());

        // A blank or whitespace-only card number, or a null context, returns null; the barcode is
        // drawn without its text line.
        if (null != context && null != item.getCardno() && item.getCardno().trim().length() > 0) {
            barCode = BitmapUtil.generateCode128(context, item.getCardno(), w, h, false);
        }

        return barCode;
    }

    public static byte[] toPngBytes (Bitmap bitmap, boolean recycle) {
        byte[] bytes = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            if (recycle) {
                bitmap.recycle();
            }
            // The bytes are already in the buffer, so recycling the bitmap above does not affect
            // them.
            bytes = bos.toByteArray();
            try {
                bos.close();
            } catch (Exception e) {
                Logger.error("xxx", e.toString());
            }
        }
        return bytes;
    }

    /**
     * 将图片按比例缩小，直到PNG数据不超过指定大小（KB）
     */
    public static Bitmap compressToSize (Bitmap image, double size) {
        Bitmap result = null;
        if (image != null && !image.isRecycled()) {
            byte[] datas = toPngBytes(image, false);
            // Integer division truncates to whole kilobytes before the comparison, so 1500 bytes
            // counts as 1.
            double current = datas.length / 1024;

            result = image;
            while (current > size) {
                // PNG size grows roughly with area, so each side is divided by the square root of
                // the overshoot. For example, 400 KB against a 100 KB target gives sqrt(4) = 2,
                // which halves both sides. The loop repeats until the size is at or below the
                // target.
                double sqrl = Math.sqrt(current / size);
                result = scaleToSize(result, result.getWidth() / sqrl, result.getHeight() / sqrl);
                datas = toPngBytes(result, false);
                current = datas.length / 1024;
            }
        }
        return result;
    }

    /**
     * Despite the parameter names, the result is stretched to exactly maxWidth x maxHeight,
     * because each axis gets its own scale, with filtering. It returns null for a recycled or null
     * image or for non-positive sizes.
     */
    public static Bitmap scaleToSize (Bitmap image, double maxWidth, double maxHeight) {
        Bitmap bitmap = null;
        if (image != null && !image.isRecycled()) {
            if (maxWidth > 0 && maxHeight > 0) {
                int width = image.getWidth();
                int height = image.getHeight();
                Matrix matrix = new Matrix();
                float scaleWidth = ((float) maxWidth / width);
                float scaleHeight = ((float) maxHeight / height);
                matrix.postScale(scaleWidth, scaleHeight);
                bitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
            }
        }
        return bitmap;
    }

    public static boolean savePng (Bitmap bitmap, String path, int quality) {
        return saveBitmapFormat(bitmap, path, quality, Bitmap.CompressFormat.PNG);
    }

    /**
     * Always uses JPEG quality 80. On a failed write with non-null arguments, the static callback
     * receives lastSavedPath, which by then equals this path.
     */
    public static boolean saveJpeg (Bitmap bitmap, String path) {
        boolean saved = saveBitmapFormat(bitmap, path, 80, Bitmap.CompressFormat.JPEG);
        if (!saved && bitmap != null && path != null) {
            notifyCallback(callback);
        }
        return saved;
    }

    public static boolean saveBitmapFormat (Bitmap b, String path, int quality, Bitmap.CompressFormat format) {

        boolean save = false;

        if (b != null && path != null) {
            // Recorded before the write, so saveJpeg can report the path even when the write
            // fails.
            lastSavedPath = path;
            File file = new File(path);

            // Any existing file is removed first, so a failed write leaves no old image behind.
            if (file.exists()) {// delete old.
                Logger.error("BitmapUtils", "图片已存在，需要删除...");
                Logger.error("BitmapUtils---图片路径", "--" + path);
                file.delete();
            }

            BufferedOutputStream os = null;

            try {
                os = new BufferedOutputStream(new FileOutputStream(file));
                boolean written = b.compress(format, quality, os);
                os.flush();
                os.close();
                // This is reached only when compress, flush and close all finish without an
                // IOException, and it reports whether compress wrote the image.
                save = written;
            } catch (FileNotFoundException ex) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; both paths return false.
                ex.printStackTrace();
            } catch (IOException exx) {
                exx.printStackTrace();
            }
        }

        return save;
    }

	/**
	 * Fixed quality 80; format must be "jpg" or "png".
	 */
	public static void saveBitmapAs(Bitmap b, String path, String format) {
        saveBitmapWithFormat(b, path, format, 80);
	}

    private static void saveBitmapWithFormat(Bitmap b, String path, String format, int quality) {

        if (b != null && !TextUtils.isEmpty(path) && !TextUtils.isEmpty(format)) {

            //创建保存路径
            String pr = path.substring(0, path.lastIndexOf(File.separator));

            // The directory is everything before the last separator. It is created when it is
            // missing or when a non-directory sits at that name.
            File parent = new File(pr);
            if (!parent.exists() || (parent.exists() && !parent.isDirectory())) {
                parent.mkdirs();
            }

            File child = new File(path);
            if (child.exists()) {
                child.delete();
            }

            try {
                child.createNewFile();
                FileOutputStream fos = new FileOutputStream(child);
                // Any format other than "jpg" or "png" writes nothing and leaves the newly created
                // file empty. PNG also ignores quality.
                if ("jpg".equals(format)) {

                    b.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                } else if ("png".equals(format)) {

                    b.compress(Bitmap.CompressFormat.PNG, quality, fos);
                }
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存图片（根据图片大小自动处理质量/压缩比）
     *
     * @param bitmap 图片
     * @param path   保存路径
     */
    public static void saveBitmapAuto (Bitmap bitmap, String path) {
        int quality = 100;
        int radio = 1;
        if (bitmap != null) {
            int area = bitmap.getWidth() * bitmap.getHeight();

            int target = 480 * 480 * 100;

            // The target is 480 * 480 * 100 = 23040000. A 640x480 image (307200 pixels) gets 75. A
            // 1920x1080 image gets 11, which the clamp raises to 50.
            quality = target / area;

            if (quality > 100)
                quality = 100;
            if (quality < 50)
                quality = 50;

            // Only images above 480 * 480 pixels whose longer side exceeds 640 are shrunk, and
            // only by a whole-number divisor. For example, a longer side of 1920 gives 3, so
            // 1920x1080 is saved at 640x360. A null bitmap keeps radio 1 and is rejected in
            // saveCompressed.
            if (480 * 480 < area) {
                int side = Math.max(bitmap.getWidth(), bitmap.getHeight());

                if (side > 640) {
                    radio = side / 640;
                }
            }
        }
        saveCompressed(bitmap, radio, path, quality);
    }

    /**
     * It checks the divisor, then the bitmap, then the path, then the quality, and logs the first
     * one that fails. Output is always PNG.
     */
    private static void saveCompressed(Bitmap bitmap, int radio, String path, int quality) {
        if (radio > 0) {

            if (bitmap == null) {
                Logger.error("BitmapUtil", "bitmap 不能为空");
            } else {

                if (TextUtils.isEmpty(path)) {

                    Logger.error("BitmapUtil", "path 不能为空");
                } else {

                    if (quality > 0 && quality <= 100) {

                        Bitmap scaled = null;

                        // A copy is made unless radio is 1 and quality is 100. With radio 1 and a
                        // lower quality, the copy keeps the same size.
                        if (!(1 == radio && 100 == quality)) {
                            scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / radio, bitmap.getHeight() / radio, false);
                        } else {
                            scaled = bitmap;
                        }

                        saveBitmapWithFormat(scaled, path, "png", quality);

                    } else {

                        Logger.error("BitmapUtil", "quality 取值范围在1~100");
                    }
                }
            }
        } else {
            Logger.error("BitmapUtil", "radio 不能小于等于0");
        }
    }

    /**
     * Uses the shared maxWidth and maxHeight fields, which are 1280x720 unless changed.
     */
    public static void compressImageFile(String srcFilePath, String targetFilePath) {
        compressImageFileTo(srcFilePath, targetFilePath, maxWidth, maxHeight);
    }

    public static void compressImageFileTo(String srcFilePath, String targetFilePath, int maxWidth, int maxHeight) {
        if (TextUtils.isEmpty(srcFilePath) || TextUtils.isEmpty(targetFilePath)) {
            Logger.error("BitmapUtil", "输入路径不能为空");
        } else {

            File srcFile = new File(srcFilePath);
            if (!srcFile.exists() || srcFile.isDirectory()) {
                Logger.error("BitmapUtil", srcFilePath + " 文件不存在 ");
            } else {
                //创建压缩文件路径
                String pr = targetFilePath.substring(0, targetFilePath.lastIndexOf(File.separator));
                File parent = new File(pr);
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                //创建压缩文件
                File targetFile = new File(targetFilePath);
                // The target is deleted and created empty before decoding, so if the source can't
                // be decoded an empty target file remains.
                if (targetFile.exists() && !targetFile.isDirectory()) {
                    targetFile.delete();
                }
                try {
                    targetFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //执行压缩
                Bitmap compressed = loadScaledBitmap(srcFilePath, maxWidth, maxHeight);
                if (compressed == null) {
                    Logger.error("BitmapUtil", "图片文件无法打开");
                } else {
                    //进行图片旋转
                    int degree = ImageUtil.readPictureDegree(srcFilePath);
                    // The angle from ImageUtil.readPictureDegree is applied to the decoded copy.
                    // The unrotated bitmap is recycled only after the rotated one replaces it.
                    if (degree != 0) {
                        Bitmap tmp = ImageUtil.rotateBitmap(degree, compressed);
                        compressed.recycle();
                        compressed = tmp;
                    }
                    try {
                        FileOutputStream fos = new FileOutputStream(targetFile);
                        // The result is always written as JPEG at quality 80, whatever the source
                        // format.
                        compressed.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Samples the decode down to at least the requested size, then fits it inside width x height
     * with the aspect ratio kept. A decode failure passes null on, and scaleToFit logs it and
     * returns null.
     */
    public static Bitmap loadScaledBitmap(String srcFilePath, int width, int height) {
        Bitmap scaled = null;

        if (!TextUtils.isEmpty(srcFilePath) && width > 0 && height > 0) {

            File srcFile = new File(srcFilePath);
            if (!srcFile.exists() || srcFile.isDirectory()) {
                Logger.error("BitmapUtil", "Path 文件不存在");
            } else {

                Bitmap tmp = decodeSampledFileSync(srcFilePath, width, height);
                scaled = scaleToFit(tmp, width, height);
            }
        } else {
            Logger.error("BitmapUtil", "参数错误!");
        }

        return scaled;
    }

    /**
     * Same sampling as loadScaledBitmap, but the result is stretched to exactly width x height.
     */
    public static Bitmap loadScaledBitmapExact(String srcFilePath, int width, int height) {
        Bitmap scaled = null;

        if (!TextUtils.isEmpty(srcFilePath) && width > 0 && height > 0) {

            File srcFile = new File(srcFilePath);
            if (!srcFile.exists() || srcFile.isDirectory()) {
                Logger.error("BitmapUtil", "Path 文件不存在");
            } else {

                Bitmap tmp = decodeSampledFileSync(srcFilePath, width, height);
                scaled = scaleBitmapExact(tmp, width, height);
            }
        } else {
            Logger.error("BitmapUtil", "参数错误!");
        }

        return scaled;
    }

    public static Bitmap generateCode128(Context context, String content, int width, int height, boolean withText) {
        Bitmap mainBitmap = encodeBarcode(content, BarcodeFormat.CODE_128, width, height);
        Bitmap result = mainBitmap;
        if (withText) {
            // The text bitmap is 40 pixels wider than the requested barcode width and is placed at
            // (0, height), directly below a barcode of the requested height.
            Bitmap textBitmap = generateTextBitmap(context, content, width + 40, height, false);
            result = mergeBitmaps(mainBitmap, textBitmap, new PointF(0, height));
        }
        return result;
    }

    /**
     * White text is centred horizontally. Because setWidth and setHeight fix the size, the
     * unspecified measure below still yields width x height.
     */
    protected static Bitmap generateTextBitmap(Context context, String content, int width, int height, boolean permenant) {
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        textView.setText(content);
        textView.setHeight(height);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setWidth(width);
        textView.setDrawingCacheEnabled(true);
        textView.setTextColor(Color.WHITE);

        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        textView.measure(w, h);
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());

        textView.buildDrawingCache();

        // The returned bitmap is the view's own drawing cache, not a separate copy.
        Bitmap bitmap = textView.getDrawingCache();

        return bitmap;
    }

    /**
     * The canvas width is the sum of both widths plus 20, and the height is the sum of both
     * heights. The top bitmap is drawn 20 pixels in from the left. Any null argument returns null,
     * so a failed barcode encode also yields null here.
     */
    protected static Bitmap mergeBitmaps(Bitmap topBitmap, Bitmap bottomBitmap, PointF bottomPos) {

        Bitmap bitmap = null;
        if (topBitmap != null && bottomBitmap != null && bottomPos != null) {

            final int offset = 20;
            bitmap = Bitmap.createBitmap(topBitmap.getWidth() + bottomBitmap.getWidth() + offset, topBitmap.getHeight() + bottomBitmap.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);

            canvas.drawBitmap(topBitmap, offset, 0, null);
            canvas.drawBitmap(bottomBitmap, bottomPos.x, bottomPos.y, null);

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        }

        return bitmap;
    }

    /**
     * 编码条码
     *
     * @param content  条码内容
     * @param format   枚举类型
     * @param qrWidth  宽度 像素
     * @param qrHeight 高度 像素
     */
    protected static Bitmap encodeBarcode(String content, BarcodeFormat format, int qrWidth, int qrHeight) {

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix bm = null;

        try {
            // A null hints map leaves the writer's defaults. The returned matrix can differ from
            // the requested size, so w and h below come from the matrix.
            bm = multiFormatWriter.encode(content, format, qrWidth, qrHeight, null);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        int w = bm.getWidth();
        int h = bm.getHeight();
        int[] pixels = new int[w * h];

        // 逐个像素生成条码图片，黑色为图案色，其余透明
        for (int y = 0; y < h; y++) {

            int offset = y * w;
            for (int x = 0; x < w; x++) {

                // Pixels are row-major, with index y * w + x. Set modules become opaque black and
                // the rest become 0, which is fully transparent.
                pixels[offset + x] = bm.get(x, y) ? Color.BLACK : 0;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        return bitmap;
    }

    public static Bitmap decodeFromPath(String filePath) {
        // Reads the whole file into memory through FileUtils.readBytes, then decodes within the
        // decodeWidth * decodeHeight pixel budget. An empty path returns null.
        return TextUtils.isEmpty(filePath) ? null : BitmapUtil.decodeByteArray(FileUtils.readBytes(filePath));
    }

    public static Bitmap decodeFile(String path) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(path)) {
            Logger.error("BitmapUtil", "文件不存在");
        } else {
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inPreferredConfig =  Bitmap.Config.RGB_565;
            // Decodes at full size, with no sampling.
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                Logger.error("BitmapUtil", "读取文件失败");
            }
        }
        return bitmap;
    }

    /**
     * Synchronized on the class, so concurrent calls decode one at a time. RGB_565 uses 2 bytes
     * per pixel and has no alpha.
     */
    public static synchronized Bitmap decodeSampledFileSync(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig =  Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeScaledFile(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig =  Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(path, options);
        // The target is a fixed 480x800, so the sample factor keeps both decoded sides at or above
        // those values.
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Buffers the whole stream in 4 KB reads until end of stream, then decodes within the shared
     * pixel budget. The stream is not closed here, and read errors return null.
     */
    public static Bitmap decodeStream(InputStream is) {
        Bitmap bitmap = null;
        if (null != is) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
                byte[] data = bos.toByteArray();
                bitmap = decodeByteArray(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static int calculateSampleSize(BitmapFactory.Options options, int maxSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, maxSideLength, maxNumOfPixels);
        int roundedSize;
        // Factors up to 8 round up to the next power of two, so 5 becomes 8. Larger factors round
        // up to a multiple of 8, so 28 becomes (28 + 7) / 8 * 8 = 32.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * Returns 1 if the image already fits. Otherwise it doubles while both halved sides, divided
     * by the factor, still exceed the request.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Example: a 4000x3000 image with a 1280x720 request gives halves of 2000 and 1500. At
            // factor 1 both exceed the request, so the factor becomes 2. At factor 2, 1000 is not
            // above 1280, so it stops at 2 and decodes 2000x1500.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static void notifyCallback(BitmapUtil.PathCallback callback) {
        // 通知的是静态回调，参数不参与
        if (BitmapUtil.callback != null) {
            BitmapUtil.callback.onComplete(lastSavedPath);
        }
    }

    /**
     * Receives the path of the latest save attempt.
     */
    public interface PathCallback {
        void onComplete(String path);
    }
}
