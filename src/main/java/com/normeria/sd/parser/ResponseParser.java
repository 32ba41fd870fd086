/*
 * Static helpers that turn request maps into JSON and server replies into stored values or models.
 * parseHostList and parseAppList go through checked, so a reply whose code is not 0 throws
 * JSONException. parseSignInResult returns false for such a reply instead.
 */
package com.normeria.sd.parser;

import android.content.SharedPreferences;

import com.normeria.sd.model.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns request parameters into JSON and the server's JSON replies into stored values and models.
 * Every reply carries "code", 0 on success.
 */
public class ResponseParser {

	public static JSONObject toJsonObject(HashMap params) {
		return new JSONObject(params);
	}

	/**
	 * Stores the report and app-list URLs of the dispatch reply in the given preferences.
	 */
	public static void parseHostList(String reply, SharedPreferences prefs) throws JSONException {
		JSONObject json = checked(reply);
		// Both getString calls run before commit, so if either key is missing nothing is stored.
		prefs.edit().putString("reportUrl", json.getString("reportUrl"))
				.putString("appListUrl", json.getString("appListUrl")).commit();
	}

	public static boolean parseSignInResult(String reply, SharedPreferences prefs) throws JSONException {
		JSONObject json = new JSONObject(reply);
		// A missing or non-numeric code counts as -1, which is a failure.
		if (json.optInt("code", -1) != 0) return false;
		if (json.has("signInTime")) prefs.edit().putLong("signInTime", json.getLong("signInTime")).commit();
		return true;
	}

	public static ArrayList parseAppList(String reply) throws JSONException {
		JSONArray apps = checked(reply).getJSONArray("apps");
		ArrayList list = new ArrayList();
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			AppInfo info = new AppInfo();
			// A missing required field throws and fails the whole list. The optional fields below
			// default to 0, "" and false.
			info.setAlias(app.getString("alias"));
			info.setSize(app.getLong("size"));
			info.setIconUrl(app.getString("iconUrl"));
			info.setThumbnailUrl(app.getString("thumbnailUrl"));
			info.setApkUrl(app.getString("apkUrl"));
			info.setVersion(app.getString("version"));
			info.setDownloadCount(app.optInt("downloadCount"));
			info.setSummary(app.optString("summary"));
			info.setEnabled(app.optBoolean("enabled"));
			list.add(info);
		}
		return list;
	}

	private static JSONObject checked(String reply) throws JSONException {
		JSONObject json = new JSONObject(reply);
		// A reply without "code" also throws here, from getInt.
		if (json.getInt("code") != 0) throw new JSONException("code is " + json.getInt("code"));
		return json;
	}
}
