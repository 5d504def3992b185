/*
 * Serializable contact person at a customer, with a name, avatar, grouping header, phone, position
 * and messaging ids, plus a reference to the owning Customer. Being Serializable lets it travel in
 * intents and bundles. Java serialization handles the cycle when a Customer and its contacts refer
 * to each other.
 */
package com.branovel.app.domain;

import java.io.Serializable;

public class Contacts implements Serializable {

	/**
	 * Keeps the serialized form's version fixed at 1.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String avatar;
	private String header;
	private String phoneNum;
	private String position;
	private String qq;
	private String weixin;
	/**
	 * Serialized together with this contact, so the customer's fields and its contacts list travel
	 * too.
	 */
	private Customer customer;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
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

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
