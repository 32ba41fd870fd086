/*
 * Sends a daily sign-in and a page-view count to AppConfig.reportUrl, keeping the count in a local
 * table when it can't be sent. signIn runs checkIn up to three times when signInTime in
 * "deviceinfos" is 0 or at least a day old. It then reports the stored total up to three times and
 * saves it to "noreportpv" if every try fails. reportUnreported starts UnreportedPvReporter to
 * resend saved rows. Both requests use op User.signIn and differ in type.
 */
package com.normeria.sd.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.normeria.sd.config.AppConfig;
import com.normeria.sd.connpool.HttpRequester;
import com.normeria.sd.db.DbHelper;
import com.normeria.sd.device.Logger;
import com.normeria.sd.parser.ResponseParser;

import java.util.HashMap;

/**
 * Helper for signIn.
 * 
 */
public class SignInHelper {
	/**
	 * Read by UnreportedPvReporter through its owner.
	 */
	Context context;

	public SignInHelper(Context context) {
		this.context = context;
	}

	public static void signIn(Context context) {
		SharedPreferences sp = context.getSharedPreferences("deviceinfos", Context.MODE_PRIVATE);
		if (sp.getLong("signInTime", 0) == 0) {
			boolean result = false;
			for (int sigTryCount = 0; !result && sigTryCount < 3; sigTryCount++) {
				result = SignInHelper.checkIn(context);
			}
		} else if (System.currentTimeMillis() - sp.getLong("signInTime", 0) >= 86400000) {
			boolean result = false;
			for (int sigTryCount = 0; !result && sigTryCount < 3; sigTryCount++) {
				result = SignInHelper.checkIn(context);
			}
		}

		int total = sp.getInt("total", 0);
		boolean result = false;
		// One timestamp serves all retries and the saved row, so it identifies this count locally.
		long pageViewTime = System.currentTimeMillis();
		for (int sigTryCount = 0; !result && sigTryCount < 3; sigTryCount++) {
			result = SignInHelper.reportPageView(context, pageViewTime, total);
		}
		if (!result) {
			SignInHelper.saveUnreportedPv(context, pageViewTime, total);
		}

		/* 重置计数器为 0 */
		sp.edit().putInt("total", 0).commit();
	}

	/**
	 * 登录到服务器
	 * 
	 */
	private static boolean checkIn(Context context) {
		boolean isSuccess = false;
		HttpRequester httpRequester = new HttpRequester(context);
		try {
			if (TextUtils.isEmpty(AppConfig.reportUrl)) {
				AppConfig.getInstance(context).load();
			}

			String response = httpRequester.request(AppConfig.reportUrl,
					SignInHelper.buildCheckInParams(context), AppConfig.charset, false);
			// Success is what parseSignInResult reads from the response; any exception leaves it
			// false.
			isSuccess = ResponseParser.parseSignInResult(response,
					context.getSharedPreferences("deviceinfos", Context.MODE_PRIVATE));
		} catch (Exception e) {
			Logger.logError("SignInHelper", "An error occurred when checkin to server, because " + e.toString(), 1);
		}

		return isSuccess;
	}

	/**
	 * pageView 上报到服务器
	 * 
	 */
	static boolean reportPageView(Context context, long statTime, int total) {
		boolean isSuccess = false;
		HttpRequester httpRequester = new HttpRequester(context);
		try {
			// 如果没有得到服务器的URL，此处再取一遍
			if (TextUtils.isEmpty(AppConfig.reportUrl)) {
				AppConfig.getInstance(context).load();
			}
			String response = httpRequester.request(AppConfig.reportUrl,
					SignInHelper.buildPageViewParams(context, statTime, total), AppConfig.charset,
					false);
			isSuccess = ResponseParser.parseSignInResult(response,
					context.getSharedPreferences("deviceinfos", Context.MODE_PRIVATE));
		} catch (Exception e) {
			Logger.logError("SignInHelper", "An error occurred when reportPV to server, because " + e.toString(), 1);
		}

		return isSuccess;
	}

	/**
	 * 组织签到的参数
	 */
	private static HashMap buildCheckInParams(Context c) {
		HashMap params = new HashMap();
		params.put("op", "User.signIn");
		params.put("apikey", AppConfig.apiKey);
		params.put("timestamp", System.currentTimeMillis() + "");
		params.put("stattime", System.currentTimeMillis() + "");
		params.put("deviceSid", AppConfig.deviceSid);
		// Type "2" with total "1" marks a sign-in; the page-view request sends type "1" with the
		// real count.
		params.put("type", "2");
		params.put("total", "1");

		return params;
	}

	/**
	 * 组织PV上报的参数
	 */
	private static HashMap buildPageViewParams(Context c, long statTime, int total) {
		HashMap params = new HashMap();
		params.put("op", "User.signIn");
		params.put("apikey", AppConfig.apiKey);
		params.put("timestamp", System.currentTimeMillis() + "");
		params.put("deviceSid", AppConfig.deviceSid);
		params.put("stattime", statTime + "");
		params.put("type", "1");
		params.put("total", total + "");

		return params;
	}

	/**
	 * 把未上报到服务器的信息缓存到本地数据库
	 */
	private static void saveUnreportedPv(Context context, long pageViewTime, int total) {
		DbHelper db = new DbHelper(context);
		try {
			db.open();
			// The insert is skipped when exactly one row already has this statTime, so saving the
			// same timestamp again adds no second row.
			Cursor c = db.query("noreportpv", "statTime='" + pageViewTime + "'");
			c.moveToFirst();
			boolean isExist = c.getCount() == 1;
			if (!isExist) {
				db.execSql("INSERT INTO \"noreportpv\" (\"statTime\",\"total\") VALUES " + "(\"" + pageViewTime + "\",\"" + total + "\")");
			}

			c.close();
			db.close();
		} catch (Exception e) {
			Logger.logError("SignInHelper", "An error occurred when openning database, because " + e.toString(), 0);
		}
	}

	/**
	 * 将本地所有未上报到服务器的信息重新上报到服务器
	 */
	public void reportUnreported() {
		new UnreportedPvReporter(this).start();
	}

}
