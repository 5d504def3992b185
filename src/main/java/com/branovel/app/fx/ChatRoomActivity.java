/*
 * Lists the chat groups known to the chat SDK by name and opens ChatActivity for the tapped group,
 * passing its id and name.
 */
package com.branovel.app.fx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;

import java.util.List;

/**
 * 我的群聊
 */
public class ChatRoomActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Refreshed in onResume; row positions in the adapter match indexes in this list.
	 */
	private List<EMGroup> groups;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_chooser);
		((TextView) findView(R.id.tv_title)).setText("群聊");
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findView(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, with the adapter cleared first, so the rows match the SDK's
		// current groups.
		groups = EMGroupManager.getInstance().getAllGroups();
		adapter.clear();
		for (EMGroup group : groups) {
			adapter.add(group.getGroupName());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes groups directly because the adapter was filled from this list in the
		// same order.
		EMGroup group = groups.get(position);
		startActivity(new Intent(this, ChatActivity.class).putExtra("groupId", group.getGroupId())
				.putExtra("chatType", 2).putExtra("groupName", group.getGroupName()));
	}
}
