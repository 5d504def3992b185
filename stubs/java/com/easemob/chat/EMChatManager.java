package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Easemob (环信) chat SDK's EMChatManager: no network, no server.
 * Signing in only records the current chat user; conversations and their messages stay in memory.
 */
public class EMChatManager {
	private static EMChatManager instance = new EMChatManager();
	private String currentUser;
	private Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();

	public static EMChatManager getInstance() {
		return instance;
	}

	public void login(String username) {
		currentUser = username;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public synchronized EMConversation getConversation(String username) {
		EMConversation conversation = conversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation();
			conversations.put(username, conversation);
		}
		return conversation;
	}

	public void sendMessage(EMMessage message) {
		getConversation(message.getTo()).getAllMessages().add(message);
	}
}
