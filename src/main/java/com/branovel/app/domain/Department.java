/*
 * Serializable department with an id, a name, a grouping header and its colleagues.
 * ColleaguesAdapter shows a user's department name and shows a blank when the department is null.
 */
package com.branovel.app.domain;

import java.io.Serializable;
import java.util.List;

public class Department implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String header;
	/**
	 * Colleagues in this department; null until set.
	 */
	private List<User> colleagueList;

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

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public List<User> getColleagueList() {
		return colleagueList;
	}

	public void setColleagueList(List<User> colleagueList) {
		this.colleagueList = colleagueList;
	}
}
