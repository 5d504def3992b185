/*
 * Robolectric test of the order-rank report: it seeds one order today for each employee and
 * product so the current month spans several pages, scrolls through each page, switches the month
 * on the year-month wheel and filters by a product from the popup, and checks that a failing
 * server leaves the product popup empty. ranking rebuilds the expected rows from the seeded
 * orders. shown checks the rank rule inline and sorts the rows, so the comparison does not depend
 * on the order of rows with equal counts.
 */
package com.branovel.app.fx.idea.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.R;
import com.branovel.app.fx.MainActivity;
import com.branovel.app.fx.idea.ContainerActivity;
import com.branovel.app.report.ReportTestBase;
import com.branovel.app.view.XListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OrderRankFragmentTest extends ReportTestBase {

	/** "user product count" of the month's orders (of a product, or all) per salesperson and product. */
	private static List<String> ranking(LocalDate month, String productId) {
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (JSONObject o : seed("orders"))
			if (day(o).withDayOfMonth(1).equals(month) && (productId == null || productId.equals(o.getString("productId"))))
				for (JSONObject p : seed("products"))
					if (p.getString("cid").equals(o.getString("productId"))) counts.merge(name(o.getString("userId")) + " " + p.getString("product_name"), 1, Integer::sum);
		List<String> rows = new ArrayList<String>();
		for (Map.Entry<String, Integer> e : counts.entrySet()) rows.add(e.getKey() + " " + e.getValue());
		return rows;
	}

	private static List<String> shown(XListView list) throws Exception {
		List<String> shown = new ArrayList<String>();
		int last = Integer.MAX_VALUE, lastRank = 0;
		for (org.json.JSONObject o : rows(list)) {
			// ranked by count, most first; equal counts share a rank
			assertEquals(o.getInt("count") < last ? shown.size() + 1 : lastRank, o.getInt("ranking"));
			last = o.getInt("count");
			lastRank = o.getInt("ranking");
			shown.add(o.getString("user_name") + " " + o.getString("product_name") + " " + o.getString("count"));
		}
		shown.sort(null);
		return shown;
	}

	/** Scrolled to the bottom a page at a time (10 rows), the list holds every row expected, and then no more. */
	private static void scrollThrough(XListView list, List<String> expected) throws Exception {
		// The wait for each full page comes before the scroll that loads the next one. Example: 23
		// expected rows wait for 10, scroll, wait for 20, scroll, then wait for all 23.
		for (int n = 10; n < expected.size(); n += 10) {
			final int rows = n;
			waitUntil(() -> rows(list).size() == rows);
			scrollToBottom(list);
		}
		waitUntil(() -> shown(list).equals(expected));
		ShadowToast.reset();
		// One more scroll past the last page must give the no-more toast; the toast is reset first
		// so an older one cannot pass the check.
		scrollToBottom(list);
		assertEquals("没有更多数据了!", toast());
	}

	@Test
	public void orderCardRanksTheMonthChosenOnTheWheelAndTheProductChosen() throws Exception {
		// an order today of each salesperson and product, so that this month ranks more than one page
		JSONObject seeded = seed("orders").get(0);
		for (JSONObject e : seed("employees"))
			for (JSONObject p : seed("products")) {
				JSONObject o = (JSONObject) seeded.clone();
				// Each copy gets a cid of "9" followed by the employee and product cids, so copies
				// do not clash with one another.
				o.put("cid", "9" + e.getString("cid") + p.getString("cid"));
				o.put("userId", e.getString("cid"));
				o.put("productId", p.getString("cid"));
				o.put("createdTime", LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
				server.data().getJSONArray("orders").add(o);
			}
		MainActivity main = tab("liming", R.id.tab_report);
		click(main, R.id.order_card);
		ContainerActivity screen = next(main, ContainerActivity.class);
		assertEquals("订单排名", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		XListView list = find(screen.getWindow().getDecorView(), XListView.class);
		LocalDate month = LocalDate.now().withDayOfMonth(1), last = month.minusMonths(1);
		scrollThrough(list, ranking(month, null));

		click(screen, R.id.rank_ym);
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		// The wheel is taken as the last child added to the content view; the second child of its
		// first child holds the year and month pickers, in that order.
		ViewGroup wheel = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		ViewGroup pickers = (ViewGroup) ((ViewGroup) wheel.getChildAt(0)).getChildAt(1);
		((NumberPicker) pickers.getChildAt(0)).setValue(last.getYear());
		((NumberPicker) pickers.getChildAt(1)).setValue(last.getMonthValue());
		// The button in the wheel confirms the chosen year and month, and the list then reloads
		// that month from page 1.
		find(wheel, Button.class).performClick();
		scrollThrough(list, ranking(last, null));

		click(screen, R.id.rank_product);
		ViewGroup products = (ViewGroup) shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
		// The popup holds two children per seeded product; child 3 is clicked and the expected
		// rows are filtered on the second seeded product.
		assertEquals(seed("products").size() * 2, products.getChildCount());
		products.getChildAt(3).performClick();
		waitUntil(() -> shown(list).equals(ranking(last, seed("products").get(1).getString("cid"))));
	}

	@Test
	public void aFailingServerClosesTheDialogAndTheProductsOpenEmpty() throws Exception {
		MainActivity main = tab("liming", R.id.tab_report);
		// The server fails before the card opens, so the product list never loads and the product
		// popup has no children.
		serverFails();
		click(main, R.id.order_card);
		ContainerActivity screen = next(main, ContainerActivity.class);
		loaded();
		waitUntil(() -> "请检查网络!".equals(toast()));
		click(screen, R.id.rank_product);
		assertEquals(0, ((ViewGroup) shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView()).getChildCount());
	}
}
