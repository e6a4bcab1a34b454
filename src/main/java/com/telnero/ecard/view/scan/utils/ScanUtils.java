/*
 * Holds static helpers for the card scanner. Scan language, flash mode and LED mode are kept in
 * SharedPreferences files named after the logged-in account's id, so each account keeps its own
 * settings. decodeQrFromFile loads an image in two passes: it first reads only the bounds, then
 * decodes a downsampled bitmap using calculateInSampleSize, and hands that bitmap to the ZXing QR
 * reader. convertToGb2312 re-decodes text whose characters all fit ISO-8859-1.
 */
package com.telnero.ecard.view.scan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.login.LoginModel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Map;

public class ScanUtils {

    /**
     * Target width and height, in pixels, used when choosing the sample size for QR decoding from
     * a file.
     */
    private static int maxDecodeSize = 256;

    public static int getLanguage(Context context){
        SharedPreferences sp = context.getSharedPreferences(LoginModel.getAccountInfo(context).getAccountId() + "_cardScan_lan", Context.MODE_PRIVATE);
        Map<String, Integer> map = (Map<String, Integer>) sp.getAll();
        // Gives 0 when the preferences file holds no entries; otherwise it returns the stored
        // "lan" value.
        return map.isEmpty() ? 0 : map.get("lan");
    }

    /**
     * This method use to calculate the sample size of the bitmap
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Doubles the sample size while both halved sides would still exceed the target, so the
        // decoded image stays at least the requested size. For example, 1000x800 with a target of
        // 256: the halves are 500 and 400, which gives 2, and 250 is not above 256, so the result
        // is 2.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * decode QR or bar code from an image
     * @param picturePath
     */
    public static Result decodeQrFromFile(String picturePath) {
        // local vars
        Result result = null;

        if (!TextUtils.isEmpty(picturePath)) {
            // set the charset
            Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

            // set the bitmap factory options
            BitmapFactory.Options op = new BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight, without allocating pixels.
            op.inJustDecodeBounds = true;

            // get the bitmap
            BitmapFactory.decodeFile(picturePath, op);
            op.inJustDecodeBounds = false;
            op.inSampleSize = calculateInSampleSize(op, maxDecodeSize, maxDecodeSize);
            Bitmap scanBitmap = BitmapFactory.decodeFile(picturePath, op);

            // The bitmap is null when the file can't be decoded as an image.
            if (scanBitmap != null) {
                // get the bitmap to progress
                BitmapLuminanceSource source = new BitmapLuminanceSource(scanBitmap);
                BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));

                // decode
                QRCodeReader reader = new QRCodeReader();
                try {
                    // A successful decode returns here; each of the three caught exceptions falls
                    // through and the method returns null.
                    return reader.decode(bitmap1, hints);
                } catch (NotFoundException e) {
                    e.printStackTrace();
                } catch (ChecksumException e) {
                    e.printStackTrace();
                } catch (FormatException e) {
                    e.printStackTrace();
                }
            }

            // Reached only when no result was returned, either because the bitmap is null or
            // because decoding failed.
            Logger.debug("Utils", "scanBitmap is " + scanBitmap);
        }

        return result;
    }

    /**
     * This method use to store the flash mode
     * @param flashMode
     * @param context
     */
    public static void saveFlashMode(String flashMode, Context context) {
        SharedPreferences sp = context.getSharedPreferences(LoginModel.getAccountInfo(context).getAccountId() + "_cardScan_light", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("FlashMode", flashMode);
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * This method use to get flash mode
     * @param context
     * @return
     */
    public static String getFlashMode(Context context){
        SharedPreferences sp = context.getSharedPreferences(LoginModel.getAccountInfo(context).getAccountId() + "_cardScan_light", Context.MODE_PRIVATE);
        Map<String, String> map = (Map<String, String>) sp.getAll();
        // Falls back to "off" when nothing has been saved for this account.
        return map.isEmpty() ? "off" : map.get("FlashMode");
    }

    public static String convertToGb2312(String strr){
        try {
            // Text that fits ISO-8859-1 is reinterpreted as GB2312.
            if(Charset.forName("ISO-8859-1").newEncoder().canEncode(strr)){
                strr = new String(strr.getBytes("ISO-8859-1"), "GB2312");
                Logger.info("1234      ISO8859-1", strr);
            }else{
                Logger.info("1234      stringExtra", strr);
            }
        } catch (UnsupportedEncodingException e) {
                // If either charset is unavailable, the method returns an empty string instead of
                // the input.
                strr = "";
                e.printStackTrace();
        }
        return strr;
    }


    public static void saveLedMode(String ledMode, Context context) {
        // Uses a separate preferences file and key from the flash mode, with the same per-account
        // naming.
        SharedPreferences sp = context.getSharedPreferences(LoginModel.getAccountInfo(context).getAccountId() + "_led_light", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LedMode", ledMode);
        editor.commit();
    }

    public static String getLedMode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LoginModel.getAccountInfo(context).getAccountId() + "_led_light", Context.MODE_PRIVATE);
        Map<String, String> map = (Map<String, String>) sp.getAll();
        // Falls back to "off" when no LED mode has been stored.
        return map.isEmpty() ? "off" : map.get("LedMode");
    }

}
