/*
 * Tests of the attendance screen that ContainerActivity shows when opened through
 * MyVisitsOrdersTest.open. expected() rebuilds the rows the screen should show from the server's
 * checkins, using time() to format and mark each time, and count() counts late and early marks
 * from those rows. shown() renders the adapter's rows the same way, adding "!" for red text, so
 * the two lists compare string for string. step() waits for each loading dialog to close, which
 * keeps month changes and their answers in order.
 */
package com.branovel.app.fx.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.R;
import com.branovel.app.StandInTest;
import com.branovel.app.fx.idea.ContainerActivity;
import com.branovel.app.fx.idea.detail.MyVisitsOrdersTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class FragmentMeCheckinTest extends StandInTest {
	/**
	 * Set by open(); every helper reads the screen from it, so open() must run first.
	 */
	ContainerActivity a;

	private void open() {
		signIn("zhangwei");
		a = MyVisitsOrdersTest.open(R.id.llyt_attend);
	}

	/** Clicks and waits for the answer it asked for (one call at a time, so that answers come in order). */
	private void step(int id) throws Exception {
		click(a, id);
		// Waits on the most recent dialog; a click that shows no dialog would leave it null.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** "HH:mm" of a check-in time, "!" when it is marked (late, early); 未签! when there is none. */
	private static String time(Object epoch, int duty, int sign) {
		// A time is absent when the field is not a Number.
		if (!(epoch instanceof Number)) return "未签!";
		LocalTime t = Instant.ofEpochSecond(((Number) epoch).longValue()).atZone(ZoneId.systemDefault()).toLocalTime();
		// HHmm is compared with the duty time; sign 1 marks later times (late arrival) and -1
		// earlier ones (early leave). For example, 09:05 gives 905 against 900, compare is 1, so
		// the result is "09:05!". 09:00 gives 0 and stays unmarked, and a 17:59 leave against 1800
		// is marked.
		return t.format(DateTimeFormatter.ofPattern("HH:mm")) + (Integer.compare(t.getHour() * 100 + t.getMinute(), duty) == sign ? "!" : "");
	}

	/** The rows from `to` back to `from` as the list should show them: "MM-dd arrival leaving". */
	private static List<String> expected(LocalDate from, LocalDate to) {
		List<String> l = new ArrayList<>();
		// Walks from the newest date back to the oldest, as the list shows them.
		for (LocalDate d = to; !d.isBefore(from); d = d.minusDays(1)) {
			// substring(5) drops "yyyy-". Weekdays default to two missing times; weekend rows hold
			// the date only.
			String row = d.toString().substring(5) + (d.getDayOfWeek().getValue() < 6 ? " 未签! 未签!" : "");
			for (Object o : server.data().getJSONArray("checkins")) {
				JSONObject c = (JSONObject) o;
				// A check-in of 张伟 on that day replaces the row, weekends included. With several
				// check-ins, the last one wins.
				if (c.getString("userId").equals(employee("zhangwei").getString("cid")) && c.getString("date").equals(d.toString()))
					row = d.toString().substring(5) + " " + time(c.get("arriveTime"), 900, 1) + " " + time(c.get("leaveTime"), 1800, -1);
			}
			l.add(row);
		}
		return l;
	}

	/** Late (part 1) or early (part 2) check-ins among the rows. */
	private static String count(List<String> rows, int part) {
		int n = 0;
		// Rows with a date alone are skipped, and a missing "未签!" does not start with a digit, so
		// only real marked times count. For example, "03-04 09:05! 18:00" counts for part 1.
		for (String row : rows) if (row.split(" ").length > 1 && row.split(" ")[part].matches("\\d.*!")) n++;
		return String.valueOf(n);
	}

	private List<String> shown() {
		ListView lv = (ListView) a.findViewById(R.id.attendance_list);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			String s = ((TextView) row.findViewById(R.id.tv_arrive_date)).getText().toString();
			for (int id : new int[] { R.id.tv_arriveTime, R.id.tv_leaveTime }) {
				TextView t = (TextView) row.findViewById(id);
				// Row layouts without a time view add nothing.
				if (t != null) s += " " + t.getText() + (t.getCurrentTextColor() == Color.RED ? "!" : "");
			}
			l.add(s);
		}
		return l;
	}

	@Test
	public void myAttendanceByMonth() throws Exception {
		open();
		LocalDate today = LocalDate.now(), first = today.withDayOfMonth(1);
		assertEquals("考勤", text(R.id.tv_title));
		assertEquals(first.toString(), text(R.id.left_date_tv));
		assertEquals(today.toString(), text(R.id.right_date_tv));
		// One row per day from the first of the month to today.
		waitUntil(() -> shown().size() == today.getDayOfMonth());
		assertEquals(expected(first, today), shown());
		assertEquals(count(expected(first, today), 1), text(R.id.tv_late_count));
		assertEquals(count(expected(first, today), 2), text(R.id.tv_early_count));

		// ◀ twelve times: the same month a year ago, every one of its days
		for (int i = 0; i < 12; i++) step(R.id.ll_left_arrow);
		// agoEnd is the last day of that month.
		LocalDate ago = first.minusYears(1), agoEnd = ago.plusMonths(1).minusDays(1);
		assertEquals(agoEnd.toString(), text(R.id.right_date_tv));
		waitUntil(() -> shown().equals(expected(ago, agoEnd)));
		// ▶ the month after it
		step(R.id.ll_right_arrow);
		LocalDate next = ago.plusMonths(1);
		waitUntil(() -> shown().equals(expected(next, next.plusMonths(1).minusDays(1))));

		// the backend fails: the dialog closes with the message
		serverFails();
		// Even when the backend fails, step() needs the dialog closed before the toast is checked.
		step(R.id.ll_right_arrow);
		assertEquals("请检查网络!", toast());
	}

	private void pick(int field, LocalDate d) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(field).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, hence the -1.
		dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the date callback and its toast run before the caller's
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String field(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
	}

	@Test
	public void dateRangePopupFiltersAndRefusesWrongDates() throws Exception {
		open();
		LocalDate today = LocalDate.now();
		waitUntil(() -> shown().size() == today.getDayOfMonth());
		click(a, R.id.ll_date);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.screening_but).performClick();
		// Filtering without a begin date is refused.
		assertEquals("请输入起始日期！", toast());
		pick(R.id.edit_begin, today.plusDays(3));
		assertEquals("请选择正确的起始日期", toast());
		// A refused date is cleared from its field.
		assertEquals("", field(R.id.edit_begin));
		pick(R.id.edit_begin, today.minusDays(1));
		pick(R.id.edit_end, today.minusDays(5));
		assertEquals("请输入正确的开始日期或结束时间", toast());
		assertEquals("", field(R.id.edit_end));
		pick(R.id.edit_end, today.plusDays(3));
		assertEquals("请选择正确的结束日期", toast());

		// A range running back 40 days crosses at least one month boundary.
		LocalDate from = today.minusDays(40), to = today.minusDays(3);
		pick(R.id.edit_begin, from);
		pick(R.id.edit_end, to);
		assertEquals(to.toString(), field(R.id.edit_end));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.screening_but).performClick();
		waitUntil(() -> shown().equals(expected(from, to)));
		assertEquals(count(expected(from, to), 1), text(R.id.tv_late_count));
		assertEquals(count(expected(from, to), 2), text(R.id.tv_early_count));

		// the end picked first, then a later begin: no rows, so no late or early ones
		click(a, R.id.ll_date);
		pick(R.id.edit_end, today.minusDays(5));
		pick(R.id.edit_begin, today.minusDays(1));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.screening_but).performClick();
		waitUntil(() -> shown().isEmpty());
		// An empty result also resets both counts to "0".
		assertEquals("0", text(R.id.tv_late_count));
		assertEquals("0", text(R.id.tv_early_count));
	}
}
