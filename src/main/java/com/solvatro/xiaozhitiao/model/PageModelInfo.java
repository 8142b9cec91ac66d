/*
 * Pairs a glyph's SVG text with its rendered bitmap; both are fixed at construction.
 */
package com.solvatro.xiaozhitiao.model;

import android.graphics.Bitmap;

/**
 * What BaseNote keeps for one handwritten glyph: its SVG (written into tip.content by
 * ContentUtil) and the bitmap shown in the editor.
 */
public class PageModelInfo {
	private String svg;
	/**
	 * The reference is stored as passed, so recycling the bitmap elsewhere also affects this
	 * object.
	 */
	private Bitmap bitmap;

	public PageModelInfo(String svg, Bitmap bitmap) {
		this.svg = svg;
		this.bitmap = bitmap;
	}

	public String getSvg() {
		return svg;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
