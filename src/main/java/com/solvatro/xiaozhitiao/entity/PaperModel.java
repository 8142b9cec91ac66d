/*
 * Carries one note's display data between screens through an Intent extra, as a flat Serializable
 * bean. Every field is a String or an int, so the whole object serializes. A field of a type that
 * is not Serializable would make writing the extra throw NotSerializableException.
 */
package com.solvatro.xiaozhitiao.entity;

import java.io.Serializable;

/**
 * The note handed to CommentActivity as the "paperInfo" extra. It keeps its own fields because
 * BaseCardModel is not Serializable: a subclass would lose every inherited value on the way.
 */
public class PaperModel implements Serializable {
	/**
	 * Fixed at 1, so Java serialization still accepts a stream written before a compatible field
	 * change; any missing field is left at its default.
	 */
	private static final long serialVersionUID = 1L;

	private String userId;
	private String paperId;
	/**
	 * Spelled userImgPhth as it stands; Java serialization matches fields by name, so a rename
	 * changes what old streams fill in.
	 */
	private String userImgPhth;
	private String userName;
	private int sex;
	private String dateTime;
	private String address;
	private String content;
	private String cardImageDrawable;
	private String cardTuYaDrawable;
	/**
	 * Both counts start at 0 for a note whose counts were never set.
	 */
	private int commentCount;
	private int comforCount;
	private int contentType;
	/**
	 * A String id kept beside userId; nothing here relates the two.
	 */
	private String pushUserId;
	/**
	 * An int that starts at 0 unless set.
	 */
	private int releaseType;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPaperId() {
		return paperId;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public String getUserImgPhth() {
		return userImgPhth;
	}

	public void setUserImgPhth(String userImgPhth) {
		this.userImgPhth = userImgPhth;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCardImageDrawable() {
		return cardImageDrawable;
	}

	public void setCardImageDrawable(String cardImageDrawable) {
		this.cardImageDrawable = cardImageDrawable;
	}

	public String getCardTuYaDrawable() {
		return cardTuYaDrawable;
	}

	public void setCardTuYaDrawable(String cardTuYaDrawable) {
		this.cardTuYaDrawable = cardTuYaDrawable;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getComforCount() {
		return comforCount;
	}

	public void setComforCount(int comforCount) {
		this.comforCount = comforCount;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getPushUserId() {
		return pushUserId;
	}

	public void setPushUserId(String pushUserId) {
		this.pushUserId = pushUserId;
	}

	public int getReleaseType() {
		return releaseType;
	}

	public void setReleaseType(int releaseType) {
		this.releaseType = releaseType;
	}
}
