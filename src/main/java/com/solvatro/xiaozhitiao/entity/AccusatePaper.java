/*
 * Holds one report against a note as a plain bean of four properties for sending to the server.
 */
package com.solvatro.xiaozhitiao.entity;

import java.util.Date;

/**
 * A report of a note, sent as accusateInfo. The JSON keys follow the accessors exactly:
 * accusationType, accusatetime, userId (the note's author), paperid.
 */
public class AccusatePaper {
	/**
	 * An int, so a type that was never set goes out as 0.
	 */
	private int accusationType;
	private Date accusatetime;
	private String userId;
	/**
	 * The reported note's id, paired with the author's userId.
	 */
	private String paperid;

	public int getAccusationType() {
		return accusationType;
	}

	public void setAccusationType(int accusationType) {
		this.accusationType = accusationType;
	}

	public Date getAccusatetime() {
		return accusatetime;
	}

	public void setAccusatetime(Date accusatetime) {
		this.accusatetime = accusatetime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPaperid() {
		return paperid;
	}

	public void setPaperid(String paperid) {
		this.paperid = paperid;
	}
}
