/*
 * Plain data holder for one approval request. It keeps text fields for content, people,
 * attachments, location and voice length, an int status, and links to the requesting User, its
 * Approvalcategory and its replies. examinerId has a setter but no getter, so it is stored but
 * cannot be read through this class.
 */
package com.branovel.app.domain;

import java.util.List;

public class Approval {

	private String id;
	private String content;
	/**
	 * Defaults to 0 when never set.
	 */
	private int status;
	private String examinerId;
	private String examiner;
	private String ccList;
	/**
	 * Attachments are kept as single strings; no splitting or parsing happens in this class.
	 */
	private String uploadImages;
	private String uploadVoice;
	private String location;
	private String contactsList;
	private String clientList;
	private String voiceTime;
	private String createdTime;
	/**
	 * Null until set; nothing here creates a default user or category.
	 */
	private User user;
	private Approvalcategory approvalcategory;
	/**
	 * Null until setmApprovalReplyList is called; no empty list is created here.
	 */
	private List<ApprovalReply> mApprovalReplyList;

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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Write-only: there is no matching getter.
	 */
	public void setExaminerId(String examinerId) {
		this.examinerId = examinerId;
	}

	public String getExaminer() {
		return examiner;
	}

	public void setExaminer(String examiner) {
		this.examiner = examiner;
	}

	public String getCcList() {
		return ccList;
	}

	public void setCcList(String ccList) {
		this.ccList = ccList;
	}

	public String getUploadImages() {
		return uploadImages;
	}

	public void setUploadImages(String uploadImages) {
		this.uploadImages = uploadImages;
	}

	public String getUploadVoice() {
		return uploadVoice;
	}

	public void setUploadVoice(String uploadVoice) {
		this.uploadVoice = uploadVoice;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getContactsList() {
		return contactsList;
	}

	public void setContactsList(String contactsList) {
		this.contactsList = contactsList;
	}

	public String getClientList() {
		return clientList;
	}

	public void setClientList(String clientList) {
		this.clientList = clientList;
	}

	public String getVoiceTime() {
		return voiceTime;
	}

	public void setVoiceTime(String voiceTime) {
		this.voiceTime = voiceTime;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Approvalcategory getApprovalcategory() {
		return approvalcategory;
	}

	public void setApprovalcategory(Approvalcategory approvalcategory) {
		this.approvalcategory = approvalcategory;
	}

	public List<ApprovalReply> getmApprovalReplyList() {
		// Returns the stored reference, so changes the caller makes to the list show here too.
		return mApprovalReplyList;
	}

	public void setmApprovalReplyList(List<ApprovalReply> mApprovalReplyList) {
		this.mApprovalReplyList = mApprovalReplyList;
	}
}
