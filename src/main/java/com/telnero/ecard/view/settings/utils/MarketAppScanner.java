/*
 * Returns the ApplicationInfo of each installed app whose package name appears in a fixed list of
 * five app-store packages. The list is filled once in a static block, and getMarketApps checks
 * every list entry against every installed package.
 */
package com.telnero.ecard.view.settings.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description：数字名片第三方应用商店扫描类
 *             <p>
 */
public class MarketAppScanner {
    private static List<String> marketPackages = new ArrayList<>();

    static {
        marketPackages.add("com.xiaomi.market");
        marketPackages.add("com.baidu.appsearch");
        marketPackages.add("com.qihoo.appstore");
        marketPackages.add("com.huawei.appmarket");
        marketPackages.add("com.tencent.android.qqdownloader");
    }

    /**
     * A null context returns an empty list.
     */
    public static List<ApplicationInfo> getMarketApps(Context context) {
        List<ApplicationInfo> marketList = new ArrayList<>();
        if (context == null || marketPackages == null || marketPackages.size() == 0) {
            return marketList;
        }
        PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);// 获取
        int max = packageInfoList.size();
        int m = marketPackages.size();

        // The outer loop walks marketPackages, so results follow that list's order. The break adds
        // each store at most once.
        for (int k=0; k<m; k++) {
            for (int i = 0; i < max; i++) {
                String packageMarket = marketPackages.get(k);
                String pkgSub = "";
                try {
                    // If a package has no applicationInfo, the exception is printed and pkgSub
                    // stays empty, so that entry is skipped.
                    pkgSub = packageInfoList.get(i).applicationInfo.packageName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(pkgSub) && pkgSub.equals(packageMarket)) {
                    marketList.add(packageInfoList.get(i).applicationInfo);
                    break;
                }
            }
        }
        return marketList;
    }
}
