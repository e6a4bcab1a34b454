/*
 * Static helpers for environment checks and version comparison, plus the static state they share.
 * isUnionPayInstalled records the installed service's version code and name. checkUpgrades later
 * compares version entries against that name and against the app's own version, storing results in
 * three upgrade flags that are read through their getters. Run isUnionPayInstalled first: until it
 * finds the package the stored name is empty and the union comparison returns false. The class
 * also holds hex and two-byte conversions and a storage permission request.
 */
package com.unionpay.tsmservice.union;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.unionpay.tsmservice.model.UnionVersion;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnionEnvHelper {

    /**
     * Computed once at class load from the external storage root. The field is public and
     * non-final, so an assignment anywhere changes it for every reader.
     */
    public static String pictureDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/unionpay/picture";
    private static boolean androidUpgradeNeeded = false;
    private static boolean orangeUpgradeNeeded = false;
    private static boolean unionUpgradeNeeded = false;
    /**
     * Written together with installedVersionName, and only by isUnionPayInstalled when it finds a
     * match. Until then they hold -1 and "".
     */
    private static int installedVersionCode = -1;
    private static String installedVersionName = "";
    private static String unionpayVersion = "";
    /**
     * Two-digit prefixes checked by isNumericVersionNewer. Both versions must start with the same
     * one for a real comparison to happen.
     */
    private static String mobilePs= "10";
    private static String fmPs = "15";
    private static String expPs = "01";
    private static String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static String[] phoneStatePermission = {"android.permission.READ_PHONE_STATE"};

    /**
     * Gives the same output as HexUtils.bytesToHex, but null input throws NullPointerException
     * here. Integer.toHexString gives one digit for values below 16, hence the padding: 0x0A
     * becomes "a", then "0a", then "0A".
     */
    public static String toHexString(byte[] bytes)
    {
        StringBuilder strBuilder = new StringBuilder("");
        for (int i = 0; i < bytes.length; i++)
        {
            String strTemp = Integer.toHexString(bytes[i] & 0xFF);
            if (strTemp.length() == 1)
            {
                strTemp = "0" + strTemp;
            }
            strBuilder.append(strTemp);
        }
        return strBuilder.toString().toUpperCase().trim();
    }

    /**
     * Big-endian read of origins[idx] and origins[idx+1], so idx+1 must be in range. {0x12, 0x34}
     * gives 0x1234, and {(byte)0xFF, (byte)0xFE} gives -2 once the combined int is cast to short.
     */
    public static short readShort(byte[] origins, int idx) {
        return (short) (((short) ((origins[idx + 0] & 0xFF) << 8) | (origins[idx + 1] & 0xFF)));
    }

    public static void requestStoragePermission(Activity ctx){
        // Checks only the write permission, yet requests both read and write when it is missing.
        // Request code 1 is what reaches the activity's permission result callback.
        if(ActivityCompat.checkSelfPermission(ctx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(ctx, permissions, 1);
        }
    }

    public static void setAndroidUpgradeNeeded(boolean needed) {
        androidUpgradeNeeded = needed;
    }

    public static boolean isAndroidUpgradeNeeded() {
        return androidUpgradeNeeded;
    }

    /**
     * Compares each installed package name exactly and stops at the first match, recording that
     * package's versionCode and versionName. With no match the stored values are left as they
     * were.
     */
    public static boolean isUnionPayInstalled(Context ctx){
        List<PackageInfo> pi = ctx.getPackageManager().getInstalledPackages(0);
        boolean found = false;

        if (pi != null){
            for (int i = 0; i < pi.size(); i++){
                if (pi.get(i).packageName.equals("com.unionpay.tsmbleuniteservice")){
                    found = true;
                    installedVersionCode = pi.get(i).versionCode;
                    installedVersionName = pi.get(i).versionName;
                    break;
                }
            }
        }

        return found;
    }

    public static boolean isServiceRunning(Context ctx, String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at no more than 40 running services and matches the full class name exactly.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(40);
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).service.getClassName().toString().equals(serviceClassName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the first argument sorts after the second. Without "A", dot-separated parts are
     * compared numerically, so "1.10" sorts after "1.9". With "A" in both, dots are removed, three
     * more characters are dropped and the rest compared as text; shorter strings throw. With "A"
     * in only one, the result is false.
     */
    public static boolean isAndroidVersionOlder(String localversion, String sversion) {
        if(localversion.contains("A")&&sversion.contains("A")){
            String localVersion = localversion.replaceAll("\\.", "");
            String sVersion = sversion.replaceAll("\\.", "");
            String localNewStart = localVersion.substring(3);//去掉前三个字符
            String sNewStart = sVersion.substring(3);

            // Plain text order, so digits are not read as numbers. "1.2.3A9" against "1.2.3A10"
            // becomes "A9" against "A10"; '9' sorts after '1', so the result is true.
            int result = localNewStart.compareToIgnoreCase(sNewStart);
            if (result > 0) {
                Log.e("bletest", "getCompareAppVersion--inner-->uplod" );
                return true;
            }
        } else if (localversion.contains("A") || sversion.contains("A")){
            return false;
        }else {
            int result = compareVersionSegments(localversion, sversion);
            if (result > 0) {
                Log.e("bletest", "getCompareAppVersion--out-->uplod" );
                return true;
            }
        }
        return false;
    }

    /**
     * Walks both dot-split lists together, using "" for a missing part, and returns the first
     * nonzero difference, which is positive when a sorts after b. Digit parts are compared by
     * value without parsing, so any length works; other parts compare as case-insensitive text.
     * "1.0" against "1" compares "0" with "" as text and returns 1.
     */
    private static int compareVersionSegments(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String s = i < x.length ? x[i] : "";
            String t = i < y.length ? y[i] : "";
            int r;
            if (s.matches("\\d+") && t.matches("\\d+")) {
                // Strips leading zeros but keeps one when the part is all zeros: "007" becomes "7"
                // and "000" becomes "0".
                s = s.replaceFirst("^0+(?!$)", "");
                t = t.replaceFirst("^0+(?!$)", "");
                // With the zeros gone, a longer digit string is the larger number, and
                // equal-length strings order correctly as text. "10" against "9" gives 1.
                r = s.length() != t.length() ? s.length() - t.length() : s.compareTo(t);
            } else {
                r = s.compareToIgnoreCase(t);
            }
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }

    public static boolean checkUpgrades(List<UnionVersion> unionVersions){
        // Each matching entry overwrites its flag, so the last match wins. A key containing
        // "android" never reaches the orange branch.
        for(UnionVersion ver : unionVersions) {
            if (ver.getKey().contains("android")) {
                // The entry's version is passed first, so the flag is true when the listed version
                // sorts after the app's own version.
                androidUpgradeNeeded = isAndroidVersionOlder(ver.getVersion(), AppUtil.getAppVersion2());
                if(ver.getUnionpayversion()!=null){
                    if(!ver.getUnionpayversion().isEmpty()) {
                        unionpayVersion = ver.getUnionpayversion();
                        // Compared against installedVersionName. That name is empty unless
                        // isUnionPayInstalled found the package, and an empty name makes this
                        // false.
                        unionUpgradeNeeded = isUnionVersionNewer(ver.getUnionpayversion(), installedVersionName);
                    }
                }
            } else if (ver.getKey().contains("orange")||ver.getKey().contains("orangefp")
                    ||ver.getKey().contains("orangemain")) {
                // When the two versions share no known prefix, isNumericVersionNewer returns the
                // flag's current value, so the flag stays unchanged.
                orangeUpgradeNeeded = isNumericVersionNewer(ver.getVersion(), SpUtils.getOrangeVersion(BaseApplication.getAppContext()));
            } else if (ver.getKey().contains("union")) {
                // 银联版本已在android项中处理
            }
        }
        // Always returns false. The results are read through isAndroidUpgradeNeeded,
        // isOrangeUpgradeNeeded and isUnionUpgradeNeeded.
        return false;
    }

    /**
     * Inverse of readShort, high byte first: -2 gives {(byte)0xFF, (byte)0xFE}.
     */
    public static byte[] shortToBytes(short num){
        byte[] result = new byte[2];
        result[0] = new Integer((num >> 8) & 0xFF).byteValue();
        result[1] = new Integer(num & 0xFF).byteValue();
        return result;
    }

    public static void setOrangeUpgradeNeeded(boolean needed) {
        orangeUpgradeNeeded = needed;
    }

    public static boolean isUnionUpgradeNeeded() {
        return unionUpgradeNeeded;
    }

    /**
     * Dot-separated parts are compared numerically, so "1.10" is newer than "1.9". Equal versions
     * return false. Null or empty input, or input that is only dots, returns false.
     */
    public static boolean isUnionVersionNewer(String localversion, String sversion) {
        if ((sversion == null)||(sversion.isEmpty())){
            return false;
        }
        if ((localversion == null)||(localversion.isEmpty())){
            return false;
        }
        String localVersion = localversion.replaceAll("\\.", "");
        String sVersion = sversion.replaceAll("\\.", "");
        if ((localVersion.isEmpty())||(sVersion.isEmpty())){
            return false;
        }
        // The dot-free copies only guard against all-dot input; the comparison itself uses the
        // original strings.
        int result = compareVersionSegments(localversion, sversion);
        if (result > 0) {
            Log.e("bletest", "getCompareUnionVersion-ora-inner-->uplod" );
            return true;
        }

        return false;
    }

    public static boolean isOrangeUpgradeNeeded() {
        return orangeUpgradeNeeded;
    }

    /**
     * Strips both versions to digits to read a two-digit prefix. When both share one of the three
     * known prefixes, it compares the unstripped strings through isAppVersionNewer; otherwise it
     * returns the stored orangeUpgradeNeeded. For example, "15.2.1" against "15.3.0" share "15",
     * and 2 below 3 gives false.
     */
    public static boolean isNumericVersionNewer(String localversion, String sversion) {
        Pattern p = Pattern.compile("[^0-9]");
        if ((sversion == null)||(sversion.isEmpty())){
            return false;
        }
        if ((localversion == null)||(localversion.isEmpty())){
            return false;
        }
        Matcher m = p.matcher(localversion);
        Matcher n = p.matcher(sversion);
        String localVersion =  m.replaceAll("").trim();
        String sVersion =  n.replaceAll("").trim();
        if (localVersion.isEmpty() || sVersion.isEmpty()){
            return false;
        }

        boolean result = false;
        // 两个版本号的前两位相同时才比较，否则保留原状态
        String localPrefix = localVersion.substring(0,2);
        String serverPrefix = sVersion.substring(0,2);
        if (localPrefix.equals(mobilePs)&&serverPrefix.equals(mobilePs)){
            result = isAppVersionNewer(localversion, sversion);
        }else if (localPrefix.equals(fmPs)&&serverPrefix.equals(fmPs)){
            result = isAppVersionNewer(localversion, sversion);
        }else if (localPrefix.equals(expPs)&&serverPrefix.equals(expPs)){
            result = isAppVersionNewer(localversion, sversion);
        }else {
            result = orangeUpgradeNeeded;
        }
        return result;
    }

    /**
     * True only when the first version is strictly greater. Characters other than digits and dots
     * are dropped and dot-separated parts compared numerically, so "15.10" sorts after "15.9".
     */
    public static boolean isAppVersionNewer(String localVersion, String sVersion){
        boolean res = false;
        // Null input throws NullPointerException here; empty input returns false.
        if (!localVersion.isEmpty() && !sVersion.isEmpty()){
            int result = compareVersionSegments(localVersion.replaceAll("[^0-9.]", ""), sVersion.replaceAll("[^0-9.]", ""));
            if (result > 0) {
                Log.e("bletest", "getCompareAppVersion-ora-inner-->uplod" );
                res = true;
            }
        }
        return res;
    }
}
