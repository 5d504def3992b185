package com.easemob.chat;

/**
 * Stand-in for the Easemob chat SDK's EMMessage: a text message from the signed-in user to a chat.
 */
public class EMMessage {
	private String from;
	private String to;
	private String content;

	public static EMMessage createTxtSendMessage(String content, String to) {
		EMMessage message = new EMMessage();
		message.from = EMChatManager.getInstance().getCurrentUser();
		message.to = to;
		message.content = content;
		return message;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getContent() {
		return content;
	}
}
