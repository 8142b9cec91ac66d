/*
 * Serializable record with only public fields: string ids, text, address, counts kept as strings,
 * image URLs, name, time and int codes.
 */
package com.solvatro.xiaozhitiao.entity;

import java.io.Serializable;

public class MyPaper implements Serializable{

	/**
	 * A fixed id keeps stored instances readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -3089840273063414075L;
	public String id;
	public String paperId;
	public String pushUserId;
	public String address;
	public String content;
	public String anweiNum;
	public String commentNum;
	public String imageUrl;
	public String headImageUrl;
	public String name;
	public String time;
	public String tuyaUrl;
	public int sex;
	public int isRed;
	public int releaseType;
	public int contentType;

}
