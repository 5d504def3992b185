/*
 * Shows business-card fields parsed from a vCard string in the "result_vcf" intent extra, lets the
 * user edit them, and posts the result to the server as a new client and contact. onCreate runs
 * initView before initData, since initData writes into the EditTexts that initView looks up;
 * parsevcard builds the map from which each field is taken by its vCard property key. On confirm,
 * onClick copies the EditTexts back into the fields, checks the four required ones and calls
 * addData, which sends them with the stored credentials and closes the page on success.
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
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名片结果详细信息页面
 * 
 */
public class ShowResultActivity extends BaseActivity implements View.OnClickListener {

	private String contactName;
	private String phoneNum;
	private String address;
	private String tel;
	private String clientName;
	private String position;
	/**
	 * Filled only from the vCard; no EditText edits it, so it is sent as parsed.
	 */
	private String email;
	private Context context;
	private EditText et_name;
	private EditText et_phonenum;
	private EditText et_position;
	private EditText et_company_name;
	private EditText et_address;
	private EditText et_tel;
	private String userId;
	private String token;
	private String companyId;
	private ProgressDialog dialog;
	private Map<String, String> map;
	private TextView right_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_card_info);
		initView();
		Intent data = getIntent();
		context = this;
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在保存...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The extra must be present, since parsevcard calls methods on it directly.
		String vcf = data.getStringExtra("result_vcf");
		map = parsevcard(vcf);
		// Keys are property names with their parameters kept and only ";CHARSET=utf-8" removed,
		// e.g. "TITLE;CHARSET=utf-8:Sales Manager" is stored under "TITLE".
		clientName = map.get("ORG;PREF;WORK");
		address = map.get("ADR;WORK");
		tel = map.get("TEL;WORK");
		contactName = map.get("FN");
		phoneNum = map.get("TEL;CELL");
		position = map.get("TITLE");
		email = map.get("EMAIL;WORK");
		initData();
	}

	private void initData() {
		et_name.setText(contactName);
		et_phonenum.setText(phoneNum);
		et_position.setText(position);
		et_company_name.setText(clientName);
		et_address.setText(address);
		et_tel.setText(tel);
	}

	private void initView() {
		right_text = (TextView) findView(R.id.right_text);
		right_text.setVisibility(View.VISIBLE);
		right_text.setText("确定");
		right_text.setOnClickListener(this);
		et_name = (EditText) findView(R.id.et_name);
		et_phonenum = (EditText) findView(R.id.et_phonenum);
		et_position = (EditText) findView(R.id.et_position);
		et_company_name = (EditText) findView(R.id.et_company_name);
		et_address = (EditText) findView(R.id.et_address);
		et_tel = (EditText) findView(R.id.et_tel);
	}

	/**
	 * 解析VCF
	 */
	public Map<String, String> parsevcard(String vcf) {
		// First unfolds continuation lines, where a line break followed by a space or tab joins
		// onto the previous line, then splits on LF or CRLF.
		String[] lines = vcf.replaceAll("\r?\n[ \t]", "").split("\r?\n");
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < lines.length; i++) {
			// Only parts[1] is used, so for a value containing a colon only the text up to that
			// colon is kept; lines without a colon are skipped.
			String[] parts = lines[i].split(":");
			if (parts.length < 2) {
				continue;
			}
			if (parts[0].contains("ADR;WORK")) {
				// The -1 limit keeps empty fields, so index 2 is the street component of the ADR
				// value even when the earlier ones are blank, e.g. ";;Main St 1;City" gives "Main
				// St 1".
				String[] entries = parts[1].split(";", -1);
				map.put(parts[0].replace(";CHARSET=utf-8", ""), entries[2]);
			} else if (parts[0].contains("ORG;PREF;WORK")) {
				// Keeps only the first ;-separated component of ORG, the organization name.
				String[] entries = parts[1].split(";");
				map.put(parts[0].replace(";CHARSET=utf-8", ""), entries[0]);
			} else {
				// All spaces are stripped from other values, so "Sales Manager" is stored as
				// "SalesManager".
				map.put(parts[0].replace(";CHARSET=utf-8", ""), parts[1].replace(" ", ""));
			}
		}
		return map;
	}

	/**
	 * 添加数据
	 */
	private void addData() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		rp.put("clientName", clientName);
		rp.put("address", address);
		rp.put("contactName", contactName);
		rp.put("phoneNum", phoneNum);
		// Required values are always sent; tel, position and email only when non-empty.
		if (!TextUtils.isEmpty(tel)) {
			rp.put("tel", tel);
		}
		if (!TextUtils.isEmpty(position)) {
			rp.put("position", position);
		}

		if (!TextUtils.isEmpty(email)) {
			rp.put("email", email);
		}

		dialog.show();
		// Disabled until a callback enables it again, so the same card cannot be posted twice at
		// once.
		right_text.setEnabled(false);
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/addClientAndContact", rp,
				new JsonHttpResponseHandler("UTF-8") {

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						dialog.dismiss();
						right_text.setEnabled(true);
						if (statusCode == 200) {
							try {
								if (response.getString("error").equals("")) {
									ToastUtil.toastshort(context, "保存成功");
									// Success closes the page; E-003 opens login and closes it
									// too; any other server error leaves the page open for another
									// try.
									finish();
								} else {
									String error = response.getString("error");
									if (error.contains("E-003")) {
										ToastUtil.toastshort(context, "授权过期，请重新登录");
										switchActivity(LoginActivity.class, null);
										finish();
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
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						throwable.printStackTrace();
						dialog.dismiss();
						right_text.setEnabled(true);
						Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
						// A network failure closes the page after the toast, dropping the edits.
						finish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.right_text:
				// 以用户编辑后的内容为准
				contactName = et_name.getText().toString();
				phoneNum = et_phonenum.getText().toString();
				position = et_position.getText().toString();
				clientName = et_company_name.getText().toString();
				address = et_address.getText().toString();
				tel = et_tel.getText().toString();
				// Validation stops at the first empty required field; tel and position may be left
				// blank.
				if (TextUtils.isEmpty(contactName)) {
					ToastUtil.toastshort(context, "请输入姓名");
					break;
				}
				if (TextUtils.isEmpty(phoneNum)) {
					ToastUtil.toastshort(context, "请输入手机号");
					break;
				}
				if (TextUtils.isEmpty(clientName)) {
					ToastUtil.toastshort(context, "请输入公司名称");
					break;
				}
				if (TextUtils.isEmpty(address)) {
					ToastUtil.toastshort(context, "请输入公司地址");
					break;
				}
				// When online, addData runs and the break skips finish(); when offline, the toast
				// shows and the page closes.
				if (NetworkUtil.isNetworkConnected(context)) {
					addData();
					break;
				} else {
					ToastUtil.toastshort(context, "当前无网络");
				}
				finish();
				break;
			default:
				break;
		}
	}

}
