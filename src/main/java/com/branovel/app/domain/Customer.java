/*
 * Serializable customer record with an id, name, phone, address, grouping header, creator and its
 * contacts. parseCustomer builds one from a visit bean. CustomerAdapter lists customers and passes
 * them on as intent extras.
 */
package com.branovel.app.domain;

import java.io.Serializable;
import java.util.List;

public class Customer implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String tel;
	private String address;
	/**
	 * CustomerAdapter hides the group title for a null header.
	 */
	private String header;
	private String createdBy;
	private List<Contacts> contactsList;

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

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public List<Contacts> getContactsList() {
		return contactsList;
	}

	public void setContactsList(List<Contacts> contactsList) {
		this.contactsList = contactsList;
	}

	/**
	 * Copies cid into id, along with name, tel, address and creator. header and contactsList stay
	 * null, so CustomerAdapter shows no group title for a customer built this way.
	 */
	public static Customer parseCustomer(CustomerVisitBean bean) {
		Customer customer = new Customer();
		customer.setId(bean.getCid());
		customer.setName(bean.getName());
		customer.setTel(bean.getTel());
		customer.setAddress(bean.getAddress());
		customer.setCreatedBy(bean.getCreatedBy());
		return customer;
	}
}
