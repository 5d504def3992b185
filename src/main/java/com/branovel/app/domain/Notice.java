/*
 * Data holder for one notice. NoticeAdapter shows its content and createdTime and draws it bold
 * while status is 0; id is write-only.
 */
package com.branovel.app.domain;

public class Notice {

	private String id;
	private String content;
	/**
	 * 0 when never set, which NoticeAdapter draws bold.
	 */
	private int status;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}
}
