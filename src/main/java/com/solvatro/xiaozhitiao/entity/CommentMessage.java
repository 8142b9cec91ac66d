/*
 * Plain holder for one locally stored comment count, keyed by note id and user id.
 */
package com.solvatro.xiaozhitiao.entity;

/**
 * One row of CommentDB: the comment count kept on the device for a note.
 */
public class CommentMessage {
	private String paperid;
	private String userid;
	/**
	 * Starts at 0 when never set.
	 */
	private int num;

	public String getPaperid() {
		return paperid;
	}

	public void setPaperid(String paperid) {
		this.paperid = paperid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
