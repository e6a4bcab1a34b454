/*
 * Downloads the collector config over HTTPS from the URL stored in config_url, falling back to the
 * default host, and passes a non-empty reply to ConfigStore.saveFromJson. The request runs on the
 * caller's thread, which in this code is the SDKClient timer thread. Any failure is printed and
 * leaves the cached settings as they were.
 */
package com.telnero.ecard.framework.dataacquisition;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telnero.ecard.framework.dataacquisition.c.HttpHelper;
import com.telnero.ecard.framework.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class ConfigUpdater {
    public static void fetchConfig(final Context context) {
        final SharedPreferences options = context.getSharedPreferences("instrumentationsdkcfg", Context.MODE_PRIVATE);
        String configUrlStr = options.getString("config_url", ConfigStore.DEFAULT_HOST + "/configv20?version=1.1");
        URL configUrl;
        try {
            configUrl = new URL(configUrlStr);
            String result = HttpHelper.httpsGet(configUrl);
            Logger.verbose("ConfigUpdater", "fetchConfig :\n    " + result);
            // An empty or null reply is skipped, so the cache is left as it was.
            if (!TextUtils.isEmpty(result)) {
                // 拿到配置数据之后写入缓存
                ConfigStore configStore = new ConfigStore();
                configStore.saveFromJson(context, result);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
