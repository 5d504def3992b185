/*
 * Serializable node in a tree of customer categories. Each node has an id, a name, and a list of
 * child categories of the same type, which stays null until set.
 */
package com.branovel.app.domain;

import java.io.Serializable;
import java.util.List;

public class CustomerCategory implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String categoryName;
	/**
	 * Children are the same type, so the tree can nest to any depth, and serializing a node
	 * carries its whole subtree.
	 */
	private List<CustomerCategory> subCategorys;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public List<CustomerCategory> getSubCategorys() {
		return subCategorys;
	}

	public void setSubCategorys(List<CustomerCategory> subCategorys) {
		this.subCategorys = subCategorys;
	}
}
