/*
 * Keeps colleagues in the local uers table. saveContactList empties the table and then writes each
 * user, so every save replaces the stored set. getContactList reads back only the first two
 * columns into a map, which DemoApplication falls back on when it holds no map in memory.
 */
package com.branovel.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branovel.app.domain.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 同事（聊天联系人）存到本地库的 uers 表
 */
public class UserDao {
	private DbOpenHelper dbHelper;

	public UserDao(Context context) {
		dbHelper = DbOpenHelper.getInstance(context);
	}

	public void saveContactList(List<User> contactList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deleting first means the table holds only the users just passed in; an empty list leaves
		// it empty.
		db.delete("uers", null, null);
		for (User user : contactList) {
			ContentValues values = new ContentValues();
			values.put("username", user.getUsername());
			values.put("nick", user.getNick());
			values.put("avatar", user.getAvatar());
			values.put("fxid", user.getAccount());
			values.put("sex", user.getSex());
			values.put("tel", user.getTel());
			values.put("qq", user.getQq());
			values.put("weixin", user.getWeixin());
			values.put("email", user.getEmail());
			values.put("superior", user.getSuperiorId());
			// replace overwrites a row that conflicts on a table constraint instead of failing.
			db.replace("uers", null, values);
		}
	}

	// 读回保存的同事，键为环信 id（聊天只用到昵称）
	public Map<String, User> getContactList() {
		Map<String, User> users = new HashMap<String, User>();
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select username, nick from uers", null);
		// Only the two queried columns are filled; every other User field stays unset.
		while (cursor.moveToNext()) {
			User user = new User();
			user.setHxid(cursor.getString(0));
			user.setNick(cursor.getString(1));
			users.put(user.getUsername(), user);
		}
		cursor.close();
		return users;
	}
}
