package com.solvatro.xiaozhitiao.uitl;

import java.io.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.solvatro.xiaozhitiao.activity.PushApplication;

/**
 * File stage of the image chain: downloaded images kept as PNG files named by the MD5 of their
 * URL, in the app's cache folder (or /xztcache on external storage before the application
 * exists). Not under StaticUtil.IMGFILE, which is wiped when the app exits.
 */
public class ImageFileCache {
	private static final String CACHE_DIR = "xztcache";

	/**
	 * The cached image, or null when there is none (an unreadable file is removed).
	 */
	public Bitmap getImage(String url) {
		if (url == null) {
			return null;
		}
		File file = getFile(url);
		if (!file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) {
			file.delete();
		}
		return bitmap;
	}

	/**
	 * Stores the image for the URL, replacing an older one.
	 */
	public void saveBitmap(Bitmap bitmap, String url) {
		if (bitmap == null || url == null) {
			return;
		}
		// written under a name of this thread's first, so a lookup never reads a half-written file
		String tmp = ImageUitl.saveBmpToSd(bitmap, getDirectory().getPath(),
				fileName(url) + "." + Thread.currentThread().getId() + ".tmp");
		if (tmp != null) {
			new File(tmp).renameTo(getFile(url));
		}
	}

	private File getFile(String url) {
		return new File(getDirectory(), fileName(url));
	}

	private static String fileName(String url) {
		return MD5Util.md5(url) + ".png";
	}

	private static File getDirectory() {
		PushApplication app = PushApplication.getInstance();
		if (app != null) {
			return new File(app.getCacheDir(), CACHE_DIR);
		}
		return new File(Environment.getExternalStorageDirectory(), CACHE_DIR);
	}
}
