/*
 * Holds static settings shared across the app: the server base address, an API key string, one
 * shared minute-precision date format, and attendance times and a favourite flag that other code
 * fills in at runtime.
 */
package com.branovel.app;

import java.text.SimpleDateFormat;

public class Constant {
	// 服务器地址，可用系统属性 branovel.server 指向别处
	public static String SERVER = System.getProperty("branovel.server", "http://203.0.113.10:8081");
	public static String API_KEY = "branovel";
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	// 公司上下班时间（HH:mm），由考勤接口返回
	public static String ONDUTY = "";
	public static String OFFDUTY = "";
	// 当前联系人是否已收藏
	public static boolean IS_COLLECTED = false;
}
