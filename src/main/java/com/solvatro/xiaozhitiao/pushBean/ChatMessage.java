/*
 * Holds one chat message as a bean for the local message store and the chat list. Booleans default
 * to false, so a new instance counts as outgoing, unread and not chat until set.
 */
package com.solvatro.xiaozhitiao.pushBean;

import java.util.Date;

/**
 * 一条聊天消息,保存在MessageDB,由ChatMsgViewAdapter显示
 *
 * userId is the sender's push id, userID the sender's app id.
 */
public class ChatMessage {
	/** true: 收到的消息, false: 自己发出的 */
	private boolean coming;
	private Date date;
	private String message;
	private String userId;
	private String nickname;
	/**
	 * Stays false until a caller marks the message read.
	 */
	private boolean readed;
	private String photo;
	private boolean chat;
	/**
	 * Differs from userId only by case, and getUserId and getUserID read different values, so
	 * check which one is used.
	 */
	private String userID;

	public boolean isComing() {
		return coming;
	}

	public void setComing(boolean coming) {
		this.coming = coming;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public boolean isChat() {
		return chat;
	}

	public void setChat(boolean chat) {
		this.chat = chat;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}
}
