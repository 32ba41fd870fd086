package com.normeria.sd.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.normeria.sd.YZYAppWall;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Takes one image from ImageCache, or downloads and caches it, and sends the handler a message
 * whose obj is the bitmap (null on failure) and whose data holds the "url". An auto-scaled image
 * is scaled to the screen width.
 */
public class AsyncImageTask extends Thread {
	private final Context context;
	private final Handler handler;
	private final String url;
	private final boolean isAutoScaled;

	public AsyncImageTask(Context context, Handler handler, String url, boolean isAutoScaled) {
		this.context = context;
		this.handler = handler;
		this.url = url;
		this.isAutoScaled = isAutoScaled;
	}

	@Override
	public void run() {
		ImageCache cache = ImageCache.getInstance(context);
		// Sizes 0 and 0 return the image unscaled as stored, which is what gets tested here.
		Bitmap bitmap = cache.getBitmap(url, 0, 0);
		if (bitmap == null) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				// Connect and read each give up after 10 seconds, and the message then carries a
				// null bitmap.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				// The cache keeps the unscaled image; every scaled copy is made from it.
				if (bitmap != null) cache.putBitmap(url, bitmap);
			} catch (Exception e) {
				Logger.logError("AsyncImageTask", "An error occurred when loading " + url + ", because " + e.toString(), 1);
			}
		}
		if (bitmap != null && isAutoScaled) {
			int width = YZYAppWall.screenWidth;
			// The height keeps the aspect ratio: a 400 x 200 image on a 1080-pixel screen becomes
			// 1080 x 540.
			bitmap = cache.getBitmap(url, width, width * bitmap.getHeight() / bitmap.getWidth());
		}
		// A message is sent even on failure, with a null obj, so the receiver always hears back.
		Message msg = handler.obtainMessage(0, bitmap);
		Bundle data = new Bundle();
		data.putString("url", url);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
