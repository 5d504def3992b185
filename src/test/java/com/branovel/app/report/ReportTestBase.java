package com.branovel.app.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.StandInTest;
import com.branovel.app.domain.Chartvale;
import com.branovel.app.fx.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Steps and seed sums shared by the report tests. */
public abstract class ReportTestBase extends StandInTest {

	/** Signs in (unless account is null) and opens MainActivity on a tab. */
	public static MainActivity tab(String account, int tabId) throws Exception {
		if (account != null) signIn(account);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, tabId);
		// Lets the tab's first work run for 50 ms of main-looper time before the caller checks it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return main;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View view, Class<T> type) {
		// The search is depth-first, parent before children. The view itself counts, the first
		// match in child order wins, and null comes back when nothing matches.
		if (type.isInstance(view)) return (T) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** Waits for the answer the screen asked for under its ProgressDialog. */
	public static void loaded() throws Exception {
		// This depends on a dialog having been shown, and waits until the most recent dialog is no
		// longer showing.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	public static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	public static void pageFinished(WebView w) {
		// Robolectric's WebView only records the URL it is given, so the client's onPageFinished
		// is called here by hand with that URL.
		shadowOf(w).getWebViewClient().onPageFinished(w, lastUrl(w));
	}

	public static String lastUrl(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	/** A chart table (ChartTb2Adapter): name -> count, in its order. */
	public static Map<String, Integer> table(AdapterView<?> list) {
		// A LinkedHashMap keeps the list's order. A repeated name keeps its first place and takes
		// the last value.
		Map<String, Integer> shown = new java.util.LinkedHashMap<String, Integer>();
		for (int i = 0; i < list.getCount(); i++) {
			Chartvale c = (Chartvale) list.getItemAtPosition(i);
			shown.put(c.getName(), Integer.valueOf(c.getValue1()));
		}
		return shown;
	}

	/** The rows of an XListView. */
	public static List<org.json.JSONObject> rows(AdapterView<?> list) {
		List<org.json.JSONObject> rows = new ArrayList<org.json.JSONObject>();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof org.json.JSONObject) rows.add((org.json.JSONObject) list.getItemAtPosition(i));
		return rows;
	}

	public static List<JSONObject> seed(String table) {
		// Reads the server's current data, so rows added during a test are included.
		return server.data().getJSONArray(table).toJavaList(JSONObject.class);
	}

	public static LocalDate day(JSONObject row) {
		// createdTime is in epoch seconds and is turned into a date in the system zone.
		return Instant.ofEpochSecond(row.getLongValue("createdTime")).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	public static String name(String employeeId) {
		for (JSONObject e : seed("employees")) if (e.getString("cid").equals(employeeId)) return e.getString("name");
		// Returns null for an id that no employee has; perEmployee drops such rows.
		return null;
	}

	/** Rows of a seeded table made in [from, to] per employee name (key: userId or ownerId). */
	public static Map<String, Integer> perEmployee(String table, String key, LocalDate from, LocalDate to) {
		// TreeMap orders by name. Both from and to are included, so from == to counts a single
		// day.
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (JSONObject row : seed(table))
			if (name(row.getString(key)) != null && !day(row).isBefore(from) && !day(row).isAfter(to)) counts.merge(name(row.getString(key)), 1, Integer::sum);
		return counts;
	}

	/** Check-ins in [from, to] arriving after onduty (late) or leaving before offduty (early), per employee name. */
	public static Map<String, Integer> lateOrEarly(boolean late, LocalDate from, LocalDate to) {
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		// The onduty or offduty value is parsed as an HH:mm LocalTime.
		LocalTime duty = LocalTime.parse(server.data().getJSONObject("company").getString(late ? "onduty" : "offduty"));
		for (JSONObject c : seed("checkins")) {
			LocalDate d = LocalDate.parse(c.getString("date"));
			Long t = c.getLong(late ? "arriveTime" : "leaveTime");
			// Check-ins that lack the needed time, or are dated outside the range, are skipped.
			if (t == null || d.isBefore(from) || d.isAfter(to)) continue;
			// Seconds are dropped so lateness counts by the minute. With onduty at 09:00, an
			// arrival at 09:00:40 becomes 09:00 and is not late, while 09:01 is.
			LocalTime at = Instant.ofEpochSecond(t).atZone(ZoneId.systemDefault()).toLocalTime().withSecond(0);
			if (late ? at.isAfter(duty) : at.isBefore(duty)) counts.merge(name(c.getString("userId")), 1, Integer::sum);
		}
		return counts;
	}

	/** Rows of a seeded table made on each of the last 30 days, yesterday first. */
	public static List<Integer> last30(String table) {
		List<Integer> counts = new ArrayList<Integer>();
		// Index 0 is yesterday and index 29 is thirty days ago. Today is left out, and rows are
		// matched on userId.
		for (int i = 1; i <= 30; i++) counts.add(sum(perEmployee(table, "userId", LocalDate.now().minusDays(i), LocalDate.now().minusDays(i))));
		return counts;
	}

	public static int sum(Map<String, Integer> counts) {
		// An empty map sums to 0.
		int n = 0;
		for (int c : counts.values()) n += c;
		return n;
	}
}
