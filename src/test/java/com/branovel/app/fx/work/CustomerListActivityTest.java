/*
 * Tests the customer list reached from the me tab or from my work. It covers the header summary,
 * sorting, range filters, search, paging, a failed load, an expired token and switching to a
 * subordinate through the selector. Each test signs in and walks to the list through the main
 * screen. It then compares the rows, read straight from the adapter, with names recomputed from
 * the seeded clients and visits using the same owner, filter and order the screen was asked for.
 * The static helpers are public or package-level so that VisitActivityTest can drive the same
 * popups and seed queries.
 */
package com.branovel.app.fx.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.R;
import com.branovel.app.StandInTest;
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.MainActivity;
import com.branovel.app.fx.me.MyWorkActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.Collator;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class CustomerListActivityTest extends StandInTest {

	/** The texts of a TextView in a list's rows, as the screen shows them. */
	public static List<String> texts(ListView lv, int id) {
		List<String> texts = new ArrayList<>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each row is bound afresh with a null convertView, so the text is the adapter's
			// binding for position i, not whatever views happen to be laid out; rows without the
			// id are skipped, so list positions and adapter positions can differ.
			TextView t = a.getView(i, null, lv).findViewById(id);
			if (t != null) texts.add(t.getText().toString());
		}
		return texts;
	}

	public static List<String> shown(ListView lv) {
		return texts(lv, R.id.tv_name);
	}

	/** Clicks the view id of `from` and builds the Activity it starts. */
	public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls, int id) {
		click(from, id);
		Intent next = nextStarted(from);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the returned controller
		// holds a running screen.
		return Robolectric.buildActivity(cls, next).setup();
	}

	/** The signed-in user's customers from the 我 tab's 客户 row (CustomerListActivity with `user` = me). */
	public static ActivityController<CustomerListActivity> fromMeTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tab_me);
		return open(main, CustomerListActivity.class, R.id.llyt_client);
	}

	public static View popupItem(int index) {
		// Reads the most recent popup Robolectric has recorded, so it must be called right after
		// the click that opened it; index picks the child, which is the menu item.
		ViewGroup content = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return content.getChildAt(index);
	}

	/** Names of the seeded clients of ownerId that pass the test, newest first (or by name). */
	public static List<String> clients(String ownerId, Predicate<JSONObject> test, boolean byName) {
		List<JSONObject> l = new ArrayList<>();
		for (Object o : server.data().getJSONArray("clients")) {
			JSONObject c = (JSONObject) o;
			if (ownerId.equals(c.getString("ownerId")) && test.test(c)) l.add(c);
		}
		// Newest createdTime first; equal times fall back to the higher cid. For two clients both
		// created at 100 with cids 5 and 7, cid 7 comes first.
		l.sort((a, b) -> Long.compare(b.getLongValue("createdTime"), a.getLongValue("createdTime")) != 0
				? Long.compare(b.getLongValue("createdTime"), a.getLongValue("createdTime")) : b.getIntValue("cid") - a.getIntValue("cid"));
		List<String> names = new ArrayList<>();
		for (JSONObject c : l) names.add(c.getString("name"));
		// A by-name request drops the date order and sorts with the Chinese collator, so names
		// follow that locale's collation and not their char codes.
		if (byName) names.sort(Collator.getInstance(Locale.CHINA));
		return names;
	}

	/** Visits of a client: {count, day of the last one as epoch day or -1}. */
	static long[] visits(JSONObject client) {
		// st[1] starts at -1, so a never-visited client can never match a filter on today's epoch
		// day.
		long[] st = {0, -1};
		for (Object o : server.data().getJSONArray("visits")) {
			JSONObject v = (JSONObject) o;
			if (client.getString("cid").equals(v.getString("clientId"))) {
				st[0]++;
				// Epoch seconds become a local date in the system zone, and the latest day is
				// kept; three visits on days 19000, 19005 and 19002 give {3, 19005}.
				st[1] = Math.max(st[1], Instant.ofEpochSecond(v.getLongValue("createdTime")).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay());
			}
		}
		return st;
	}

	static String header(Activity list) {
		// The first child of head_view holds the summary line, such as "总客户 12   排名第 1".
		return ((TextView) ((ViewGroup) list.findViewById(R.id.head_view)).getChildAt(0)).getText().toString();
	}

	@Test
	public void myCustomersShowCountRankAndLoadMore() throws Exception {
		signIn("zhangwei");
		CustomerListActivity list = fromMeTab().get();
		ListView lv = list.findViewById(R.id.lv_visit);
		// Owner "3" is taken as the signed-in user's id, in created-time order, which is the
		// list's default.
		List<String> mine = clients("3", c -> true, false);
		waitUntil(() -> shown(lv).size() == 10);
		assertEquals(mine.subList(0, 10), shown(lv));
		int more = 0;
		for (Object e : server.data().getJSONArray("employees")) {
			// Counts the employees who own strictly more clients, so ties share the better rank:
			// with 12 clients and others owning 15 and 12, the header reads 排名第 2.
			if (clients(((JSONObject) e).getString("cid"), c -> true, false).size() > mine.size()) more++;
		}
		// The header spacing of three blanks must match exactly.
		assertEquals("总客户 " + mine.size() + "   排名第 " + (more + 1), header(list));

		// The second page completes the list; the next onBottom finds nothing and must toast.
		list.onBottom();
		waitUntil(() -> shown(lv).size() == mine.size());
		assertEquals(mine, shown(lv));
		list.onBottom();
		assertEquals("没有更多数据了!", toast());
	}

	@Test
	public void sortFiltersAndSearchGiveTheSeedsRows() throws Exception {
		signIn("zhangwei");
		CustomerListActivity list = fromMeTab().get();
		ListView lv = list.findViewById(R.id.lv_visit);
		waitUntil(() -> shown(lv).size() == 10);

		list.onBottom();
		waitUntil(() -> shown(lv).size() == 12);
		click(list, R.id.rank_ref);
		popupItem(5).performClick(); // 按拜访从远到近: those never visited first
		List<String> byLastVisit = clients("3", c -> true, false);
		Map<String, Long> last = new HashMap<>();
		for (Object c : server.data().getJSONArray("clients")) {
			for (Object v : server.data().getJSONArray("visits")) {
				if (((JSONObject) c).getString("cid").equals(((JSONObject) v).getString("clientId"))) {
					// Keeps each client's latest visit time under its name; clients without visits
					// get no entry.
					last.merge(((JSONObject) c).getString("name"), ((JSONObject) v).getLongValue("createdTime"), Math::max);
				}
			}
		}
		// Missing names default to 0, so never-visited clients sort first, then the oldest last
		// visit; List.sort is stable, so ties keep the newest-created order from clients.
		byLastVisit.sort(Comparator.comparing(name -> last.getOrDefault(name, 0L)));
		// A re-sort is expected to restart from page one, so only ten rows are compared.
		waitUntil(() -> shown(lv).equals(byLastVisit.subList(0, 10)));
		click(list, R.id.rank_ref);
		popupItem(7).performClick(); // 按名称顺序
		waitUntil(() -> shown(lv).equals(clients("3", c -> true, true).subList(0, 10)));

		// Today's epoch day in the system zone, the same measure visits()[1] returns.
		long today = LocalDate.now().toEpochDay();
		filter(list, R.id.one_d_radb, null);
		waitUntil(() -> shown(lv).equals(clients("3", c -> visits(c)[1] == today, true)));
		// Range 0 with a count switches the popup to visit-count mode; "2" keeps clients with
		// exactly two visits.
		filter(list, 0, "2");
		waitUntil(() -> shown(lv).equals(clients("3", c -> visits(c)[0] == 2, true)));
		filter(list, 0, "0");
		waitUntil(() -> shown(lv).equals(clients("3", c -> visits(c)[0] == 0, true)));
		// This count is refused with a toast, and the panel is still used afterwards, so a refused
		// count must leave the popup open.
		filter(list, 0, "99999999999");
		assertEquals("请输入拜访次数", toast());
		View panel = popupItem(0).getRootView(); // still open: the count is typed again
		((EditText) panel.findViewById(R.id.edit_visit)).setText(" 2 ");
		panel.findViewById(R.id.comf_but).performClick();
		waitUntil(() -> shown(lv).equals(clients("3", c -> visits(c)[0] == 2, true)));
		// Back to all dates, the list restarts at page one but keeps the name order chosen
		// earlier.
		filter(list, R.id.all_radb, null);
		waitUntil(() -> shown(lv).equals(clients("3", c -> true, true).subList(0, 10)));
		list.onBottom();
		waitUntil(() -> shown(lv).equals(clients("3", c -> true, true)));

		click(list, R.id.search_rel);
		((EditText) list.findViewById(R.id.et_search)).setText("有限公司");
		// Search narrows the list to names containing the text, still in name order.
		waitUntil(() -> shown(lv).equals(clients("3", c -> c.getString("name").contains("有限公司"), true)));
		// 取消: the first page afresh, in the order chosen
		click(list, R.id.tv_cancel);
		waitUntil(() -> shown(lv).equals(clients("3", c -> true, true).subList(0, 10)));
	}

	/** The range popup: a date range radio button, or (id 0) the visit count. */
	static void filter(Activity list, int range, String count) {
		click(list, R.id.filter_rel);
		View panel = popupItem(0).getRootView();
		// The mode is chosen first: the date radio when no count is given, the count radio
		// otherwise; range is ignored in count mode.
		panel.findViewById(count == null ? R.id.date_radb : R.id.count_radb).performClick();
		if (count == null) {
			panel.findViewById(range).performClick();
		} else {
			((EditText) panel.findViewById(R.id.edit_visit)).setText(count);
		}
		panel.findViewById(R.id.comf_but).performClick();
	}

	@Test
	public void failedLoadIsToldToTheUser() throws Exception {
		signIn("zhangwei");
		CustomerListActivity list = fromMeTab().get();
		ListView lv = list.findViewById(R.id.lv_visit);
		waitUntil(() -> shown(lv).size() == 10);
		// With the server failing, a re-sort must toast and dismiss the loading dialog.
		serverFails();
		click(list, R.id.rank_ref);
		popupItem(7).performClick(); // 按名称顺序
		waitUntil(() -> "请检查网络!".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void subordinatesCustomersThroughSelector() throws Exception {
		signIn("liming");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tab_me);
		Activity work = open(main, MyWorkActivity.class, R.id.llyt_work).get();
		CustomerListActivity list = open(work, CustomerListActivity.class, R.id.tv_customer).get();
		ListView lv = list.findViewById(R.id.lv_visit);
		// Reached through my work as liming, the list starts on owner "2"'s clients in default
		// order.
		waitUntil(() -> shown(lv).equals(clients("2", c -> true, false)));
		assertEquals("总客户 1   有效 1", header(list));

		click(list, R.id.tv_title);
		popupItem(1).performClick(); // 我下属的客户
		// Owners "3" and "4" together are the expected subordinates; only membership is checked,
		// because the merged order is not recomputed here.
		List<String> team = clients("3", c -> true, false);
		team.addAll(clients("4", c -> true, false));
		waitUntil(() -> shown(lv).size() == 10);
		assertTrue(team.containsAll(shown(lv)));

		click(list, R.id.subuser);
		ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		// The selector must be started for a result under request code 0x77; that same intent is
		// used below to deliver the answer.
		assertEquals(0x77, asked.requestCode);
		SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class, asked.intent).setup().get();
		ListView users = selector.findViewById(R.id.list);
		waitUntil(() -> shown(users).size() == 2);
		assertTrue(shown(users).containsAll(java.util.Arrays.asList("张伟", "刘洋")));
		((EditText) selector.findViewById(R.id.et_search)).setText("刘");
		// Typing filters the selector's list at once, with no wait.
		assertEquals(java.util.Arrays.asList("刘洋"), shown(users));
		users.getAdapter().getView(0, null, users).performClick();
		assertTrue(selector.isFinishing());
		Intent result = shadowOf(selector).getResultIntent();
		// The picked User comes back in "bundle_been", and its id must be the chosen employee's
		// cid.
		assertEquals(employee("liuyang").getString("cid"), ((User) result.getSerializableExtra("bundle_been")).getId());

		// Robolectric does not pass results between activities, so the selector's result is handed
		// to the list by hand.
		shadowOf(list).receiveResult(asked.intent, Activity.RESULT_OK, result);
		waitUntil(() -> shown(lv).equals(clients("4", c -> true, false)));

		click(list, R.id.tv_title);
		popupItem(0).performClick(); // 我的客户
		// Switching back to my customers must restore both the rows and the header.
		waitUntil(() -> shown(lv).equals(clients("2", c -> true, false)));
		assertEquals("总客户 1   有效 1", header(list));
	}

	@Test
	public void expiredTokenSendsToLogin() throws Exception {
		signIn("zhangwei");
		// The server is reset after sign-in, so the list's first load is expected to be refused as
		// an expired session.
		server.reset();
		CustomerListActivity list = fromMeTab().get();
		waitUntil(() -> list.isFinishing());
		assertEquals("授权过期，请重新登录", toast());
		assertEquals(LoginActivity.class.getName(), nextStarted(list).getComponent().getClassName());
	}
}
