/*
 * Holds one report against a user as a three-property bean serialized through its getters.
 */
package com.solvatro.xiaozhitiao.entity;

import java.util.Date;

/**
 * A report of a user, sent as accusation. accusationType: 0 广告 1 语言攻击 2 色情 3 其他.
 */
public class Accusation {
	/**
	 * Defaults to 0, which in the mapping above means 广告, when never set.
	 */
	private int accusationType;
	private Date time;
	private String userId;

	public int getAccusationType() {
		return accusationType;
	}

	public void setAccusationType(int accusationType) {
		this.accusationType = accusationType;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
