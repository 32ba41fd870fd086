/*
 * The entry point of the app wall, which keeps the host activity and every shared drawable in
 * static fields that the wall's views read. Each constructor stores the activity and starts an
 * AssetLoader, which fills those fields and calls loadPageIcons and loadCategoryIcons back on this
 * instance. showAppWall counts each call in shared preferences, checks the remote config and makes
 * sure RunningService runs. It then launches the wall activity. Because all state is static, a
 * newer instance replaces the activity and the assets for every reader.
 */
package com.normeria.sd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;

import com.normeria.sd.activity.YZYAppWallActivity;
import com.normeria.sd.config.AppConfig;
import com.normeria.sd.config.AssetNames;
import com.normeria.sd.device.Logger;
import com.normeria.sd.device.MyTools;
import com.normeria.sd.service.RunningService;

import java.io.IOException;
import java.io.InputStream;

public class YZYAppWall {
	
	/**
	 * Must be set before AssetLoader starts, because both the loader and the icon methods read
	 * resources through it.
	 */
	static Activity activity;
	public static Class targetClass;
	public static String appTag;
	public static Drawable titleBarBg;
	public static Drawable backPressedBg;
	public static Drawable backNormalBg;
	public static Drawable loadingLight;
	public static Drawable refreshBg;
	public static Drawable[] categoryIcons;
	public static NinePatchDrawable defaultAppBg;
	public static Bitmap itemIconBg;
	public static NinePatchDrawable appTypeBg;
	public static Drawable downloadDefaultBg;
	public static Drawable downloadPauseBg;
	public static Drawable installBg;
	public static NinePatchDrawable downloadNumBg;
	public static Drawable[] pageIcons;
	public static Bitmap defaultIconBitmap;
	/**
	 * Stays 0 until AssetLoader's run() assigns it.
	 */
	public static int screenWidth = 0;
	public static int retryCount = 0;
	
	public YZYAppWall(Activity activity) {
		super();
		YZYAppWall.activity = activity;
		new AssetLoader(this, null).start();
	}
	/**
	 * Only this constructor sets targetClass and appTag; the others leave whatever values an
	 * earlier call stored.
	 */
	public YZYAppWall(Activity activity, Class cls, String tag) {
		super();
		YZYAppWall.activity = activity;
		targetClass = cls;
		appTag = tag;
		new AssetLoader(this, null).start();
	}
	/**
	 * The handler receives message 5 from AssetLoader only after every asset has loaded.
	 */
	public YZYAppWall(Activity activity, Handler handler) {
		super();
		YZYAppWall.activity = activity;
		new AssetLoader(this, handler).start();
	}
	
	/**
	 * Passing 0 for both ids makes overridePendingTransition show no custom animation.
	 */
	public void showAppWall(boolean isRelease) {
		showAppWall(0, 0, isRelease);
	}
	
	public void showAppWall(int enterResId, int exitResId, boolean isRelease) {
		// Passing false never turns release logging off again; it only leaves the current setting.
		if (isRelease) Logger.releaseEnabled = true;
		SharedPreferences sp = activity.getSharedPreferences("deviceinfos", Context.MODE_PRIVATE);
        int total = sp.getInt("total", 0);
        total += 1;
        // commit() writes the count at once, before the availability check, so calls that show
        // nothing still count. For example, three calls store 3.
        sp.edit().putInt("total", total).commit();
		if (!AppConfig.getInstance(activity).isAvailable()) return;
		// The service is started only when the running-service check does not find that class
		// name.
		if (!MyTools.isServiceRunning(activity, "com.normeria.sd.service.RunningService")) activity.startService(new Intent(activity.getApplicationContext(), RunningService.class));
		activity.startActivity(new Intent(activity, YZYAppWallActivity.class));
		// The transition must be set right after startActivity to apply to that launch.
		activity.overridePendingTransition(enterResId, exitResId);
	}
	
	/**
	 * Fills exactly 20 slots by index from AssetNames.pageIconNames. A missing asset, or a name
	 * array shorter than 20, throws to AssetLoader and leaves the later slots null.
	 */
	final void loadPageIcons(AssetManager assets) throws IOException {
		pageIcons = new Drawable[20];
		for (int i = 0; i < 20; i++) {
			InputStream is = assets.open(AssetNames.pageIconNames[i]);
			pageIcons[i] = Drawable.createFromResourceStream(activity.getResources(), null, is , "");
			is.close();
		}
	}
	
	/**
	 * Same as loadPageIcons, but with 101 category icons taken from AssetNames.categoryIconNames.
	 */
	final void loadCategoryIcons(AssetManager assets) throws IOException {
		categoryIcons = new Drawable[101];
		for (int i = 0; i < 101; i++) {
			InputStream is = assets.open(AssetNames.categoryIconNames[i]);
			categoryIcons[i] = Drawable.createFromResourceStream(activity.getResources(), null, is , "");
			is.close();
		}
	}
}
