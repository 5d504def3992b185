/*
 * Holds one week name, exposed through a getter only.
 */
package com.branovel.app.domain;

public class Week {

	private String weekName;

	public String getWeekName() {
		return weekName;
	}
}
