/*
 * Data holder for one reply to an approval. ApprovalReplyAdapter shows its name, content and
 * createdTime; id is write-only.
 */
package com.branovel.app.domain;

public class ApprovalReply {

	private String id;
	private String content;
	private String name;
	/**
	 * Kept as a string, but ApprovalReplyAdapter parses it as an int, so it must be numeric.
	 */
	private String createdTime;

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}
}
