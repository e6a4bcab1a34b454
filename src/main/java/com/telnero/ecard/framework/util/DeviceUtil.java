/*
 * Collects independent device and system helpers. They cover screen size, time parsing and
 * formatting, query-string building, opening settings or a store page, matching the device model,
 * permission probes for the SMS and calendar providers, a reversible character shift, and guessing
 * a media type from a path. hasCalendarAccess falls back on the private getCalendarId.
 * containsClientId reads the login provider at LoginDataReader.LOGIN_URI. Both permission probes
 * treat a SecurityException as no access.
 */
package com.telnero.ecard.framework.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.model.account.LoginDataReader;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class DeviceUtil {

    /**
     * Returns the default display width in pixels, read through the WindowManager of the
     * application context.
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * All-digit input is taken as epoch seconds, so "1500000000" gives 1500000000000. Other text
     * must be "yyyy-MM-dd HH:mm:ss" and is read as UTC. An empty or null string returns 0.
     */
    public static long parseTimeToMillis(String time) {
        long millis = 0;
        if (!TextUtils.isEmpty(time)) {
            if (TextUtils.isDigitsOnly(time)) {
                millis = Long.valueOf(time) * 1000;
            } else {
                String[] timeStrArray = time.split(" ");
                Time result = new Time("UTC");
                String[] date = timeStrArray[0].split("-");
                String[] timeInDay = timeStrArray[1].split(":");
                // Time.set takes seconds, minutes, hours, day, month and year in that order, and
                // its months are zero-based, hence the minus one.
                result.set(Integer.valueOf(timeInDay[2]), Integer.valueOf(timeInDay[1]),
                        Integer.valueOf(timeInDay[0]), Integer.valueOf(date[2]),
                        Integer.valueOf(date[1]) - 1, Integer.valueOf(date[0]));
                millis = result.toMillis(false);
            }
        }
        return millis;
    }

    public static int getScreenHeight(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static String generateUuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    public static String formatTimestamp(long millis) {
        Time time = new Time();
        time.set(millis);
        // The instant is set in the default zone and then switched to UTC, so the output shows the
        // UTC wall-clock time of those millis.
        time.switchTimezone("UTC");
        return time.format("%Y-%m-%d %H:%M:%S");
    }

    /**
     * Chooses a separator before appending: "?" when origin has none, or "&" when it has a query
     * not already ending in "?" or "&". For example, "a?x=1" with {y: "b c"} gives
     * "a?x=1&y=b%20c". Keys are appended as given, and pairs follow the map's iteration order.
     */
    public static String appendQuery(String origin, Map<String, String> params) {
        StringBuffer sbUrl = new StringBuffer();
        sbUrl.append(origin);
        if (sbUrl.indexOf("?", 0) < 0 && params != null && params.size() > 0) {
            sbUrl.append("?");
        } else if (params != null && params.size() > 0 && !origin.endsWith("?") && !origin.endsWith("&")) {
            sbUrl.append("&");
        }
        if (params != null && params.size() > 0) {
            Iterator<Map.Entry<String, String>> entries = params.entrySet().iterator();
            int count = 0;
            while (entries.hasNext()) {
                count++;
                Map.Entry<String, String> entry = entries.next();
                String k = entry.getKey();
                String v = entry.getValue();
                sbUrl.append(k).append("=").append(Uri.encode(v));
                // count tracks the position in the map, so no ampersand follows the last pair.
                if (!(count == params.size())) {
                    sbUrl.append("&");
                }
            }
        }
        return sbUrl.toString();
    }


    public static void openSettings(Activity activity) {
        Intent i = new Intent(Settings.ACTION_SETTINGS);
        // 101 is the request code the calling activity receives back in onActivityResult.
        activity.startActivityForResult(i, 101);
    }

    /**
     * 打开应用市场的详情页
     */
    public static void openMarket(Activity activity, String appPackage, String marketPackage) {
        // Does nothing when appPackage is empty. A non-empty marketPackage limits the intent to
        // that store app, and any failure, such as no app handling market URIs, is only printed.
        try {
            if (!TextUtils.isEmpty(appPackage)) {
                Uri uri = Uri.parse("market://details?id=" + appPackage);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (!TextUtils.isEmpty(marketPackage)) {
                    intent.setPackage(marketPackage);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Build.MODEL is read once, when the class loads.
     */
    private static String deviceModel = Build.MODEL;
    private static final String[] huaweiModels = {
            "VIE-AL10",
            "HUAWEI TAG-TL00",
            "HUAWEI RIO-AL00",
            "HUAWEI TIT-TL00",
            "HUAWEI TIT-AL00",
    };

    /**
     * huawei device
     */
    public static boolean isHuaweiDevice() {
        boolean mHuaWei = false;
        Logger.error("===", "mHuaWei: " + deviceModel);
        for (int i = 0; i < huaweiModels.length; i++) {
            Logger.error("===", "mHuaWeiModel[i]: " + huaweiModels[i]);
            // An exact, case-sensitive match of the whole model name against the fixed list.
            if (huaweiModels[i].equals(deviceModel)) {
                mHuaWei = true;
                break;
            }
        }
        return mHuaWei;
    }

    public static boolean containsClientId(String mClientId) {
        boolean contains = false;
        final Uri LOGIN_URI = LoginDataReader.LOGIN_URI;
        final Context context = BaseApplication.getAppContext();
        ContentResolver contentResolver = context.getContentResolver();
        // Scans every row for a non-empty ClientID equal to the argument; a null cursor gives
        // false.
        Cursor cursor = contentResolver.query(LOGIN_URI,
                null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String clientId = cursor.getString(cursor.getColumnIndex("ClientID"));
                if (!TextUtils.isEmpty(clientId)) {
                    if (clientId.equals(mClientId)) {
                        contains = true;
                        break;
                    }
                }
            }
            cursor.close();
        }
        return contains;
    }

    /**
     * 检查蓝牙
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBtAdapter != null && mBtAdapter.isEnabled();
    }


    public static boolean hasSmsAccess(Context context) {
        // Starts as true, so access is assumed unless a probe below fails.
        boolean has = true;
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursorAll = cr.query(Uri.parse("content://sms"), null, null, null, null);
            if (cursorAll == null || cursorAll.getCount() < 0) {
                Logger.error("====", "MSGToJson cursorAll = " + (cursorAll == null));
                //创建一条短信信息
                Uri inserted = null;
                String SMS_URI_ALL = "content://sms/";
                Uri uri = Uri.parse(SMS_URI_ALL);
                ContentValues cv = new ContentValues();
                final String address = "10086";
                cv.put("address", address);//发件人地址
                final int type = 1;
                cv.put("type", type);//type(1是收信箱，2是发信箱)
                final long time = System.currentTimeMillis();
                cv.put("date", time);//添加日期
                cv.put("body", "100");//短信body字段
                inserted = cr.insert(uri, cv);
                if (inserted == null) {
                    has = false;
                } else {
                    // The new row id is the last path segment of the returned URI. It is used to
                    // delete the test message again once a second query succeeds.
                    long id = Long.valueOf(inserted.getLastPathSegment());
                    Cursor cursorAll1 = cr.query(Uri.parse("content://sms"), null, null, null, null);
                    if (cursorAll1 == null || cursorAll1.getCount() < 0) {
                        Logger.error("====", "MSGToJson cursorAll1 = ");
                        has = false;
                    } else {
                        Logger.error("====", "MSGToJson cursorAll.getCount() = " + cursorAll1.getCount());
                        cursorAll1.close();
                        long mId = id;
                        Uri uris = Uri.parse("content://sms");
                        //返回值是影响的行数
                        int result = context.getContentResolver().delete(uris, "_id=?", new String[]{mId + ""});
                        Logger.debug("====", "delete:: " + result);
                        has = true;
                    }
                }


            } else {
                Logger.error("====", "MSGToJson cursorAll.getCount() = " + cursorAll.getCount());
                cursorAll.close();
            }
        } catch (SecurityException e) {
            has = false;
        }
        return has;
    }


    /**
     * 加密
     */
    public static String encodeString(String text) {
        // Shifts each character code up by 9, so "abc" becomes "jkl"; decodeString subtracts 9 to
        // reverse it. Null or empty input gives "".
        String encodeObject = "";
        if (TextUtils.isEmpty(text)) {
            encodeObject = "";
        } else {
            int length = text.length();
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = (char) (text.charAt(i) + 9);
            }
            encodeObject = new String(chars);
        }
        return encodeObject;
    }

    /**
     * 解密
     */
    public static String decodeString(String text) {
        String decodeText = "";
        if (TextUtils.isEmpty(text)) {
            decodeText = "";
        } else {
            int length = text.length();
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = (char) (text.charAt(i) - 9);
            }
            decodeText = new String(chars);
        }
        return decodeText;
    }

    public static String getLocalIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order. If none
            // is found or the enumeration throws, a fixed fallback string is returned.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "192.168.1.1";
    }

    public static boolean hasCalendarAccess(Context context) {
        boolean hasAccess = true;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uriEvent = Uri.parse("content://com.android.calendar/events");
            Cursor cursorEvent = contentResolver.query(uriEvent, null, null, null, null);
            // With no cursor or no events, the answer depends on whether any calendar row can be
            // read.
            if (cursorEvent == null || cursorEvent.getCount() <= 0) {
                Logger.error("====", "CalendarToJson cursorEvent = " + (cursorEvent == null));
                if (cursorEvent != null) {
                    cursorEvent.close();
                }
                int id = getCalendarId(context);
                Logger.error("====", "CalendarToJson id = " + id);
                // getCalendarId returns -1 when there are no calendars, so no events and no
                // calendars together count as no access.
                hasAccess = id > -1;
            } else {
                Logger.error("====", "CalendarToJson cursorEvent.getCount() = " + cursorEvent.getCount());
                cursorEvent.close();
            }
        } catch (SecurityException e) {
            hasAccess = false;
        }
        return hasAccess;
    }

    private static int getCalendarId(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            Uri uriCal = Uri.parse("content://com.android.calendar/calendars");
            cursor = contentResolver.query(uriCal, null, null, null, null);
            int index = -1;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    index = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            }
            return index;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 根据后缀，判断类型
     */
    public static okhttp3.MediaType getMediaType(String path) {
        okhttp3.MediaType type;
        if(TextUtils.isEmpty(path)){
            type = null;
        }else{
            int posPNG = path.lastIndexOf("png");
            int posJPG = path.lastIndexOf("jpg");
            type = okhttp3.MediaType.parse("text/plain; charset=utf-8");
            // Matching finds the extension text anywhere after index 0, not only at the end, and
            // png is checked before jpg; for example, "a.png.jpg" gives image/png. Any other path
            // gives text/plain, and an empty path gives null.
            if (posPNG > 0 || path.lastIndexOf("PNG") > 0) {
                type = okhttp3.MediaType.parse("image/png; charset=UTF-8");
            } else if (posJPG > 0 || path.lastIndexOf("JPG") > 0 || path.lastIndexOf("jpeg") > 0
                    || path.lastIndexOf("JPEG") > 0) {
                type = okhttp3.MediaType.parse("image/jpeg; charset=UTF-8");
            }
        }
        return type;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Reports only whether the GPS provider is enabled in settings, not whether a location fix
        // is available.
        boolean isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isOpen;
    }


}
