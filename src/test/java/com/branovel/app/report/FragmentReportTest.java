package com.branovel.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.MainActivity;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;

public class FragmentReportTest extends ReportTestBase {

	@Test
	public void cardsShowTheSeedAndPullToRefreshReloads() throws Exception {
		MainActivity main = tab("liming", R.id.tab_report);
		LocalDate today = LocalDate.now(), month = today.withDayOfMonth(1);
		// The cards fill from separate answers, so the test waits until one text of each card is
		// non-empty.
		waitUntil(() -> !text(main, R.id.r320).isEmpty() && !text(main, R.id.o11).isEmpty() && !text(main, R.id.c11).isEmpty()
				&& !text(main, R.id.v11).isEmpty() && !text(main, R.id.n21).isEmpty());
		int valid = 0, first = 0;
		// A client counts as valid when is_effective is "T", and as a first contact when statusId
		// is "1".
		for (JSONObject c : seed("clients")) {
			valid += "T".equals(c.getString("is_effective")) ? 1 : 0;
			first += "1".equals(c.getString("statusId")) ? 1 : 0;
		}
		assertEquals("总客户" + seed("clients").size() + "/有效" + valid, text(main, R.id.client_sub));
		assertEquals("初步接触 " + first, text(main, R.id.c11));
		int orders = sum(perEmployee("orders", "userId", month, today));
		assertEquals("本月订单 " + orders + "笔", text(main, R.id.o11));
		assertEquals(month.minusMonths(1).getMonthValue() + "月订单", text(main, R.id.o12));
		assertEquals(sum(perEmployee("orders", "userId", month.minusMonths(1), month.minusDays(1))) + "笔", text(main, R.id.o120));
		assertEquals("今日:" + sum(perEmployee("visits", "userId", today, today)), text(main, R.id.v11));
		assertEquals("本周:" + sum(perEmployee("visits", "userId", today.with(DayOfWeek.MONDAY), today)), text(main, R.id.v12));
		assertEquals(sum(perEmployee("clients", "ownerId", month, today)) + "", text(main, R.id.n21));
		assertEquals("本月迟到早退", text(main, R.id.r32));
		// The two sums add as ints before + "" makes a string: 3 late and 2 early give "5".
		assertEquals(sum(lateOrEarly(true, month, today)) + sum(lateOrEarly(false, month, today)) + "", text(main, R.id.r320));
		// pull-to-refresh shows an order made since
		JSONObject order = (JSONObject) seed("orders").get(0).clone();
		order.put("cid", "99");
		server.data().getJSONArray("orders").add(order);
		((FragmentReport) main.getSupportFragmentManager().findFragmentByTag("tab0")).onRefresh();
		// order_sub must rise to the seed size, which now includes the added order.
		waitUntil(() -> text(main, R.id.order_sub).equals(String.valueOf(seed("orders").size())));
		// the cards open their screens
		click(main, R.id.visit_card);
		next(main, ActivityVisitCharts.class);
		click(main, R.id.new_card);
		next(main, ActivityNewCustomer.class);
		click(main, R.id.record_card);
		next(main, ActivityCheckingWork.class);
		// pulled while the server fails, it stops spinning
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_layout);
		serverFails();
		// The spinner is set first, so its stopping can only come from the failed refresh.
		swipe.setRefreshing(true);
		((FragmentReport) main.getSupportFragmentManager().findFragmentByTag("tab0")).onRefresh();
		waitUntil(() -> !swipe.isRefreshing());
	}

	@Test
	public void withoutTheRightThePageSaysSoAndAnExpiredSessionSignsOut() throws Exception {
		MainActivity main = tab("zhangwei", R.id.tab_report);
		ScrollView scroller = (ScrollView) main.findViewById(R.id.scroller);
		waitUntil(() -> scroller.getChildAt(0) instanceof TextView);
		assertEquals(1, scroller.getChildCount());
		assertEquals("没有权限", ((TextView) scroller.getChildAt(0)).getText().toString());

		signIn("liming");
		// The token is overwritten after signing in. tab(null, ...) then opens MainActivity
		// without signing in again, so the stale token is sent.
		Preferences.getInstance(main).setStringKey("token", "expired");
		MainActivity again = tab(null, R.id.tab_report);
		waitUntil(() -> again.isFinishing());
		assertEquals("授权过期，请重新登录", toast());
		next(again, LoginActivity.class);
		// the other four answers say so too: the login screen opens once
		for (long n = -1; n != server.answered(); ) {
			n = server.answered();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(nextStarted(again));
	}
}
