/*
 * Robolectric tests of account flows: phone registration with an SMS code, the daily limit on
 * codes, signing out, and the profile and about screens reached from the 我 tab. Each test drives
 * real activities by typing into views and clicking, then polls with waitUntil until a toast, a
 * finishing activity or the server's outbox shows the asynchronous result. The inherited server
 * object is state shared by all steps of a test: its outbox lists the codes sent to each number,
 * and its data() JSON holds the accounts and company text that assertions read back.
 */
package com.branovel.app.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.StandInTest;
import com.branovel.app.fx.me.AboutmeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends StandInTest {

	/**
	 * Replaces the whole contents of the view; it throws ClassCastException if the id is not an
	 * EditText and NullPointerException if the id is not in the layout.
	 */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		// Works for any TextView subclass, so it reads labels, inputs and the countdown button
		// alike.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Signs in on LoginActivity: true when it opens MainActivity, false when the stand-in refuses. */
	public static boolean signsIn(String account, String password) throws Exception {
		// Clears earlier toasts so the wait below cannot be met by a refusal left over from a
		// previous step.
		ShadowToast.reset();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_username, account);
		type(login, R.id.et_password, password);
		click(login, R.id.btn_login);
		// Stops on whichever comes first: success finishes LoginActivity, while a refusal shows
		// the wrong account-or-password toast; isFinishing then tells the two apart.
		waitUntil(() -> login.isFinishing() || "帐号或密码错误".equals(toast()));
		return login.isFinishing();
	}

	/** The "我" tab's row, as MainActivity hosts FragmentMe. */
	public static MainActivity meTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.tab_me);
		// Runs what the tab click queued on the main looper, so the tab's rows exist before
		// callers click them.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void registersByPhoneAndTheNewAccountSignsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.tv_register);
		// The intent is passed on to the controller so RegisterPhoneActivity gets whatever extras
		// LoginActivity put in.
		Intent opened = nextStarted(login);
		assertEquals(RegisterPhoneActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<RegisterPhoneActivity> controller = Robolectric.buildActivity(RegisterPhoneActivity.class, opened).setup();
		final RegisterPhoneActivity phone = controller.get();
		final String number = "13912345678";
		type(phone, R.id.et_phone_num, number);
		click(phone, R.id.login_certify);
		// Both are needed: one code in the outbox, and the button label turned into a countdown
		// ending in 秒, which is also why it is disabled next.
		waitUntil(() -> server.outbox(number).size() == 1 && text(phone, R.id.login_certify).endsWith("秒"));
		assertFalse(phone.findViewById(R.id.login_certify).isEnabled());
		String code = server.outbox(number).get(0);
		assertTrue(code.matches("\\d{6}"));

		// Ten digits instead of eleven: the number check refuses before any screen opens, even
		// with the valid code.
		type(phone, R.id.et_phone_num, "1391234567");
		type(phone, R.id.login_certifycode, code);
		click(phone, R.id.btn_register);
		assertEquals("请输入正确的手机号码", toast());
		assertNull(nextStarted(phone));
		type(phone, R.id.et_phone_num, number);
		// a wrong code is refused by the server when registering
		type(phone, R.id.login_certifycode, code + "1");
		click(phone, R.id.btn_register);
		// The wrong code still reaches RegisterActivity, so the code is only judged when the final
		// form is posted.
		RegisterActivity wrong = next(phone, RegisterActivity.class);
		type(wrong, R.id.et_name, "王小明");
		type(wrong, R.id.et_password, "abc123");
		type(wrong, R.id.et_company_num, "800001");
		click(wrong, R.id.btn_register);
		waitUntil(() -> "验证码不正确".equals(toast()));
		assertFalse(wrong.isFinishing());
		// Takes the phone screen through pause, stop, restart and resume, as on coming back to it;
		// afterwards its register button is enabled again.
		controller.pause().stop().restart().resume();
		assertTrue(phone.findViewById(R.id.btn_register).isEnabled());
		type(phone, R.id.login_certifycode, code);
		click(phone, R.id.btn_register);
		final RegisterActivity register = next(phone, RegisterActivity.class);

		type(register, R.id.et_name, "王小明");
		type(register, R.id.et_password, "abc123");
		// An unknown company number is refused first; 800001 is then accepted.
		type(register, R.id.et_company_num, "800009");
		click(register, R.id.btn_register);
		waitUntil(() -> "企业号不存在".equals(toast()));
		type(register, R.id.et_company_num, "800001");
		click(register, R.id.btn_register);
		waitUntil(() -> register.isFinishing());
		assertEquals("注册成功", toast());
		assertEquals(LoginActivity.class.getName(), nextStarted(register).getComponent().getClassName());
		// The new account signs in with the password set here, and Preferences remembers it under
		// account.
		assertTrue(signsIn(number, "abc123"));
		assertEquals(number, Preferences.getInstance(register).getStringKey("account"));
	}

	@Test
	public void sixCodesADay() throws Exception {
		final String number = "13912345678";
		// Seven separate screens ask for a code for one number; min(i, 6) makes the seventh round
		// expect the outbox still at six.
		for (int i = 1; i <= 7; i++) {
			RegisterPhoneActivity phone = Robolectric.buildActivity(RegisterPhoneActivity.class).setup().get();
			type(phone, R.id.et_phone_num, number);
			click(phone, R.id.login_certify);
			final int sent = Math.min(i, 6);
			waitUntil(() -> server.outbox(number).size() == sent);
		}
		// Because the expected count for i = 7 is still 6, the refusal is proved by this toast,
		// not by the outbox.
		assertEquals("对不起，您一天只能发送6次验证码", toast());
		assertEquals(6, server.outbox(number).size());
	}

	@Test
	public void signOutClearsTheSession() throws Exception {
		signIn("zhangwei");
		MainActivity main = meTab();
		click(main, R.id.llyt_setting);
		SettingActivity setting = next(main, SettingActivity.class);
		click(setting, R.id.tv_logout);
		Intent login = nextStarted(setting);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// CLEAR_TASK on the login intent drops MainActivity and the rest of the back stack.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		Preferences preferences = Preferences.getInstance(setting);
		assertEquals("", preferences.getStringKey("token"));
		assertEquals("", preferences.getStringKey("userid"));
		assertEquals("", preferences.getStringKey("companyid"));
		assertTrue(setting.isFinishing());
	}

	@Test
	public void myProfileShowsTheSignedInUser() throws Exception {
		signIn("zhangwei");
		MainActivity main = meTab();
		click(main, R.id.re_myinfo);
		MyUserInfoActivity info = next(main, MyUserInfoActivity.class);
		assertEquals("张伟", text(info, R.id.tv_name));
		assertEquals("zhangwei", text(info, R.id.tv_fxid));
		// The avatar is the bundled default, checked through the resource id Robolectric recorded
		// when the drawable was built.
		assertEquals(R.drawable.default_useravatar,
				shadowOf(((ImageView) info.findViewById(R.id.iv_avatar)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutUsShowsTheCompanysText() throws Exception {
		signIn("zhangwei");
		MainActivity main = meTab();
		click(main, R.id.llyt_about);
		final AboutmeActivity about = next(main, AboutmeActivity.class);
		waitUntil(() -> text(about, R.id.tv_info).length() > 0);
		// The text shown must equal the company's aboutus string in the server data.
		assertEquals(server.data().getJSONObject("company").getString("aboutus"), text(about, R.id.tv_info));
		// a failed request with a JSON body closes the dialog and says so
		serverFails();
		// The activity is not kept because the toast and ShadowDialog.getLatestDialog are read
		// globally.
		Robolectric.buildActivity(AboutmeActivity.class).setup();
		waitUntil(() -> "请检查网络!".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
