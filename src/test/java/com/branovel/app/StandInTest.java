package com.branovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.AbsListView;

import com.branovel.app.db.DbOpenHelper;
import com.branovel.app.fx.others.LocalUserInfo;
import com.branovel.app.view.XListView;
import com.branovel.applib.controller.HXSDKHelper;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import branovel.server.StandInServer;

import com.sun.net.httpserver.HttpServer;

/**
 * Base of the tests: the stand-in backend runs in-process, fresh from its seed for every test,
 * and Constant.SERVER (the branovel.server setting) points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	/**
	 * Shared by all tests in the JVM, started once on a free port and reset to its seed before
	 * each test.
	 */
	protected static StandInServer server;
	private static HttpServer failing;

	@Before
	public void startServer() throws Exception {
		// loopj shares one HttpContext among a client's requests: with several at once (the report cards), one may read
		// another's connection just released and fail with "Connection has been shut down"; that one is tried again
		AsyncHttpClient.allowRetryExceptionClass(InterruptedIOException.class);
		if (server == null) {
			server = StandInServer.start(0);
		}
		server.reset();
		System.setProperty("branovel.server", server.url());
		// serverFails changes only Constant.SERVER. The next set-up points it back here.
		Constant.SERVER = server.url();
	}

	/**
	 * Lets the answers still on their way arrive within this test (one handled after it would run in the next test's
	 * set-up), then closes the local database, which is kept per run.
	 */
	@After
	public void settle() throws Exception {
		// Repeats until a 100 ms pause brings no new answer. The looper is idled each round so
		// their callbacks run within this test.
		for (long answered = -1; answered != server.answered(); ) {
			answered = server.answered();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Closed only after the callbacks have run, so none of them writes to a closed database.
		DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).closeDB();
	}

	/** Idles the main looper until the condition holds (the answers of the stand-in arrive on other threads). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// At most 3000 × 10 ms, about 30 s plus idling. Then the condition is checked once more,
		// so a timeout fails with "timed out".
		for (int i = 0; i < 3000 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.call());
	}

	/** Scrolls the list to its bottom and lets it rest there, as a finger would (XListView then asks for more). */
	protected static void scrollToBottom(XListView list) {
		// scrollListBy reports no scroll state, so the idle state that triggers onBottom is
		// delivered by hand.
		for (int i = 0; i < 20; i++) list.scrollListBy(list.getHeight());
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Pulls the list down from its top and lets go, as a finger would (XListView shows 正在刷新... and refreshes). */
	protected static void pullDown(XListView list) {
		// Back at the top, so the first visible position is 0, which XListView needs before a
		// pull.
		for (int i = 0; i < 20; i++) list.scrollListBy(-list.getHeight());
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// 1000 px / 1.8 gives a 555 px header, past 60 dp at any usual density. UP then starts the
		// refresh.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1000, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1000, 0));
		assertEquals("正在刷新...", header(list));
	}

	/** The text of the list's pull-to-refresh header. */
	protected static String header(XListView list) {
		// Position 0 of the wrapping adapter is the header view itself.
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	/** Taps an approval row's voice, which takes 3 s to load: the tap does not hold the screen, and a second tap stops it. */
	protected static void voicePlaysAndStops(View row, String voice) {
		// 12 s long, with a 3 s preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/" + voice), new ShadowMediaPlayer.MediaInfo(12000, 3000));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		long tapped = SystemClock.uptimeMillis();
		row.findViewById(R.id.ll_voice).performClick();
		// An unchanged uptime shows the tap returned without waiting on preparation.
		assertEquals(tapped, SystemClock.uptimeMillis());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(players.get(0).isPlaying());
		row.findViewById(R.id.ll_voice).performClick();
		assertFalse(players.get(0).isPlaying());
	}

	/** Signs a seeded account in as LoginActivity does, for tests that start behind the login screen. */
	protected static void signIn(String account) {
		String token = server.session(account);
		JSONObject user = employee(account);
		Preferences preferences = Preferences.getInstance(RuntimeEnvironment.getApplication());
		preferences.setStringKey("userid", user.getString("cid"));
		preferences.setStringKey("token", token);
		preferences.setStringKey("companyid", server.data().getJSONObject("company").getString("cid"));
		preferences.setStringKey("account", account);
		LocalUserInfo info = LocalUserInfo.getInstance(RuntimeEnvironment.getApplication());
		info.setUserInfo("nick", user.getString("name"));
		info.setUserInfo("avatar", user.getString("avatar"));
		info.setUserInfo("fxid", user.getString("hxid"));
		// Logs in to the chat SDK with the seeded hxid, so getHXId returns it.
		HXSDKHelper.getInstance().login(user.getString("hxid"));
	}

	protected static JSONObject employee(String account) {
		for (Object o : server.data().getJSONArray("employees")) {
			if (account.equals(((JSONObject) o).getString("personnalAccount"))) {
				return (JSONObject) o;
			}
		}
		// Fails the test instead of returning null for an account that is not seeded.
		throw new AssertionError("no seeded account " + account);
	}

	/** Points the app at a backend that answers every call with 500 and a JSON error body, until the next test. */
	protected static void serverFails() throws Exception {
		if (failing == null) {
			// Created once, on a free loopback port, and kept for the JVM's life.
			failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			failing.createContext("/", exchange -> {
				byte[] body = "{\"success\":\"F\",\"error\":\"服务器错误\"}".getBytes("UTF-8");
				exchange.sendResponseHeaders(500, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			failing.start();
		}
		Constant.SERVER = "http://127.0.0.1:" + failing.getAddress().getPort();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Builds the Activity that the given one started last, checking its class. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = nextStarted(from);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view.isShown());
		view.performClick();
	}
}
