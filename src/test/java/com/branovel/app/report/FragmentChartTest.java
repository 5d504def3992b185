package com.branovel.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.branovel.app.R;
import com.branovel.app.fx.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Scanner;

public class FragmentChartTest extends ReportTestBase {

	@Test
	public void chartTabLoadsTheFourTrendsAndItsLinksOpenTheChartScreens() throws Exception {
		// the page is loaded when the tab opens, before any answer is handled on the main looper
		signIn("liming");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tab_chart);
		WebView page = find(main.findViewById(R.id.ll_webview), WebView.class);
		// This is read before loaded(), because once the data arrives the last loaded URL becomes
		// the javascript: call.
		assertEquals("file:///android_asset/LineCharts2.html", shadowOf(page).getLastLoadedUrl());
		loaded();
		String js = lastUrl(page);
		assertTrue(js, js.startsWith("javascript:loadData(") && js.endsWith(");"));
		// The JSON is the text between 'javascript:loadData(' and the closing ');', so two
		// characters are cut from the end.
		JSONArray list = JSON.parseArray(js.substring("javascript:loadData(".length(), js.length() - 2));
		String[] keys = { "attendance", "newcustomers", "visit", "agreement" };
		Class<?>[] screens = { ActivityCheckingWork.class, ActivityNewCustomer.class, ActivityVisitCharts.class, ActivitySignBillCharts.class };
		assertEquals(keys.length, list.size());
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], list.getJSONObject(i).getString("key"));
			// the page links each chart to chart://key, which the WebViewClient turns into its screen
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "chart://" + keys[i]));
			// Each overridden link must start exactly the screen at the same index.
			assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
		}
		// Index 2 is the visit trend. Its x axis begins with yesterday as MM-dd, matching the
		// yesterday-first order of last30.
		assertEquals(LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("MM-dd")), list.getJSONObject(2).getJSONArray("x").getString(0));
		assertEquals(last30("visits"), list.getJSONObject(2).getJSONArray("y").toJavaList(Integer.class));
		InputStream asset = main.getAssets().open("LineCharts2.html");
		// The \A delimiter makes the whole asset the Scanner's single token.
		String html = new Scanner(asset, "UTF-8").useDelimiter("\\A").next();
		assertTrue(html.contains("function loadData(list)") && html.contains("'chart://' + item.key"));

		// MainActivity loads the tab afresh each time it is shown
		main.findViewById(R.id.tab_message).performClick();
		click(main, R.id.tab_chart);
		WebView again = find(main.findViewById(R.id.ll_webview), WebView.class);
		// assertNotSame shows the tab was built again rather than reused.
		assertNotSame(page, again);
		loaded();
		assertTrue(lastUrl(again).startsWith("javascript:loadData(["));

		// a failing server: the dialog goes and says so
		serverFails();
		main.findViewById(R.id.tab_message).performClick();
		click(main, R.id.tab_chart);
		loaded();
		assertEquals("请检查网络!", toast());
	}
}
