/*
 * Stores device pairing, connection and app setting values in one private SharedPreferences file,
 * exposed as static getter and setter pairs. Each accessor gets the file through the singleton's
 * getPreferences using SP_USER, then reads with a fixed key and a per-getter default. Writes go
 * through saveString, saveBoolean, saveInt or a direct editor, and each is committed with apply.
 * setConnectDeviceState depends on the stored connect and ifmissing values, and isServerSupported
 * derives its answer from the stored firmware version string. resetPreferences overwrites string,
 * boolean and int entries in place instead of removing them.
 */
package com.telnero.ecard.view.myself.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;

import java.util.Map;

public class SpUtils {

    //  标志user sp文件
    private static final String SP_USER = "public";

    //连接设备的名字
    private static final String BLE_CLIENT_CONNECT_DEVICE_NAME  = "ble_client_connect_device_name";

    //连接设备的SNID
    private static final String BLE_CLIENT_CONNECT_DEVICE_SN_ID = "ble_client_connect_device_sn";

    //连接设备的二维码信息
    private static final String BLE_CLIENT_CONNECT_DEVICE_QR_CODE = "ble_client_connect_device_qrcode";

    //连接终端的ID
    private static final String BLE_CLIENT_CONNECT_PHONE_ID = "ble_client_connect_phone_id";

    //连接终端信息
    private static final String BLE_CLIENT_CONNECT_PHONE_INFO = "ble_client_connect_phone_info";

    //连接设备信息
    private static final String BLE_CLIENT_CONNECT_DEVICE_INFO = "ble_client_connect_device_info";

    //本地连接设备状态
    private static final String BLE_CLIENT_CONNECT_DEVICE_STATE = "ble_client_connect_device_state";

    //ifmissing设备状态
    private static final String BLE_CLIENT_IFMISSING_STATE = "ble_client_ifmissing_state";

    //记录橙牌固件信息
    private static final String BLE_SAVE_ORANGE_VERSION = "ble_save_orange_version";

    //橙牌登陆状态
    private static final String BLE_SAVE_ORANGE_APP_LOGIN_STATUS = "ble_save_orange_app_login_status";

    //联合锁名卡状态
    private static final String BLE_SAVE_ORANGE_APP_UNIONLOCKCARD_STATUS = "is_union_lock_card_status";

    //是否已经导入了第一次的通讯录到平台
    private static final String BLE_SAVE_IMPORT_CONTACT_REMINDER_STATUS = "has_import_contact_reminder";

    //监听开启我的橙标类型
    private static final String BLE_SAVE_START_MY_ORANGE_TYPE = "start_my_orange_source";

    //最后一次检查版本的时间
    private static final String BLE_SAVE_CHECK_UPDATE_TIME = "last_version_check_time";

    //最后一次检查版本的版本号
    private static final String BLE_SAVE_CHECK_UPDATE_VERSION = "last_version_check_version";

    //记录发送认证的类型
    private static final String BLE_SAVE_RECORD_SEND_AUTH = "ble_client_send_auth_status";

    //记录我的橙标类型
    private static final String BLE_SAVE_RECORD_MY_ORA_IS_SHOW = "my_ora_is_show";

    //是否开启同步到手机通讯录
    private static final String BLE_SAVE_CONFIG_MOBILE_SYNC = "mobile_sync";

    //联合医疗状态
    private static final String BLE_SAVE_UNIONHELP_STATUS = "is_union_help_status";

    //首次手动同步到通讯录后，是否预设联系人联合卡和锁名卡的功能
    private static final String BLE_SAVE_CONFIG_PRESET_FUNCTIONCARDS = "preset_functioncards";

    //手动授权联合锁名卡提醒
    private static final String BLE_SAVE_WRITE_CONTACT_PERMISSION_HINT = "write_contact_permission_hint";

    //是否已经绑卡
    private static final String BLE_SAVE_SHOW_ORANGE = "show_bind";

    //配对设备的蓝牙地址
    private static final String BLE_CLIENT_CONNECT_DEVICE_ADDRESS = "ble_client_connect_device_address";

    /**
     * Created eagerly when the class loads, so getInstance returns this same object; it holds no
     * state of its own beyond giving access to getPreferences.
     */
    private static SpUtils instance = new SpUtils();

    private SpUtils() {

    }

    public static SpUtils getInstance (){
        if (instance == null) {
            instance = new SpUtils();
        }
        return instance;
    }

    /**
     * 获取指定文件名的preferences
     * @return preferences
     */
    private SharedPreferences getPreferences (String fileName, Context context) {
        // Every accessor passes SP_USER, so all keys share one private file. Android returns the
        // same SharedPreferences object for a given name within a process, so separate calls see
        // each other's writes at once.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * 重置preferences中的字符串、布尔和整型值
     */
    public void resetPreferences (Context context) {
        SharedPreferences userPreferences = getInstance().getPreferences(SP_USER, context);
        // getAll returns a snapshot of the current entries; the edits go to a separate editor, so
        // putting values while iterating this map does not disturb the loop.
        Map<String, ?> all = userPreferences.getAll();
        SharedPreferences.Editor editor = userPreferences.edit();
        SharedPreferences.Editor pEditor = editor;
        // Entries are overwritten, not removed: strings become "", booleans false and ints -1,
        // while long and float entries, such as the last version check time, keep their values.
        // Keys with an empty name are skipped.
        if (!all.isEmpty()) {
              for (String key : all.keySet()) {
                        if (!TextUtils.isEmpty(key)) {
                            Object value = all.get(key);
                            // Because the keys still exist afterwards, getters return the blanked
                            // values rather than their defaults: getSendAuthStatus gives ""
                            // instead of "autobind", getMyOraIsShow gives -1 instead of 2, and
                            // getOrangeVersion gives "" instead of null, so isServerSupported
                            // returns false.
                            if (value instanceof String) {
                                pEditor.putString(key, "");
                            } else if (value instanceof Boolean){
                                pEditor.putBoolean(key, false);
                            } else if(value instanceof Integer) {
                                // This also sets the connect and ifmissing states to -1 directly,
                                // bypassing the guard in setConnectDeviceState.
                                pEditor.putInt(key, -1);
                            }

                        }

                    }
        }
        // A single apply commits all the overwrites together; the in-memory values change
        // immediately and the disk write happens in the background.
        pEditor.apply();
    }

    /**
     * 保存boolean 对象
     * @param pref SharedPreferences
     * @param key key
     * @param value boolean 值
     */
    public static void saveBoolean(SharedPreferences pref, String key, boolean value) {
        // Each save helper opens its own editor and applies one key, so consecutive calls become
        // separate writes rather than one batch.
        final SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value).apply();
    }

    /**
     * 保存String 对象
     * @param pref SharedPreferences
     */
    public static void saveString(SharedPreferences pref, String key, String value){
        final SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value).apply();
    }

    /**
     * 保存int 对象
     */
    public static void saveInt(SharedPreferences pref, String key, int value) {
        final SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value).apply();
    }

    /**
     * 记录后台连接设备的名称
     */
    public static void setConnectDeviceName(Context context, String device){
        Logger.info("SPUtils", "setConnectDeviceName: " + device);
        SpUtils.saveString(SpUtils.getInstance().getPreferences(SP_USER, context), SpUtils.BLE_CLIENT_CONNECT_DEVICE_NAME, device);
    }

    /**
     * 获取设备名称
     */
    public static String getConnectDeviceName(Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // Returns an empty string when nothing has been stored.
        String temp = preferences.getString(SpUtils.BLE_CLIENT_CONNECT_DEVICE_NAME, "");
        Logger.error("SPUtils", "getConnectDeviceName: " + temp);
        return temp;
    }

    /**
     * 橙牌模式（扫码页读取，2 表示拒绝设备二维码）；树中无写入处，默认 0
     */
    public static int getOrangeMode(Context context){
        // The key "orange_mode" is a literal rather than a constant, but it lives in the same
        // file, so resetPreferences turns a stored int under it into -1.
        return SpUtils.getInstance().getPreferences(SP_USER, context).getInt("orange_mode", 0);
    }

    /**
     * 已保存的扫描仪设置；树中无写入处，默认 -1（未保存）
     */
    public static int getSavedScannerSetting(Context context){
        // -1 is returned while the key is absent, and also after resetPreferences if an int had
        // been stored under it.
        return SpUtils.getInstance().getPreferences(SP_USER, context).getInt("scanner_setting", -1);
    }

    /**
     * 已保存的扫描类型；树中无写入处，默认 -1
     */
    public static int getSavedScanType(Context context){
        return SpUtils.getInstance().getPreferences(SP_USER, context).getInt("scanner_scan_type", -1);
    }

    /**
     * 记录配对设备的蓝牙地址（扫码配对时写入）
     */
    public static void putDeviceAddress(Context context, String address){
        // Shares its key with getOrangeAddress, which reads back whatever address is written here.
        saveString(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_CLIENT_CONNECT_DEVICE_ADDRESS, address);
    }

    /**
     * 获取配对设备的蓝牙地址
     */
    public static String getOrangeAddress(Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // Returns an empty string when no address has been stored.
        return preferences.getString(BLE_CLIENT_CONNECT_DEVICE_ADDRESS, "");
    }

    public static void setConnectDeviceSnId(Context context, String snId){
        Logger.info("SPUtils", "setConnectDeviceSnID: " + snId);
        // Written under its own key, independent of the device name and QR code entries.
        saveString(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_CLIENT_CONNECT_DEVICE_SN_ID, snId);
    }

    /**
     * 获取设备snid
     */
    public static String getConnectDeviceSnId(Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        String temp = preferences.getString(SpUtils.BLE_CLIENT_CONNECT_DEVICE_SN_ID, "");
        Logger.error("SPUtils", "getConnectDeviceSnID: " + temp);
        return temp;
    }

    /**
     * 记录设备二维码信息
     */
    public static void setConnectDeviceQrcode(Context context, String qrCode){
        Logger.info("SPUtils", "setConnectDeviceQRCode: " + qrCode);
        saveString(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_CLIENT_CONNECT_DEVICE_QR_CODE, qrCode);
    }

    /**
     * 获取设备二维码信息
     */
    public static String getConnectDeviceQrcode(Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // Returns an empty string when no QR code has been stored.
        String temp = preferences.getString(SpUtils.BLE_CLIENT_CONNECT_DEVICE_QR_CODE, "");
        Logger.error("SPUtils", "getConnectDeviceQRCode: " + temp);
        return temp;
    }

    /**
     * 记录连接终端id
     */
    public static void setConnectPhoneId(Context context, String id){
        Logger.info("SPUtils", "setConnectPhoneId: " + id);
        saveString(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_CLIENT_CONNECT_PHONE_ID, id);
    }

    /**
     * 获取连接终端id
     */
    public static String getConnectPhoneId(Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        String temp = preferences.getString(SpUtils.BLE_CLIENT_CONNECT_PHONE_ID, "");
        Logger.error("SPUtils", "getConnectPhoneId: " + temp);
        return temp;
    }

    /**
     * 记录连接的终端信息
     */
    public static void setConnectPhoneInfo(Context context, String info) {
        Logger.info("SPUtils", "setConnectPhoneInfo: " + info);
        // Stored as a plain string; no structure is parsed or checked here.
        saveString(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_CLIENT_CONNECT_PHONE_INFO, info);
    }

    /**
     * 获取连接终端信息
     */
    public static String getConnectPhoneInfo(Context context) {
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        String temp = preferences.getString(SpUtils.BLE_CLIENT_CONNECT_PHONE_INFO, "");
        Logger.error("SPUtils", "getConnectPhoneInfo: " + temp);
        return temp;
    }

    /**
     * 记录连接设备信息
     */
    public static void setConnectDeviceInfo(Context context, String info) {
        Logger.info("SPUtils", "setConnectDeviceInfo: " + info);
        // Like the phone info, the device info is stored as an opaque string, and reading it back
        // returns "" when unset.
        saveString(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_CLIENT_CONNECT_DEVICE_INFO, info);
    }

    /**
     * 获取设备信息
     */
    public static String getConnectDeviceInfo(Context context) {
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        String temp = preferences.getString(SpUtils.BLE_CLIENT_CONNECT_DEVICE_INFO, "");
        Logger.error("SPUtils", "getConnectDeviceInfo: " + temp);
        return temp;
    }

    /**
     * 记录连接设备状态，连接状态为3且ifmissing状态为1时不覆盖
     */
    public static void setConnectDeviceState(Context context, int code) {
        Logger.info("SPUtils", "setConnectDeviceState: " + code);
        // Both states are read before the write. If the stored connect state is 3 and ifmissing is
        // 1, the new code is dropped silently, so to leave state 3 a caller must first call
        // setIfmissingState with a value other than 1. Example: with 3 and 1 stored,
        // setConnectDeviceState(ctx, 0) leaves 3; after setIfmissingState(ctx, 0), the same call
        // stores 0.
        int connectDeviceState = getConnectDeviceState(context);
        int ifmissingState = getIfmissingState(context);
            if (connectDeviceState == 3 && ifmissingState == 1){
                return;
            }else
                saveInt(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_CLIENT_CONNECT_DEVICE_STATE, code);
    }

    /**
     * 获取连接状态
     */
    public static int getConnectDeviceState(Context context) {
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // -1 means no state has been stored yet, or the file was reset.
        int connectDeviceState = preferences.getInt(BLE_CLIENT_CONNECT_DEVICE_STATE, -1);
        Logger.error("SPUtils", "getConnectDeviceState: " + connectDeviceState);
        return connectDeviceState;
    }

    /**
     * 记录Ifmissing状态
     */
    public static void setIfmissingState (Context context, int code){
        Logger.info("SPUtils", "setIfmissingState: " + code);
        // Written without any guard; this is the value setConnectDeviceState checks against 1.
        saveInt(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_CLIENT_IFMISSING_STATE, code);
    }

    /**
     * 获取Ifmissing状态
     */
    public static int getIfmissingState (Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // -1 when unset, so the guard in setConnectDeviceState only applies after an explicit 1
        // has been written.
        int code = preferences.getInt(BLE_CLIENT_IFMISSING_STATE, -1);
        Logger.error("SPUtils", "getIfmissingState: " + code);
        return code;
    }

    /**
     * 记录橙牌固件版本
     */
    public static void setOrangeVersion(Context context, String version) {
        Logger.info("SPUtils", "setOrangeVersion: " + version);
        saveString(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_SAVE_ORANGE_VERSION, version);
    }

    /**
     * 获取橙牌固件版本
     */
    public static String getOrangeVersion(Context context) {
       SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
       // The default is null, unlike the "" default of the other string getters, so callers must
       // handle null; isServerSupported treats null and "" alike through TextUtils.isEmpty.
       String temp = preferences.getString(SpUtils.BLE_SAVE_ORANGE_VERSION, null);
        Logger.error("SPUtils", "getOrangeVersion: " + temp);
        return temp;
    }

    /**
     * 判断当前橙牌版本是否支持服务器
     */
    public static boolean isServerSupported(Context context) {
        // Stays false for a null or empty version string; otherwise the v-number rule is tried
        // first, then the "fp" and "main" name rules.
        boolean result = false;
        String orangeVersion = getOrangeVersion(context);
        if (!TextUtils.isEmpty(orangeVersion)) {
            // Lowercasing lets an upper-case "V" match the "v" split below; trim removes
            // surrounding spaces, so a suffix check such as endsWith("fp") is not defeated by
            // trailing whitespace.
            String lowerCaseVersion = orangeVersion.toLowerCase();
            String filterVersion = lowerCaseVersion.trim();
            if (filterVersion.contains("v")) {
                // split drops trailing empty strings, so "v1.2" gives ["", "1.2"], which has
                // length 2. A string with a second "v" or ending in "v" gives another length and
                // falls through to the name rules.
                String[] splits = filterVersion.split("v");
                if (splits != null && splits.length == 2 && !TextUtils.isEmpty(splits[1])) {
                    String number = splits[1];
                    String symbol = StringUtils2.extractDigits(number);
                    if (!TextUtils.isEmpty(symbol) && symbol.length() <=4) {
                        // Takes at most the first two characters of the extracted string: "123"
                        // gives "12", which parses to 12, and "5" gives 5. Strings longer than 4
                        // characters skip this branch.
                        String num = symbol.substring(0, Math.min(2, symbol.length()));
                        Logger.error("SPUtils", "isSupportServer1: number = " + symbol);
                        Logger.error("SPUtils", "isSupportServer: num = " + num);
                        // Integer.parseInt throws NumberFormatException if num holds anything
                        // other than an optional sign and digits.
                        int temp = Integer.parseInt(num);
                        Logger.error("SPUtils", "isSupportServer: temp = " + temp);
                        if (temp >= BluetoothBGService.MIN_SERVER_SUPPORTED_VERSION) {
                            result = true;
                        }
                        // Once a number has been parsed, the verdict is returned here, so the "fp"
                        // and "main" rules never apply to such versions.
                        return result;
                    }
                }
            }
            // Reached only when no usable v-number was found; for example "abc-fp" returns true.
            if (filterVersion.endsWith("fp")) {
                return true;
            }
            // "build-main" returns true, while "main-patch" and "release" fall through to false.
            if (!filterVersion.contains("patch") && filterVersion.contains("main")) {
                return true;
            }
        }
        return result;
    }

    /**
     * 记录开启监听站点类型
     */
    public static void setStartMyOrangeType (Context context, boolean flag){
        Logger.info("SPUtils", "setStartMyOrangeType: " + flag);
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // Stored as a boolean; getStartMyOrangeType returns false until this has been called.
        SpUtils.getInstance().saveBoolean(preferences, BLE_SAVE_START_MY_ORANGE_TYPE, flag);
    }

    /**
     * 获取开启监听站点类型
     */
    public static boolean getStartMyOrangeType (Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        return preferences.getBoolean(BLE_SAVE_START_MY_ORANGE_TYPE, false);
    }

    /**
     * 记录单次橙牌登录登录状态
     */
    public static void setOrangeAppLoginStatus (Context context, boolean flag){
        Logger.info("SPUtils", "setOrangeAppLoginStatus: " + flag);
        saveBoolean(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_SAVE_ORANGE_APP_LOGIN_STATUS, flag);
    }

    /**
     * 获取单次橙牌登录登录状态
     */
    public static boolean getOrangeAppLoginStatus (Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // false when unset, so an absent entry reads the same as a recorded logout.
        boolean temp = preferences.getBoolean(BLE_SAVE_ORANGE_APP_LOGIN_STATUS, false);
        Logger.error("SPUtils", "getOrangeAppLoginStatus: " + temp);
        return temp;
    }

    /**
     * 记录联合锁名卡登录状态
     */
    public static void setOrangeAppUnionLockStatus (Context context, boolean flag){
        Logger.info("SPUtils", "setOrangeAppUnionLockStatus: " + flag);
        saveBoolean(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_SAVE_ORANGE_APP_UNIONLOCKCARD_STATUS, flag);
    }

    /**
     * 获取联合锁名卡登录状态
     */
    public static boolean getOrangeAppUnionLockStatus (Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // Defaults to false, and resetPreferences also sets it to false.
        boolean temp = preferences.getBoolean(BLE_SAVE_ORANGE_APP_UNIONLOCKCARD_STATUS, false);
        Logger.error("SPUtils", "getOrangeAppUnionLockStatus: " + temp);
        return temp;
    }

    /**
     * 记录是否第一次将通讯录导入平台
     */
    public static void setImportContactReminderStatus (Context context, int status){
        Logger.info("SPUtils", "setImportContactReminderStatus: " + status);
        // Stored as an int; no matching getter reads this key.
        saveInt(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_SAVE_IMPORT_CONTACT_REMINDER_STATUS, status);
    }


    /**
     * 记录app是否已经提示手动同步和授权联合卡与连名卡功能
     * @param context context
     */
    public static void setWriteContactPermissionHint (Context context){
        Logger.info("SPUtils", "setWriteContactPermissionHint");
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // Always writes true; only resetPreferences sets it back to false.
        saveBoolean(preferences, BLE_SAVE_WRITE_CONTACT_PERMISSION_HINT, true);
    }

    /**
     * 获取app是否已经提示手动同步和授权联合卡与连名卡功能
     */
    public static boolean getWriteContactPermissionHint (Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        boolean temp = preferences.getBoolean(BLE_SAVE_WRITE_CONTACT_PERMISSION_HINT, false);
        Logger.error("SPUtils", "getWriteContactPermissionHint: " + temp);
        return temp;
    }

    /**
     * 记录我的橙标类型
     */
    public static void setMyOraIsShow (Context context, int isShow){
        Logger.info("SPUtils", "setMyOraIsShow: " + isShow);
        saveInt(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_SAVE_RECORD_MY_ORA_IS_SHOW, isShow);
    }

    /**
     * 获取橙标显示类型
     */
    public static int getMyOraIsShow (Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // Returns 2 when unset, but -1 after resetPreferences, because the reset keeps the key.
        int isShow = preferences.getInt(BLE_SAVE_RECORD_MY_ORA_IS_SHOW, 2);
        Logger.error("SPUtils", "getMyOraIsShow: " + isShow);
        return isShow;
    }

    /**
     * 记录发送认证的类型
     */
    public static void setSendAuthStatus (Context context, String isShow){
        Logger.info("SPUtils", "setSendAuthStatus: " + isShow);
        saveString(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_SAVE_RECORD_SEND_AUTH, isShow);
    }

    /**
     * 获取发送认证类型，默认为"autobind"
     */
    public static String getSendAuthStatus (Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // Returns "" rather than "autobind" after resetPreferences, since the key then exists with
        // an empty value.
        String isShow = preferences.getString(BLE_SAVE_RECORD_SEND_AUTH, "autobind");
        Logger.error("SPUtils", "getSendAuthStatus: " + isShow);
        return isShow;
    }


    /**
     * 记录联合医疗状态
     * @param isShow true -》开启联合医疗，false -》 关闭联合医疗
     */
    public static void setUnionHelpStatus (Context context, boolean isShow){
        Logger.info("SPUtils", "setOrangeAppLoginStatus: " + isShow);
        // Stored as a boolean under its own key; nothing here reads it back.
        saveBoolean(SpUtils.getInstance().getPreferences(SP_USER, context), BLE_SAVE_UNIONHELP_STATUS, isShow);
    }


    /**
     * 是否已经绑定橙牌
     */
    public static void setShowBind (Context context, int status){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        SpUtils.getInstance().saveInt(preferences, BLE_SAVE_SHOW_ORANGE, status);
    }

    /**
     * 获取是否已经绑定橙牌
     */
    public static int getShowBind (Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // Returns 0 until setShowBind has stored a value, and -1 after resetPreferences.
        return preferences.getInt(BLE_SAVE_SHOW_ORANGE, 0);
    }

    /**
     * 记录手动同步配置
     */
    public static void setMobileSync (Context context, int status){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        SpUtils.getInstance().saveInt(preferences, BLE_SAVE_CONFIG_MOBILE_SYNC, status);
    }

    /**
     * 获取手动同步配置
     */
    public static int getMobileSync (Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // Returns 0 when unset; any int the caller stored is returned unchanged, with no range
        // check.
        return preferences.getInt(BLE_SAVE_CONFIG_MOBILE_SYNC, 0);
    }

    /**
     * 首次手动同步到通讯录后，是否预设联系人联合卡和锁名卡的功能
     */
    public static boolean getPresetFunctionCards (Context context){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        // false when unset, so the preset step is treated as not yet done.
        return preferences.getBoolean(BLE_SAVE_CONFIG_PRESET_FUNCTIONCARDS, false);
    }

    /**
     * 首次手动同步到通讯录后，是否预设联系人联合卡和锁名卡的功能
     */
    public static void setPresetFunctionCards (Context context, boolean status){
        SharedPreferences preferences = SpUtils.getInstance().getPreferences(SP_USER, context);
        SpUtils.getInstance().saveBoolean(preferences, BLE_SAVE_CONFIG_PRESET_FUNCTIONCARDS, status);
    }

    /**
     * 获取最后一次检测更新时间
     */
    public static long getLastVersionCheckTime (Context context) {
        // A long value where 0 means no check has been recorded; resetPreferences leaves it
        // untouched because it only handles String, Boolean and Integer entries.
        return getInstance().getPreferences(SP_USER, context).getLong(BLE_SAVE_CHECK_UPDATE_TIME, 0);
    }

    /**
     * 获取最后一次检测版本号
     */
    public static String getLastVersionCheckVersion (Context context) {
        // null when unset, but "" after resetPreferences blanks the string.
        return getInstance().getPreferences(SP_USER, context).getString(BLE_SAVE_CHECK_UPDATE_VERSION, null);
    }

    /**
     * 记录最后一次检测更新时间
     */
    public static void setLastVersionCheckTime (Context context, long time) {
        // Written with its own editor because there is no save helper for long values; apply
        // commits it asynchronously.
        getInstance().getPreferences(SP_USER, context).edit().putLong(BLE_SAVE_CHECK_UPDATE_TIME, time).apply();
    }

    /**
     * 记录最后一次检查版本号
     */
    public static void setLastVersionCheckVersion (Context context, String version) {
        // Written with its own editor rather than through saveString; the effect is the same
        // single-key apply.
        getInstance().getPreferences(SP_USER, context).edit().putString(BLE_SAVE_CHECK_UPDATE_VERSION, version).apply();
    }
}
