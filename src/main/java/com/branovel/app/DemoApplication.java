/*
 * Application subclass that publishes itself as a static singleton in onCreate and starts the
 * image loader with its default configuration. It also holds the colleague map; when no map has
 * been set, the first read loads one from the local database through UserDao.
 */
package com.branovel.app;

import android.app.Application;

import com.branovel.app.db.UserDao;
import com.branovel.app.domain.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

public class DemoApplication extends Application {
	private static DemoApplication instance;
	// 为 1 时客户列表、拜访列表在 onResume 里重新加载
	public static int reloadLists = 0;
	private Map<String, User> contactList;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static DemoApplication getInstance() {
		return instance;
	}

	// 同事列表，键为环信 id；内存里没有时读回本地库保存的
	public void setContactList(Map<String, User> contactList) {
		this.contactList = contactList;
	}

	public Map<String, User> getContactList() {
		if (contactList == null) {
			contactList = new UserDao(this).getContactList();
		}
		return contactList;
	}
}
