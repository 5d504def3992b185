/*
 * Drives both password screens through the app's own activities, then checks the result by signing
 * in. The forgotten-password test asks for an SMS code and reads it from the server's outbox for
 * the phone. It then submits a wrong code, a wrong company number and finally the right pair. The
 * settings test tries a mismatched confirmation and a wrong old password before the right one.
 * Each test ends by checking that the new password signs in and the old "123456" no longer does.
 */
package com.branovel.app.fx.me;

import static com.branovel.app.fx.AccountTest.meTab;
import static com.branovel.app.fx.AccountTest.signsIn;
import static com.branovel.app.fx.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branovel.app.R;
import com.branovel.app.StandInTest;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.MainActivity;
import com.branovel.app.fx.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;

public class PasswordTest extends StandInTest {

	/** Posts a form to the stand-in's Xkuser action and returns its answer. */
	private static String post(String action, String form) throws Exception {
		// The action name is appended to the Xkuser route, so post("findPassword", …) calls
		// /index.php?s=/Xkuser/findPassword on the server's base URL; setDoOutput(true) turns the
		// request into a POST carrying the form as its body.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/index.php?s=/Xkuser/" + action).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// Reading the input stream sends the request; with HttpURLConnection a 4xx or 5xx status
		// throws here instead of returning a body.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void forgottenPasswordIsResetBySmsCode() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.tv_forget);
		final ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
		final String phone = employee("zhangwei").getString("phoneNum");
		type(forget, R.id.et_company_num, "800001");
		type(forget, R.id.et_phone_num, phone);
		click(forget, R.id.tv_certify);
		// The code is read only once exactly one message sits in the phone's outbox, so get(0)
		// below is the code this click asked for.
		waitUntil(() -> server.outbox(phone).size() == 1);
		String code = server.outbox(phone).get(0);
		assertTrue(code.matches("\\d{6}"));
		type(forget, R.id.et_password, "newpass");
		// Appending a digit gives a seven-digit code that can never equal the six-digit one sent,
		// so this submit must be refused.
		type(forget, R.id.et_certifycode, code + "1");
		click(forget, R.id.tv_submit);
		waitUntil(() -> "验证码不正确".equals(toast()));
		// the server checks the code: a reset without one is refused
		assertTrue(post("findPassword", "companyAccount=800001&phoneNum=" + phone + "&password=x").contains("验证码不正确"));
		type(forget, R.id.et_certifycode, code);
		// The right code now meets an unknown company number, so the refusal must come from the
		// account check this time.
		type(forget, R.id.et_company_num, "800009");
		click(forget, R.id.tv_submit);
		waitUntil(() -> "企业号或手机号不正确".equals(toast()));
		type(forget, R.id.et_company_num, "800001");
		click(forget, R.id.tv_submit);
		// Success is seen as the screen finishing; the toast is read only after that, so no wait
		// is needed for it.
		waitUntil(() -> forget.isFinishing());
		assertEquals("密码修改成功", toast());
		assertTrue(signsIn("zhangwei", "newpass"));
		assertFalse(signsIn("zhangwei", "123456"));
	}

	@Test
	public void settingsChangePassword() throws Exception {
		signIn("zhangwei");
		MainActivity main = meTab();
		click(main, R.id.llyt_setting);
		SettingActivity setting = next(main, SettingActivity.class);
		click(setting, R.id.tv_alter_password);
		final AlterPasswordActivity alter = next(setting, AlterPasswordActivity.class);
		type(alter, R.id.et_old_pwd, "123456");
		type(alter, R.id.et_new_pwd, "abc123");
		type(alter, R.id.et_new_pwd2, "abc124");
		click(alter, R.id.right_text);
		// The two new fields differ, and the toast is asserted at once without waiting, so this
		// check must happen before any request is sent.
		assertEquals("两次输入的密码不一致", toast());
		type(alter, R.id.et_new_pwd2, "abc123");
		type(alter, R.id.et_old_pwd, "654321");
		click(alter, R.id.right_text);
		// A wrong old password can only be known from the server's answer, hence the wait here,
		// unlike the mismatch above.
		waitUntil(() -> "原密码错误".equals(toast()));
		type(alter, R.id.et_old_pwd, "123456");
		click(alter, R.id.right_text);
		waitUntil(() -> alter.isFinishing());
		assertEquals("修改成功", toast());
		assertTrue(signsIn("zhangwei", "abc123"));
		assertFalse(signsIn("zhangwei", "123456"));
	}
}
