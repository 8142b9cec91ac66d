/*
 * Reads and writes bitmap files. saveBmpToSd writes a lossless PNG and returns its path.
 * getSmallBitmap first reads only the image bounds, then decodes with a power-of-two sample size
 * from calculateInSampleSize, so a large photo is never loaded at full size.
 */
package com.solvatro.xiaozhitiao.uitl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap files: saving the picked photo and share thumbnails, and decoding a photo small.
 */
public class ImageUitl {
	private static final int SMALL_WIDTH = 480;
	private static final int SMALL_HEIGHT = 800;

	/**
	 * Writes the bitmap as PNG to dir/fileName, creating dir. Returns the file's path, or null
	 * when nothing could be written.
	 */
	public static String saveBmpToSd(Bitmap bmp, String dir, String fileName) {
		if (bmp == null || dir == null || fileName == null) {
			return null;
		}
		File folder = new File(dir);
		if (!folder.exists() && !folder.mkdirs()) {
			return null;
		}
		File file = new File(folder, fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// The quality argument has no effect on PNG output. A failed compress still reaches
			// the finally block, so the stream is closed.
			if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				return null;
			}
			out.flush();
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes the file at about 480x800 or larger, halving its size while it stays above that.
	 * Null when the file cannot be decoded.
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass allocates no pixels; it only fills outWidth and outHeight. If the file cannot
		// be read, those stay non-positive, and calculateInSampleSize then returns 1.
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, SMALL_WIDTH, SMALL_HEIGHT);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Largest power of two that keeps both sides at least reqWidth x reqHeight; 1 for no
	 * scaling (also when a side is unknown or a request is 0).
	 */
	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0 || width <= 0 || height <= 0) {
			return inSampleSize;
		}
		// Example: 1920x3200 doubles to 2 (960x1600) and then to 4 (480x800). At 8 the width would
		// be 240, which is below 480, so the result is 4.
		while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
