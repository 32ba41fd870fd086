/*
 * Static helpers for device facts and request building: checking whether a service runs by class
 * name, reading the screen width, hex-encoding bytes and adding the device fields that requests
 * carry.
 */
package com.normeria.sd.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.normeria.sd.YZYAppWall;
import com.normeria.sd.config.AppConfig;

import java.util.HashMap;

public class MyTools {

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so no match is missed.
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(info.service.getClassName())) return true;
		}
		return false;
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Each byte gives two lowercase hex digits, high nibble first. Masking with 15 drops
			// the sign, so byte -1 gives "ff" and byte 10 gives "0a".
			sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		}
		return sb.toString();
	}

	/**
	 * Adds the fields that tell the server which device and app sent the request.
	 */
	public static HashMap addCommonParams(Context context, HashMap params) {
		params.put("deviceSid", AppConfig.deviceSid);
		params.put("model", Build.MODEL);
		params.put("osVersion", Build.VERSION.RELEASE);
		params.put("packageName", context.getPackageName());
		params.put("screenWidth", String.valueOf(YZYAppWall.screenWidth));
		// The map is changed in place and also returned, so callers can chain the call.
		return params;
	}
}
