/*
 * Holds the look of one swipe button: the caller sets it and the list view reads it back when it
 * builds the row.
 */
package com.solvatro.xiaozhitiao.entity;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu: background, width in px and icon. Title size and colour are only
 * stored: no caller gives the button a title.
 */
public class SwipeMenuItem {

	private Drawable background;
	/**
	 * In pixels; 0 unless set.
	 */
	private int width;
	/**
	 * A resource id that the list view resolves; 0 when unset.
	 */
	private int icon;
	private int titleSize;
	private int titleColor;

	/** The list view resolves the icon with its own context, so this one is not kept. */
	public SwipeMenuItem(Context context) {
	}

	public Drawable getBackground() {
		return background;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
}
