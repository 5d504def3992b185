/*
 * Robolectric tests of MainActivity's report tab: five cards, each loading LineCharts.html into
 * its own WebView, fill summary numbers from the server's seeded tables and open their detail
 * screens. Expected numbers are worked out here from the same seed with the base class's helpers,
 * so the app's sums are checked against separate arithmetic. The tests mark every page finished
 * and then call loaded() before reading any value, and repeat that order after the tab is shown
 * again.
 */
package com.branovel.app.fx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.branovel.app.R;
import com.branovel.app.report.ActivityCheckingWork;
import com.branovel.app.report.ActivityExpense;
import com.branovel.app.report.ActivityNewCustomer;
import com.branovel.app.report.ActivitySignBillCharts;
import com.branovel.app.report.ActivityVisitCharts;
import com.branovel.app.report.ReportTestBase;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentStatementTest extends ReportTestBase {

	/** Of mavg, mtotal, ytotal, yavg (this month per day, this month, this year, this year per month) of a seeded table, the fields asked. */
	private static String summary(String table, String key, int... fields) {
		// Totals sum perEmployee counts from the first of the month or year through today; the
		// averages divide by the day of month and by the month number. Example: 31 rows by 15
		// March give mavg 31/15 = 2.1, and 93 in the year give yavg 93/3 = 31.0. Locale.ROOT keeps
		// the decimal point.
		LocalDate today = LocalDate.now();
		int m = sum(perEmployee(table, key, today.withDayOfMonth(1), today)), y = sum(perEmployee(table, key, today.withDayOfYear(1), today));
		String[] all = { String.format(Locale.ROOT, "%.1f", (double) m / today.getDayOfMonth()), "" + m, "" + y, String.format(Locale.ROOT, "%.1f", (double) y / today.getMonthValue()) };
		String out = "";
		// Fields join in the order asked, each after a space that trim then strips from the front;
		// asking for none gives "".
		for (int f : fields) out += " " + all[f];
		return out.trim();
	}

	private static String texts(MainActivity main, int... ids) {
		String shown = "";
		for (int id : ids) shown += " " + text(main, id);
		return shown.trim();
	}

	@Test
	public void fiveCardsChartTheSeedOnceThePagesHaveLoadedAndOpenTheirScreens() throws Exception {
		MainActivity main = tab("liming", R.id.tab_statement);
		List<WebView> pages = new ArrayList<WebView>();
		// Every card hosts its own WebView inside its box, and each must already point at the
		// chart page before data arrives.
		for (int box : new int[] { R.id.ll_webview1, R.id.ll_webview2, R.id.ll_webview3, R.id.ll_webview4, R.id.ll_webview5 }) {
			pages.add(find(main.findViewById(box), WebView.class));
			assertEquals("file:///android_asset/LineCharts.html", lastUrl(pages.get(pages.size() - 1)));
		}
		for (WebView page : pages) pageFinished(page);
		loaded();
		LocalDate today = LocalDate.now();
		assertEquals("" + sum(lateOrEarly(true, today.withDayOfMonth(1), today)), text(main, R.id.tv_attendance_value1));
		// The third attendance figure adds this year's lateOrEarly counts for true and for false;
		// the first counts only this month's true ones.
		assertEquals("" + (sum(lateOrEarly(true, today.withDayOfYear(1), today)) + sum(lateOrEarly(false, today.withDayOfYear(1), today))),
				text(main, R.id.tv_attendance_value3));
		// Customers show mavg, mtotal and ytotal; visits and orders show mavg, ytotal and yavg.
		assertEquals(summary("clients", "ownerId", 0, 1, 2), texts(main, R.id.tv_customer_value1, R.id.tv_customer_value2, R.id.tv_customer_value3));
		assertEquals(summary("visits", "userId", 0, 2, 3), texts(main, R.id.tv_visit_value1, R.id.tv_visit_value2, R.id.tv_visit_value3));
		assertEquals(summary("orders", "userId", 0, 2, 3), texts(main, R.id.tv_agreement_value1, R.id.tv_agreement_value2, R.id.tv_agreement_value3));
		// the line chart: the last 30 days, yesterday first
		List<String> days = new ArrayList<String>();
		for (int i = 1; i <= 30; i++) days.add(today.minusDays(i).format(DateTimeFormatter.ofPattern("MM-dd")));
		// The chart call goes into the third page as a javascript: URL whose data array is last30
		// printed without spaces, e.g. [1,0,2].
		assertEquals("javascript:refreshView(['" + String.join("','", days) + "'],"
				+ last30("visits").toString().replace(" ", "") + ",'客户拜访');", lastUrl(pages.get(2)));

		int[] cards = { R.id.ll_kaoqing, R.id.ll_new_customer, R.id.ll_visit, R.id.ll_agreement };
		Class<?>[] screens = { ActivityCheckingWork.class, ActivityNewCustomer.class, ActivityVisitCharts.class, ActivitySignBillCharts.class };
		// Cards and screens pair up by index.
		for (int i = 0; i < cards.length; i++) {
			click(main, cards[i]);
			assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
		}
		click(main, R.id.ll_money);
		assertEquals("file:///android_asset/CheckingWork.html", lastUrl(find(next(main, ActivityExpense.class).getWindow().getDecorView(), WebView.class)));

		// shown again, the tab reloads its charts and their data
		server.data().getJSONArray("visits").add(seed("visits").get(0).clone());
		click(main, R.id.tab_message);
		click(main, R.id.tab_statement);
		// Switching away and back, then letting 50 ms of main-looper time pass, lets the reload
		// reach the pages before they are checked.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		for (WebView page : pages) {
			assertEquals("file:///android_asset/LineCharts.html", lastUrl(page));
			pageFinished(page);
		}
		loaded();
		assertEquals(summary("visits", "userId", 2), text(main, R.id.tv_visit_value2));
	}

	@Test
	public void aFailingServerClosesTheDialogAndSaysSo() throws Exception {
		MainActivity main = tab("liming", R.id.tab_statement);
		// The failure is set before the pages finish, so the requests that follow loaded() fail.
		serverFails();
		for (int box : new int[] { R.id.ll_webview1, R.id.ll_webview2, R.id.ll_webview3, R.id.ll_webview4, R.id.ll_webview5 })
			pageFinished(find(main.findViewById(box), WebView.class));
		loaded();
		assertEquals("请检查网络!", toast());
	}
}
