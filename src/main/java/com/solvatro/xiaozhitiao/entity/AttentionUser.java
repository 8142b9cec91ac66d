/*
 * Records that one user follows another, as a three-property bean for the server.
 */
package com.solvatro.xiaozhitiao.entity;

import java.util.Date;

/**
 * 关注记录,以attentionUser参数发给服务器(fastjson按getter取值)
 */
public class AttentionUser {
	/** 关注者(当前用户)id */
	private String userId;
	/** 被关注的用户id */
	private String attentionId;
	/**
	 * Left null unless the caller sets it; nothing here fills it in.
	 */
	private Date time;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAttentionId() {
		return attentionId;
	}

	public void setAttentionId(String attentionId) {
		this.attentionId = attentionId;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
