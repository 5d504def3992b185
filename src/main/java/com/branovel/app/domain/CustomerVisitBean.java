/*
 * Serializable holder for one customer row in a visit list. It carries identity and contact
 * details, the creator, the last-visit time and visit count, status flags, product and category
 * ids, and a list of contact phone numbers. CustomerVisitItemView reads it to fill a list row and
 * also puts the whole bean into an Intent extra, which is why both it and the nested
 * ContactsEntity implement Serializable. Values are only stored and returned through plain
 * accessors; nothing here checks or derives them.
 */
package com.branovel.app.domain;

import java.io.Serializable;
import java.util.List;

public class CustomerVisitBean  implements Serializable{
	private String cid;
	private String name;
	private String tel;
	private String address;
	private String createdBy;
	/**
	 * Formatted by DateUtil.parseLongToString for the "最近拜访" text in the list row; stays 0 when
	 * never set.
	 */
	private long last_visittime;
	/**
	 * Shown as the number in the row's visit-count text; stays 0 when never set.
	 */
	private int visit_num;
	/**
	 * The list row hides its enable view when this is exactly "T" and shows it for any other
	 * value, null included.
	 */
	private String is_effective;
	private String client_status;
	private String productId;
	private String categrayId;
	private String department;
	private String contact_name;
	private String client_type;
	private String product_name;
	private String stateId;
	private String remarks;
	/**
	 * Stays null unless setContacts is called; the list row never reads it.
	 */
	private List<ContactsEntity>contacts;
	
	public CustomerVisitBean(){}
	 
	public void setCid(String cid) {
		this.cid = cid;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	public void setLast_visittime(long last_visittime) {
		this.last_visittime = last_visittime;
	}
	public void setVisit_num(int visit_num) {
		this.visit_num = visit_num;
	}
	public void setIs_effective(String is_effective) {
		this.is_effective = is_effective;
	}
	public void setClient_status(String client_status) {
		this.client_status = client_status;
	}
	public void setContacts(List<ContactsEntity> contacts) {
		this.contacts = contacts;
	}
	public String getCid() {
		return cid;
	}
	public String getName() {
		return name;
	}
	public String getTel() {
		return tel;
	}
	public String getAddress() {
		return address;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public long getLast_visittime() {
		return last_visittime;
	}
	public int getVisit_num() {
		return visit_num;
	}
	public String getIs_effective() {
		return is_effective;
	}
	public String getClient_status() {
		return client_status;
	}
	public List<ContactsEntity> getContacts() {
		return contacts;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	public void setCategrayId(String categrayId) {
		this.categrayId = categrayId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setContact_name(String contact_name) {
		this.contact_name = contact_name;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public void setClient_type(String client_type) {
		this.client_type = client_type;
	}

	public String getStateId() {
		return stateId;
	}

	public String getCategrayId() {
		return categrayId;
	}

	public String getProductId() {
		return productId;
	}

	public String getContact_name() {
		return contact_name;
	}

	public String getDepartment() {
		return department;
	}

	public String getRemarks() {
		return remarks;
	}

	public String getProduct_name() {
		return product_name;
	}

	public String getClient_type() {
		return client_type;
	}

	/**
	 * Must be Serializable too, because serializing the outer bean walks into every element of
	 * contacts, and a non-serializable element would make that throw NotSerializableException.
	 */
	public static class ContactsEntity implements Serializable{
		private String phoneNum;

		public void setPhoneNum(String phoneNum) {
			this.phoneNum = phoneNum;
		}

		public String getPhoneNum() {
			return phoneNum;
		}
		
	} 
}
