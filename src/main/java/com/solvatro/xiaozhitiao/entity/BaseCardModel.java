/*
 * Mutable data holder for one card entry: the poster's ids, name, image path, sex, time, address
 * and text, two image strings, two counters, int type codes, and two optional callback slots.
 * Every field has a plain getter and setter with no checks, so nulls and negative counts pass
 * through unchanged. The class never calls its callbacks; code holding the model reads them
 * through the getters and invokes them.
 */
package com.solvatro.xiaozhitiao.entity;

public class BaseCardModel {
	private String userId;
	private String paperId;
	private String userImgPhth;
	private String userName;
	private int sex;
	private String dateTime;
	private String address;
	private String content;
	private String cardImageDrawable;
	private String cardTuYaDrawable;
	private int commentCount;
	private int comforCount;
	private int contentType;
	private String pushUserId;
	public String getPushUserId() {
		return pushUserId;
	}
	public int getFireTime() {
		return fireTime;
	}
	public void setFireTime(int fireTime) {
		this.fireTime = fireTime;
	}
	public void setPushUserId(String pushUserId) {
		this.pushUserId = pushUserId;
	}
	/**
	 * Declared among the accessors but behaves like the other int fields, reading 0 until set.
	 */
	private int fireTime;
	private int releaseType;
	public int getReleaseType() {
		return releaseType;
	}
	public void setReleaseType(int releaseType) {
		this.releaseType = releaseType;
	}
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

	/**
	 * Both callback slots start null, so callers must check before invoking them.
	 */
	private OnCardDimissedListener mOnCardDimissedListener = null;

	private OnClickListener mOnClickListener = null;

	public OnCardDimissedListener getmOnCardDimissedListener() {
		return mOnCardDimissedListener;
	}

	public void setmOnCardDimissedListener(OnCardDimissedListener mOnCardDimissedListener) {
		this.mOnCardDimissedListener = mOnCardDimissedListener;
	}

	public OnClickListener getmOnClickListener() {
		return mOnClickListener;
	}

	public void setmOnClickListener(OnClickListener mOnClickListener) {
		this.mOnClickListener = mOnClickListener;
	}



	public int getContentType() {
		return contentType;
	}
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	/**
	 * Null fields print as "null", and the two listeners print through their own toString, so the
	 * text names the listener objects rather than their state.
	 */
	@Override
	public String toString() {
		return "BaseCardModel [userId=" + userId + ", paperId=" + paperId + ", userImgPhth=" + userImgPhth + ", userName="
				+ userName + ", sex=" + sex + ", dateTime=" + dateTime + ", address=" + address + ", content="
				+ content + ", cardImageDrawable=" + cardImageDrawable
				+ ", cardTuYaDrawable=" + cardTuYaDrawable + ", commentCount="
				+ commentCount + ", comforCount=" + comforCount + ", contentType=" + contentType+ ", pushUserId=" + pushUserId+", mOnCardDimissedListener="
				+ mOnCardDimissedListener + ", mOnClickListener=" + mOnClickListener + "]";
	}

	/**
	 * Pair of no-argument callbacks, onLike and onDislike; nothing in this class decides which one
	 * fires.
	 */
	public interface OnCardDimissedListener {
		void onLike();

		void onDislike();
	}

	/**
	 * Separate from View.OnClickListener despite the name: its single method is also named
	 * OnClickListener and takes no View.
	 */
	public interface OnClickListener {
		void OnClickListener();
	}


}
