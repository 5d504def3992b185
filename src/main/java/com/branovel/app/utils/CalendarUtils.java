/*
 * Holds one calendar helper that gives the length of a month.
 */
package com.branovel.app.utils;

import java.util.Calendar;

public class CalendarUtils {

	// 某年某月（1-12）的天数
	public static int getDaysByYearMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, hence month - 1; a leap-year February gives 29.
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
