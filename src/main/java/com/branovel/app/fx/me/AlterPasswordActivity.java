/*
 * Lets the user change the account password. onCreate loads the user id, token, company id and
 * account name from Preferences and wires the header's save text to onClick. Each tap reads the
 * three fields, runs the checks in order, and only when all pass and a network is connected calls
 * alterPassword. alterPassword reads the oldPwd and newPwd fields that onClick has just filled, so
 * it must only run after that validation; on success it toasts and closes the screen.
 */
package com.branovel.app.fx.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AlterPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * oldPwd, newPwd and newPwd2 are overwritten on every save tap and then read by alterPassword.
	 */
	private String companyId, oldPwd, newPwd, newPwd2, username;
	private Context context;
	private ProgressDialog dialog;
	private String userId, token;
	private EditText et_old_pwd;
	private EditText et_new_pwd;
	private EditText et_new_pwd2;
	private TextView tv_title;
	private TextView right_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_password);
		context = AlterPasswordActivity.this;
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		username = Preferences.getInstance(context).getStringKey("account");
		initView();
	}

	private void initView() {
		
		right_text=(TextView) findView(R.id.right_text);
		right_text.setText("保存");
		right_text.setVisibility(View.VISIBLE);
		right_text.setOnClickListener(this);
		
		tv_title = (TextView) findView(R.id.tv_title);
		tv_title.setText("修改密码");

		et_old_pwd = (EditText) findView(R.id.et_old_pwd);
		et_new_pwd = (EditText) findView(R.id.et_new_pwd);
		et_new_pwd2 = (EditText) findView(R.id.et_new_pwd2);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_text:
			// Trimming means a field holding only spaces counts as empty and outer spaces never
			// reach the server.
			oldPwd = et_old_pwd.getText().toString().trim();
			newPwd = et_new_pwd.getText().toString().trim();
			newPwd2 = et_new_pwd2.getText().toString().trim();
			// The first failing check toasts and stops; for example old "abc", new "abc", confirm
			// "abc" passes the match check and stops at the new-equals-old message.
			if (TextUtils.isEmpty(oldPwd)) {
				ToastUtil.toastshort(context, "请输入原密码");
			} else if (TextUtils.isEmpty(newPwd)) {
				ToastUtil.toastshort(context, "请输入新密码");
			} else if (TextUtils.isEmpty(newPwd2)) {
				ToastUtil.toastshort(context, "请输入确认密码");
			} else if (!newPwd.equals(newPwd2)) {
				ToastUtil.toastshort(context, "两次输入的密码不一致");
			} else if(oldPwd.equals(newPwd)){
				ToastUtil.toastshort(context, "新老密码不能一样");
			}else if(oldPwd.equals(newPwd2)){
				ToastUtil.toastshort(context, "新老密码不能一样");
			}else{
				
				if (NetworkUtil.isNetworkConnected(context)) {
					alterPassword();//修改密码
				} else {
					ToastUtil.toastshort(context, "当前无网络");
				}
			}
			break;
		}
	}

	private void alterPassword() {
		RequestParams rp=new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		rp.put("username", username);
		rp.put("oldPassword", oldPwd);
		// Only newPwd is sent; newPwd2 serves just the local match check.
		rp.put("newPassword", newPwd);
		dialog.show();
		ahc.post(AlterPasswordActivity.this, Constant.SERVER + "/index.php?s=/Xkuser/alterPassword",
				rp, new JsonHttpResponseHandler("UTF-8") {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject res) {
						super.onSuccess(statusCode, headers, res);
						dialog.dismiss();
						// A success callback with any status other than 200 leaves the form open
						// with the spinner dismissed.
						if (statusCode == 200) {
							try {
								if (res.getString("error").equals("")) {
									ToastUtil
											.toastshort(context, "修改成功");
									// finish closes this screen after the success toast, returning
									// to whatever opened it.
									finish();
								} else {
									String error = res.getString("error");
									// On E-003 this screen calls switchActivity without finish, so
									// it stays below LoginActivity.
									if (error.contains("E-003")) {
										ToastUtil.toastshort(context,
												"授权过期，请重新登录");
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
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						dialog.dismiss();
						throwable.printStackTrace();
						Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG)
								.show();
					}

					// JSON-bodied failures reuse the string overload, with errorResponse converted
					// to text ("null" when absent), so every failure dismisses the dialog and
					// shows the network toast.
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}
}
