/*
 * Form that saves, in one request, either a new customer with its first contact or, in contact
 * mode, only a contact. The mode comes from the createType intent extra; contact mode hides the
 * category and address fields and skips the address check. A category can be picked through
 * CustomerCategoryActivity and comes back to onActivityResult. addData posts the form with the
 * stored session keys and, on success, flags other lists for reload and closes.
 */
package com.branovel.app.fx.contacts;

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
import com.branovel.app.domain.CustomerCategory;
import com.branovel.app.fx.CustomerCategoryActivity;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建客户（客户名称、地址、类别和第一个联系人），或给已有客户新建联系人
 */
public class AddCustomerActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the category picker; the result code checked in onActivityResult is also
	 * 102.
	 */
	private static final int REQUEST_CATEGORY = 102;
	private Context context;
	private ProgressDialog dialog;
	/**
	 * True only when createType equals ContactsActivity.CREATE_CONTACT_MAUAL; a missing extra
	 * means customer mode.
	 */
	private boolean isCreateContact;
	/**
	 * Stays null until a category is picked, and addData omits categoryId while it is null.
	 */
	private CustomerCategory category;
	private TextView right_text;
	private TextView tv_category;
	private EditText et_company_name, et_address, et_name, et_phonenum, et_position, et_tel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_customer);
		context = this;
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在保存...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		isCreateContact = ContactsActivity.CREATE_CONTACT_MAUAL.equals(getIntent().getStringExtra("createType"));
		((TextView) findView(R.id.tv_title)).setText(isCreateContact ? "新建联系人" : "新建客户");
		right_text = (TextView) findView(R.id.right_text);
		right_text.setText("保存");
		right_text.setVisibility(View.VISIBLE);
		right_text.setOnClickListener(this);
		tv_category = (TextView) findView(R.id.tv_category);
		tv_category.setOnClickListener(this);
		et_company_name = (EditText) findView(R.id.et_company_name);
		et_address = (EditText) findView(R.id.et_address);
		et_name = (EditText) findView(R.id.et_name);
		et_phonenum = (EditText) findView(R.id.et_phonenum);
		et_position = (EditText) findView(R.id.et_position);
		et_tel = (EditText) findView(R.id.et_tel);
		// Contact mode hides category and address; the company name is still required.
		if (isCreateContact) {
			tv_category.setVisibility(View.GONE);
			et_address.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_category:
			startActivityForResult(new Intent(context, CustomerCategoryActivity.class), REQUEST_CATEGORY);
			break;
		case R.id.right_text:
			// Checks run in this order: company name, address (customer mode only), contact name,
			// phone, then network. Position and landline are optional.
			if (TextUtils.isEmpty(et_company_name.getText().toString().trim())) {
				ToastUtil.toastshort(context, "请输入公司名称");
			} else if (!isCreateContact && TextUtils.isEmpty(et_address.getText().toString().trim())) {
				ToastUtil.toastshort(context, "请输入公司地址");
			} else if (TextUtils.isEmpty(et_name.getText().toString().trim())) {
				ToastUtil.toastshort(context, "请输入姓名");
			} else if (TextUtils.isEmpty(et_phonenum.getText().toString().trim())) {
				ToastUtil.toastshort(context, "请输入手机号");
			} else if (NetworkUtil.isNetworkConnected(context)) {
				addData();
			} else {
				ToastUtil.toastshort(context, "当前无网络");
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores cancelled or empty results. A returned category replaces any earlier choice, and
		// its name is shown.
		if (requestCode == REQUEST_CATEGORY && resultCode == 102 && data != null) {
			category = (CustomerCategory) data.getSerializableExtra("customer_category");
			tv_category.setText("客户类别：" + category.getCategoryName());
		}
	}

	private void addData() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		// userid, companyid and token are the values LoginActivity stored; blanks left by a logout
		// are sent as they are.
		rp.put("userId", Preferences.getInstance(context).getStringKey("userid"));
		rp.put("companyId", Preferences.getInstance(context).getStringKey("companyid"));
		rp.put("token", Preferences.getInstance(context).getStringKey("token"));
		rp.put("clientName", et_company_name.getText().toString().trim());
		// Address is sent even in contact mode, where its field is hidden.
		rp.put("address", et_address.getText().toString().trim());
		rp.put("contactName", et_name.getText().toString().trim());
		rp.put("phoneNum", et_phonenum.getText().toString().trim());
		rp.put("position", et_position.getText().toString().trim());
		rp.put("tel", et_tel.getText().toString().trim());
		if (category != null) {
			rp.put("categoryId", category.getId());
		}
		dialog.show();
		// Stays disabled until either callback runs, so a second tap cannot post the form twice.
		right_text.setEnabled(false);
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xkcontacts/addClientAndContact", rp, new JsonHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				dialog.dismiss();
				right_text.setEnabled(true);
				try {
					// An empty error string means the record was saved.
					if (response.getString("error").equals("")) {
						ToastUtil.toastshort(context, "保存成功");
						// 客户列表、拜访列表回来时刷新
						DemoApplication.reloadLists = 1;
						finish();
					} else {
						String error = response.getString("error");
						// An error containing E-003 is treated as an expired session and leads to
						// the login screen.
						if (error.contains("E-003")) {
							ToastUtil.toastshort(context, "授权过期，请重新登录");
							switchActivity(LoginActivity.class, null);
						} else {
							ToastUtil.toastshort(context, error);
						}
					}
				} catch (JSONException e) {
					// Parse errors are only printed; the dialog and the button have already been
					// restored.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				dialog.dismiss();
				right_text.setEnabled(true);
				throwable.printStackTrace();
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// JSON error bodies go through the string handler, so the button is re-enabled on
				// that path too.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}
}
