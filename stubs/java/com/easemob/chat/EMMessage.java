package com.easemob.chat;

/**
 * Stand-in for the Easemob chat SDK's EMMessage: a text message from the signed-in user to a chat
 * (one-to-one unless its chat type is set to GroupChat, as in the SDK).
 */
public class EMMessage {
	public enum ChatType { Chat, GroupChat }

	private String from;
	private String to;
	private String content;
	private ChatType chatType = ChatType.Chat;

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

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}
}
