/*
 * Holds one reply between two users under a comment. It is used both to send a new reply and to
 * show replies parsed from the server.
 */
package com.solvatro.xiaozhitiao.entity;

import java.util.Date;

/**
 * A reply to a comment. Sent as reply (content, time, userCom, userTo, commentId) and parsed
 * from a comment's "list", where the server adds realName (of userCom) and toRealName (of userTo).
 */
public class Reply {
	private String content;
	private Date time;
	// 回复人
	private String userCom;
	// 被回复人
	private String userTo;
	/**
	 * The id of the Comment this reply belongs to.
	 */
	private String commentId;
	/**
	 * Both names are null on a reply built for sending, and fastjson leaves null properties out of
	 * its output by default, so they are not sent.
	 */
	private String realName;
	private String toRealName;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getUserCom() {
		return userCom;
	}

	public void setUserCom(String userCom) {
		this.userCom = userCom;
	}

	public String getUserTo() {
		return userTo;
	}

	public void setUserTo(String userTo) {
		this.userTo = userTo;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getToRealName() {
		return toRealName;
	}

	public void setToRealName(String toRealName) {
		this.toRealName = toRealName;
	}
}
