/*
 * Holds a single int under the name imgurl, with plain accessors.
 */
package com.solvatro.xiaozhitiao.entity;

public class Img {

	private int imgurl;

	public int getImgurl() {
		return imgurl;
	}

	public void setImgurl(int imgurl) {
		this.imgurl = imgurl;
	}
}
