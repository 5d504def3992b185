/*
 * Drives the customer detail screen against the local server's data. Each test signs in, opens a
 * customer from the customer list, and checks the contacts, visits, orders and approvals tabs
 * against rows taken from server.data(). The tests cover deleting a customer and the list's
 * reload, editing through the info screen and its choosers, recreating the screen, reusing adapter
 * rows, and paging or refreshing when a page comes back empty or the server fails. The list
 * controller is kept in a field so tests can go back to it once the detail changes data.
 */
package com.branovel.app.customer;

import static com.branovel.app.fx.work.CustomerListActivityTest.clients;
import static com.branovel.app.fx.work.CustomerListActivityTest.fromMeTab;
import static com.branovel.app.fx.work.CustomerListActivityTest.open;
import static com.branovel.app.fx.work.CustomerListActivityTest.shown;
import static com.branovel.app.fx.work.CustomerListActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.branovel.app.Constant;
import com.branovel.app.R;
import com.branovel.app.StandInTest;
import com.branovel.app.adapter.VisitRecordAdapter;
import com.branovel.app.domain.Contacts;
import com.branovel.app.fx.contacts.ContactsDetailActivity;
import com.branovel.app.fx.contacts.InfoItemView;
import com.branovel.app.fx.idea.detail.SimpleChooseActivity;
import com.branovel.app.fx.work.CustomerListActivity;
import com.branovel.app.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class CustomerDetailActivityTest extends StandInTest {
	/**
	 * Set by detailScreenOf; tests pause and resume it or read its list after the detail has
	 * changed data.
	 */
	private ActivityController<CustomerListActivity> list;

	/** Opens the customer `name` from my customer list (我 tab → 客户 → its row). */
	private CustomerDetailActivity detailOf(String name) throws Exception {
		return detailScreenOf(name).get();
	}

	/**
	 * Signs in with the seeded account, waits until the name is listed, taps its row, and builds
	 * the detail activity from the intent that the tap started.
	 */
	private ActivityController<CustomerDetailActivity> detailScreenOf(String name) throws Exception {
		signIn("zhangwei");
		list = fromMeTab();
		ListView lv = list.get().findViewById(R.id.lv_visit);
		waitUntil(() -> shown(lv).contains(name));
		// The adapter position is the name's index plus one, which is where the list's first data
		// row sits.
		lv.getAdapter().getView(shown(lv).indexOf(name) + 1, null, lv).performClick();
		Intent next = nextStarted(list.get());
		assertEquals(CustomerDetailActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(CustomerDetailActivity.class, next).setup();
	}

	/** A field of the seed's rows of table whose key is value, newest first. */
	private static List<String> seed(String table, String key, String value, String field) {
		List<JSONObject> rows = new ArrayList<>();
		for (Object o : server.data().getJSONArray(table)) {
			JSONObject r = (JSONObject) o;
			if (value.equals(r.getString(key))) rows.add(r);
		}
		// Sorts newest first by createdTime, with equal times ordered by descending cid; for
		// example (t 5, cid 2), (t 5, cid 3), (t 7, cid 1) give cid 1, 3, 2.
		rows.sort((a, b) -> Long.compare(b.getLongValue("createdTime"), a.getLongValue("createdTime")) != 0
				? Long.compare(b.getLongValue("createdTime"), a.getLongValue("createdTime")) : b.getIntValue("cid") - a.getIntValue("cid"));
		List<String> l = new ArrayList<>();
		for (JSONObject r : rows) l.add(r.getString(field));
		return l;
	}

	@Test
	public void detailShowsItsFourTabsAndDeletes() throws Exception {
		CustomerDetailActivity detail = detailOf("云帆网络科技有限公司");
		assertEquals("云帆网络科技有限公司", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
		ListView contacts = detail.findViewById(R.id.lv_contacts), visits = detail.findViewById(R.id.xl_visit_record),
				sales = detail.findViewById(R.id.xl_sale_record), approvals = detail.findViewById(R.id.lv_approve);
		// Each tab loads on its own, so the test waits until all four show their counts for client
		// 6: 2, 3, 2 and 1.
		waitUntil(() -> shown(contacts).size() == 2 && texts(visits, R.id.tv_visit_content).size() == 3
				&& texts(sales, R.id.tv_content).size() == 2 && texts(approvals, R.id.tv_apply_content).size() == 1);
		// Contacts are compared as sets, while visits and orders must also match the newest-first
		// order.
		assertEquals(new HashSet<>(seed("contacts", "clientId", "6", "name")), new HashSet<>(shown(contacts)));
		assertEquals(seed("visits", "clientId", "6", "content"), texts(visits, R.id.tv_visit_content));
		assertEquals(seed("orders", "clientId", "6", "content"), texts(sales, R.id.tv_content));

		// Tapping a contact's avatar opens its detail with the Contacts object in the bundle_been
		// extra.
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.iv_avatar).performClick();
		Intent contact = nextStarted(detail);
		assertEquals(ContactsDetailActivity.class.getName(), contact.getComponent().getClassName());
		assertEquals(shown(contacts).get(0), ((Contacts) contact.getSerializableExtra("bundle_been")).getName());

		click(detail, R.id.right_text); // 删除
		// The deletion is answered asynchronously, and the screen finishes only after that answer.
		waitUntil(() -> detail.isFinishing());
		assertEquals("删除成功", toast());
		// Deleting the client must also remove its contacts from the server's data.
		assertTrue(seed("clients", "cid", "6", "name").isEmpty() && seed("contacts", "clientId", "6", "name").isEmpty());
		// After the pause and resume, the list is expected to show a full page of 10 without the
		// deleted customer.
		list.pause().resume();
		ListView lv = list.get().findViewById(R.id.lv_visit);
		waitUntil(() -> shown(lv).size() == 10 && !shown(lv).contains("云帆网络科技有限公司"));
		// 搜索, then 取消: the first page afresh, without the deleted customer
		click(list.get(), R.id.search_rel);
		((EditText) list.get().findViewById(R.id.et_search)).setText("天元");
		waitUntil(() -> shown(lv).equals(Arrays.asList("天元酒店")));
		click(list.get(), R.id.tv_cancel);
		// After the cancel, the list must again equal the first 10 names given by clients("3",
		// ...).
		waitUntil(() -> shown(lv).equals(clients("3", c -> true, false).subList(0, 10)));
	}

	@Test
	public void editedCustomerIsShownAfterTheBroadcast() throws Exception {
		CustomerDetailActivity detail = detailOf("云帆网络科技有限公司");
		CustomerDetailInfoActivity info = open(detail, CustomerDetailInfoActivity.class, R.id.tv_detail_info).get();
		ViewGroup rows = info.findViewById(R.id.container);
		// rows: 客户名称, 客户类别, 最近拜访时间, 拜访次数, 联系人, 联系手机号, 地址, 单位科室, 意向产品, 客户状态, 客户经理, 备注
		String[] urls = {"Xksup/getClientType", "Xksup/getProductByCompanyId", "Xksup/getAllclientstatusByCompanyId"};
		// Each row takes two children, so row r is child 2r + 1; the 客户状态 row, index 9, is child
		// 19.
		int[] choosers = {1, 8, 9};
		Intent chooser = null;
		for (int i = 0; i < 3; i++) {
			// Every chooser starts with a url extra naming its data; only the last one, the status
			// chooser, is built below.
			rows.getChildAt(2 * choosers[i] + 1).performClick();
			chooser = nextStarted(info);
			assertTrue(chooser.getStringExtra("url").endsWith(urls[i]));
		}
		SimpleChooseActivity statuses = Robolectric.buildActivity(SimpleChooseActivity.class, chooser).setup().get();
		ListView choices = statuses.findViewById(R.id.listview);
		// Waits until the 6 statuses have arrived from the server before one is picked.
		waitUntil(() -> choices.getAdapter().getCount() == 6);
		choices.getAdapter().getView(3, null, choices).performClick(); // 商务谈判
		// The chooser finishes immediately, and row 19 already holds the picked status.
		assertTrue(statuses.isFinishing());
		assertEquals("商务谈判", ((InfoItemView) rows.getChildAt(19)).getContent());
		((InfoItemView) rows.getChildAt(1)).setContent("云帆智能科技有限公司");
		click(info, R.id.ok_view);
		waitUntil(() -> info.isFinishing());

		// The sixth row of the clients table is the one edited here.
		JSONObject client = server.data().getJSONArray("clients").getJSONObject(5);
		assertEquals("云帆智能科技有限公司", client.getString("name"));
		// statusId "4" is what the server stores for the status picked at position 3.
		assertEquals("4", client.getString("statusId"));
		// Both the detail title and the list row must update without being reopened.
		assertEquals("云帆智能科技有限公司", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
		ListView lv = list.get().findViewById(R.id.lv_visit);
		waitUntil(() -> shown(lv).contains("云帆智能科技有限公司"));
		int row = shown(lv).indexOf("云帆智能科技有限公司");
		assertEquals("商务谈判", texts(lv, R.id.tv_status).get(row));
		assertFalse(shown(lv).contains("云帆网络科技有限公司"));
	}

	/** 云帆's four tabs show its 2 contacts, 3 visits, 2 orders and 1 approval. */
	private static boolean tabsShown(CustomerDetailActivity detail) {
		return shown((ListView) detail.findViewById(R.id.lv_contacts)).size() == 2
				&& texts((ListView) detail.findViewById(R.id.xl_visit_record), R.id.tv_visit_content).size() == 3
				&& texts((ListView) detail.findViewById(R.id.xl_sale_record), R.id.tv_content).size() == 2
				&& texts((ListView) detail.findViewById(R.id.lv_approve), R.id.tv_apply_content).size() == 1;
	}

	@Test
	public void recreatedDetailKeepsItsTabsAndRowsShowTheirOwnVisit() throws Exception {
		ActivityController<CustomerDetailActivity> screen = detailScreenOf("云帆网络科技有限公司");
		waitUntil(() -> tabsShown(screen.get()));
		screen.recreate(); // a turn of the phone: the tabs' fragments are made anew by the framework
		CustomerDetailActivity detail = screen.get();
		// After the recreate, screen.get() returns the new instance, whose tabs have to load
		// again.
		waitUntil(() -> tabsShown(detail));
		ListView visits = detail.findViewById(R.id.xl_visit_record);
		assertEquals(seed("visits", "clientId", "6", "content"), texts(visits, R.id.tv_visit_content));

		// a row with pictures reused for a visit whose pictures came as null shows none
		VisitRecordAdapter rows = (VisitRecordAdapter) ((HeaderViewListAdapter) visits.getAdapter()).getWrappedAdapter();
		// Position 1 is bound into row 0's view as the convertView, which checks that the picture
		// grid is hidden again rather than left visible from the earlier bind.
		rows.getItem(0).setUploadImages("visit/v1.jpg");
		rows.getItem(1).setUploadImages(null);
		View row = rows.getView(0, null, visits);
		assertEquals(View.VISIBLE, row.findViewById(R.id.gv_picture).getVisibility());
		assertEquals(View.GONE, rows.getView(1, row, visits).findViewById(R.id.gv_picture).getVisibility());

		// the chooser restored in a new process, where the screen that opened it is gone, closes
		Field callback = SimpleChooseActivity.class.getDeclaredField("bean");
		// The static field is cleared by reflection, leaving the chooser with no screen to report
		// to.
		callback.setAccessible(true);
		callback.set(null, null);
		Intent chooser = new Intent(detail, SimpleChooseActivity.class).putExtra("title", "客户状态")
				.putExtra("url", Constant.SERVER + "/index.php?s=/Xksup/getAllclientstatusByCompanyId");
		// setup(new Bundle()) passes saved state as a restore would, and the chooser must finish
		// straight away.
		assertTrue(Robolectric.buildActivity(SimpleChooseActivity.class, chooser).setup(new Bundle()).get().isFinishing());
	}

	/** Scrolls to the bottom until the list answers 没有更多数据了! (it asks for no more while a page is on its way). */
	private static void scrollToTheEnd(XListView lv) throws Exception {
		// Clearing toasts first stops an earlier toast from ending the wait.
		ShadowToast.reset();
		waitUntil(() -> {
			// The list is scrolled again on every poll, because a scroll made while a page is
			// loading is ignored.
			scrollToBottom(lv);
			return "没有更多数据了!".equals(toast());
		});
	}

	@Test
	public void emptyOrFailedPagesStopTheTabsLists() throws Exception {
		// 云帆 has 11 more visits, orders and approvals: two pages of each
		List<JSONObject> added = new ArrayList<>();
		for (String table : new String[] {"visits", "orders", "approvals"}) {
			JSONArray rows = server.data().getJSONArray(table);
			// Iterates over a copy because rows grows inside the loop.
			for (Object o : new ArrayList<>(rows)) {
				JSONObject r = (JSONObject) o;
				// The first row linked to client 6, through clientId or through a clientIds list
				// containing "6", is copied 11 times.
				if (!"6".equals(r.getString("clientId")) && !String.valueOf(r.get("clientIds")).contains("\"6\"")) continue;
				for (int k = 0; k < 11; k++) {
					JSONObject copy = (JSONObject) r.clone();
					// The new cids 900 to 910 make the copies unequal to the original, so
					// removeAll later drops only the copies.
					copy.put("cid", String.valueOf(900 + k));
					rows.add(copy);
					added.add(copy);
				}
				break;
			}
		}
		CustomerDetailActivity detail = detailOf("云帆网络科技有限公司");
		XListView visits = detail.findViewById(R.id.xl_visit_record), sales = detail.findViewById(R.id.xl_sale_record),
				approvals = detail.findViewById(R.id.lv_approve);
		// Client 6 now has more than 10 rows in each tab, yet each list shows only its first page
		// of 10.
		waitUntil(() -> texts(visits, R.id.tv_visit_content).size() == 10 && texts(sales, R.id.tv_content).size() == 10
				&& texts(approvals, R.id.tv_apply_content).size() == 10);

		// page 2 of the approvals fails, then comes when asked again
		serverFails();
		scrollToBottom(approvals);
		waitUntil(() -> "加载失败，请重试!".equals(toast()));
		// Back on the working server, a second scroll must be allowed to ask again after the
		// failure.
		Constant.SERVER = server.url();
		scrollToBottom(approvals);
		// 1 seeded approval plus 11 copies make 12, so page 2 adds the last 2.
		waitUntil(() -> texts(approvals, R.id.tv_apply_content).size() == 12);

		// page 2 of the visits and orders comes empty (the added ones were deleted): the shown rows stay
		for (String table : new String[] {"visits", "orders"}) server.data().getJSONArray(table).removeAll(added);
		scrollToTheEnd(visits);
		scrollToTheEnd(sales);
		assertEquals(10, texts(visits, R.id.tv_visit_content).size());
		assertEquals(10, texts(sales, R.id.tv_content).size());

		// a refresh that comes empty, or fails, stops
		for (String table : new String[] {"visits", "orders"}) {
			// Every visit and order of client 6 is removed, so a refresh finds nothing.
			server.data().getJSONArray(table).removeIf(o -> "6".equals(((JSONObject) o).getString("clientId")));
		}
		pullDown(visits);
		pullDown(sales);
		// An empty refresh has to clear the rows and bring the header out of 正在刷新....
		waitUntil(() -> texts(visits, R.id.tv_visit_content).isEmpty() && texts(sales, R.id.tv_content).isEmpty());
		assertFalse("正在刷新...".equals(header(visits)) || "正在刷新...".equals(header(sales)));
		serverFails();
		ShadowToast.reset();
		// pullDown itself asserts that the header reads 正在刷新... right after the release.
		pullDown(approvals);
		waitUntil(() -> "加载失败，请重试!".equals(toast()));
		assertFalse("正在刷新...".equals(header(approvals)));
		// A failed refresh keeps the 12 rows already shown.
		assertEquals(12, texts(approvals, R.id.tv_apply_content).size());
	}
}
