package com.solvatro.xiaozhitiao.uitl;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

/**
 * The image lookup shared by cards, the comment screen and the share dialogs (head images and
 * note images alike).
 */
public class ImageCacheUtil {

	/**
	 * Memory cache, then file cache (a hit is copied into memory), else starts a download that
	 * sets the target's background when it arrives and returns null meanwhile. The target is
	 * tagged with the url, so a download for a view since rebound to another url does not
	 * overwrite it.
	 */
	public static Bitmap getHeadBitmap(Context context, String url, RelativeLayout target) {
		if (target != null) {
			target.setTag(url);
		}
		ImageMemoryCache memoryCache = new ImageMemoryCache(context);
		Bitmap bitmap = memoryCache.getBitmapFromCache(url);
		if (bitmap != null) {
			return bitmap;
		}
		bitmap = new ImageFileCache().getImage(url);
		if (bitmap != null) {
			memoryCache.addBitmapToCache(url, bitmap);
			return bitmap;
		}
		if (url != null) {
			new ImageDownloadTask().execute(url, target);
		}
		return null;
	}
}
