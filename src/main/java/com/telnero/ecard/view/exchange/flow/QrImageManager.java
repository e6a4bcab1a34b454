/*
 * Renders a card's QR code and writes it as a JPEG, recording in private SharedPreferences the
 * directory where it was written. saveQrImage picks a base directory, creates
 * base/template/QrImage/, and deletes any old qrId.jpg. It then renders the code through
 * createQrBitmap, writes the file and stores the directory under qrId. createQrBitmap encodes an
 * exchange-page URL that carries qrId, name, company and a fixed qmodule value. The preference is
 * written only when qrId has no entry yet, so a later save under another template keeps the first
 * directory on record.
 */
package com.telnero.ecard.view.exchange.flow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.google.zxing.WriterException;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.QrCodeGenerator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class QrImageManager {

    //根据qrId，name，company等数据生成二维码jpg图片，
    //图片存放在“外部存储目录/currentTemplate/QrImage/qrId.jpg”
    //生成二维码图片时判断，如果存在就删掉，不存在就直接生成一张图片
    public static void saveQrImage(Context context,String qrId,
                               String name,String company,String currentTemplate) {
        String sdcardDir;
        // getExternalFilesDir returns null when external storage is not available, and
        // TextUtils.isEmpty below also covers that null, which triggers the fallback to shared
        // external storage.
        File filesDir1 = context.getExternalFilesDir(null);
        if (filesDir1 != null) {
            sdcardDir = filesDir1.getAbsolutePath();
        } else {
            sdcardDir = null;
        }
        if (TextUtils.isEmpty(sdcardDir)) {
            sdcardDir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        }
        // For example, base "/base", template "blue" and qrId "42" give directory
        // "/base/blue/QrImage/" and file "/base/blue/QrImage/42.jpg".
        sdcardDir += "/" + currentTemplate + "/QrImage" + "/";

        File file = new File(sdcardDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        String sdcardFilePath = sdcardDir + qrId + ".jpg";
        File file2 = new File(sdcardFilePath);
        if (file2.exists())
            file2.delete();

        Bitmap qrBitmap = createQrBitmap(context,qrId,
                name,company,currentTemplate);
        BitmapUtil.saveBitmapAs(qrBitmap, sdcardFilePath, "jpg");

        // Only the directory is stored, not the file path, so a reader must append qrId plus
        // ".jpg" itself.
        saveQrImagePath(context, sdcardDir, qrId);//用qrId当作key保存图片目录
    }

    public static Bitmap createQrBitmap(Context context,String qrId,String name, String company, String currentTemplate) {
        // Stays null if encoding throws WriterException, and that null is what the caller
        // receives.
        Bitmap qrBitmap = null;

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("q", qrId);
            params.put("name", name);
            params.put("company", company);
            params.put("qmodule", "qrscan");

            StringBuilder url = new StringBuilder(ApiEndpoints.idExchangePageUrl); // the page whose codes QRScanActivity takes as a card
            url.append('?');
            // HashMap gives no fixed order, so the parameter order in the URL may vary. Values are
            // percent-encoded before they are appended.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                url.append(entry.getKey())
                        .append('=')
                        .append(Uri.encode(entry.getValue()))
                        .append('&');
            }
            // Drops the trailing '&' left by the loop; four entries are always put, so at least
            // one '&' is present to remove.
            url.deleteCharAt(url.length() - 1);

            String jsonStr = url.toString();
            Logger.debug("CX-QRImageManagerLocal", "makeJsonString: content=" + jsonStr);

            // The side length is 150 dp converted to pixels, so at a density of 3 the bitmap is
            // 450 px square.
            qrBitmap = QrCodeGenerator.createQrCode(jsonStr,
                (int) DimenUtil.dpToPx(context, 150.0f));
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return qrBitmap;
    }

    //保存图片路径到share preference
    public static boolean saveQrImagePath(Context context,String path,String str_index) {

        //如果已经存在了，就不要新增了
        if (getQrImagePath(context,str_index) != null)
            return false;

        // The same preferences name is used by getQrImagePath; both must match or lookups will
        // miss.
        String preferencesName = "qr_image_path";
        SharedPreferences preferences = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE);

        // A null or empty path writes nothing and returns false, just like the already-present
        // case above.
        if (path != null && path.length() != 0) {
            preferences.getAll();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(str_index, path);
            // commit writes synchronously; its result is not checked, so true means a write was
            // attempted.
            editor.commit();
            return true;
        }

        return false;
    }

    //读取图片路径，传入的是保存时用作key的qrId
    public static String getQrImagePath(Context context,String queryStr) {

        String preferencesName = "qr_image_path";
        SharedPreferences preferences = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE);

        String qrImagePath = null;
        // The value is cast to String, so a non-String value stored under this key would throw
        // ClassCastException.
        Map<String,?> map = preferences.getAll();
        qrImagePath = (String)map.get(queryStr);

        if (!map.isEmpty()) {
            qrImagePath = (String)map.get(queryStr);
        }

        // Null when no entry exists for queryStr.
        return qrImagePath;
    }

}
