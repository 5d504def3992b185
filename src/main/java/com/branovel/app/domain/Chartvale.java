/*
 * One chart row, a name and a value1 string, which ChartTb2Adapter shows as its two columns.
 */
package com.branovel.app.domain;

public class Chartvale {

	private String name;
	private String value1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}
}
