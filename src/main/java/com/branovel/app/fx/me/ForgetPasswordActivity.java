/*
 * Resets a forgotten password through phone verification. Tapping tv_certify checks the phone
 * field, starts a 60-second countdown that disables that button, and asks the server to text a
 * code. Tapping tv_submit checks that company account, phone, code and new password are all
 * filled, then posts them to the reset endpoint and closes the screen on success. The countdown
 * runs on a Timer thread and passes each tick to the main-thread Handler as a message, since only
 * the main thread may change the button.
 */
package com.branovel.app.fx.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements OnClickListener {

	private Context context;
	private ProgressDialog dialog;
	private String companyAccount;
	private String phoneNum;
	private String password;

	private TextView tv_certify;
	private TextView tv_submit;
	private String certifycode;

	private EditText et_company_num;
	private EditText et_phone_num;
	private EditText et_certifycode;
	private EditText et_password;

	/**
	 * Message codes the timer sends to handler: GET_PWD refreshes the countdown text and
	 * GET_PWD_AGAIN re-enables the button.
	 */
	private final int GET_PWD = 1;
	private final int GET_PWD_AGAIN = 2;
	/**
	 * Seconds left in the countdown. startTimer sets it, the Timer thread decrements it, and
	 * handler reads it on the main thread.
	 */
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		context = this;
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		initView();
	}

	private void initView() {
		et_company_num = (EditText) findView(R.id.et_company_num);
		et_phone_num = (EditText) findView(R.id.et_phone_num);
		et_certifycode = (EditText) findView(R.id.et_certifycode);
		et_password = (EditText) findView(R.id.et_password);

		tv_certify = (TextView) findView(R.id.tv_certify);
		tv_submit = (TextView) findView(R.id.tv_submit);

		tv_certify.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 获取验证码
		case R.id.tv_certify:
			phoneNum = et_phone_num.getText().toString().trim();
			if (TextUtils.isEmpty(phoneNum)) {
				ToastUtil.toastshort(context, "请输入手机号");
				return;
			}
			// The countdown starts before the network check, so the button is locked for a minute
			// even when no request is sent.
			startTimer();

			// 需要获取验证码（由服务器生成）
			if (NetworkUtil.isNetworkConnected(this)) {
				getVertifyCode(phoneNum);
			} else {
				ToastUtil.toastshort(this, "当前无网络");
			}
			break;

		case R.id.tv_submit:
			companyAccount = et_company_num.getText().toString().trim();
			phoneNum = et_phone_num.getText().toString().trim();
			certifycode = et_certifycode.getText().toString().trim();
			password = et_password.getText().toString().trim();
			if (TextUtils.isEmpty(companyAccount)) {
				ToastUtil.toastshort(context, "请输入企业号");
				return;
			}
			if (TextUtils.isEmpty(phoneNum)) {
				ToastUtil.toastshort(context, "请输入手机号");
				return;
			}
			if (TextUtils.isEmpty(certifycode)) {
				ToastUtil.toastshort(context, "请输入验证码");
				return;
			}
			if (TextUtils.isEmpty(password)) {
				ToastUtil.toastshort(context, "请输入密码");
				return;
			}

			// 找回密码（服务器校验验证码）
			if (NetworkUtil.isNetworkConnected(this)) {
				findPassword();
			} else {
				ToastUtil.toastshort(this, "当前无网络");
			}

			break;

		}

	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_PWD:
				// A disabled view receives no clicks, so a second timer cannot be started while
				// one is counting.
				tv_certify.setEnabled(false);
				// Shows count as it is when the message is handled, which may already be one lower
				// than when the message was sent.
				tv_certify.setText(count + "秒");
				break;

			case GET_PWD_AGAIN:
				tv_certify.setEnabled(true);
				tv_certify.setText("重新获取");
				break;
			}
		};
	};

	private void startTimer() {
		// 一分钟之后才能重新发送验证码
		count = 60;
		// A new Timer for each call; it cancels itself after sending GET_PWD_AGAIN.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Trace: the first tick, at time 0, sees 60 and shows 60. Later ticks count down
				// to 1, and the tick that sees 0, about 60 seconds in, re-enables the button.
				if (count > 0) {
					Message msg = handler.obtainMessage();
					msg.what = GET_PWD;
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage();
					msg.what = GET_PWD_AGAIN;
					handler.sendMessage(msg);
					timer.cancel();
				}
				count--;
			};

		};
		// First run happens immediately, then repeats every 1000 ms.
		timer.schedule(task, 0, 1000);
	}

	// 获取验证码
	private void getVertifyCode(String phoneNumber) {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("phoneNum", phoneNumber);

		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkuser/findPasswordSMS", rp,
				new JsonHttpResponseHandler("UTF-8") {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Nothing is read from a success response; the countdown already started is the
				// user's only feedback.
				super.onSuccess(statusCode, headers, response);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}

	/**
	 * Posts account, phone, entered code and new password so the server can check the code; only
	 * an empty error string in the reply counts as success.
	 */
	private void findPassword() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("companyAccount", companyAccount);
		rp.put("phoneNum", phoneNum);
		rp.put("code", certifycode);
		rp.put("password", password);

		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkuser/findPassword", rp,
				new JsonHttpResponseHandler("UTF-8") {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				dialog.dismiss();
				if (statusCode == 200) {
					try {
						// Success toasts and closes the screen. An error containing E-003 opens
						// LoginActivity, and any other error text is shown as it is.
						if (response.getString("error").equals("")) {
							ToastUtil.toastshort(context, "密码修改成功");
							finish();
						} else {

							String error = response.getString("error");

							if (error.contains("E-003")) {
								ToastUtil.toastshort(context, "授权过期，请重新登录");
								switchActivity(LoginActivity.class, null);
							} else {
								ToastUtil.toastshort(context, error);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				dialog.dismiss();

				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// JSON error bodies take the same path as plain-text failures.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}

}
