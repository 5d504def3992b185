/*
 * Completes registration. The phone number and SMS code arrive as intent extras from the previous
 * step, and the user fills in name, password and company number. register posts all six values. On
 * success the app moves to LoginActivity; otherwise the server's error text is shown.
 */
package com.branovel.app.fx;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册第二步：填姓名、密码和加入的企业号，服务器连同手机号收到的验证码一起校验
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private ProgressDialog dialog;
	/**
	 * Comes from the bundle_string extra and is sent as phoneNum.
	 */
	private String phoneNum;
	private String code;// 手机收到的验证码
	private EditText et_name, et_password, et_company_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		context = this;
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在注册...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		phoneNum = getIntent().getStringExtra("bundle_string");
		code = getIntent().getStringExtra("bundle_code");
		((TextView) findView(R.id.t_title)).setText("注册");
		et_name = (EditText) findView(R.id.et_name);
		et_password = (EditText) findView(R.id.et_password);
		et_company_num = (EditText) findView(R.id.et_company_num);
		findView(R.id.btn_register).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Fields are checked in screen order, stopping at the first empty one, and the network is
		// checked last.
		if (TextUtils.isEmpty(et_name.getText().toString().trim())) {
			ToastUtil.toastshort(context, "请输入姓名");
		} else if (TextUtils.isEmpty(et_password.getText().toString().trim())) {
			ToastUtil.toastshort(context, "请输入密码");
		} else if (TextUtils.isEmpty(et_company_num.getText().toString().trim())) {
			ToastUtil.toastshort(context, "请输入企业号");
		} else if (NetworkUtil.isNetworkConnected(context)) {
			register();
		} else {
			ToastUtil.toastshort(context, "当前无网络");
		}
	}

	private void register() {
		// Values are trimmed the same way as in the checks, so a field holding only spaces is
		// never sent.
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("phoneNum", phoneNum);
		rp.put("code", code);
		rp.put("name", et_name.getText().toString().trim());
		rp.put("password", et_password.getText().toString().trim());
		rp.put("companyAccount", et_company_num.getText().toString().trim());
		dialog.show();
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xkuser/register", rp, new JsonHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				dialog.dismiss();
				try {
					// An empty error string means success.
					if (response.getString("error").equals("")) {
						ToastUtil.toastshort(context, "注册成功");
						// With CLEAR_TOP, if a LoginActivity is already in the task, the screens
						// above it are closed and it comes to the front.
						startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						finish();
					} else {
						ToastUtil.toastshort(context, response.getString("error"));
					}
				} catch (JSONException e) {
					// A reply without an error key lands here and is only printed; the dialog has
					// already been dismissed.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				dialog.dismiss();
				throwable.printStackTrace();
				// Any HTTP or transport failure ends with the spinner gone and a generic network
				// message.
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Routes JSON error bodies to the string handler above; a null body becomes the
				// text null.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}
}
