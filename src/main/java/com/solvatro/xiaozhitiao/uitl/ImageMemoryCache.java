/*
 * Keeps decoded bitmaps in one process-wide LRU store keyed by URL. The constructor creates the
 * store on first use, and the two instance methods read and write it. The budget is counted in
 * bytes, because sizeOf reports each bitmap's pixel bytes. Instances hold no state of their own,
 * so every instance shares the same entries.
 */
package com.solvatro.xiaozhitiao.uitl;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory stage of the image chain, keyed by URL. Callers make a new instance for every lookup,
 * so the store itself is static and shared; the first instance sizes it to an eighth of the
 * app's memory class.
 */
public class ImageMemoryCache {
	/**
	 * Set only once, by the first constructor call, under the class lock. The instance methods
	 * never see it null because they can only run after a constructor has finished.
	 */
	private static LruCache<String, Bitmap> sCache;

	public ImageMemoryCache(Context context) {
		synchronized (ImageMemoryCache.class) {
			if (sCache == null) {
				sCache = new LruCache<String, Bitmap>(cacheSize(context)) {
					@Override
					protected int sizeOf(String key, Bitmap value) {
						// Bitmap bytes, for example 480x800 ARGB_8888 gives 1920 row bytes * 800 =
						// 1,536,000 bytes.
						return value.getRowBytes() * value.getHeight();
					}
				};
			}
		}
	}

	private static int cacheSize(Context context) {
		long bytes = Runtime.getRuntime().maxMemory() / 8;
		if (context != null) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null && am.getMemoryClass() > 0) {
				// With a memory class of 64 this gives 64 * 1048576 / 8 = 8,388,608 bytes. The
				// maxMemory fallback is used when there is no context or the class is not
				// positive.
				bytes = 1024L * 1024L * am.getMemoryClass() / 8;
			}
		}
		// LruCache takes an int size, so a very large long budget is capped rather than wrapped.
		return (int) Math.min(bytes, Integer.MAX_VALUE);
	}

	/**
	 * The cached bitmap, or null when absent (a bitmap recycled since is dropped).
	 */
	public Bitmap getBitmapFromCache(String url) {
		if (url == null) {
			return null;
		}
		Bitmap bitmap = sCache.get(url);
		if (bitmap != null && bitmap.isRecycled()) {
			// A recycled bitmap can no longer be drawn, so its entry is evicted at once instead of
			// waiting for LRU order.
			sCache.remove(url);
			return null;
		}
		return bitmap;
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		// LruCache.put throws on a null key or value, so such calls are ignored instead.
		if (url == null || bitmap == null) {
			return;
		}
		sCache.put(url, bitmap);
	}
}
