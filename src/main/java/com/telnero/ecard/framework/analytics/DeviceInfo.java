/*
 * Collects device and app facts and turns app events into string maps for the data-collection
 * client. init must run first: it keeps the context that every reporting method passes to
 * SDKClient, and it saves fixed base info through SDKClient, which creates that client if none
 * exists yet. Each report method starts from buildCommonData, which adds a timestamp, the network
 * type and a local IP, then adds an event id and its own fields and hands the map to enqueueLog
 * with a priority. Only reportCardTransfer uses priority 0; every other report method passes 1.
 */
package com.telnero.ecard.framework.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.dataacquisition.SDKClient;
import com.telnero.ecard.framework.dataacquisition.database.CommonInfoPrefs;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.DeviceUtils;
import com.telnero.ecard.framework.util.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 *	事件上报,目前仅接入数据采集,SDKClient为数据采集
 */

public class DeviceInfo {
    /**
     * Set by init and used by setUserId and every report method; it stays null until init runs.
     */
    public static Context appContext;
    private final static String tag = DeviceInfo.class.getSimpleName();
    /**
     * Lookup from screen class names to short page codes, filled once by the static block below.
     */
    private final static HashMap<String, String> pageCodes;

    static{
        pageCodes = new HashMap<String, String>();
        pageCodes.put("ShowCardDetailActivity", "CD01");
        pageCodes.put("SearchActivity", "A07");
    }

    /**
     * Builds a new map for each event, so callers can add their own keys without touching other
     * events. The timestamp is epoch milliseconds. Network and ip are empty strings when there is
     * neither a Wi-Fi nor a mobile connection.
     */
    private static Map<String, String> buildCommonData() {
        Map<String, String> data = new HashMap<String, String>();

        data.put("timestamp", String.valueOf(System.currentTimeMillis()));
        data.put("network", getNetworkType());
        data.put("ip", getLocalIp());

        Logger.debug(tag, "getCommonData, ip = " + data.get("ip")
                + ", network = " + data.get("network") + ", timestamp = " + data.get("timestamp"));
        return data;
    }

    /**
     * 在应用启动时保存全局的基础信息，其中包括，channel，platform，sysVersion，proVersion，
     * brand,model,deviceId,userId,language
     */
    public static void init(Context context) {
        // Stored before anything else because every report method reads it.
        appContext = context;

        Map<String, String> baseInfo=new HashMap<String,String>();
        baseInfo.put("channel",getChannel(context));
        // "Leaf" when DeviceUtils.isOraDevice() reports true, otherwise "Android".
        baseInfo.put("platform",DeviceUtils.isOraDevice()?"Leaf":"Android");
        baseInfo.put("sysVersion", android.os.Build.VERSION.RELEASE);
        baseInfo.put("proVersion",getAppVersion(context));
        baseInfo.put("brand",android.os.Build.BRAND);
        baseInfo.put("model",android.os.Build.MODEL);
        baseInfo.put("deviceId",android.os.Build.SERIAL);
        // Reads the same "userId" key in CommonInfoPrefs that setUserId writes.
        baseInfo.put("userId",getUserId(context));
        baseInfo.put("language",getLanguage(context));

        // The debug dump leaves out language.
        Logger.debug(tag, "init add baseInfo: \n" +
                "channel = " + baseInfo.get("channel")+"\n"+
                "platform = "+baseInfo.get("platform")+"\n"+
                "sysVersion = "+baseInfo.get("sysVersion")+"\n"+
                "proVersion = "+baseInfo.get("proVersion")+"\n"+
                "brand = "+baseInfo.get("brand")+"\n"+
                "model = "+baseInfo.get("model")+"\n"+
                "deviceId = "+baseInfo.get("deviceId")+"\n"+
                "userId = " + baseInfo.get("userId") + "\n");

        // If no client exists yet, getInstance creates it here: it registers the network receiver,
        // loads the config, starts the timer and starts the worker thread, all before the map is
        // written to CommonInfoPrefs.
        SDKClient.getInstance(context).saveCommonInfo(baseInfo);
    }
    /**
     * 当用户信息更新后，应该调用此接口。
     * @param userId 当前用户的用户id
     */
    public static void setUserId( String userId) {
        Logger.verbose(tag, "===== setUserId   " + "userId: "+userId);

        // Writes under the key "userId", which is the key getUserId reads during init.
        CommonInfoPrefs.putString(appContext,"userId",userId);
    }

    /**
     * 根据最新的id和moduleId记录button点击
     * @param moduleId 模块id
     * @param buttonId 按钮id
     */
    public static void reportLookCard(String moduleId, String buttonId) {
        Logger.debug(tag, "lookCard " + "moduleId = " + moduleId + "; "
                + "buttonId = " + buttonId);
        // Event id "11" with an empty content. openPersonalPager builds exactly the same map, and
        // reportRecommendClick uses the same keys with fixed codes.
        Map<String, String> data = buildCommonData();
        data.put("id", "11");
        data.put("moduleId", moduleId);
        data.put("buttonId", buttonId);
        data.put("content", "");

        // Priority 1: once the worker thread has recorded the event, it flushes the channel's
        // whole batch instead of sending this record alone.
        SDKClient.getInstance(appContext).enqueueLog(data, 1);
    }

    /**
     * @param userId  要转名片给的用户id
     * @param fromCardId 转名片的cardId
     */
    public static void reportCardTransfer(String fromCardId,String userId,String toCardId) {
        Logger.debug(tag, "lookCard " + "fromCardId = " + fromCardId + "; "
                + "toUserId = " + userId + "; " + "toCardId = " + toCardId);
        // The argument order is source card id, then receiving user id, then destination card id;
        // userId is stored as toUserId.
        Map<String, String> data = buildCommonData();
        data.put("id", "12");
        data.put("fromCardId", fromCardId);
        data.put("toUserId", userId);
        data.put("toCardId", toCardId);

        // Priority 0: the worker thread sends this single record with sendOne right after
        // recording it.
        SDKClient.getInstance(appContext).enqueueLog(data, 0);
    }

    /**
     *
     * @param moduleId 模块id
     * @param buttonId 按钮id
     * @param type 类型
     * @param data 关键字
     * @param action 类别
     */
    public static void reportCardAction(String moduleId,String buttonId,String type,String data,String action) {
        Logger.debug(tag, "lookCard " + "moduleId = " + moduleId + "; "
                + "buttonId = " + buttonId + "; " + "status = " + type);
        Map<String, String> dataMap = buildCommonData();
        dataMap.put("id", "10");
        dataMap.put("moduleId", moduleId);
        dataMap.put("buttonId", buttonId);
        // The parameters are stored under other keys: type goes out as status, data as keyword and
        // action as category. The debug line above logs neither keyword nor category.
        dataMap.put("status", type);
        dataMap.put("keyword", data);
        dataMap.put("category", action);

        SDKClient.getInstance(appContext).enqueueLog(dataMap, 1);
    }

    /**
     *
     * @return 获取当前网络状态
     */
    private static String getNetworkType() {
        // Uses BaseApplication's context rather than appContext, so it does not depend on init.
        // Wi-Fi returns the type name, such as "WIFI", and mobile returns the subtype name, such
        // as "LTE". Any other network type, or no active network, returns "".
        Context context = BaseApplication.getAppContext();
        if(context != null) {
            ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivity != null) {
                NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
                if(activeNetInfo != null) {
                    if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return activeNetInfo.getTypeName();
                    }else if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return activeNetInfo.getSubtypeName();
                    }
                }
            }
        }

        return "";
    }

    private static String getUserId(Context context) {
        String userId = CommonInfoPrefs.getString(context,"userId");
        return userId;
    }
    /**
     * 记录点击推荐功能
     */
    public static void reportRecommendClick(String data) {
        // Fixed module and button codes; the caller's text goes into content.
        Map<String, String> dataMap = buildCommonData();
        dataMap.put("id", "11");
        dataMap.put("moduleId", "RA01");
        dataMap.put("buttonId", "RA0102");
        dataMap.put("content", data);

        SDKClient.getInstance(appContext).enqueueLog(dataMap, 1);
    }

    /**
     * Produces the same map as reportLookCard; only the debug message differs.
     */
    public static  void openPersonalPager(String moduleId,String buttonId) {
        Logger.debug(tag, "openPersonalPager " + "Module = " + moduleId);
        Map<String, String> dataMap = buildCommonData();
        dataMap.put("id", "11");
        dataMap.put("moduleId", moduleId);
        dataMap.put("buttonId", buttonId);
        dataMap.put("content", "");

        SDKClient.getInstance(appContext).enqueueLog(dataMap, 1);
    }

    /**
     *
     * @return 获取当前网络(wifi或移动网络)下的ip
     */
    private static String getLocalIp() {
        // Picks the lookup by the active network. Wi-Fi reads the Wi-Fi manager's address and
        // mobile scans the network interfaces. Other types, or no network, return "".
        Context context = BaseApplication.getAppContext();
        if(context != null) {
            ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivity != null) {
                NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
                if(activeNetInfo != null) {
                    if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return getWifiIp();
                    }else if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return getLocalIpv4();
                    }
                }
            }
        }

        return "";
    }
    /**
     *
     * @return 将取出的渠道,转化为三位数字
     */
    private static String getChannel(Context context) {
        // Pads the numeric channel to at least three digits: "7" becomes "007", "42" becomes "042"
        // and "1234" stays "1234". A null context returns "". A value Integer.parseInt cannot read
        // throws NumberFormatException, and nothing here catches it.
        String channelId = "";
        if (context != null) {
            channelId = AppUtil.getUmengChannel(context);
            Logger.info(tag, "channel is " + channelId);
            channelId = String.format("%03d", Integer.parseInt(channelId));
        }

        return channelId;
    }

    /**
     * 记录用户绑定橙分身操作
     */
    public static void reportOrangeLinked(String data) {
        // Event id "15" with only status added; reportOrangeBound builds the same shape under id
        // "18".
        Logger.debug(tag, "linkOrange " + "status = " + data);
        Map<String, String> dataMap = buildCommonData();
        dataMap.put("id", "15");
        dataMap.put("status", data);

        SDKClient.getInstance(appContext).enqueueLog(dataMap, 1);
    }

    /**
     * @return wifi下,将int类型转化为ip地址
     */
    private static String getWifiIp() {
        int ipAddress = 0;
        Context context = BaseApplication.getAppContext();
        if(context != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if(wifiInfo != null) {
                    ipAddress = wifiInfo.getIpAddress();
                }
            }
        }
        return String.format("%d.%d.%d.%d", (ipAddress & 0xff),(ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));

    }
    /**
     * @return 得到应用的版本号
     */
    private static String getAppVersion(Context context) {
        // Takes versionName of this app's own package. If the lookup fails, the error is logged
        // and "" is returned.
        PackageInfo pi = null;
        String version = "";
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            Logger.error(tag, "init get system version failed");
        }

        return version;
    }

    /**
     *记录用户绑定橙分身操作
     */
    public static void reportOrangeBound(String data) {
        Logger.debug(tag, "bindOrange " + "status = " + data);
        Map<String, String> dataMap = buildCommonData();
        dataMap.put("id", "18");
        dataMap.put("status", data);

        SDKClient.getInstance(appContext).enqueueLog(dataMap, 1);
    }
    /**
     * @return 获取3g或者4g的ip
     */
    private static String getLocalIpv4() {
        // Scans every interface, so the result depends on the order in which they are enumerated.
        // Returns "" when no non-loopback IPv4 address is found. Any exception is printed, and
        // whatever was found before it is returned.
        String hostIp="";
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                Enumeration<InetAddress> ias = nis.nextElement().getInetAddresses();
                while (ias.hasMoreElements()) {
                    InetAddress ia = ias.nextElement();
                    // 取最后一个非回环的ipv4地址
                    if (!ia.isLoopbackAddress() && ia instanceof Inet4Address) {
                        hostIp = ia.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
              e.printStackTrace();
    	}
       return hostIp;
    }

    private static String getLanguage(Context context) {
        // ISO language code of the current configuration's locale, for example "en".
        String language=context.getResources().getConfiguration().locale.getLanguage();
        return language;
    }

    public static  void openPersonalPagerByTab(String moduleId) {
        Logger.debug(tag, "openPersonalPager " + "Module = " + moduleId);
        Map<String, String> dataMap = buildCommonData();
        // Id "04" is also used by enterOraPayPager, so the two events differ only by moduleId.
        dataMap.put("id", "04");
        dataMap.put("moduleId", moduleId);

        SDKClient.getInstance(appContext).enqueueLog(dataMap, 1);
    }

    public static  void openPersonalPagerByLink(String moduleId) {
        Logger.debug(tag, "openPersonalPager " + "Module = " + moduleId);
        Map<String, String> dataMap = buildCommonData();
        // Same shape as openPersonalPagerByTab, under id "05".
        dataMap.put("id", "05");
        dataMap.put("moduleId", moduleId);

        SDKClient.getInstance(appContext).enqueueLog(dataMap, 1);
    }

    public static  void enterOraPayPager(String moduleId) {
        Logger.debug(tag, "enterOraPayPager " + "Module = " + moduleId);
        Map<String, String> dataMap = buildCommonData();
        dataMap.put("id", "04");
        dataMap.put("moduleId", moduleId);

        SDKClient.getInstance(appContext).enqueueLog(dataMap, 1);
    }

}
