/*
 * Robolectric tests that open the 我 tab's visit and order screens and check what they show against
 * expectations rebuilt from the seeded JSON in server.data(). rows groups a table's rows by userId
 * within an inclusive date range and files the signed-in user's rows, newest first, under "mine".
 * sub turns such a map into the count-and-rank subtitle. days gives the day headers that one page
 * of 10 visits should show. Any extra rows a test seeds are added before the screen opens and
 * before rows is called, so the screen and the expectations read the same data; step waits for
 * each answer so that month changes arrive in order.
 */
package com.branovel.app.fx.idea.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.StandInTest;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.MainActivity;
import com.branovel.app.fx.idea.ContainerActivity;
import com.branovel.app.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyVisitsOrdersTest extends StandInTest {

	/** 我 tab of MainActivity → the row → the ContainerActivity it starts. */
	public static ContainerActivity open(int row) {
		// A new MainActivity is built on each call; idling the main looper after the tab click
		// runs the work the tab switch posted before the row is clicked, and the Intent that click
		// started is the one the ContainerActivity is built from.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tab_me);
		shadowOf(Looper.getMainLooper()).idle();
		click(main, row);
		return Robolectric.buildActivity(ContainerActivity.class, nextStarted(main)).setup().get();
	}

	/** Clicks and waits for the answer it asked for (one call at a time, so that answers come in order). */
	static void step(ContainerActivity a, int id) throws Exception {
		click(a, id);
		// step only returns once the latest dialog has closed, so it relies on the click showing a
		// progress dialog for the request.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static String text(ContainerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static LocalDate day(JSONObject o) {
		// createdTime holds epoch seconds and is read in the system default zone, the same zone
		// the tests seed with through atStartOfDay, so a row seeded at today's midnight lands on
		// today.
		return Instant.ofEpochSecond(o.getLongValue("createdTime")).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/** Seeded rows of a table per employee within [from, to]; the user's own rows (newest first) under "mine". */
	static Map<String, List<JSONObject>> rows(String table, LocalDate from, LocalDate to) {
		Map<String, List<JSONObject>> m = new HashMap<>();
		for (Object o : server.data().getJSONArray(table)) {
			JSONObject r = (JSONObject) o;
			// Both ends are inclusive: a row dated exactly from or to is kept.
			if (!day(r).isBefore(from) && !day(r).isAfter(to)) m.computeIfAbsent(r.getString("userId"), k -> new ArrayList<>()).add(r);
		}
		// The user's list is also stored under its own userId, so the map holds it twice; when the
		// user has no rows a new empty list goes under "mine" only, so "mine" is always present.
		List<JSONObject> mine = m.getOrDefault(employee("zhangwei").getString("cid"), new ArrayList<>());
		mine.sort((x, y) -> Long.compare(y.getLongValue("createdTime"), x.getLongValue("createdTime")));
		m.put("mine", mine);
		return m;
	}

	/** "…共N次 排名第M名" as the seed gives it (M = 1 + employees with more). */
	static String sub(String what, Map<String, List<JSONObject>> rows) {
		// Rank counts only other keys with more rows; the user's own userId entry has exactly n
		// and never adds. Example: mine has 5, others have 7, 5 and 3, so rank is 2 and the result
		// is 拜访共5次 排名第2名.
		int n = rows.get("mine").size(), rank = 1;
		for (Map.Entry<String, List<JSONObject>> e : rows.entrySet())
			if (!e.getKey().equals("mine") && e.getValue().size() > n) rank++;
		return what + "共" + n + "次 排名第" + rank + "名";
	}

	static Shown items(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// XListView wraps its adapter in a HeaderViewListAdapter; unwrapping it leaves only the
		// data items, so the header and footer are not counted as visits.
		return new Shown(a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	/** The day headers and the visit rows the list holds. */
	static class Shown {
		final List<String> days = new ArrayList<>();
		int visits;

		Shown(ListAdapter a) {
			for (int i = 0; i < a.getCount(); i++) {
				// A VisitBean item is a day header and its created_time is recorded; any other
				// item is counted as one visit row.
				if (a.getItem(i) instanceof VisitBean) days.add(((VisitBean) a.getItem(i)).getCreated_time());
				else visits++;
			}
		}
	}

	/** Visits [from, to) as the day headers of one page (a page starts with a header). */
	static List<String> days(List<JSONObject> visits, int from, int to) {
		List<String> l = new ArrayList<>();
		// to is capped at the list size, so a short last page just stops early. Example: days D1,
		// D1, D2 give [D1, D2] from 0, and also [D1, D2] from 1, because the first item of a page
		// always gets a header even when the day continues from the page before.
		for (int i = from; i < Math.min(to, visits.size()); i++)
			if (i == from || !day(visits.get(i)).equals(day(visits.get(i - 1)))) l.add(day(visits.get(i)).toString());
		return l;
	}

	@Test
	public void myVisitsByMonthWithPagingAndADaysDetail() throws Exception {
		signIn("zhangwei");
		// ten more visits today, so that this month has more than one page
		LocalDate today = LocalDate.now(), first = today.withDayOfMonth(1);
		// Each copy of the first seeded visit gets a new cid, 900 to 909, and today's midnight as
		// createdTime.
		JSONObject seeded = server.data().getJSONArray("visits").getJSONObject(0);
		for (int i = 0; i < 10; i++) {
			JSONObject v = (JSONObject) seeded.clone();
			v.put("cid", "90" + i);
			v.put("createdTime", today.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
			server.data().getJSONArray("visits").add(v);
		}
		// The expectations are built after the copies are added, so they include them.
		Map<String, List<JSONObject>> month = rows("visits", first, today);
		List<JSONObject> mine = month.get("mine");
		final ContainerActivity a = open(R.id.llyt_visit);
		assertEquals("拜访", text(a, R.id.tv_title));
		assertEquals(first.toString(), text(a, R.id.left_date_tv));
		assertEquals(today.toString(), text(a, R.id.right_date_tv));
		// The subtitle is filled in when the answer arrives; comparing before that would see an
		// empty text.
		waitUntil(() -> text(a, R.id.tv_sub).length() > 0);
		assertEquals(sub("拜访", month), text(a, R.id.tv_sub));
		final XListView lv = (XListView) a.findViewById(R.id.listview);
		assertEquals(days(mine, 0, 10), items(lv).days);
		assertEquals(10, items(lv).visits);

		// scrolled to the bottom: page 2 is added
		scrollToBottom(lv);
		// Page 2 can be shorter than 10 rows, so the target is capped at the size of the user's
		// list.
		waitUntil(() -> items(lv).visits == Math.min(20, mine.size()));
		List<String> both = days(mine, 0, 10);
		both.addAll(days(mine, 10, 20));
		assertEquals(both, items(lv).days);

		// back at the top and pulled down: page 1 again
		for (int i = 0; i < 20; i++) lv.scrollListBy(-lv.getHeight());
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 600, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 600, 0));
		waitUntil(() -> items(lv).visits == 10);
		assertEquals(days(mine, 0, 10), items(lv).days);

		// ◀ the previous month, from its page 1
		LocalDate prev = first.minusMonths(1), prevEnd = first.minusDays(1);
		Map<String, List<JSONObject>> last = rows("visits", prev, prevEnd);
		click(a, R.id.left_date_img);
		assertEquals(prevEnd.toString(), text(a, R.id.right_date_tv));
		waitUntil(() -> text(a, R.id.tv_sub).equals(sub("拜访", last)));
		waitUntil(() -> items(lv).days.equals(days(last.get("mine"), 0, 10)));

		// a working day's header opens that day's visits
		ListAdapter adapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		int header = -1;
		// The loop stops at the first header not marked 非工作日.
		for (int i = 0; i < adapter.getCount() && header < 0; i++)
			if (adapter.getItem(i) instanceof VisitBean && !"非工作日".equals(((VisitBean) adapter.getItem(i)).getIsNormal())) header = i;
		VisitBean bean = (VisitBean) adapter.getItem(header);
		// getView with a null convertView builds a new row; performClick returns true only when
		// the row has a click listener.
		assertTrue(adapter.getView(header, null, lv).performClick());
		Intent detail = nextStarted(a);
		assertEquals("拜访记录", detail.getStringExtra("title"));
		ContainerActivity d = Robolectric.buildActivity(ContainerActivity.class, detail).setup().get();
		ListView records = (ListView) d.findViewById(R.id.xl_visit_record);
		assertEquals(bean.getList().size(), records.getAdapter().getCount());
		int sameDay = 0;
		for (JSONObject v : last.get("mine")) if (day(v).toString().equals(bean.getCreated_time())) sameDay++;
		// The detail list must hold exactly the user's visits of that header's day in the previous
		// month.
		assertEquals(sameDay, records.getAdapter().getCount());
		assertEquals(bean.getList().get(0).getContent(),
				((TextView) records.getAdapter().getView(0, null, records).findViewById(R.id.tv_visit_content)).getText().toString());
		// its row, recycled for a rest day's header, opens nothing
		VisitBean rest = new VisitBean();
		rest.setCreated_time(bean.getCreated_time());
		rest.setIsNormal("非工作日");
		assertFalse(VisitListItemHeader.getView(adapter.getView(header, null, lv), lv, rest).performClick());
		assertNull(nextStarted(a));

		// ◀ on to the same month a year ago: no visits were seeded then, the list is empty
		for (int i = 0; i < 11; i++) step(a, R.id.left_date_img);
		LocalDate ago = first.minusYears(1);
		assertEquals(ago.plusMonths(1).minusDays(1).toString(), text(a, R.id.right_date_tv));
		// No rows are seeded then, so mine is empty, n is 0, no one has more, and the expected
		// text is 拜访共0次 排名第1名.
		assertEquals(sub("拜访", rows("visits", ago, ago.plusMonths(1).minusDays(1))), text(a, R.id.tv_sub));
		assertEquals(0, adapter.getCount());
	}

	/** product name → count, as the order list shows it. */
	static Map<String, String> products(ListView lv) {
		Map<String, String> m = new HashMap<>();
		// Positions before getHeaderViewsCount are header views and are skipped; two rows with the
		// same product name would keep only the last count.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			m.put(((TextView) row.findViewById(R.id.order_product)).getText().toString(),
					((TextView) row.findViewById(R.id.order_count)).getText().toString());
		}
		return m;
	}

	static Map<String, String> products(List<JSONObject> orders) {
		Map<String, String> m = new HashMap<>();
		for (JSONObject o : orders) {
			String name = null;
			// The product name comes from the seeded product whose cid matches the order's
			// productId; with no match the key stays null.
			for (Object p : server.data().getJSONArray("products"))
				if (((JSONObject) p).getString("cid").equals(o.getString("productId"))) name = ((JSONObject) p).getString("product_name");
			// Counts are kept as strings to match the list's text: two orders of one product give
			// "2".
			m.put(name, String.valueOf(Integer.parseInt(m.getOrDefault(name, "0")) + 1));
		}
		return m;
	}

	@Test
	public void myOrdersByMonth() throws Exception {
		signIn("zhangwei");
		LocalDate today = LocalDate.now(), first = today.withDayOfMonth(1);
		final Map<String, List<JSONObject>> month = rows("orders", first, today);
		final ContainerActivity a = open(R.id.llyt_sale);
		assertEquals("订单", text(a, R.id.tv_title));
		final ListView lv = (ListView) a.findViewById(R.id.listview);
		// The orders screen uses 签单 as the subtitle prefix, with the same count and rank rule as
		// visits.
		waitUntil(() -> text(a, R.id.tv_sub).equals(sub("签单", month)));
		assertEquals(products(month.get("mine")), products(lv));

		// ◀ twelve times: the same month a year ago, to its last day (no orders were seeded then)
		for (int i = 0; i < 12; i++) step(a, R.id.left_date_img);
		LocalDate ago = first.minusYears(1);
		assertEquals(ago.toString(), text(a, R.id.left_date_tv));
		assertEquals(ago.plusMonths(1).minusDays(1).toString(), text(a, R.id.right_date_tv));
		waitUntil(() -> text(a, R.id.tv_sub).equals(sub("签单", rows("orders", ago, ago.plusMonths(1).minusDays(1)))));
		assertEquals(0, products(lv).size());

		// the backend fails: the dialog closes with the message
		serverFails();
		// With the backend failing, the step still returns, which shows the dialog closes on
		// failure, and the toast carries the network message.
		step(a, R.id.right_date_img);
		assertEquals("请检查网络!", toast());
	}

	@Test
	public void expiredSessionSendsEachScreenToLogin() throws Exception {
		signIn("zhangwei");
		// Setting the stored token to "expired" makes every request answer with an expired
		// session.
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setStringKey("token", "expired");
		for (int row : new int[] { R.id.llyt_visit, R.id.llyt_sale, R.id.llyt_attend }) {
			// The toast is reset for each screen so an earlier screen's toast cannot satisfy the
			// wait.
			ShadowToast.reset();
			ContainerActivity a = open(row);
			waitUntil(() -> "授权过期，请重新登录".equals(toast()));
			assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		}
	}
}
