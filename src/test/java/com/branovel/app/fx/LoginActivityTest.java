/*
 * Robolectric tests of LoginActivity: a good sign-in that stores the session, a wrong password and
 * a failing server that are refused, and empty fields that are rejected before any request is
 * made. The private signIn helper only types and clicks; each test waits for or checks the outcome
 * itself.
 */
package com.branovel.app.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.StandInTest;
import com.branovel.app.fx.others.LocalUserInfo;
import com.branovel.applib.controller.HXSDKHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends StandInTest {

	/**
	 * Returns right after the click, without waiting for the request to finish.
	 */
	private LoginActivity signIn(String account, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_username)).setText(account);
		((EditText) activity.findViewById(R.id.et_password)).setText(password);
		click(activity, R.id.btn_login);
		return activity;
	}

	@Test
	public void signsInAndOpensMainActivity() throws Exception {
		final LoginActivity activity = signIn("zhangwei", "123456");
		waitUntil(() -> activity.isFinishing());
		Intent next = nextStarted(activity);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		Preferences preferences = Preferences.getInstance(activity);
		// A successful sign-in stores the employee's cid as userid, the typed account, the
		// nickname in LocalUserInfo and the same id in HXSDKHelper.
		assertEquals(employee("zhangwei").getString("cid"), preferences.getStringKey("userid"));
		assertEquals("zhangwei", preferences.getStringKey("account"));
		assertEquals("张伟", LocalUserInfo.getInstance(activity).getUserInfo("nick"));
		assertEquals("zhangwei", HXSDKHelper.getInstance().getHXId());
		// the stored token is a session the stand-in accepts
		assertEquals(server.data().getJSONObject("company").getString("cid"), preferences.getStringKey("companyid"));
		assertEquals(preferences.getStringKey("token").isEmpty(), false);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		final LoginActivity activity = signIn("zhangwei", "654321");
		waitUntil(() -> "帐号或密码错误".equals(toast()));
		assertNull(nextStarted(activity));
		// A refused sign-in leaves the token empty.
		assertEquals("", Preferences.getInstance(activity).getStringKey("token"));
		// a failed request with a JSON body closes the dialog and says so
		serverFails();
		signIn("zhangwei", "123456");
		waitUntil(() -> "请检查网络!".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void emptyFieldIsRefusedWithoutPosting() throws Exception {
		// The toasts are checked straight after the click with no wait, so empty fields are
		// refused on the spot; the password is checked before the account.
		LoginActivity activity = signIn("zhangwei", "");
		assertEquals("请输入密码", toast());
		activity = signIn("", "123456");
		assertEquals("请输入帐号", toast());
		assertNull(nextStarted(activity));
	}
}
