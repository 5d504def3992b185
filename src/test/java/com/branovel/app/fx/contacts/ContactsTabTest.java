/*
 * Robolectric tests for the contacts tab of MainActivity. Each test signs in and opens a row of
 * the tab through open(), which clicks the tab and the row and then builds whichever activity the
 * main screen asked to start. It then waits until the lists' adapters fill from the server's data.
 * Expected values mostly come from server.data() through seed(), count() and favourite(), so the
 * assertions follow the seeded JSON tables rather than fixed literals. row() and names() render
 * adapter positions into fresh views and read them, which lets the tests check filtering, SMS
 * selection, recycled rows, popups, loading dialogs, recreation, failures and an expired token.
 */
package com.branovel.app.fx.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.StandInTest;
import com.branovel.app.customer.CustomerInfoActivity;
import com.branovel.app.domain.Approval;
import com.branovel.app.db.DbOpenHelper;
import com.branovel.app.domain.Contacts;
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.MainActivity;
import com.branovel.app.fx.idea.ContainerActivity;
import com.branovel.app.fx.work.CardActivity;
import com.branovel.app.view.XListView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import javax.imageio.ImageIO;

public class ContactsTabTest extends StandInTest {

	/**
	 * Shorthand for a row of the contacts tab.
	 */
	static Activity open(int row) {
		return open(R.id.tab_contacts, row);
	}

	/** Opens the tab of MainActivity and its row, and builds the screen it starts. */
	public static Activity open(int tab, int row) {
		// setup() runs the activity through create, start and resume, so the tab views exist
		// before they are clicked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, tab);
		click(main, row);
		return start(main);
	}

	/**
	 * Takes the next intent the given activity started, loads the class its component names, and
	 * builds that activity with the same intent so its extras arrive. A missing class becomes an
	 * AssertionError. Implicit intents such as the SMS or dial ones have no component, so they
	 * must be read with nextStarted instead of passed through here.
	 */
	public static Activity start(Activity from) {
		Intent intent = nextStarted(from);
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Lists with header or footer views hold their adapter inside a HeaderViewListAdapter.
	 * Unwrapping it makes counts and positions those of the app's own items, not the headers. An
	 * adapter that is not a BaseAdapter fails the cast.
	 */
	public static BaseAdapter adapter(ListView list) {
		ListAdapter a = list.getAdapter();
		return (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	/**
	 * The null convertView makes the adapter inflate a new row on every call, so a change made on
	 * the returned view reaches the adapter's state only through listeners the adapter set on it.
	 */
	public static View row(ListView list, int i) {
		return adapter(list).getView(i, null, list);
	}

	/**
	 * Names come in adapter order. Callers compare them as a TreeSet when order does not matter,
	 * or through toString() when it does.
	 */
	public static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter(list).getCount(); i++) {
			names.add(((TextView) row(list, i).findViewById(R.id.tv_name)).getText().toString());
		}
		return names;
	}

	/**
	 * Gives -1 when the name is absent, which the deletion check relies on.
	 */
	public static int indexOf(ListView list, String name) {
		return names(list).indexOf(name);
	}

	/**
	 * Collects the "name" of each row in a server table whose field key equals value, or of every
	 * row when key is null. The TreeSet drops duplicates and sorts, so comparing it with the shown
	 * names ignores list order. For example, seed("employees", "departmentId", "3") gives the
	 * names of department 3's employees. value must not be null when key is given.
	 */
	static TreeSet<String> seed(String table, String key, String value) {
		TreeSet<String> names = new TreeSet<String>();
		for (Object o : server.data().getJSONArray(table)) {
			// Calling equals on value means a row without the key simply does not match instead of
			// throwing.
			if (key == null || value.equals(((JSONObject) o).getString(key))) {
				names.add(((JSONObject) o).getString("name"));
			}
		}
		return names;
	}

	@Test
	public void colleaguesAreListedSearchedAndTexted() throws Exception {
		signIn("zhangwei");
		Activity activity = open(R.id.row_colleagues);
		final ListView list = (ListView) activity.findViewById(R.id.listview);
		// The list fills asynchronously from the server, so nothing is read before its first rows
		// arrive.
		waitUntil(() -> adapter(list).getCount() > 0);
		assertEquals(seed("employees", null, null), new TreeSet<String>(names(list)));
		// saved for the chat screens
		Cursor cursor = DbOpenHelper.getInstance(activity).getReadableDatabase().rawQuery("select username from uers", null);
		assertEquals(7, cursor.getCount());
		cursor.close();
		((EditText) activity.findViewById(R.id.et_search)).setText("李");
		assertEquals("[李明]", names(list).toString());
		((EditText) activity.findViewById(R.id.et_search)).setText("");
		// 发短信: nobody chosen is refused, then two chosen go to the SMS screen
		click(activity, R.id.right_text);
		// The first click switches the screen into selection, so only this second one tries to
		// send with nothing ticked.
		click(activity, R.id.right_text);
		assertEquals("请至少选择一位联系人", toast());
		// Both ways of choosing count: tapping the row and ticking its checkbox.
		row(list, indexOf(list, "李明")).performClick();
		((CheckBox) row(list, indexOf(list, "孙丽")).findViewById(R.id.cb_select_colleague)).setChecked(true);
		click(activity, R.id.right_text);
		Intent sms = nextStarted(activity);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The chosen numbers are joined by semicolons, 李明's first.
		assertEquals(employee("liming").getString("phoneNum") + ";" + employee("sunli").getString("phoneNum"),
				sms.getStringExtra("address"));
		// ← leaves SMS mode and forgets the choice: 发短信 again goes only to the one ticked now
		click(activity, R.id.iv_back);
		click(activity, R.id.right_text);
		((CheckBox) row(list, indexOf(list, "刘洋")).findViewById(R.id.cb_select_colleague)).setChecked(true);
		click(activity, R.id.right_text);
		// Only one number, so the earlier ticks were dropped when the screen left SMS mode.
		assertEquals(employee("liuyang").getString("phoneNum"), nextStarted(activity).getStringExtra("address"));
	}

	@Test
	public void departmentRowListsItsColleagues() throws Exception {
		signIn("zhangwei");
		Activity activity = open(R.id.row_departments);
		final ListView list = (ListView) activity.findViewById(R.id.listview);
		waitUntil(() -> adapter(list).getCount() > 0);
		assertEquals(seed("departments", null, null), new TreeSet<String>(names(list)));
		// The department row opens the colleagues screen of that department, whose members the
		// seed files under departmentId "3".
		row(list, indexOf(list, "销售二部")).performClick();
		Activity colleagues = start(activity);
		final ListView members = (ListView) colleagues.findViewById(R.id.listview);
		waitUntil(() -> adapter(members).getCount() > 0);
		assertEquals(seed("employees", "departmentId", "3"), new TreeSet<String>(names(members)));
	}

	/**
	 * Appends getContent() of each InfoItemView child of the container, in layout order, with a
	 * '|' after each, and skips other children. Items "a" and "b" give "a|b|"; a container with
	 * none gives "".
	 */
	static String info(Activity activity) {
		LinearLayout container = (LinearLayout) activity.findViewById(R.id.container);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof InfoItemView) {
				sb.append(((InfoItemView) container.getChildAt(i)).getContent()).append('|');
			}
		}
		return sb.toString();
	}

	/**
	 * Finds a view in the most recently shown PopupWindow, so it must be called after the click
	 * that opens the popup.
	 */
	public static View popup(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/**
	 * True when the favourites table holds a row for user "3" and the given contact. "3" is the
	 * user id these tests use for 张伟's own approvals and customers.
	 */
	static boolean favourite(String contactId) {
		for (Object o : server.data().getJSONArray("favourites")) {
			if ("3".equals(((JSONObject) o).getString("userId")) && contactId.equals(((JSONObject) o).getString("contactId"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts rows whose field equals value, or, when the field is a list such as contactIds,
	 * contains value. For example, a visit with contactIds ["1", "4"] counts once for "1". A row
	 * without the field adds nothing.
	 */
	static int count(String table, String key, String value) {
		int n = 0;
		for (Object o : server.data().getJSONArray(table)) {
			Object v = ((JSONObject) o).get(key);
			n += v instanceof List ? (((List<?>) v).contains(value) ? 1 : 0) : (value.equals(v) ? 1 : 0);
		}
		return n;
	}

	@Test
	public void contactDetailShowsTabsInfoAndIsCollectedAndDeleted() throws Exception {
		signIn("zhangwei");
		// The static flag is reset, so the wait further down only passes once the detail screen
		// sets it from the server's answer.
		Constant.IS_COLLECTED = false;
		Activity activity = open(R.id.row_contacts);
		final ListView list = (ListView) activity.findViewById(R.id.lv_contacts);
		waitUntil(() -> adapter(list).getCount() > 0);
		TreeSet<String> mine = new TreeSet<String>();
		for (Object o : server.data().getJSONArray("contacts")) {
			// The contacts list is expected to show the contacts of clients 1 to 12; a non-numeric
			// clientId would throw here.
			if (Integer.parseInt(((JSONObject) o).getString("clientId")) <= 12) {
				mine.add(((JSONObject) o).getString("name"));
			}
		}
		assertEquals(mine, new TreeSet<String>(names(list)));
		// a search, then the box cleared: all of them again
		((EditText) activity.findViewById(R.id.et_search)).setText("周强");
		// Filtering happens after the text changes, so the test waits on the count instead of
		// reading it at once.
		waitUntil(() -> adapter(list).getCount() == 1);
		((EditText) activity.findViewById(R.id.et_search)).setText("");
		waitUntil(() -> adapter(list).getCount() == mine.size());
		// The call icon starts a dial intent with the contact's phone number.
		row(list, indexOf(list, "周强")).findViewById(R.id.iv_call).performClick();
		assertEquals("tel:13900000101", nextStarted(activity).getDataString());
		// 群发短信 to the chosen contacts
		click(activity, R.id.iv_add);
		popup(R.id.btn_send_msg).performClick();
		((CheckBox) row(list, indexOf(list, "周强")).findViewById(R.id.cb_select_colleague)).setChecked(true);
		((CheckBox) row(list, indexOf(list, "郑浩")).findViewById(R.id.cb_select_colleague)).setChecked(true);
		// a row scrolled away and reused for another contact shows that one's own tick
		View reused = row(list, indexOf(list, "周强"));
		assertTrue(((CheckBox) reused.findViewById(R.id.cb_select_colleague)).isChecked());
		// Passing the ticked view as convertView mimics a scrolled list reusing it. The checkbox
		// must then show 吴敏's own state, not the stale tick.
		adapter(list).getView(indexOf(list, "吴敏"), reused, list);
		assertFalse(((CheckBox) reused.findViewById(R.id.cb_select_colleague)).isChecked());
		click(activity, R.id.right_text);
		// 周强's and 郑浩's numbers, in that order.
		assertEquals("13900000101;13900000103", nextStarted(activity).getStringExtra("address"));
		// the back key leaves SMS mode and forgets the choice: 群发短信 again goes only to 吴敏
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(activity, R.id.iv_add);
		popup(R.id.btn_send_msg).performClick();
		((CheckBox) row(list, indexOf(list, "吴敏")).findViewById(R.id.cb_select_colleague)).setChecked(true);
		click(activity, R.id.right_text);
		assertEquals("13900000102", nextStarted(activity).getStringExtra("address"));
		// The avatar opens the contact detail, which start() builds with the contact in its
		// intent.
		row(list, indexOf(list, "周强")).findViewById(R.id.iv_avatar).performClick();
		final Activity detail = start(activity);
		final ListView visits = (ListView) detail.findViewById(R.id.xl_visit_record);
		final ListView sales = (ListView) detail.findViewById(R.id.xl_sale_record);
		final ListView approvals = (ListView) detail.findViewById(R.id.lv_approve);
		// All three tabs must show the server's records for contact "1", 周强's id, as detailOf("1",
		// "周强") also uses.
		waitUntil(() -> adapter(visits).getCount() == count("visits", "contactIds", "1")
				&& adapter(sales).getCount() == count("orders", "contactId", "1")
				&& adapter(approvals).getCount() == count("approvals", "contactIds", "1"));
		click(detail, R.id.tv_detail_info);
		// Detail info in layout order: name, position, mobile, then the three fields after it, and
		// the company.
		assertEquals("周强|采购经理|13900000101|zq_huaxing|200101|华兴制造有限公司|", info(start(detail)));
		// 周强 is a favourite in the seed: 取消收藏, then 收藏 again
		waitUntil(() -> Constant.IS_COLLECTED);
		click(detail, R.id.iv_add);
		// While the contact is collected, the collect button is hidden and only cancel is offered.
		assertEquals(View.GONE, popup(R.id.btn_collect).getVisibility());
		popup(R.id.btn_cancel_collect).performClick();
		waitUntil(() -> "已取消收藏".equals(toast()));
		assertFalse(favourite("1"));
		click(detail, R.id.iv_add);
		popup(R.id.btn_collect).performClick();
		waitUntil(() -> "收藏成功".equals(toast()));
		assertTrue(favourite("1"));
		click(detail, R.id.iv_add);
		popup(R.id.btn_delete).performClick();
		// A successful delete finishes the detail screen.
		waitUntil(() -> detail.isFinishing());
		assertEquals("删除成功", toast());
		// A newly opened list reloads from the server, so the deleted contact must be gone and its
		// favourite row removed with it.
		final ListView again = (ListView) open(R.id.row_contacts).findViewById(R.id.lv_contacts);
		waitUntil(() -> adapter(again).getCount() > 0);
		assertEquals(-1, indexOf(again, "周强"));
		assertFalse(favourite("1"));
	}

	/**
	 * Builds the detail intent directly, skipping the list: a Contacts with only an id and a name
	 * under "bundle_been".
	 */
	static Intent detailOf(String id, String name) {
		Contacts contact = new Contacts();
		contact.setId(id);
		contact.setName(name);
		return new Intent(RuntimeEnvironment.getApplication(), ContactsDetailActivity.class).putExtra("bundle_been", contact);
	}

	/**
	 * The counts are those of contact "1", so this fits only a detail opened with detailOf("1",
	 * ...).
	 */
	static boolean tabsShowTheirRecords(Activity detail) {
		return adapter((ListView) detail.findViewById(R.id.xl_visit_record)).getCount() == count("visits", "contactIds", "1")
				&& adapter((ListView) detail.findViewById(R.id.xl_sale_record)).getCount() == count("orders", "contactId", "1")
				&& adapter((ListView) detail.findViewById(R.id.lv_approve)).getCount() == count("approvals", "contactIds", "1");
	}

	@Test
	public void contactDetailKeepsItsTabsWhenRecreatedAndEndsAnEmptyRefresh() throws Exception {
		signIn("zhangwei");
		final ActivityController<ContactsDetailActivity> controller = Robolectric.buildActivity(ContactsDetailActivity.class, detailOf("1", "周强")).setup();
		waitUntil(() -> tabsShowTheirRecords(controller.get()));
		// recreate() destroys the activity and builds a new one; controller.get() inside the
		// lambda returns the new instance, so the wait checks the rebuilt tabs.
		controller.recreate();
		waitUntil(() -> tabsShowTheirRecords(controller.get()));
		// 施伟 has no visits and no orders: pulled down, each list stops refreshing
		Activity empty = Robolectric.buildActivity(ContactsDetailActivity.class, detailOf("16", "施伟")).setup().get();
		for (int id : new int[] { R.id.xl_visit_record, R.id.xl_sale_record }) {
			final XListView list = (XListView) empty.findViewById(id);
			// Each list is pulled down, and the wait ends once its header no longer reads the
			// refreshing label, which an empty answer must also bring about.
			pullDown(list);
			waitUntil(() -> !header(list).equals("正在刷新..."));
			assertEquals(0, adapter(list).getCount());
		}
	}

	@Test
	public void customersAreSearchedTextedAndEdited() throws Exception {
		signIn("zhangwei");
		Activity activity = open(R.id.row_customers);
		final ListView list = (ListView) activity.findViewById(R.id.lv_customers);
		waitUntil(() -> adapter(list).getCount() > 0);
		// The customers list shows only clients whose ownerId is "3".
		assertEquals(seed("clients", "ownerId", "3"), new TreeSet<String>(names(list)));
		// 发短信 to the customers' contacts
		click(activity, R.id.iv_add);
		popup(R.id.btn_send_msg).performClick();
		click(activity, R.id.right_text);
		assertEquals("请选择客户！", toast());
		row(list, indexOf(list, "华兴制造有限公司")).performClick();
		row(list, indexOf(list, "杭州明达电子有限公司")).performClick();
		click(activity, R.id.right_text);
		// Two customers give three numbers, so each chosen customer adds every one of its
		// contacts.
		assertEquals("13900000101;13900000102;13900000103", nextStarted(activity).getStringExtra("address"));
		// search by name
		((EditText) activity.findViewById(R.id.et_search)).setText("明达");
		waitUntil(() -> adapter(list).getCount() == 1);
		assertEquals("[杭州明达电子有限公司]", names(list).toString());
		// the box cleared: all of them again
		((EditText) activity.findViewById(R.id.et_search)).setText("");
		waitUntil(() -> adapter(list).getCount() == seed("clients", "ownerId", "3").size());
		// the row opens CustomerInfoActivity, where the phone is edited
		Activity customers = open(R.id.row_customers);
		final ListView all = (ListView) customers.findViewById(R.id.lv_customers);
		waitUntil(() -> adapter(all).getCount() > 0);
		row(all, indexOf(all, "华兴制造有限公司")).performClick();
		Activity info = start(customers);
		assertEquals("0571-88001001", ((TextView) info.findViewById(R.id.tv_tel)).getText().toString());
		assertEquals("杭州市滨江区江南大道1001号", ((TextView) info.findViewById(R.id.tv_address)).getText().toString());
		click(info, R.id.tv_tel);
		((TextView) popup(R.id.alert_popup_editView)).setText("0571-88009999");
		popup(R.id.alert_popup_button_ok).performClick();
		waitUntil(() -> "修改成功".equals(toast()));
		// The first clients row is the one the edit must land in.
		assertEquals("0571-88009999", server.data().getJSONArray("clients").getJSONObject(0).getString("tel"));
		// an empty value is refused
		click(info, R.id.tv_name);
		popup(R.id.alert_popup_button_ok).performClick();
		assertEquals("不能为空！", toast());
	}

	@Test
	public void searchShowsEveryKindAndRowsLeadOn() throws Exception {
		// Signed in as 李明, so his own name does not appear among the colleague matches.
		signIn("liming");
		final SearchContactsActivity activity = (SearchContactsActivity) open(R.id.row_search);
		final ListView colleagues = (ListView) activity.findViewById(R.id.lv_colleague);
		final ListView contacts = (ListView) activity.findViewById(R.id.lv_contact);
		final ListView clients = (ListView) activity.findViewById(R.id.lv_client);
		final ListView departments = (ListView) activity.findViewById(R.id.lv_department);
		EditText search = (EditText) activity.findViewById(R.id.et_search_contact);
		search.setText("华");
		waitUntil(() -> adapter(clients).getCount() > 0);
		assertEquals("[]", names(colleagues).toString());
		assertEquals("[严华, 华勇]", names(contacts).toString());
		assertEquals("[华兴制造有限公司]", names(clients).toString());
		row(clients, 0).performClick();
		// A client row opens CustomerInfoActivity.
		assertEquals(CustomerInfoActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		row(contacts, 0).findViewById(R.id.iv_avatar).performClick();
		assertEquals("严华", ((Contacts) nextStarted(activity).getSerializableExtra("bundle_been")).getName());
		search.setText("张");
		waitUntil(() -> adapter(colleagues).getCount() > 0);
		assertEquals("[张伟]", names(colleagues).toString());
		assertEquals("[张弛]", names(contacts).toString());
		row(colleagues, 0).performClick();
		// A colleague row passes the User under "bundle_been".
		assertEquals("张伟", ((User) nextStarted(activity).getSerializableExtra("bundle_been")).getNick());
		search.setText("销售");
		waitUntil(() -> adapter(departments).getCount() > 0);
		assertEquals("[销售一部, 销售二部]", names(departments).toString());
		// No colleague matches "销售", so the colleagues heading is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.tv_colleage).getVisibility());
		row(departments, 1).performClick();
		// The second department, 销售二部, passes its id "3" under "bundle_id".
		assertEquals("3", nextStarted(activity).getStringExtra("bundle_id"));
	}

	/**
	 * True while any dialog ever shown is still open, so the wait that follows needs every loading
	 * dialog closed.
	 */
	static boolean dialogShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) return true;
		}
		return false;
	}

	@Test
	public void aFailingBackendClosesTheLoadingDialogs() throws Exception {
		signIn("zhangwei");
		// serverFails() makes later backend calls fail, as the network toast below shows.
		serverFails();
		Robolectric.buildActivity(ColleaguesActivity.class).setup();
		// Each screen's loading dialog must close on the failure instead of staying open.
		waitUntil(() -> !dialogShown());
		assertEquals("请检查网络!", toast());
		Activity search = Robolectric.buildActivity(SearchContactsActivity.class).setup().get();
		((EditText) search.findViewById(R.id.et_search_contact)).setText("华");
		waitUntil(() -> !dialogShown());
		Robolectric.buildActivity(ContactsDetailActivity.class, detailOf("1", "周强")).setup();
		waitUntil(() -> !dialogShown());
	}

	@Test
	public void colleagueDetailLeadsToTheirRecords() throws Exception {
		signIn("zhangwei");
		Activity activity = open(R.id.row_colleagues);
		final ListView list = (ListView) activity.findViewById(R.id.listview);
		waitUntil(() -> adapter(list).getCount() > 0);
		row(list, indexOf(list, "刘洋")).performClick();
		Activity detail = start(activity);
		assertEquals("刘洋", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("销售一部|13800000004|liuyang@branovel.example|100004|liuyang_y|", info(detail));
		// ids and opened run in parallel: button i must start the target opened[i].
		int[] ids = { R.id.tv_attendance, R.id.tv_approval, R.id.tv_visit, R.id.tv_order, R.id.tv_customer };
		String[] opened = { "FragmentCheckin", "FragmentApproveColleague", "VisitListFragment", "OrderFragment", "CustomerListActivity" };
		List<Intent> intents = new ArrayList<Intent>();
		for (int i = 0; i < ids.length; i++) {
			click(detail, ids[i]);
			Intent intent = nextStarted(detail);
			// Every intent carries the colleague, 刘洋, whose id is "4".
			assertEquals("4", ((User) intent.getSerializableExtra("user")).getId());
			// Screens shown inside ContainerActivity name their fragment in "fragment_class"; the
			// others are known by their component.
			String target = intent.hasExtra("fragment_class") ? intent.getStringExtra("fragment_class") : intent.getComponent().getClassName();
			// The target is the failure message, so a wrong screen is named in the report.
			assertTrue(target, target.endsWith("." + opened[i]));
			intents.add(intent);
		}
		// The approvals intent, built into a real ContainerActivity, must load exactly user 4's
		// approvals.
		final ListView approvals = (ListView) Robolectric.buildActivity(ContainerActivity.class, intents.get(1)).setup().get().findViewById(R.id.lv_approve);
		waitUntil(() -> adapter(approvals).getCount() == count("approvals", "userId", "4"));
		final ListView days = (ListView) Robolectric.buildActivity(ContainerActivity.class, intents.get(0)).setup().get().findViewById(R.id.attendance_list);
		// The attendance intent shows one row for each day of the current month up to today, so
		// the expected count depends on the date.
		waitUntil(() -> adapter(days).getCount() == LocalDate.now().getDayOfMonth());
	}

	@Test
	public void colleagueApprovalsShowEachRowsExaminerAndPlayAndStopTheVoice() throws Exception {
		// one more approval of 张伟, whose approver has left the company
		JSONObject left = (JSONObject) server.data().getJSONArray("approvals").getJSONObject(0).clone();
		left.put("cid", "100");
		left.put("examinerId", "99");
		// The approval is added before signing in and opening, so the server includes it in its
		// answer.
		server.data().getJSONArray("approvals").add(left);
		signIn("liming");
		Activity colleagues = open(R.id.row_colleagues);
		final ListView list = (ListView) colleagues.findViewById(R.id.listview);
		waitUntil(() -> adapter(list).getCount() > 0);
		row(list, indexOf(list, "张伟")).performClick();
		Activity detail = start(colleagues);
		click(detail, R.id.tv_approval);
		final ListView approvals = (ListView) Robolectric.buildActivity(ContainerActivity.class, nextStarted(detail)).setup().get().findViewById(R.id.lv_approve);
		// The count is for user "3", 张伟, and includes the added approval.
		waitUntil(() -> adapter(approvals).getCount() == count("approvals", "userId", "3"));
		BaseAdapter adapter = adapter(approvals);
		int voice = -1, noExaminer = -1;
		// Finds the positions of approvals "8" and "100". A position stays -1 if its id is not
		// shown, and getView would then fail.
		for (int i = 0; i < adapter.getCount(); i++) {
			String id = ((Approval) adapter.getItem(i)).getId();
			voice = "8".equals(id) ? i : voice;
			noExaminer = "100".equals(id) ? i : noExaminer;
		}
		// the row of approval 8 (李明已同意) reused for the one without an approver shows no approver
		View reused = adapter.getView(voice, null, approvals);
		assertEquals("李明已同意", ((TextView) reused.findViewById(R.id.tv_examiner)).getText().toString());
		adapter.getView(noExaminer, reused, approvals);
		assertEquals("", ((TextView) reused.findViewById(R.id.tv_examiner)).getText().toString());
		// its voice takes 3 s to load: the tap does not hold the screen meanwhile, and a second tap stops it
		voicePlaysAndStops(adapter.getView(voice, null, approvals), "approval/a8.amr");
	}

	/** The device's media provider, which the camera intent of a targetSdk 19 app passes its file through: the file keeps its uri. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers every call with the given path turned into a file Uri under EXTRA_STREAM; method
		 * and extras are ignored.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		/**
		 * onCreate returns true so the provider counts as started; the other operations hold no
		 * data and return null or 0.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void businessCardQrCodeFillsAndSavesTheCustomer() throws Exception {
		// Registers MediaScanner under the MediaStore authority, so the app's calls to the media
		// provider land in it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		signIn("zhangwei");
		Activity contacts = open(R.id.row_contacts);
		click(contacts, R.id.iv_add);
		popup(R.id.btn_2).performClick();
		Activity card = start(contacts);
		// The card screen asks for a camera capture for a result; the test plays the camera by
		// filling the file named in EXTRA_OUTPUT.
		Intent camera = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		String vcf = "BEGIN:VCARD\nVERSION:3.0\nFN:钱程\nTEL;CELL:13900000999\nTITLE:采购总监\n"
				+ "ORG;PREF;WORK:海川贸易有限公司;\nADR;WORK:;;杭州市拱墅区湖墅南路9号;;;;\nTEL;WORK:0571-88002000\n"
				+ "EMAIL;WORK:qiancheng@haichuan.example\nEND:VCARD";
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The vCard is encoded as a 400 by 400 QR code with a UTF-8 hint, so the Chinese text
		// survives decoding.
		BitMatrix qr = new QRCodeWriter().encode(vcf, BarcodeFormat.QR_CODE, 400, 400,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 400; y++) {
				// Set modules become black (0) and the rest white (0xffffff); x is the column and
				// y the row in both BufferedImage and BitMatrix.
				image.setRGB(x, y, qr.get(x, y) ? 0 : 0xffffff);
			}
		}
		ImageIO.write(image, "png", photo);
		// The result carries null data, so the app must read the photo from the file it named
		// itself.
		shadowOf(card).receiveResult(camera, Activity.RESULT_OK, null);
		// After decoding, the card screen starts the customer form, filled from the vCard.
		Activity result = start(card);
		// FN gives the name, TEL;CELL the mobile, TITLE the position, the first ORG part the
		// company, the street part of ADR the address and TEL;WORK the phone.
		assertEquals("钱程", ((EditText) result.findViewById(R.id.et_name)).getText().toString());
		assertEquals("13900000999", ((EditText) result.findViewById(R.id.et_phonenum)).getText().toString());
		assertEquals("采购总监", ((EditText) result.findViewById(R.id.et_position)).getText().toString());
		assertEquals("海川贸易有限公司", ((EditText) result.findViewById(R.id.et_company_name)).getText().toString());
		assertEquals("杭州市拱墅区湖墅南路9号", ((EditText) result.findViewById(R.id.et_address)).getText().toString());
		assertEquals("0571-88002000", ((EditText) result.findViewById(R.id.et_tel)).getText().toString());
		click(result, R.id.right_text);
		waitUntil(() -> "保存成功".equals(toast()));
		// Saving creates exactly one client and one contact with the card's data.
		assertEquals(1, count("clients", "name", "海川贸易有限公司"));
		assertEquals(1, count("contacts", "phoneNum", "13900000999"));
		// a photo without a card code is refused (扫描名片 in the main "+" of the 通讯录 tab)
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tab_contacts);
		click(main, R.id.iv_add);
		popup(R.id.ll_createby_photo).performClick();
		Activity blank = start(main);
		assertEquals(CardActivity.class, blank.getClass());
		Intent again = shadowOf(blank).getNextStartedActivityForResult().intent;
		// A plain 50 by 50 image holds no code, so the app must refuse it and finish.
		ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png",
				new File(((Uri) again.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(blank).receiveResult(again, Activity.RESULT_OK, null);
		assertEquals("未识别到名片", toast());
		assertTrue(blank.isFinishing());
	}

	@Test
	public void singleChoiceWithNothingCheckedChecksTheTappedItem() {
		// The item needs a vertical LinearLayout parent: wrapItem adds the options after the item,
		// at child 1, where the test finds them.
		LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
		parent.setOrientation(LinearLayout.VERTICAL);
		TextView item = new TextView(RuntimeEnvironment.getApplication());
		parent.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		final List<Object> checked = new ArrayList<Object>();
		// With -1, no option starts checked, and each checked value is collected into the list.
		SingleChoice.wrapItem(item).setData(-1, "男", "女").setOnItemCheckedListener(checked::add);
		LinearLayout options = (LinearLayout) parent.getChildAt(1);
		// Child 3 of the options is the one holding 女, as the listener's output confirms.
		options.getChildAt(3).performClick();
		assertEquals("[女]", checked.toString());
		// The right compound drawable (index 2) marks the checked option.
		assertTrue(((TextView) options.getChildAt(3)).getCompoundDrawables()[2] != null);
	}

	@Test
	public void expiredSessionGoesBackToLogin() throws Exception {
		signIn("zhangwei");
		// Every screen's first request then carries the token "expired" and must lead back to
		// LoginActivity with the expiry toast.
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setStringKey("token", "expired");
		for (int row : new int[] { R.id.row_colleagues, R.id.row_departments, R.id.row_contacts, R.id.row_customers }) {
			final Activity activity = open(row);
			// The redirect follows the server's answer, so the test waits for a started activity
			// before reading it.
			waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
			assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
			assertEquals("授权过期，请重新登录", toast());
		}
	}
}
