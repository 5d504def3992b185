/*
 * Holds the display name of an approval category, referenced from Approval.
 */
package com.branovel.app.domain;

public class Approvalcategory {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
