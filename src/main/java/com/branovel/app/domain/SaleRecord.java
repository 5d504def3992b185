/*
 * Data holder for one sale: content, customer name, salesperson, product name and model, sale sum,
 * creation time and the linked Contacts. id and amount have setters only, so they are stored but
 * cannot be read through this class.
 */
package com.branovel.app.domain;

public class SaleRecord {

	private String id;
	/**
	 * Kept as a string, like saleSum; no arithmetic or parsing happens here.
	 */
	private String amount;
	private String content;
	private String customerName;
	private String saleman;
	private String createdTime;
	private String productName;
	private String productModel;
	private String saleSum;
	/**
	 * The linked contact person, whose own customer field reaches the Customer object when it is
	 * set.
	 */
	private Contacts contacts;

	public void setId(String id) {
		this.id = id;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getSaleman() {
		return saleman;
	}

	public void setSaleman(String saleman) {
		this.saleman = saleman;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductModel() {
		return productModel;
	}

	public void setProductModel(String productModel) {
		this.productModel = productModel;
	}

	public String getSaleSum() {
		return saleSum;
	}

	public void setSaleSum(String saleSum) {
		this.saleSum = saleSum;
	}

	public Contacts getContacts() {
		return contacts;
	}

	public void setContacts(Contacts contacts) {
		this.contacts = contacts;
	}
}
