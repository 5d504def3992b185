/*
 * Runs a full sign-in under Robolectric against a newly started StandInServer. It builds
 * LoginActivity from the package's launch intent, fills in the username and password, taps login,
 * then idles the main looper until some activity is started. That activity is built from the
 * started intent, and every visible non-empty text in its view tree is printed depth-first. If
 * nothing was started, the latest toast is printed instead.
 */
package com.branovel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.branovel.app.fx.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import branovel.server.StandInServer;

/**
 * The README's start command (not part of the test suite): does the host's part in Robolectric. It starts the
 * stand-in backend, launches the app as a launcher would (LoginActivity), signs in with a seeded account
 * (-Daccount, -Dpassword) and prints what MainActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(0);
		// The app's requests are pointed at this server before any screen is built.
		Constant.SERVER = server.url();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		System.out.println("launched " + launch.getComponent().getShortClassName());
		((EditText) login.findViewById(R.id.et_username)).setText(System.getProperty("account", "zhangwei"));
		((EditText) login.findViewById(R.id.et_password)).setText(System.getProperty("password", "123456"));
		login.findViewById(R.id.btn_login).performClick();
		Intent next = null;
		// Up to 500 rounds of 10 ms, about 5 s: the login answer arrives on another thread and is
		// posted to the main looper, which runs only when idled here.
		for (int i = 0; i < 500 && next == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(login).getNextStartedActivity();
		}
		if (next == null) {
			// No activity was started within the wait, so the latest toast is the only record of
			// why.
			System.out.println("not signed in: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, next).setup().get();
		System.out.println("opened " + next.getComponent().getShortClassName() + ":");
		print(activity.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View view) {
		// Hidden subtrees are skipped, so only text that is actually on screen gets printed.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
