/*
 * Serializable record of one visit: content, location, uploaded images, contact, customer,
 * creator, time and count. parseBean turns the entries of a VisitBean into Visit objects, one per
 * entity and in the same order. It fills only id, contact, images, created time, content and
 * location; customer, createdBy and visitCount keep their defaults of null, null and 0.
 */
package com.branovel.app.domain;

import com.branovel.app.fx.idea.detail.VisitBean;

import java.io.Serializable;
import java.util.ArrayList;

public class Visit implements Serializable {

	/**
	 * A fixed id keeps serialized Visit objects readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -3899315891507782215L;
	private String id;
	private String content;
	private String location;
	private String uploadImages;
	private String contactsId;
	private Contacts contacts;
	private Customer customer;
	private String createdTime;
	private String createdBy;
	private int visitCount;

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

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getUploadImages() {
		return uploadImages;
	}

	public void setUploadImages(String uploadImages) {
		this.uploadImages = uploadImages;
	}

	public String getContactsId() {
		return contactsId;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
	}

	public Contacts getContacts() {
		return contacts;
	}

	public void setContacts(Contacts contacts) {
		this.contacts = contacts;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public int getVisitCount() {
		return visitCount;
	}

	public void setVisitCount(int visitCount) {
		this.visitCount = visitCount;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	
	/**
	 * Walks visitBean.getList() in order; an empty list gives an empty result, and each entity
	 * adds exactly one Visit.
	 */
	public static ArrayList<Visit> parseBean(VisitBean visitBean){
		ArrayList<Visit> visits = new ArrayList<Visit>();
		for(VisitBean.VisitEntity entity : visitBean.getList()){
			Visit visit = new Visit();
			visit.id = entity.getCid();
			// contactsId is set from the entity's name, the same string given to the new Contacts
			// below.
			visit.contactsId = entity.getName();
			// A new Contacts is created for every visit and carries only the name; its other
			// fields stay unset.
			visit.contacts = new Contacts();
			visit.contacts.setName(entity.getName());
			visit.uploadImages = entity.getUploadImages();
			visit.createdTime = entity.getCreatedTime();
			visit.content = entity.getContent();
			visit.location = entity.getLocation();
			visits.add(visit);
		}
		return visits;
	}
}
