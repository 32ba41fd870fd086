/*
 * Loads the SDK's settings once into public static fields that other classes read directly.
 * getInstance builds the only instance on its first call. Its constructor calls load, which reads
 * the api key, then the device id, then calls refresh for the URLs.
 */
package com.normeria.sd.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.normeria.sd.device.Logger;

import java.util.UUID;

/**
 * The SDK's settings: the api key from the host manifest's "YZY_APIKEY" meta-data, and the server
 * URLs and device id kept in the "deviceinfos" preferences.
 */
public class AppConfig {
	public static String apiKey;
	public static String charset = "UTF-8";
	public static String reportUrl;
	public static String appListUrl;
	public static String deviceSid;

	private static AppConfig instance;
	private final Context context;

	private AppConfig(Context context) {
		// The application context is kept, so the singleton never holds on to an activity.
		this.context = context.getApplicationContext();
		load();
	}

	public static synchronized AppConfig getInstance(Context context) {
		if (instance == null) instance = new AppConfig(context);
		return instance;
	}

	public void load() {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// When there is no meta-data, apiKey keeps its earlier value, which is null on the
			// first load.
			if (info.metaData != null) apiKey = info.metaData.getString("YZY_APIKEY");
		} catch (PackageManager.NameNotFoundException e) {
			// Level 0, so this line is still written once release logging is on.
			Logger.logError("AppConfig", "An error occurred when reading the api key, because " + e.toString(), 0);
		}
		SharedPreferences sp = context.getSharedPreferences("deviceinfos", Context.MODE_PRIVATE);
		deviceSid = sp.getString("deviceSid", null);
		if (deviceSid == null) {
			deviceSid = UUID.randomUUID().toString();
			// A random id is made only the first time. commit writes it at once, so later loads
			// read it back and the device keeps one id.
			sp.edit().putString("deviceSid", deviceSid).commit();
		}
		refresh();
	}

	/**
	 * Takes in the server URLs that ResponseParser.parseHostList stored.
	 */
	public void refresh() {
		SharedPreferences sp = context.getSharedPreferences("deviceinfos", Context.MODE_PRIVATE);
		reportUrl = sp.getString("reportUrl", null);
		appListUrl = sp.getString("appListUrl", null);
	}

	public boolean isAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// False when there is no active network as well as when it is not connected.
		return network != null && network.isConnected();
	}
}
