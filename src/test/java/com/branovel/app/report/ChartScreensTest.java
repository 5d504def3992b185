package com.branovel.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.fx.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

public class ChartScreensTest extends ReportTestBase {

	/**
	 * Clicks a card and takes the activity it started as the given class. The page-finished
	 * callback is then fired by hand, and loaded() waits until the loading dialog closes, so the
	 * table and chart are filled when this returns.
	 */
	private static BaseActivity show(MainActivity main, int card, Class<? extends BaseActivity> cls) throws Exception {
		click(main, card);
		BaseActivity screen = next(main, cls);
		pageFinished(find(screen.getWindow().getDecorView(), WebView.class));
		loaded();
		return screen;
	}

	/**
	 * Reads the first ListView in the screen's view tree as name -> count, in list order.
	 */
	private static Map<String, Integer> table(BaseActivity screen) {
		return table(find(screen.getWindow().getDecorView(), ListView.class));
	}

	/** The chart gets refreshView(['name', ...], 'title', [count, ...]) in the table's order; a month with none hides it. */
	private static void assertChart(BaseActivity screen, String title) {
		Map<String, Integer> shown = table(screen);
		WebView chart = find(screen.getWindow().getDecorView(), WebView.class);
		if (shown.isEmpty()) {
			assertEquals(View.GONE, chart.getVisibility());
			return;
		}
		// Names are joined inside quotes, and the counts list loses its spaces. For example, a
		// table {A=2, B=1} titled T must give javascript:refreshView(['A','B'],'T',[2,1]);.
		assertEquals("javascript:refreshView(['" + String.join("','", shown.keySet()) + "'],'" + title + "',"
				+ shown.values().toString().replace(" ", "") + ");", lastUrl(chart));
	}

	@Test
	public void theFourScreensShowThisMonthFromTheSeed() throws Exception {
		MainActivity main = tab("liming", R.id.tab_statement);
		// These are the first and last day of the current month, and perEmployee and lateOrEarly
		// include both.
		LocalDate from = LocalDate.now().withDayOfMonth(1), to = from.plusMonths(1).minusDays(1);
		BaseActivity screen = show(main, R.id.ll_kaoqing, ActivityCheckingWork.class);
		// Map.equals ignores order, so these assertions compare counts per name only. The order is
		// checked against the chart through assertChart.
		assertEquals(lateOrEarly(true, from, to), table(screen));
		assertChart(screen, "迟到汇总");
		// The table is read straight after switching to the early-leave tab, with no wait for a
		// loading dialog.
		click(screen, R.id.tv_table_leave);
		assertEquals(lateOrEarly(false, from, to), table(screen));

		screen = show(main, R.id.ll_new_customer, ActivityNewCustomer.class);
		assertEquals(perEmployee("clients", "ownerId", from, to), table(screen));
		assertChart(screen, "新增客户");
		screen = show(main, R.id.ll_visit, ActivityVisitCharts.class);
		assertEquals(perEmployee("visits", "userId", from, to), table(screen));
		assertChart(screen, "拜访汇总");
		screen = show(main, R.id.ll_agreement, ActivitySignBillCharts.class);
		assertEquals(perEmployee("orders", "userId", from, to), table(screen));
		assertChart(screen, "签单汇总");
	}

	@Test
	public void monthArrowsLoadTheMonthShownAlsoInTheYearBefore() throws Exception {
		// yearAgo is the first of this month a year back, and next is the first of the month after
		// it. The added rows fall on the 15th of yearAgo's month.
		LocalDate month = LocalDate.now().withDayOfMonth(1), yearAgo = month.minusYears(1), next = yearAgo.plusMonths(1);
		MainActivity main = tab("liming", R.id.tab_statement);
		// Each entry holds a table name and its employee key column, paired by index with cards
		// and classes.
		String[][] screens = { { "clients", "ownerId" }, { "visits", "userId" }, { "orders", "userId" } };
		int[] cards = { R.id.ll_new_customer, R.id.ll_visit, R.id.ll_agreement };
		Class<?>[] classes = { ActivityNewCustomer.class, ActivityVisitCharts.class, ActivitySignBillCharts.class };
		for (int s = 0; s < 3; s++) {
			// one record of 孙丽's (she has none in the seed) a year back
			JSONObject row = (JSONObject) seed(screens[s][0]).get(0).clone();
			// The clone of the first seeded row gets its own cid and is pointed at sunli's
			// employee cid.
			row.put("cid", "999");
			row.put(screens[s][1], employee("sunli").getString("cid"));
			// createdTime is in epoch seconds: 10:00 on day 15 of yearAgo's month, in the system
			// zone that ReportTestBase.day reads it back in.
			row.put("createdTime", yearAgo.plusDays(14).atTime(10, 0).atZone(ZoneId.systemDefault()).toEpochSecond());
			// The row is added to the server's live data, so both the screen and perEmployee see
			// it.
			server.data().getJSONArray(screens[s][0]).add(row);
			BaseActivity screen = show(main, cards[s], classes[s].asSubclass(BaseActivity.class));
			TextView start = (TextView) screen.findViewById(R.id.left_date_tv);
			// Twelve clicks, each one waited for, step the start back a full year. Only the first
			// step is checked on the way.
			for (int i = 1; i <= 12; i++) {
				click(screen, R.id.ll_left_arrow);
				loaded();
				if (i == 1) {
					// A yyyy-MM-dd string cut to eight characters keeps yyyy-MM-, so the label is
					// expected to end in -1, not -01.
					assertEquals(month.minusMonths(1).toString().substring(0, 8) + "1", start.getText().toString());
					// The previous month runs from its first day to the day before this month's
					// first.
					assertEquals(perEmployee(screens[s][0], screens[s][1], month.minusMonths(1), month.minusDays(1)), table(screen));
				}
			}
			// the same month a year back shows its own data, not this year's
			assertEquals(yearAgo.toString().substring(0, 8) + "1", start.getText().toString());
			assertEquals(perEmployee(screens[s][0], screens[s][1], yearAgo, next.minusDays(1)), table(screen));
			// ▶ on into the next month of that year
			click(screen, R.id.ll_right_arrow);
			loaded();
			// Only the year prefix of the label is checked here. When yearAgo is a December, next
			// falls in the following year.
			assertTrue(start.getText().toString().startsWith(next.getYear() + "-"));
			assertEquals(perEmployee(screens[s][0], screens[s][1], next, next.plusMonths(1).minusDays(1)), table(screen));
		}
	}

	/**
	 * Opens the field's date dialog and sets the date; DatePickerDialog months count from 0, hence
	 * getMonthValue() - 1. It then confirms the date and runs the main looper, so the field's
	 * listener has acted before this returns.
	 */
	private static void pick(View field, LocalDate date) {
		field.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aDateRangeWithTheStartAfterTheEndIsRefused() throws Exception {
		// This test reaches the visit screen from the report tab's card rather than from the
		// statement tab.
		BaseActivity screen = show(tab("liming", R.id.tab_report), R.id.visit_card, ActivityVisitCharts.class);
		click(screen, R.id.ll_date);
		View popup = shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
		EditText begin = (EditText) popup.findViewById(R.id.edit_begin), end = (EditText) popup.findViewById(R.id.edit_end);
		LocalDate today = LocalDate.now();
		pick(begin, today);
		// An end before the begin is turned down with a toast and the end field is emptied. The
		// search that follows then fails for the missing end instead.
		pick(end, today.minusDays(1));
		assertEquals("请输入正确的开始日期或结束时间", toast());
		assertEquals("", end.getText().toString());
		popup.findViewById(R.id.screening_but).performClick();
		assertEquals("请输入结束日期！", toast());

		// A valid seven-day range, today and the six days before it, is then applied and loaded.
		pick(begin, today.minusDays(6));
		pick(end, today);
		popup.findViewById(R.id.screening_but).performClick();
		loaded();
		assertEquals(perEmployee("visits", "userId", today.minusDays(6), today), table(screen));
	}

	@Test
	public void theEarlyLeaveTabEmptiesForAPeriodWithNoneAndAFailingServerSaysSo() throws Exception {
		MainActivity main = tab("liming", R.id.tab_statement);
		BaseActivity screen = show(main, R.id.ll_kaoqing, ActivityCheckingWork.class);
		WebView chart = find(screen.getWindow().getDecorView(), WebView.class);
		click(screen, R.id.tv_table_leave);
		click(screen, R.id.ll_date);
		View popup = shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
		// from is 29 days before today, so the range holds 30 days counting both ends.
		LocalDate today = LocalDate.now(), from = today.minusDays(29);
		pick(popup.findViewById(R.id.edit_begin), from);
		pick(popup.findViewById(R.id.edit_end), today);
		popup.findViewById(R.id.screening_but).performClick();
		loaded();
		assertEquals(lateOrEarly(false, from, today), table(screen));
		assertEquals(View.VISIBLE, chart.getVisibility());
		// the working day now ends at midnight: no one left early, some came late
		server.data().getJSONObject("company").put("offduty", "00:00");
		popup.findViewById(R.id.screening_but).performClick();
		loaded();
		assertTrue(table(screen).isEmpty());
		assertEquals(View.GONE, chart.getVisibility());
		// The late tab still matches, because onduty is unchanged.
		click(screen, R.id.tv_table_late);
		assertEquals(lateOrEarly(true, from, today), table(screen));

		// From here on every request fails, and each of the four screens must show the network
		// toast.
		serverFails();
		int[] cards = { R.id.ll_kaoqing, R.id.ll_new_customer, R.id.ll_visit, R.id.ll_agreement };
		Class<?>[] classes = { ActivityCheckingWork.class, ActivityNewCustomer.class, ActivityVisitCharts.class, ActivitySignBillCharts.class };
		for (int i = 0; i < cards.length; i++) {
			// Toasts are reset before each screen so that the one checked belongs to this screen.
			ShadowToast.reset();
			show(main, cards[i], classes[i].asSubclass(BaseActivity.class));
			assertEquals("请检查网络!", toast());
		}
	}
}
