/*
 * Exercises the messages tab: the notice list with its paging, bold unread rows and read marking,
 * then group chats made from picked colleagues or from a whole department. Expected rows, names
 * and members are recomputed from the server's seeded data and from the chat SDK's group and
 * conversation managers, so the assertions follow the seed. The two group tests share group and
 * confirm. confirm must be called on a picker screen whose right-hand button starts the chat, and
 * its intent then yields the group id that group looks up. The last test switches users in one run
 * and depends on the chat that the first user created.
 */
package com.branovel.app.fx.qixin;

import static com.branovel.app.fx.contacts.ContactsTabTest.adapter;
import static com.branovel.app.fx.contacts.ContactsTabTest.indexOf;
import static com.branovel.app.fx.contacts.ContactsTabTest.open;
import static com.branovel.app.fx.contacts.ContactsTabTest.popup;
import static com.branovel.app.fx.contacts.ContactsTabTest.row;
import static com.branovel.app.fx.contacts.ContactsTabTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.DemoApplication;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.StandInTest;
import com.branovel.app.fx.ChatActivity;
import com.branovel.app.fx.MainActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MessagesTabTest extends StandInTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void noticesAreListedPagedAndMarkedRead() throws Exception {
		signIn("zhangwei");
		// A nonzero unread count is stored first, so the later assertion can see the screen reset
		// it to 0.
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setIntKey("notice_count", 3);
		List<JSONObject> notices = new ArrayList<JSONObject>();
		for (Object o : server.data().getJSONArray("notices")) {
			notices.add((JSONObject) o);
		}
		// Negating createdTime turns the ascending comparator into newest first, the order the
		// list is expected to show.
		notices.sort(Comparator.comparingLong(n -> -n.getLongValue("createdTime")));
		// unread before the screen marks them read
		List<Boolean> unread = new ArrayList<Boolean>();
		for (JSONObject n : notices) {
			// Row i must be bold exactly when "3" is missing from notice i's readBy.
			unread.add(!n.getJSONArray("readBy").contains("3"));
		}
		NoticeActivity activity = (NoticeActivity) open(R.id.tab_message, R.id.row_notice);
		final ListView list = (ListView) activity.findViewById(R.id.listview);
		// Ten rows make the first page; the rest only arrive after onBottom.
		waitUntil(() -> adapter(list).getCount() == 10);
		for (int i = 0; i < 10; i++) {
			TextView row = (TextView) row(list, i);
			assertTrue(row.getText().toString().startsWith(notices.get(i).getString("content") + "\n"));
			// The && binds tighter than ||, so a row counts as bold if it has a bold typeface or
			// fake-bold paint.
			assertEquals(unread.get(i), row.getTypeface() != null && row.getTypeface().isBold() || row.getPaint().isFakeBoldText());
		}
		assertEquals(0, Preferences.getInstance(activity).getIntKey("notice_count"));
		// shown, so marked read
		waitUntil(() -> {
			for (JSONObject n : notices) {
				if (!n.getJSONArray("readBy").contains("3")) {
					return false;
				}
			}
			return true;
		});
		// The first onBottom loads every remaining notice; the second finds nothing more and must
		// toast.
		activity.onBottom();
		waitUntil(() -> adapter(list).getCount() == notices.size());
		activity.onBottom();
		assertEquals("没有更多数据了!", toast());
		// a failed request with a JSON body closes the dialog and says so
		serverFails();
		activity.onRefresh();
		waitUntil(() -> "请检查网络!".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Linear search over every group the SDK knows; with no match it returns null, and the
	 * caller's next dereference then fails the test.
	 */
	static EMGroup group(String id) {
		for (EMGroup group : EMGroupManager.getInstance().getAllGroups()) {
			if (group.getGroupId().equals(id)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Presses the picker's right-hand button, waits until some activity is started, checks that it
	 * is ChatActivity with chatType 2, and returns its intent for the group id and name.
	 */
	static Intent confirm(final Activity activity) throws Exception {
		click(activity, R.id.right_text);
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = nextStarted(activity);
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("chatType", 0));
		return intent;
	}

	@Test
	public void groupOfTwoColleaguesIsChattedInAndListed() throws Exception {
		signIn("zhangwei");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.iv_add);
		popup(R.id.ll_send_msg).performClick();
		Activity activity = start(main);
		final ListView list = (ListView) activity.findViewById(R.id.listview);
		waitUntil(() -> adapter(list).getCount() > 0);
		// Confirming before any colleague is ticked must be refused with a toast.
		click(activity, R.id.right_text);
		assertEquals("请选择同事", toast());
		// Rows are found by display name, not by position, so the picks do not depend on the
		// seed's order.
		row(list, indexOf(list, "李明")).performClick();
		row(list, indexOf(list, "刘洋")).performClick();
		Intent intent = confirm(activity);
		// The group name joins the creator and then the picks, in click order, with "、".
		assertEquals("张伟、李明、刘洋", intent.getStringExtra("groupName"));
		EMGroup group = group(intent.getStringExtra("groupId"));
		// Member ids follow the same order: creator first, then each pick.
		assertEquals("[zhangwei, liming, liuyang]", group.getMembers().toString());
		Activity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		assertEquals("张伟、李明、刘洋", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
		// An empty input is refused before anything is sent.
		click(chat, R.id.btn_send);
		assertEquals("请输入内容", toast());
		for (String text : new String[] { "明天上午十点开会", "收到" }) {
			((EditText) chat.findViewById(R.id.et_content)).setText(text);
			click(chat, R.id.btn_send);
		}
		// sent as group messages, which the group's members receive
		for (EMMessage message : EMChatManager.getInstance().getConversation(group.getGroupId()).getAllMessages()) {
			assertEquals(EMMessage.ChatType.GroupChat, message.getChatType());
		}
		// my group chats lists it, and its row reopens the conversation
		Activity rooms = open(R.id.tab_message, R.id.row_my_chats);
		ListView roomList = (ListView) rooms.findViewById(R.id.listview);
		// The rooms list is expected to follow the SDK's group order, so the group's index there
		// is also its row position and its item id.
		int position = EMGroupManager.getInstance().getAllGroups().indexOf(group);
		assertEquals("张伟、李明、刘洋", roomList.getAdapter().getItem(position));
		roomList.performItemClick(null, position, position);
		ListView messages = (ListView) start(rooms).findViewById(R.id.listview);
		assertEquals(2, messages.getAdapter().getCount());
		assertEquals("我：明天上午十点开会", messages.getAdapter().getItem(0));
		assertEquals("我：收到", messages.getAdapter().getItem(1));
		// after a fresh start (no colleagues in memory, only those saved), a member sees it among their group chats, with the sender's name
		DemoApplication.getInstance().setContactList(null);
		signIn("liming");
		rooms = open(R.id.tab_message, R.id.row_my_chats);
		position = EMGroupManager.getInstance().getAllGroups().indexOf(group);
		((ListView) rooms.findViewById(R.id.listview)).performItemClick(null, position, position);
		// Another user's message is prefixed with the sender's display name, where the sender's
		// own rows read "我".
		assertEquals("张伟：收到", ((ListView) start(rooms).findViewById(R.id.listview)).getAdapter().getItem(1));
	}

	@Test
	public void groupOfADepartmentIsCreated() throws Exception {
		signIn("zhangwei");
		Activity conversation = open(R.id.tab_message, R.id.row_start_chat);
		conversation.findViewById(R.id.rl_department).performClick();
		Activity activity = start(conversation);
		final ListView list = (ListView) activity.findViewById(R.id.listview);
		waitUntil(() -> adapter(list).getCount() > 0);
		click(activity, R.id.right_text);
		// Confirming with no department ticked is refused, just as for colleagues.
		assertEquals("请选择部门", toast());
		((CheckBox) row(list, indexOf(list, "销售二部")).findViewById(R.id.cb_select_department)).setChecked(true);
		// a row scrolled away and reused for another department shows that one's own tick
		View reused = row(list, indexOf(list, "销售二部"));
		assertTrue(((CheckBox) reused.findViewById(R.id.cb_select_department)).isChecked());
		// Rebinding the same row view to another department must clear the tick, so the checked
		// state has to follow the department and not the view.
		adapter(list).getView(indexOf(list, "销售一部"), reused, list);
		assertFalse(((CheckBox) reused.findViewById(R.id.cb_select_department)).isChecked());
		Intent intent = confirm(activity);
		assertEquals("张伟、销售二部", intent.getStringExtra("groupName"));
		// A department group holds the creator plus that department's members.
		assertEquals("[zhangwei, chenjing, zhaolei]", group(intent.getStringExtra("groupId")).getMembers().toString());
	}
}
