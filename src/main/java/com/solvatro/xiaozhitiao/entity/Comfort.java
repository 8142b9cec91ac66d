/*
 * Carries one comfort action, linking a user to a note by zhitiaoId, for the server.
 */
package com.solvatro.xiaozhitiao.entity;

import java.util.Date;

/**
 * A comfort (安慰) given to a note, sent as comfortInfo.
 */
public class Comfort {
	private String userId;
	/**
	 * Null unless the caller sets it; nothing here stamps the time.
	 */
	private Date time;
	private String zhitiaoId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getZhitiaoId() {
		return zhitiaoId;
	}

	public void setZhitiaoId(String zhitiaoId) {
		this.zhitiaoId = zhitiaoId;
	}
}
