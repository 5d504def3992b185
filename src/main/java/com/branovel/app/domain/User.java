/*
 * Serializable user record that ColleagueDetailActivity reads from the bundle_been extra and
 * passes on under the user extra. Plain getters and setters hold profile, contact and department
 * fields. getUsername and getUsernick expose the chat id and the nickname, turning null into an
 * empty string.
 */
package com.branovel.app.domain;

import java.io.Serializable;

public class User implements Serializable {

	/**
	 * Kept fixed so that a change to the class does not by itself break reading serialized copies.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String account;
	private String avatar;
	private String nick;
	private String tel;
	private String header;
	/**
	 * Chat id. It has no plain getter and is read only through getUsername.
	 */
	private String hxid;
	private Department department;
	private String email;
	private String qq;
	private String weixin;
	private String sex;
	private String region;
	private String superiorId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setHxid(String hxid) {
		this.hxid = hxid;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getWeixin() {
		return weixin;
	}

	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getSuperiorId() {
		return superiorId;
	}

	public void setSuperiorId(String superiorId) {
		this.superiorId = superiorId;
	}

	// 环信 id：群成员与群 JSON 的 hxid
	public String getUsername() {
		// Null becomes an empty string, so callers can concatenate or compare without a null
		// check.
		return hxid == null ? "" : hxid;
	}

	public String getUsernick() {
		// Applies the same null-to-empty rule as getUsername, here to nick.
		return nick == null ? "" : nick;
	}
}
