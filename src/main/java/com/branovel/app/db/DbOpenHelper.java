/*
 * Creates and upgrades a per-user SQLite database with three tables: users (uers), friend-invite
 * messages and top_user. It hands out one shared helper. getInstance builds that helper lazily,
 * and the file name is fixed at construction from the HXSDKHelper id, so a helper keeps using the
 * file it was built with. closeDB closes the database and clears the shared instance, so the next
 * getInstance builds a new helper with the id current at that time.
 */
package com.branovel.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branovel.applib.controller.HXSDKHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old version when
	 * it opens an existing file.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * Shared helper; getInstance sets it and closeDB clears it.
	 */
	private static DbOpenHelper instance;

	// 用户名表
	private static final String USERNAME_TABLE_CREATE = "CREATE TABLE "
			+ "uers" + " (" + "nick" + " TEXT, "
			+ "avatar" + " TEXT, " + "beizhu"
			+ " TEXT, " + "fxid" + " TEXT, " + "region"
			+ " TEXT, " + "sex" + " TEXT, " + "sign"
			+ " TEXT, " + "tel" + " TEXT, "+"position"+" TEXT, "
					+ "superior" + " TEXT, "+"qq"+" TEXT, "+"weixin"+" TEXT, "
							+ "email"+" TEXT, "+ "username" + " TEXT PRIMARY KEY);";

	/**
	 * Columns added to uers for files created before version 3. They are the same five columns
	 * that USERNAME_TABLE_CREATE already declares, so new and upgraded files end with the same
	 * user columns.
	 */
	private static final String[] USERNAME_TABLE_ADD = {
		"ALTER TABLE "+"uers"+" ADD COLUMN "+"position"+" TEXT; ",
		"ALTER TABLE "+"uers"+" ADD COLUMN "+"superior"+" TEXT; ",
		"ALTER TABLE "+"uers"+" ADD COLUMN "+"qq"+" TEXT; ",
		"ALTER TABLE "+"uers"+" ADD COLUMN "+"weixin"+" TEXT; ",
		"ALTER TABLE "+"uers"+" ADD COLUMN "+"email"+" TEXT; "
	};
	// 新的朋友表
	private static final String INIVTE_MESSAGE_TABLE_CREATE = "CREATE TABLE "
			+ "new_friends_msgs" + " ("
			+ "id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "username" + " TEXT, "
			+ "groupid" + " TEXT, "
			+ "groupname" + " TEXT, "
			+ "reason" + " TEXT, "
			+ "status" + " INTEGER, "
			+ "isInviteFromMe" + " INTEGER, "+
			"time"+" TEXT); ";
	
	private static final String TOPUSER_TABLE_CREATE = "CREATE TABLE "
			+ "top_user" + " ("
			+ "time" + " TEXT, "
			+ "is_group" + " TEXT, "
			+ "username"
					+ " TEXT PRIMARY KEY);";


	private DbOpenHelper(Context context) {
		super(context, getUserDatabaseName(), null, DATABASE_VERSION);
	}

	
	public static DbOpenHelper getInstance(Context context) {
		if (instance == null) {
			// The application context keeps the long-lived singleton from holding on to an
			// Activity.
			instance = new DbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 用户相关的数据库
	 */
	private static String getUserDatabaseName() {
		// For example, an id of "abc" gives the file "abc_glufine.db".
		return HXSDKHelper.getInstance().getHXId()+"_glufine.db";
	}
 
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for a brand-new file and creates the full version-3 schema at once, so none of
		// the ALTER statements are needed there.
		db.execSQL(USERNAME_TABLE_CREATE);
		db.execSQL(INIVTE_MESSAGE_TABLE_CREATE);
		db.execSQL(TOPUSER_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any file below version 3 gets all five ALTER statements in order; a file already at
		// version 3 runs nothing here.
		if(oldVersion < 3) {
			for(String sql : USERNAME_TABLE_ADD)
				db.execSQL(sql);
		}
	}



	public void closeDB() {
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With the field cleared, the next getInstance call builds a fresh helper instead of
            // returning the closed one.
            instance = null;
            
            
        }
    }

}
