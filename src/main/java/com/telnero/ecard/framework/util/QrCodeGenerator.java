/*
 * Encodes text as a QR code at the highest error-correction level, crops the result to the area
 * the symbol covers, and draws it as an opaque black-and-white bitmap. Because of the crop, the
 * bitmap is usually smaller than the requested size.
 */
package com.telnero.ecard.framework.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QrCodeGenerator {

    public static Bitmap createQrCode(String content,int size) throws WriterException {
        //图像数据转换，使用了矩阵转换
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // Level H lets the code still scan with up to about 30% of it damaged, at the cost of a
        // denser symbol.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

        // A one-module quiet zone is asked for, but the crop below removes most of the border
        // anyway.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix tempMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);

        // rec holds left, top, width and height of the smallest box that contains set modules.
        int[] rec = tempMatrix.getEnclosingRectangle();

        // The copy covers rec[2]+1 by rec[3]+1 cells starting at the box's top-left corner, so the
        // output size follows the symbol rather than the size argument.
        int borderWidth = rec[2] + 1;
        int borderHeight = rec[3] + 1;
        BitMatrix resizeMatrix = new BitMatrix(borderWidth,borderHeight);
        resizeMatrix.clear();
        for(int x = 0;x < borderWidth;x++){
            for(int y = 0;y < borderHeight;y++){
                if(tempMatrix.get(rec[0]+x,rec[1]+y)) {
                    resizeMatrix.set(x,y);
                }
            }
        }

        //下面这里按照二维码的算法，逐个生成二维码的图片，
        //两个for循环是图片横列扫描的结果
        int width = resizeMatrix.getWidth();
        int height = resizeMatrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if(resizeMatrix.get(x,y)){
                    // Set cells become opaque black and clear cells opaque white, in row-major
                    // order to match setPixels with stride width.
                    pixels[y*width+x] = 0xff000000;
                } else {
                    pixels[y*width+x] = 0xffffffff;
                }
            }
        }

        //生成二维码图片的格式，使用ARGB_8888
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;

    }
}
