/*
 * Holds one chat partner's identity and a summary of the last message. It is a Serializable bean
 * passed between screens and stored as a row by UserDB.
 */
package com.solvatro.xiaozhitiao.pushBean;

import java.io.Serializable;

/**
 * 私信的对方用户(会话列表的一行)
 *
 * userId is the Baidu push user id; userID is the app's user id. Passed between screens as a
 * Serializable extra ("users", "mFromUser") and stored in UserDB.
 */
public class Users implements Serializable {
	/**
	 * Fixed, so passing instances through extras keeps working across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	/** 推送的用户id */
	private String userId;
	/**
	 * channelId, headIcon and group have no setters; only the full constructor fills them.
	 */
	private String channelId;
	private String nick;
	private int headIcon;
	private int group;
	/** 头像地址 */
	private String photo;
	/** 应用的用户id */
	private String userID;
	/** 最后一条消息的时间 */
	private String time;
	/** 最后一条消息 */
	private String content;
	/** 发布类型,0 匿名 */
	private int releaseType;

	/**
	 * Leaves every String null and every int 0; UserDB stores a null push id as the empty string.
	 */
	public Users() {
	}

	/**
	 * releaseType is not a parameter and stays 0 (匿名) until setReleaseType is called, as
	 * UserDB.getUser does after building each row.
	 */
	public Users(String userId, String channelId, String nick, int headIcon, int group, String photo, String userID,
			String time, String content) {
		this.userId = userId;
		this.channelId = channelId;
		this.nick = nick;
		this.headIcon = headIcon;
		this.group = group;
		this.photo = photo;
		this.userID = userID;
		this.time = time;
		this.content = content;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public int getHeadIcon() {
		return headIcon;
	}

	public int getGroup() {
		return group;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getTime() {
		return time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getReleaseType() {
		return releaseType;
	}

	public void setReleaseType(int releaseType) {
		this.releaseType = releaseType;
	}
}
