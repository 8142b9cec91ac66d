/*
 * Builds an outgoing push payload. The caller supplies the content and the two app user ids, and
 * the constructor adds this device's push id and nickname from shared settings.
 */
package com.solvatro.xiaozhitiao.pushBean;

import com.google.gson.annotations.Expose;
import com.solvatro.xiaozhitiao.activity.PushApplication;
import com.solvatro.xiaozhitiao.uitl.SharePreferenceUtil;

/**
 * 推送的消息体,经PushApplication的Gson转成json发送
 *
 * The shared Gson writes only @Expose fields, so every field carries it. userId (sender's push id)
 * and nickname are taken from this device's push settings when the message is built.
 */
public class Message {
	@Expose
	private long timeSamp;
	@Expose
	private String message;
	@Expose
	private String photo;
	/** 发送者的应用用户id */
	@Expose
	private String userID;
	/** true: 私信, false: 评论通知 */
	@Expose
	private boolean chat;
	/** 接收者的应用用户id */
	@Expose
	private String toUserID;
	/** 发送者的推送id */
	@Expose
	private String userId;
	@Expose
	private String nickname;

	public Message(long timeSamp, String message, String photo, String userID, boolean isChat, String toUserID) {
		this.timeSamp = timeSamp;
		this.message = message;
		this.photo = photo;
		this.userID = userID;
		this.chat = isChat;
		this.toUserID = toUserID;
		// Needs PushApplication's instance to exist when a Message is built. The sender values are
		// read once here, so a later change to the settings does not alter messages already built.
		SharePreferenceUtil sp = PushApplication.getInstance().getSpUtil();
		this.userId = sp.getUserId();
		this.nickname = sp.getNick();
	}

	public long getTimeSamp() {
		return timeSamp;
	}

	public String getMessage() {
		return message;
	}

	public String getPhoto() {
		return photo;
	}

	public String getUserID() {
		return userID;
	}

	public boolean isChat() {
		return chat;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}
}
