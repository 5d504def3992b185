/*
 * Shows a group's chat history as plain text rows and sends text messages to that group. onCreate
 * reads the group id and title from the intent, fetches the conversation for that id and fills the
 * list. Each send rebuilds the whole list from the conversation again.
 */
package com.branovel.app.fx;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branovel.app.DemoApplication;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.domain.User;
import com.branovel.app.utils.ToastUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.util.Map;

/**
 * 群聊：消息列表和发送文字
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	private String groupId;
	private EditText et_content;
	private ArrayAdapter<String> adapter;
	/**
	 * Looked up once in onCreate by group id; showMessages reads all of its messages on every
	 * call.
	 */
	private EMConversation conversation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		groupId = getIntent().getStringExtra("groupId");
		((TextView) findView(R.id.tv_title)).setText(getIntent().getStringExtra("groupName"));
		et_content = (EditText) findView(R.id.et_content);
		findView(R.id.btn_send).setOnClickListener(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findView(R.id.listview)).setAdapter(adapter);
		conversation = EMChatManager.getInstance().getConversation(groupId);
		showMessages();
	}

	private void showMessages() {
		// Clears first because every call re-adds the full history, which would otherwise
		// duplicate rows.
		adapter.clear();
		Map<String, User> contacts = DemoApplication.getInstance().getContactList();
		for (EMMessage message : conversation.getAllMessages()) {
			String from = message.getFrom();
			// Sender label: the current user shows as 我, a known contact shows its nick, and
			// anyone else shows the raw sender id.
			if (from.equals(EMChatManager.getInstance().getCurrentUser())) {
				from = "我";
			} else if (contacts != null && contacts.containsKey(from)) {
				from = contacts.get(from).getNick();
			}
			adapter.add(from + "：" + message.getContent());
		}
	}

	@Override
	public void onClick(View v) {
		String content = et_content.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			ToastUtil.toastshort(this, "请输入内容");
			return;
		}
		// Addressed to the group id; the chat type is then set to GroupChat so the message goes to
		// a group conversation.
		EMMessage message = EMMessage.createTxtSendMessage(content, groupId);
		message.setChatType(EMMessage.ChatType.GroupChat);
		EMChatManager.getInstance().sendMessage(message);
		et_content.setText("");
		showMessages();
	}
}
