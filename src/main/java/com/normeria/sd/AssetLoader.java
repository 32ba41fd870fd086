/*
 * A background thread that decodes the app wall's bundled image assets into static fields of
 * YZYAppWall and then notifies an optional handler. It reads the screen width, builds the fixed
 * drawables and bitmaps, and closes their streams. It then has the wall fill the page and category
 * icon arrays, and loads the default icon last. It needs YZYAppWall.activity set before start(),
 * which every YZYAppWall constructor does. Any exception stops the run, so the fields after the
 * failing step stay unset.
 */
package com.normeria.sd;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;

import com.normeria.sd.device.Logger;
import com.normeria.sd.device.MyTools;

import java.io.InputStream;

/**
 * Each YZYAppWall constructor creates and starts one of these, so building the wall again decodes
 * every asset again into the same static fields.
 */
class AssetLoader extends Thread{
	private Handler handler;
	final YZYAppWall wall;
	
	public AssetLoader(YZYAppWall wall, Handler handler) {
		super();
		this.wall = wall;
		this.handler = handler;
	}

	public void run() {
		try {
			YZYAppWall.screenWidth = MyTools.getScreenWidth(YZYAppWall.activity);
			Resources resources = YZYAppWall.activity.getResources();
			AssetManager assets = YZYAppWall.activity.getAssets();
			
			InputStream is = assets.open("icon_titlebar_bg.png");
			// A null TypedValue and an empty source name make createFromResourceStream decode the
			// stream as a plain image drawable with default density handling.
			YZYAppWall.titleBarBg = Drawable.createFromResourceStream(resources, null, is , "");
			InputStream is2 = assets.open("icon_back_pressed_bg.png");
			YZYAppWall.backPressedBg = Drawable.createFromResourceStream(resources, null, is2 , "");
			InputStream is3 = assets.open("icon_back_normal_bg.png");
			YZYAppWall.backNormalBg = Drawable.createFromResourceStream(resources, null, is3 , "");
			InputStream is4 = assets.open("loading_light.png");
			YZYAppWall.loadingLight = Drawable.createFromResourceStream(resources, null, is4 , "");
			InputStream is5 = assets.open("icon_reflesh_bg.png");
			YZYAppWall.refreshBg = Drawable.createFromResourceStream(resources, null, is5 , "");
			InputStream is6 = assets.open("icon_app_default_image_bg.9.png");
			// Assets named .9.png are decoded to a Bitmap first, so that the nine-patch chunk
			// embedded in the file can be passed to NinePatchDrawable together with an empty
			// padding Rect.
			Bitmap bmp = BitmapFactory.decodeStream(is6);
			YZYAppWall.defaultAppBg = new NinePatchDrawable(resources, bmp, bmp.getNinePatchChunk(), new Rect(), null);
			InputStream is7 = assets.open("icon_item_iv_bg.png");
			YZYAppWall.itemIconBg = BitmapFactory.decodeStream(is7);
			InputStream is8 = assets.open("icon_apptype_bg01.9.png");
			Bitmap b8 = BitmapFactory.decodeStream(is8);
			YZYAppWall.appTypeBg = new NinePatchDrawable(resources, b8, b8.getNinePatchChunk(), new Rect(), null);
			InputStream is9 = assets.open("button_download_defaul.png");
			YZYAppWall.downloadDefaultBg = Drawable.createFromResourceStream(resources, null, is9 , "");
			InputStream is10 = assets.open("button_download_pause.png");
			YZYAppWall.downloadPauseBg = Drawable.createFromResourceStream(resources, null, is10 , "");
			InputStream is13 = assets.open("button_install_bg.png");
			YZYAppWall.installBg = Drawable.createFromResourceStream(resources, null, is13 , "");
			InputStream is11 = assets.open("icon_downloadnum_bg.9.png");
			Bitmap b11 = BitmapFactory.decodeStream(is11);
			YZYAppWall.downloadNumBg = new NinePatchDrawable(resources, b11, b11.getNinePatchChunk(), new Rect(), null);
			// The streams are closed together only after every decode above has run.
			is.close();
			is2.close();
			is3.close();
			is4.close();
			is5.close();
			is6.close();
			is7.close();
			is8.close();
			is9.close();
			is10.close();
			is11.close();
			is13.close();
			
			// These run after the fixed drawables because they call back into the wall, which
			// reads YZYAppWall.activity. An IOException from either one reaches the catch below,
			// which skips defaultIconBitmap and the handler notice.
			wall.loadPageIcons(assets);
			wall.loadCategoryIcons(assets);
			
			InputStream is12 = assets.open("icon_default.png");
			YZYAppWall.defaultIconBitmap = BitmapFactory.decodeStream(is12);
			is12.close();
			
			// Only the YZYAppWall(Activity, Handler) constructor supplies a handler; the other
			// constructors finish silently here.
			if (handler == null) return;
			handler.sendEmptyMessage(5);
		} catch (Exception ex) {
			// Failures are only logged, so a waiting handler gets no message 5 when loading fails.
			Logger.logError("YZYAppWall", new StringBuilder("An error occurred when openning assets, because ").append(ex.toString()).toString(), 0);
		}
	}
}
