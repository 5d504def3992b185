/*
 * Signs in against the server and hands off to the main screen. A click on login validates both
 * fields and the network, then login posts the credentials. On success the returned ids, token and
 * profile fields are saved to Preferences and LocalUserInfo, the chat login runs with the returned
 * hxid, and MainActivity replaces this screen. The account from the last successful login is
 * pre-filled on the next visit.
 */
package com.branovel.app.fx;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.fx.me.ForgetPasswordActivity;
import com.branovel.app.fx.others.LocalUserInfo;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.applib.controller.HXSDKHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private ProgressDialog dialog;
	private EditText et_username;
	private EditText et_password;
	/**
	 * Captured from the fields on click and read by login when it builds the request.
	 */
	private String username, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在登录...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		et_username = (EditText) findView(R.id.et_username);
		et_password = (EditText) findView(R.id.et_password);
		// Pre-fills the account stored by the last successful login; SettingActivity's logout
		// leaves that key in place.
		et_username.setText(Preferences.getInstance(context).getStringKey("account"));
		findView(R.id.btn_login).setOnClickListener(this);
		findView(R.id.tv_register).setOnClickListener(this);
		findView(R.id.tv_forget).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			username = et_username.getText().toString().trim();
			password = et_password.getText().toString().trim();
			// Checks run in order and stop at the first failure: empty account, empty password,
			// then no network.
			if (TextUtils.isEmpty(username)) {
				ToastUtil.toastshort(context, "请输入帐号");
			} else if (TextUtils.isEmpty(password)) {
				ToastUtil.toastshort(context, "请输入密码");
			} else if (NetworkUtil.isNetworkConnected(context)) {
				login();
			} else {
				ToastUtil.toastshort(context, "当前无网络");
			}
			break;
		case R.id.tv_register:
			switchActivity(RegisterPhoneActivity.class, null);
			break;
		case R.id.tv_forget:
			switchActivity(ForgetPasswordActivity.class, null);
			break;
		}
	}

	private void login() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("username", username);
		rp.put("password", password);
		dialog.show();
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xkuser/login", rp, new JsonHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
				super.onSuccess(statusCode, headers, res);
				dialog.dismiss();
				try {
					// An empty error string means success; any other value is shown to the user as
					// is.
					if (res.getString("error").equals("")) {
						Preferences preferences = Preferences.getInstance(context);
						// Other screens read userid, companyid and token from Preferences for
						// their requests, so these are saved before moving on. A missing key
						// throws JSONException, which is only printed; the screen then stays open
						// with whatever keys were stored up to that point.
						preferences.setStringKey("userid", res.getString("userId"));
						preferences.setStringKey("token", res.getString("token"));
						preferences.setStringKey("companyid", res.getString("companyId"));
						preferences.setStringKey("account", res.getString("account"));
						LocalUserInfo userInfo = LocalUserInfo.getInstance(context);
						userInfo.setUserInfo("nick", res.getString("nick"));
						userInfo.setUserInfo("avatar", res.getString("avatar"));
						// The hxid is stored under the key fxid.
						userInfo.setUserInfo("fxid", res.getString("hxid"));
						// 登录环信
						HXSDKHelper.getInstance().login(res.getString("hxid"));
						switchActivity(MainActivity.class, null);
						// finish removes the login screen, so back from MainActivity does not
						// return to it.
						finish();
					} else {
						ToastUtil.toastshort(context, res.getString("error"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				dialog.dismiss();
				throwable.printStackTrace();
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// JSON error bodies are routed to the string handler; String.valueOf turns a null
				// body into the text null.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}
}
