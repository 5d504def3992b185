/*
 * Form for recording a visit to one client. The client id and name come in through bundle_id and
 * bundle_string, contacts are picked in ContactsActivity, and the right-hand title text submits.
 * Submitting needs contacts, non-empty content and a network connection; then addVisit posts
 * client, contacts, content and location with the session values from Preferences. On success it
 * sets DemoApplication.reloadLists to 1 and closes.
 */
package com.branovel.app.fx.work;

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
import com.branovel.app.DemoApplication;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.contacts.ContactsActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建拜访：客户、拜访的联系人、内容、地点
 */
public class AddVisitActivity extends BaseActivity implements View.OnClickListener {

	// 从拜访进入联系人列表选择联系人
	public static String ADD_CONTACTS_TO_VISIT = "add_contacts_to_visit";
	/**
	 * The contact picker must also return result code 102 for its data to be used.
	 */
	private static final int REQUEST_CONTACTS = 102;
	private Context context;
	private ProgressDialog dialog;
	private String clientId;
	/**
	 * Starts empty, which blocks submitting until contacts are picked.
	 */
	private String contactIds = "";
	private TextView tv_contacts;
	private TextView right_text;
	private EditText et_content;
	private EditText et_location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_visit);
		context = this;
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在保存...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Without a bundle_string extra the title is just 拜访; otherwise the client name is
		// appended.
		clientId = getIntent().getStringExtra("bundle_id");
		String clientName = getIntent().getStringExtra("bundle_string");
		((TextView) findView(R.id.tv_title)).setText(clientName == null ? "拜访" : "拜访 " + clientName);
		right_text = (TextView) findView(R.id.right_text);
		right_text.setText("提交");
		right_text.setVisibility(View.VISIBLE);
		right_text.setOnClickListener(this);
		tv_contacts = (TextView) findView(R.id.tv_contacts);
		tv_contacts.setOnClickListener(this);
		et_content = (EditText) findView(R.id.et_content);
		et_location = (EditText) findView(R.id.et_location);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_contacts:
			Bundle bundle = new Bundle();
			// Flags the contact list as opened from a visit, and bundle_id passes the client
			// along.
			bundle.putString("visitor_contacts", ADD_CONTACTS_TO_VISIT);
			bundle.putString("bundle_id", clientId);
			startActivityForResult(new Intent(context, ContactsActivity.class).putExtras(bundle), REQUEST_CONTACTS);
			break;
		case R.id.right_text:
			// Checks run in order: contacts, then content, then network. Location may be left
			// empty.
			if (TextUtils.isEmpty(contactIds)) {
				ToastUtil.toastshort(context, "请选择联系人");
			} else if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
				ToastUtil.toastshort(context, "请输入拜访内容");
			} else if (NetworkUtil.isNetworkConnected(context)) {
				addVisit();
			} else {
				ToastUtil.toastshort(context, "当前无网络");
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Needs the matching request code, result code 102 and non-null data. contactIds takes
		// bundle_id, and bundle_string is only shown.
		if (requestCode == REQUEST_CONTACTS && resultCode == 102 && data != null) {
			contactIds = data.getStringExtra("bundle_id");
			tv_contacts.setText("联系人：" + data.getStringExtra("bundle_string"));
		}
	}

	private void addVisit() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", Preferences.getInstance(context).getStringKey("userid"));
		rp.put("companyId", Preferences.getInstance(context).getStringKey("companyid"));
		rp.put("token", Preferences.getInstance(context).getStringKey("token"));
		rp.put("clientId", clientId);
		rp.put("contactIds", contactIds);
		rp.put("content", et_content.getText().toString().trim());
		rp.put("location", et_location.getText().toString().trim());
		// Shown for the request; each callback dismisses it.
		dialog.show();
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xkwork/addVisit", rp, new JsonHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				dialog.dismiss();
				try {
					// An empty error string means saved. finish closes the form only here, so
					// after a failed save the input stays for another try.
					if (response.getString("error").equals("")) {
						ToastUtil.toastshort(context, "保存成功");
						// 客户列表、拜访列表回来时刷新
						DemoApplication.reloadLists = 1;
						finish();
					} else {
						String error = response.getString("error");
						// An error containing E-003 is treated as expired authorization and opens
						// LoginActivity; other error text is shown as it is.
						if (error.contains("E-003")) {
							ToastUtil.toastshort(context, "授权过期，请重新登录");
							switchActivity(LoginActivity.class, null);
						} else {
							ToastUtil.toastshort(context, error);
						}
					}
				} catch (JSONException e) {
					// A response with no error key ends here, with the dialog dismissed and the
					// form left open.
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
				// Forwards to the string variant, so the dialog is dismissed and the same toast is
				// shown. A null errorResponse becomes "null".
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}
}
