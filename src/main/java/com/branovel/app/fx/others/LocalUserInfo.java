/*
 * Thin wrapper over the local_userinfo SharedPreferences file. Every getInstance call builds a new
 * wrapper on the application context, and a missing key reads as an empty string.
 */
package com.branovel.app.fx.others;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的当前用户资料：nick、avatar、fxid
 */
public class LocalUserInfo {
	private SharedPreferences sp;

	private LocalUserInfo(Context context) {
		sp = context.getApplicationContext().getSharedPreferences("local_userinfo", Context.MODE_PRIVATE);
	}

	public static LocalUserInfo getInstance(Context context) {
		return new LocalUserInfo(context);
	}

	public String getUserInfo(String key) {
		return sp.getString(key, "");
	}

	public void setUserInfo(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
