/*
 * Wraps one private SharedPreferences file for string and int values. getInstance builds a new
 * wrapper on every call, but each wrapper opens the same named file through the application
 * context.
 */
package com.branovel.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	private SharedPreferences sp;

	private Preferences(Context context) {
		sp = context.getApplicationContext().getSharedPreferences("branovel", Context.MODE_PRIVATE);
	}

	public static Preferences getInstance(Context context) {
		return new Preferences(context);
	}

	public String getStringKey(String key) {
		// A missing key reads back as an empty string.
		return sp.getString(key, "");
	}

	public void setStringKey(String key, String value) {
		// commit writes synchronously on the calling thread.
		sp.edit().putString(key, value).commit();
	}

	public int getIntKey(String key) {
		// A missing key reads back as zero.
		return sp.getInt(key, 0);
	}

	public void setIntKey(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}
}
