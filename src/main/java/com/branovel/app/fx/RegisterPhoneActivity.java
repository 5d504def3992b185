/*
 * Collects a phone number and a verification code and hands both in a Bundle to RegisterActivity;
 * it also asks the server to text a code, at most MAXCOUNT times per calendar day. The daily
 * counter is kept in Preferences under "today_date" and "sms_count" and is reset whenever the
 * stored date differs from today's short date. Each code request starts a one-second Timer whose
 * background task posts messages to a Handler, and the Handler alone updates the certify TextView,
 * so the countdown is drawn on the thread that created the activity. The register button is
 * disabled after leaving for registration and enabled again in onRestart.
 */
package com.branovel.app.fx;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterPhoneActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private EditText phoneEdit;
	private Button btn_register;
	private TextView login_certify;
	private TextView t_title;
	private String phoneNumString;// 手机号
	private EditText loginCodeEdit;// 验证码
	private String certifycode;// 输入的验证码
	/**
	 * Daily cap on code requests, compared against the persisted sms_count; the limit toast prints
	 * this value too.
	 */
	public static final int MAXCOUNT = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register1);
		context = this;
		initView();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		btn_register.setEnabled(true);// 注册页返回（如验证码不正确）后可重新提交
	}

	private void initView() {
		t_title = (TextView) findView(R.id.t_title);
		t_title.setText("填写手机号");
		phoneEdit = (EditText) findViewById(R.id.et_phone_num);
		btn_register = (Button) findView(R.id.btn_register);
		btn_register.setOnClickListener(this);
		login_certify = (TextView) findView(R.id.login_certify);
		login_certify.setOnClickListener(this);
		login_certify = (TextView) findViewById(R.id.login_certify);
		loginCodeEdit = (EditText) findViewById(R.id.login_certifycode);

	}

	@Override
	public void onClick(View v) {
		// Both fields are read before the switch, so each branch sees the current text, though the
		// code branch only uses the phone number.
		phoneNumString = phoneEdit.getText().toString();
		certifycode = loginCodeEdit.getText().toString();
		switch (v.getId()) {
		case R.id.btn_register:
			if (TextUtils.isEmpty(phoneNumString)) {
				ToastUtil.toastshort(this, "请输入手机号码");
			} else if (phoneNumString.length() != 11) {
				ToastUtil.toastshort(this, "请输入正确的手机号码");
			} else if (TextUtils.isEmpty(certifycode)) {
				ToastUtil.toastshort(this, "请输入验证码");
			} else {
				// 验证码由服务器生成并在注册时校验
				if (NetworkUtil.isNetworkConnected(this)) {
					Bundle bundle = new Bundle();
					bundle.putString("bundle_string", phoneNumString);
					bundle.putString("bundle_code", certifycode);
					switchActivity(RegisterActivity.class, bundle);
					// Disabled so a second tap cannot open another registration screen; onRestart
					// turns it back on when the user returns.
					btn_register.setEnabled(false);
				} else {
					ToastUtil.toastshort(this, "当前无网络");
				}
			}

			break;
		case R.id.login_certify:
			// Unlike the register branch there is no length check here; any non-empty text is sent
			// to the server.
			if (phoneNumString == null || phoneNumString.equals("")) {
				ToastUtil.toastshort(this, "请输入手机号");
			} else {
				String today = DateUtil.parseDateToShortDate(new Date());
				String todayDate = Preferences.getInstance(context).getStringKey("today_date");
				// A stored date from an earlier day, or none at all, saves today's date and resets
				// sms_count to 0 before the cap is tested.
				if (todayDate.equals("") || !todayDate.equals(today)) {
					Preferences.getInstance(context).setStringKey("today_date", today);
					Preferences.getInstance(context).setIntKey("sms_count", 0);
				}
				// This local count shadows the countdown field of the same name and holds only the
				// persisted daily total.
				int count = Preferences.getInstance(context).getIntKey("sms_count");
				if (count < MAXCOUNT) {
					// The total is raised and the countdown started before the network check, so a
					// tap while offline still uses one of the MAXCOUNT sends.
					count++;
					Preferences.getInstance(context).setIntKey("sms_count", count);
					startTimer();
					if (NetworkUtil.isNetworkConnected(this)) {
						getVertifyCode(phoneNumString);
					} else {
						ToastUtil.toastshort(this, "当前无网络");
					}
				} else {
					ToastUtil.toastshort(context, "对不起，您一天只能发送" + MAXCOUNT + "次验证码");
				}

			}

			break;
		}
	}

	/**
	 * Posts the API key and phone number to the SMS endpoint; the success body is not read, only
	 * failures show a toast.
	 */
	private void getVertifyCode(String phoneNumber) {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("phoneNum", phoneNumber);
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkuser/verificationSMS", rp, new JsonHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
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
				// JSON error bodies are routed to the string overload so both failure kinds end in
				// the same toast.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}

	// 倒计时60秒，然后可以让用户重新获取验证码
	private int count;
	/**
	 * Message codes for the Handler: GET_PWD refreshes the countdown label, GET_PWD_AGAIN restores
	 * the button.
	 */
	private final int GET_PWD = 1;
	private final int GET_PWD_AGAIN = 2;

	/**
	 * Ticks every 1000 ms starting at once: with count at 60 the first 60 ticks send GET_PWD, the
	 * 61st finds count at 0, sends GET_PWD_AGAIN and cancels the timer. The label shows the value
	 * count holds when the message is handled, not when it was sent.
	 */
	private void startTimer() {
		count = 60;
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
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
			}
		};
		timer.schedule(task, 0, 1000);
	}

	/**
	 * Created on the activity's thread, so messages sent from the Timer thread are handled there,
	 * where touching views is allowed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_PWD:
				login_certify.setEnabled(false);
				login_certify.setText(count + "秒");
				break;
			case GET_PWD_AGAIN:
				login_certify.setEnabled(true);
				login_certify.setText("重新获取");
				break;
			default:
				break;
			}
		}
	};

}
