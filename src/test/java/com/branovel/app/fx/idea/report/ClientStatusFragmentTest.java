/*
 * Robolectric test of the client-status report: it opens the client card from the report tab,
 * compares the ranking list with one rebuilt from the seeded clients and employees, then filters
 * by a status chip, refreshes after adding a client of that status, and checks the load-more and
 * failure toasts.
 */
package com.branovel.app.fx.idea.report;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.R;
import com.branovel.app.fx.MainActivity;
import com.branovel.app.fx.idea.ContainerActivity;
import com.branovel.app.fx.work.HeaderView;
import com.branovel.app.report.ReportTestBase;
import com.branovel.app.view.XListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ClientStatusFragmentTest extends ReportTestBase {

	/** "ranking name count" of every employee by their clients (of a status, or all), most first. */
	private static List<String> ranking(String statusId) {
		// counts[i] is the number of clients whose ownerId is employee i's cid and, when statusId
		// is not null, whose statusId equals it.
		List<JSONObject> employees = seed("employees");
		int[] counts = new int[employees.size()];
		for (JSONObject c : seed("clients"))
			for (int i = 0; i < counts.length; i++)
				if (employees.get(i).getString("cid").equals(c.getString("ownerId")) && (statusId == null || statusId.equals(c.getString("statusId")))) counts[i]++;
		List<String> rows = new ArrayList<String>();
		// Counts are walked from the total number of clients down to 0, and above is the number of
		// rows already written, so equal counts share a rank and the next count skips ranks.
		// Example: counts 3, 3 and 1 give "1 A 3", "1 B 3", "3 C 1"; employees with no clients are
		// listed last with 0.
		for (int n = seed("clients").size(), above = rows.size(); n >= 0; n--, above = rows.size())
			for (int i = 0; i < counts.length; i++)
				if (counts[i] == n) rows.add((above + 1) + " " + employees.get(i).getString("name") + " " + n);
		return rows;
	}

	private static List<String> shown(XListView list) throws Exception {
		List<String> shown = new ArrayList<String>();
		// Each shown row is ranking, name and count from the row's JSON, in the order the list
		// holds them.
		for (org.json.JSONObject o : rows(list)) shown.add(o.getString("ranking") + " " + o.getString("name") + " " + o.getString("count"));
		return shown;
	}

	@Test
	public void clientCardRanksEmployeesFilteredByAStatusChip() throws Exception {
		MainActivity main = tab("liming", R.id.tab_report);
		waitUntil(() -> ((TextView) main.findViewById(R.id.client_sub)).length() > 0);
		click(main, R.id.client_card);
		ContainerActivity screen = next(main, ContainerActivity.class);
		assertEquals("客户状态", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		XListView list = find(screen.getWindow().getDecorView(), XListView.class);
		waitUntil(() -> !rows(list).isEmpty());
		assertEquals(ranking(null), shown(list));
		// one page only: load-more says so
		ClientStatusFragment fragment = (ClientStatusFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fl_content);
		// onBottom is called directly on the fragment to ask for the next page; all clients fit
		// one page, so it answers with the no-more toast.
		fragment.onBottom();
		assertEquals("没有更多数据了!", toast());

		// The chips are the second child of the HeaderView, one per seeded status; the fifth
		// chip's first text line is 已成交 and it is matched against status id "5".
		ViewGroup chips = (ViewGroup) find(screen.getWindow().getDecorView(), HeaderView.class).getChildAt(1);
		assertEquals(seed("clientStatuses").size(), chips.getChildCount());
		TextView won = (TextView) chips.getChildAt(4);
		assertEquals("已成交", won.getText().toString().split("\n")[0]);
		won.performClick();
		waitUntil(() -> shown(list).equals(ranking("5")));
		// that status is one page too: load-more adds no page 1 again
		ShadowToast.reset();
		fragment.onBottom();
		assertEquals("没有更多数据了!", toast());
		// refresh keeps the chip and shows a client won since
		JSONObject client = (JSONObject) seed("clients").get(0).clone();
		client.put("cid", "99");
		client.put("ownerId", employee("zhaolei").getString("cid"));
		client.put("statusId", "5");
		server.data().getJSONArray("clients").add(client);
		fragment.onRefresh();
		waitUntil(() -> shown(list).equals(ranking("5")));
		ShadowToast.reset();
		fragment.onBottom();
		assertEquals("没有更多数据了!", toast());
		// a failing server: says so
		serverFails();
		fragment.onRefresh();
		waitUntil(() -> "请检查网络!".equals(toast()));
	}
}
