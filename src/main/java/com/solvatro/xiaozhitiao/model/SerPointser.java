/*
 * Holds one stroke point as two public floats in a serializable form.
 */
package com.solvatro.xiaozhitiao.model;

import java.io.Serializable;

/**
 * One point of a graffiti stroke, part of the serialized PathInfo (tuya.pathinfo).
 */
public class SerPointser implements Serializable {
	/**
	 * Part of the saved format: changing it makes existing files fail to read, and load then
	 * returns an empty PathInfo.
	 */
	private static final long serialVersionUID = 1L;
	public float x;
	public float y;

	public SerPointser(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
