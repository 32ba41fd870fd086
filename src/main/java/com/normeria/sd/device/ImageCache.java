package com.normeria.sd.device;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Loaded images by URL, in an eighth of the app's memory class; the least used go first.
 */
public class ImageCache {
	private static ImageCache instance;
	private final LruCache<String, Bitmap> cache;

	private ImageCache(Context context) {
		int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Both the limit and sizeOf count bytes: a memory class of 64 gives 64 * 1024 * 1024 / 8 =
		// 8388608 bytes.
		cache = new LruCache<String, Bitmap>(memoryClass * 1024 * 1024 / 8) {
			@Override
			protected int sizeOf(String url, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) instance = new ImageCache(context);
		return instance;
	}

	/**
	 * Returns the cached image scaled to width and height, or as stored when both are 0; null when
	 * it is not cached.
	 */
	public Bitmap getBitmap(String url, int width, int height) {
		Bitmap bitmap = cache.get(url);
		// A non-zero size returns a new scaled copy each call, and the cached image is left as it
		// is.
		if (bitmap == null || (width == 0 && height == 0)) return bitmap;
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
