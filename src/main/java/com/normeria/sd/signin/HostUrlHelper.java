/*
 * Fetches the host list from a dispatch service and stores it, with up to three attempts. Each
 * attempt sends op, apikey and timestamp through HttpRequester and passes the response to
 * ResponseParser.parseHostList with the "deviceinfos" preferences. It then calls AppConfig
 * refresh. Any exception ends that attempt with false.
 */
package com.normeria.sd.signin;

import android.app.Activity;
import android.content.Context;

import com.normeria.sd.config.AppConfig;
import com.normeria.sd.connpool.HttpRequester;
import com.normeria.sd.device.Logger;
import com.normeria.sd.parser.ResponseParser;

import java.util.HashMap;

/**
 * 请求Host地址帮助类。
 *
 */
public class HostUrlHelper {
	/**
	 * 请求HOST地址
	 */
	public static boolean requestHostUrl(Activity activity) {
		boolean isSuccess = false;

		/* 最多尝试3次 */
		for (int tryCount = 0; !isSuccess && tryCount < 3; tryCount++) {
			// Stops at the first success; for example, fail then succeed makes two calls.
			isSuccess = requestHostUrlOnce(activity);
		}

		return isSuccess;
	}

	/**
	 * 请求一次HOST地址
	 */
	private static boolean requestHostUrlOnce(Activity activity) {
		HttpRequester httpRequester = new HttpRequester(activity);
		try {
			String response = httpRequester.request(
					"http://dispatch.example/mcfg/mcfg.action", buildHostUrlParams(activity), AppConfig.charset, false);
			ResponseParser.parseHostList(response,
					activity.getSharedPreferences("deviceinfos", Context.MODE_PRIVATE));

			// Reached only when parsing returned without throwing.
			AppConfig.getInstance(activity).refresh();

		} catch (Exception e) {
			Logger.logError("RequestHostURLHelper", "An error occurred when request HostURL from server, because " + e.toString(), 1);
			return false;
		}

		return true;
	}

	/**
	 * 组织参数
	 */
	private static HashMap buildHostUrlParams(Activity activity) {
		HashMap params = new HashMap();
		params.put("op", "Dispatch.list");
		params.put("apikey", AppConfig.apiKey);
		// Current milliseconds written as a decimal string.
		params.put("timestamp", System.currentTimeMillis() + "");

		return params;
	}
}
