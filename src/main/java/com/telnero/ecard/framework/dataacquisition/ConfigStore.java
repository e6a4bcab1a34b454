/*
 * Holds the collector settings and keeps them in the private preferences file
 * "instrumentationsdkcfg". ConfigUpdater and SDKClient read that file directly too, so the key
 * names must match in all three. The field defaults equal the fallbacks in load, so a new instance
 * and one loaded from empty preferences agree. saveFromJson only writes preferences; a later load
 * is needed to see the new values.
 */
package com.telnero.ecard.framework.dataacquisition;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConfigStore {
	public static String tag = "ConfigData";

	/**
	 * The collector host: the code's value unless a start or test points it elsewhere.
	 */
	static final String DEFAULT_HOST = System.getProperty("ecard.collector", System.getProperty("ecard.server", "https://data.example"));

	private String configUrl = DEFAULT_HOST + "/configv20?version=1.1";

	private String host = DEFAULT_HOST;

	private String port = "";

	private String path = "/fkafkav20";

	/**
	 * Two days in milliseconds: 1000*60*60*24*2 = 172,800,000, which still fits in an int before
	 * it is widened to long.
	 */
	private long refreshPeriod = 1000 * 60 * 60 * 24 * 2;

	/**
	 * 60 * 120 = 7200; within this class only load and saveFromJson touch it.
	 */
	private int interval = 60 * 120;

	private String sendMode = "wifi";

	private int count = 30;

	public int getCount() {
		return count;
	}

	public ConfigStore() {
	}

	/**
	 * 从本地缓存读配置
	 */
	public ConfigStore load(Context context) {
		SharedPreferences options = context.getSharedPreferences("instrumentationsdkcfg", Context.MODE_PRIVATE);

		configUrl = options.getString("config_url", DEFAULT_HOST + "/configv20?version=1.1");

		host = options.getString("host", DEFAULT_HOST);

		port = options.getString("port", "");

		path = options.getString("path", "/fkafkav20");

		refreshPeriod = options.getLong("refresh_period", 1000 * 60 * 60 * 24 * 2);

		interval = options.getInt("interval", 60 * 120);

		sendMode = options.getString("send", "wifi");

		count = options.getInt("count", 30);

		return this;
	}

	/**
	 * @param configStr
	 *            配置文件的字符串
	 */
	public void saveFromJson(Context context, String configStr) {
		SharedPreferences cache = context.getSharedPreferences("instrumentationsdkcfg", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cache.edit();
		JSONTokener jsonParser = new JSONTokener(configStr);
		JSONObject configJsonO;
		try {
			configJsonO = (JSONObject) jsonParser.nextValue();
			if (configJsonO != null) {
				// Every key must be present: a missing one throws JSONException before commit, so
				// nothing is saved. Values may be JSON strings or numbers, because getString
				// renders a number as text before it is parsed. A non-numeric value throws
				// NumberFormatException, and a top-level value that is not an object throws
				// ClassCastException. Neither is caught here, so both reach ConfigUpdater's catch.
				// config_url is not among the keys written.
				editor.putString("host", configJsonO.getString("host"));
				editor.putString("port", configJsonO.getString("port"));
				editor.putString("path", configJsonO.getString("path"));
				editor.putLong("refresh_period", Long.parseLong(configJsonO.getString("refresh_period")));
				editor.putInt("interval", Integer.parseInt(configJsonO.getString("interval")));
				editor.putString("send", configJsonO.getString("send"));
				editor.putInt("count", Integer.parseInt(configJsonO.getString("count")));
				// commit writes synchronously, so a load right after this call sees the new
				// values, which timingRefresh depends on.
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	public String getSendMode() {
		return sendMode;
	}

}
