/*
 * Holds one comment on a note together with its replies. Replies are parsed from the server but
 * excluded from what is sent. The list is kept non-null so that display code can test it directly.
 */
package com.solvatro.xiaozhitiao.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A comment on a note (sent as commentInfo, listed by comment_queryCommentList). Not the same
 * thing as CommentMessage, the local comment-count row.
 */
public class Comment {
	private String id;
	private String content;
	private String realName;
	private String userId;
	private String zhitiaoId;
	private Date time;
	/**
	 * Starts as an empty list, so a Comment built by hand, or parsed without replies, still
	 * returns an empty list from getReplies.
	 */
	private List<Reply> replies = new ArrayList<Reply>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getZhitiaoId() {
		return zhitiaoId;
	}

	public void setZhitiaoId(String zhitiaoId) {
		this.zhitiaoId = zhitiaoId;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * Never null: CommentAdapter calls isEmpty() on it. Replies arrive in the list's "list" field
	 * and are never sent with a new comment.
	 */
	@JSONField(serialize = false)
	public List<Reply> getReplies() {
		return replies;
	}

	// parseArray gives null for a comment without "list"; that means no replies
	public void setReplies(List<Reply> replies) {
		// Example: a parsed comment without a list field gives setReplies(null), which is stored
		// as a new empty list, so isEmpty() is true.
		this.replies = replies != null ? replies : new ArrayList<Reply>();
	}
}
