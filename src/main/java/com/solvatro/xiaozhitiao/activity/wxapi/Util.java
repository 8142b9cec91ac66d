/*
 * Turns a bitmap into PNG bytes; PNG is lossless, so the quality of 100 has no effect.
 */
package com.solvatro.xiaozhitiao.activity.wxapi;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;

public class Util {

	/**
	 * The bitmap as PNG bytes (WeChat's thumbData); recycles it afterwards when asked.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			// Recycling after compress is fine because the bytes are already in out.
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
