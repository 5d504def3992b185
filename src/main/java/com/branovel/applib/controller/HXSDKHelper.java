/*
 * Eagerly created singleton that passes login to Easemob's EMChatManager and reads back its
 * current user as the chat id.
 */
package com.branovel.applib.controller;

import com.easemob.chat.EMChatManager;

/**
 * 环信 SDK 的帮助类：登录与当前环信 id
 */
public class HXSDKHelper {
	private static HXSDKHelper instance = new HXSDKHelper();

	public static HXSDKHelper getInstance() {
		return instance;
	}

	public void login(String hxId) {
		EMChatManager.getInstance().login(hxId);
	}

	public String getHXId() {
		return EMChatManager.getInstance().getCurrentUser();
	}
}
