/*
 * Formatting and date-range helpers built on SimpleDateFormat and Calendar, using the device's
 * default time zone. Server times are in seconds and are turned into milliseconds in
 * secondsToDate. The range helpers return yyyy-MM-dd strings.
 */
package com.branovel.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：服务器的时间是秒级时间戳，请求用 yyyy-MM-dd
 */
public class DateUtil {

	private static String format(String pattern, Date date) {
		// A new formatter is made on every call, so no formatter state is shared between callers.
		return new SimpleDateFormat(pattern).format(date);
	}

	private static Date secondsToDate(long time) {
		// Multiplying by a long keeps the result out of int range; for example, 1500000000 seconds
		// becomes 1500000000000 ms.
		return new Date(time * 1000L);
	}

	public static String TimeToDate(int time) {
		return format("yyyy-MM-dd HH:mm:ss", secondsToDate(time));
	}

	public static String TimeToHourMinute(int time) {
		return format("HH:mm", secondsToDate(time));
	}

	public static String TimeToShortDate(int time) {
		return format("yyyy-MM-dd", secondsToDate(time));
	}

	public static String parseLongToString(long time) {
		return format("yyyy-MM-dd HH:mm", secondsToDate(time));
	}

	public static Date parseStringToDate(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
		} catch (ParseException e) {
			// Input that does not parse falls back to the current time instead of failing.
			return new Date();
		}
	}

	public static String parseDateToChinese(Date date) {
		return format("yyyy年MM月dd日 HH:mm", date);
	}

	public static String parseDateToShortDate(Date date) {
		return format("yyyy-MM-dd", date);
	}

	public static String parseDateMonth(Date date) {
		return format("yyyy年MM月", date);
	}

	// "yyyy-MM" -> "M月"
	public static String parseMonth(String month) {
		try {
			// For example, a month part of 07 gives 7月; text that does not parse is returned
			// unchanged.
			return format("M月", new SimpleDateFormat("yyyy-MM").parse(month));
		} catch (ParseException e) {
			return month;
		}
	}

	// 相对今天 days 天的日期，作为 JS 字符串字面量（图表横坐标）
	public static String getDateByDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// Wrapped in single quotes so it can be put into a script as a string literal; -1 gives
		// yesterday's MM-dd.
		return "'" + format("MM-dd", c.getTime()) + "'";
	}

	public static String getFirstDayOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return parseDateToShortDate(c.getTime());
	}

	public static String getLastDayOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// getActualMaximum follows the month set in c, so a leap-year February ends on the 29th.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return parseDateToShortDate(c.getTime());
	}

	public static String getToday() {
		return parseDateToShortDate(new Date());
	}

	public static String getMondayThisWeek() {
		Calendar c = Calendar.getInstance();
		// DAY_OF_WEEK counts Sunday as 1 and Monday as 2. Sunday therefore gives -1 and steps back
		// 6 days, while Tuesday gives 1 and steps back 1.
		int day = c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		c.add(Calendar.DAY_OF_MONTH, day < 0 ? -6 : -day);
		return parseDateToShortDate(c.getTime());
	}

	public static String getFirstDayOfThisMonth() {
		return getFirstDayOfMonth(new Date());
	}

	private static String getFirstDayMonthsAgo(int months) {
		Calendar c = Calendar.getInstance();
		// Months are subtracted before day 1 is set, and the current month counts as one of the
		// span.
		c.add(Calendar.MONTH, -months);
		return getFirstDayOfMonth(c.getTime());
	}

	public static String getFirstDayOfThreeMonth() {
		// Two months back plus the current month covers three months.
		return getFirstDayMonthsAgo(2);
	}

	public static String getFirstDayOfHalfYear() {
		// Five months back plus the current month covers six months.
		return getFirstDayMonthsAgo(5);
	}

	public static String getFirstDayOfThisYear() {
		// Only the year is formatted; the month and day are fixed.
		return format("yyyy", new Date()) + "-01-01";
	}
}
