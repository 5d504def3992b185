/*
 * Tests the visits overview opened from my work, then the add-visit flow from the customer list
 * through every screen that counts visits. visited, last and client rebuild from the seed what the
 * overview should show: the clients of owner "3", most recently visited first, never-visited ones
 * last, and ties by name. The third test saves a visit with two picked contacts and then follows
 * the new count through several screens in order: the customer list, the customer's visit tab, the
 * overview and the monthly total on the me tab. Each of those checks relies on the visit saved
 * before it.
 */
package com.branovel.app.fx.work;

import static com.branovel.app.fx.work.CustomerListActivityTest.fromMeTab;
import static com.branovel.app.fx.work.CustomerListActivityTest.open;
import static com.branovel.app.fx.work.CustomerListActivityTest.shown;
import static com.branovel.app.fx.work.CustomerListActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.DemoApplication;
import com.branovel.app.R;
import com.branovel.app.StandInTest;
import com.branovel.app.customer.CustomerDetailActivity;
import com.branovel.app.fx.MainActivity;
import com.branovel.app.fx.contacts.ContactsActivity;
import com.branovel.app.fx.idea.ContainerActivity;
import com.branovel.app.fx.me.MyWorkActivity;
import com.branovel.app.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.Collator;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class VisitActivityTest extends StandInTest {

	/**
	 * Opens the overview the way a user does: me tab, my work, then its visit entry.
	 */
	private static VisitActivity fromWork() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tab_me);
		Activity work = open(main, MyWorkActivity.class, R.id.llyt_work).get();
		return open(work, VisitActivity.class, R.id.tv_visit).get();
	}

	/** zhangwei's clients that pass the test, last visited first (never visited last, then by name). */
	private static List<String> visited(Predicate<long[]> test) {
		List<JSONObject> l = new ArrayList<>();
		for (Object o : server.data().getJSONArray("clients")) {
			JSONObject c = (JSONObject) o;
			if ("3".equals(c.getString("ownerId")) && test.test(CustomerListActivityTest.visits(c))) l.add(c);
		}
		// Comparing last(b) with last(a) gives descending last-visit time; never-visited clients
		// have 0 and fall last, and equal times, including every never-visited pair, go by Chinese
		// collation of the name.
		l.sort((a, b) -> Long.compare(last(b), last(a)) != 0 ? Long.compare(last(b), last(a))
				: Collator.getInstance(Locale.CHINA).compare(a.getString("name"), b.getString("name")));
		List<String> names = new ArrayList<>();
		for (JSONObject c : l) names.add(c.getString("name"));
		return names;
	}

	private static JSONObject client(String name) {
		for (Object o : server.data().getJSONArray("clients")) {
			if (name.equals(((JSONObject) o).getString("name"))) return (JSONObject) o;
		}
		// An unknown name fails the test with the name as its message instead of returning null.
		throw new AssertionError(name);
	}

	private static long last(JSONObject client) {
		// 0 stands for no visit, and it sorts below any real epoch-second time.
		long t = 0;
		for (Object o : server.data().getJSONArray("visits")) {
			if (client.getString("cid").equals(((JSONObject) o).getString("clientId"))) t = Math.max(t, ((JSONObject) o).getLongValue("createdTime"));
		}
		return t;
	}

	@Test
	public void visitsOverviewFiltersSearchesAndPages() throws Exception {
		signIn("zhangwei");
		VisitActivity visits = fromWork();
		ListView lv = visits.findViewById(R.id.lv_visit);
		List<String> all = visited(st -> true);
		waitUntil(() -> shown(lv).equals(all.subList(0, 10)));
		List<String> counts = new ArrayList<>();
		// Expected counts are the bare visit totals for the first ten rows, as strings such as
		// "3".
		for (String name : all.subList(0, 10)) counts.add("" + CustomerListActivityTest.visits(client(name))[0]);
		assertEquals(counts, texts(lv, R.id.tv_visit_count));

		visits.onBottom();
		waitUntil(() -> shown(lv).equals(all));
		// A month back from today, as an epoch day; the filter keeps clients whose last visit is
		// on or after it.
		long monthAgo = LocalDate.now().minusMonths(1).toEpochDay();
		CustomerListActivityTest.filter(visits, R.id.one_m_radb, null);
		waitUntil(() -> shown(lv).equals(visited(st -> st[1] >= monthAgo)));
		CustomerListActivityTest.filter(visits, 0, "1");
		waitUntil(() -> shown(lv).equals(visited(st -> st[0] == 1)));
		CustomerListActivityTest.filter(visits, R.id.all_radb, null);
		waitUntil(() -> shown(lv).equals(all.subList(0, 10)));
		visits.onBottom();
		waitUntil(() -> shown(lv).equals(all));

		click(visits, R.id.search_rel);
		((EditText) visits.findViewById(R.id.et_search)).setText("酒店");
		// The search must leave exactly one client.
		waitUntil(() -> shown(lv).equals(java.util.Collections.singletonList("天元酒店")));
		click(visits, R.id.tv_cancel);
		waitUntil(() -> shown(lv).equals(all.subList(0, 10)));
		visits.onBottom();
		waitUntil(() -> shown(lv).equals(all));

		// Adapter position 1 holds the first client, as the bundle_id check against all.get(0)
		// requires; the customer list below uses the same +1 offset.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.visit_customers_text).performClick();
		Intent add = nextStarted(visits);
		assertEquals(AddVisitActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(client(all.get(0)).getString("cid"), add.getStringExtra("bundle_id"));
	}

	@Test
	public void visitsOverviewStopsOnAnEmptyPageAndKeepsItsRows() throws Exception {
		signIn("zhangwei");
		VisitActivity visits = fromWork();
		XListView lv = visits.findViewById(R.id.lv_visit);
		List<String> all = visited(st -> true);
		waitUntil(() -> shown(lv).equals(all.subList(0, 10)));
		// Emptying the seeded clients makes every later page come back empty.
		server.data().getJSONArray("clients").clear();
		scrollToBottom(lv);
		// the empty page 2 stops loading more (a later scroll asks again) and keeps the rows
		waitUntil(() -> {
			scrollToBottom(lv);
			return "没有更多数据了!".equals(toast());
		});
		// The ten rows already shown must survive the empty page.
		assertEquals(all.subList(0, 10), shown(lv));
		// a pull to refresh that comes back empty stops refreshing
		visits = Robolectric.buildActivity(VisitActivity.class).setup().get();
		XListView empty = visits.findViewById(R.id.lv_visit);
		// This fresh screen loads with no clients, so both its first load and the pull return
		// nothing.
		pullDown(empty);
		waitUntil(() -> header(empty).startsWith("下拉刷新"));
		assertTrue(shown(empty).isEmpty());
		serverFails();
		visits.onRefresh();
		waitUntil(() -> "请检查网络!".equals(toast()));
		// A failed refresh must also dismiss the loading dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void newVisitIsShownWhereVisitsAreCounted() throws Exception {
		signIn("zhangwei");
		ActivityController<CustomerListActivity> list = fromMeTab();
		ListView lv = list.get().findViewById(R.id.lv_visit);
		waitUntil(() -> shown(lv).contains("城东人民医院"));
		int row = shown(lv).indexOf("城东人民医院");
		// shown() skips the row without a name, so the hospital's adapter position is its name
		// index plus one.
		lv.getAdapter().getView(row + 1, null, lv).findViewById(R.id.visit_customers_text).performClick();
		AddVisitActivity add = Robolectric.buildActivity(AddVisitActivity.class, nextStarted(list.get())).setup().get();
		assertEquals("拜访 城东人民医院", ((TextView) add.findViewById(R.id.tv_title)).getText().toString());
		// The stored visit count before saving; the new visit must appear at exactly this index.
		int before = server.data().getJSONArray("visits").size();
		click(add, R.id.right_text);
		assertEquals("请选择联系人", toast());

		click(add, R.id.tv_contacts);
		ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
		// The contact picker is opened for a result and marked, through "visitor_contacts", with
		// the add-visit flow.
		assertEquals(AddVisitActivity.ADD_CONTACTS_TO_VISIT, asked.intent.getStringExtra("visitor_contacts"));
		ContactsActivity pick = Robolectric.buildActivity(ContactsActivity.class, asked.intent).setup().get();
		ListView people = pick.findViewById(R.id.lv_contacts);
		waitUntil(() -> shown(people).size() == 3);
		// These two names are the ones ticked next; the contacts line must list them, joined by
		// commas.
		List<String> chosen = shown(people).subList(0, 2);
		for (int i = 0; i < 2; i++) people.getAdapter().getView(i, null, people).findViewById(R.id.cb_select_colleague).performClick();
		click(pick, R.id.right_text); // 提交
		assertTrue(pick.isFinishing());
		// Robolectric does not pass results between activities, so the picker's code and intent
		// are handed to the visit screen by hand.
		shadowOf(add).receiveResult(asked.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("联系人：" + String.join(",", chosen), ((TextView) add.findViewById(R.id.tv_contacts)).getText().toString());
		click(add, R.id.right_text);
		assertEquals("请输入拜访内容", toast());
		// Content is still missing, so nothing may be stored: the count stays at before.
		assertEquals(before, server.data().getJSONArray("visits").size());

		((EditText) add.findViewById(R.id.et_content)).setText("回访门禁系统安装情况");
		((EditText) add.findViewById(R.id.et_location)).setText("杭州市上城区");
		// Reset to 0 so that one save shows as exactly one increment.
		DemoApplication.reloadLists = 0;
		click(add, R.id.right_text);
		waitUntil(() -> add.isFinishing());
		assertEquals(1, DemoApplication.reloadLists);
		JSONObject visit = server.data().getJSONArray("visits").getJSONObject(before);
		// The new visit must belong to the chosen client, cid "4", and carry both picked contacts.
		assertEquals("4", visit.getString("clientId"));
		assertEquals(2, visit.getJSONArray("contactIds").size());

		// the customer list reloads on return; the customer's visits tab, VisitActivity and VisitListFragment count it
		list.pause().resume();
		// After the save, the hospital's row must read 5 visits once the list has reloaded.
		waitUntil(() -> texts(lv, R.id.tv_visit_count).get(shown(lv).indexOf("城东人民医院")).equals("已拜访5次"));
		lv.getAdapter().getView(shown(lv).indexOf("城东人民医院") + 1, null, lv).performClick();
		CustomerDetailActivity detail = Robolectric.buildActivity(CustomerDetailActivity.class, nextStarted(list.get())).setup().get();
		ListView tab = detail.findViewById(R.id.xl_visit_record);
		// The customer's visit tab must show five records, with the new content first.
		waitUntil(() -> texts(tab, R.id.tv_visit_content).size() == 5);
		assertEquals("回访门禁系统安装情况", texts(tab, R.id.tv_visit_content).get(0));

		VisitActivity visits = fromWork();
		ListView overview = visits.findViewById(R.id.lv_visit);
		// Visited just now, the client must head the overview.
		waitUntil(() -> !shown(overview).isEmpty() && shown(overview).get(0).equals("城东人民医院"));
		assertEquals("5", texts(overview, R.id.tv_visit_count).get(0));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tab_me);
		ContainerActivity mine = open(main, ContainerActivity.class, R.id.llyt_visit).get();
		// The first day of this month; visits by user "3" on or after it make up the expected
		// total.
		LocalDate first = LocalDate.now().withDayOfMonth(1);
		int thisMonth = 0;
		for (Object o : server.data().getJSONArray("visits")) {
			JSONObject v = (JSONObject) o;
			// Visits are counted by userId, who made the visit, not by the client's owner.
			if ("3".equals(v.getString("userId")) && !java.time.Instant.ofEpochSecond(v.getLongValue("createdTime"))
					.atZone(ZoneId.systemDefault()).toLocalDate().isBefore(first)) thisMonth++;
		}
		TextView sub = mine.findViewById(R.id.tv_sub);
		String count = "拜访共" + thisMonth + "次";
		// Only the prefix is checked, so whatever follows the count may vary.
		waitUntil(() -> sub.getText().toString().startsWith(count));
	}
}
