/*
 * Work screen with two tabs: a to-do tab holding FragmentWorkDo in fl_content, and an apply tab
 * with a form for starting an approval. It also has shortcuts to visits, attendance and customers.
 * The form's examiner and CC range are picked in ChooseUsersActivity and SelectSendRangeActivity
 * through startActivityForResult, and onActivityResult stores them in fields. btn_submit checks
 * content, examiner and network before addApproval posts everything with the session values. The
 * progress dialog built in onCreate is shown for that request and dismissed in both the success
 * and failure callbacks.
 */
package com.branovel.app.fx.me;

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
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.work.ChooseUsersActivity;
import com.branovel.app.fx.work.CustomerListActivity;
import com.branovel.app.fx.work.SelectSendRangeActivity;
import com.branovel.app.fx.work.VisitActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工作：待办审批、发起审批，以及拜访、考勤入口
 */
public class MyWorkActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes for the two pickers; onActivityResult also requires result codes 4 and 6,
	 * compared as separate literals.
	 */
	private static final int REQUEST_EXAMINER = 4;
	private static final int REQUEST_CC = 6;
	private Context context;
	private ProgressDialog dialog;
	private View fl_content, ll_apply;
	private EditText et_content;
	private TextView tv_examiner, tv_cc;
	/**
	 * Null until a user is picked, and submitting is refused while it is null.
	 */
	private User examiner;
	/**
	 * Empty until a CC range is chosen, so the request sends these three parameters as empty
	 * strings if no range was picked.
	 */
	private String ccList = "", ccColleagueIds = "", ccDepartmentIds = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_work);
		context = this;
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在提交...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		((TextView) findView(R.id.tv_title)).setText("工作");
		fl_content = findView(R.id.fl_content);
		ll_apply = findView(R.id.ll_apply);
		et_content = (EditText) findView(R.id.et_content);
		tv_examiner = (TextView) findView(R.id.tv_examiner);
		tv_cc = (TextView) findView(R.id.tv_cc);
		for (int id : new int[] { R.id.tv_visit, R.id.tv_attendance, R.id.tv_customer, R.id.tab_todo, R.id.tab_apply, R.id.tv_examiner,
				R.id.tv_cc, R.id.btn_submit }) {
			findView(id).setOnClickListener(this);
		}
		// Only on first creation; after a restore the FragmentManager brings FragmentWorkDo back
		// by itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fl_content, new FragmentWorkDo()).commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_visit:
			switchActivity(VisitActivity.class, null);
			break;
		case R.id.tv_attendance:
			switchActivity(AttendanceActivity.class, null);
			break;
		case R.id.tv_customer:
			// 我的客户 / 我下属的客户
			switchActivity(CustomerListActivity.class, null);
			break;
		case R.id.tab_todo:
		case R.id.tab_apply:
			// Both tabs share this branch: the clicked tab's id decides which of the two panels is
			// visible and hides the other.
			fl_content.setVisibility(v.getId() == R.id.tab_todo ? View.VISIBLE : View.GONE);
			ll_apply.setVisibility(v.getId() == R.id.tab_apply ? View.VISIBLE : View.GONE);
			break;
		case R.id.tv_examiner:
			startActivityForResult(new Intent(context, ChooseUsersActivity.class), REQUEST_EXAMINER);
			break;
		case R.id.tv_cc:
			startActivityForResult(new Intent(context, SelectSendRangeActivity.class), REQUEST_CC);
			break;
		case R.id.btn_submit:
			// Checks run in order: content, then examiner, then network. Only the first failing
			// check shows a toast.
			if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
				ToastUtil.toastshort(context, "请输入审批内容");
			} else if (examiner == null) {
				ToastUtil.toastshort(context, "请选择审批人");
			} else if (NetworkUtil.isNetworkConnected(context)) {
				addApproval();
			} else {
				ToastUtil.toastshort(context, "当前无网络");
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EXAMINER && resultCode == 4) {
			// The examiner arrives as a serialized User under bundle_been, and its nick is shown
			// in the form.
			examiner = (User) data.getSerializableExtra("bundle_been");
			tv_examiner.setText("审批人：" + examiner.getNick());
		} else if (requestCode == REQUEST_CC && resultCode == 6) {
			// bundle_at, the colleague ids and the department ids are kept for the request;
			// bundle_string is only displayed.
			ccList = data.getStringExtra("bundle_at");
			ccColleagueIds = data.getStringExtra("bundle_colleagues_ids");
			ccDepartmentIds = data.getStringExtra("bundle_departments_ids");
			tv_cc.setText("抄送：" + data.getStringExtra("bundle_string"));
		}
	}

	private void addApproval() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		// Session values are read from Preferences on every submit.
		rp.put("userId", Preferences.getInstance(context).getStringKey("userid"));
		rp.put("companyId", Preferences.getInstance(context).getStringKey("companyid"));
		rp.put("token", Preferences.getInstance(context).getStringKey("token"));
		rp.put("content", et_content.getText().toString().trim());
		rp.put("examinerId", examiner.getId());
		rp.put("ccList", ccList);
		rp.put("ccColleagueIds", ccColleagueIds);
		rp.put("ccDepartmentIds", ccDepartmentIds);
		// Shown before posting; each callback below dismisses it.
		dialog.show();
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xkme/addApproval", rp, new JsonHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				dialog.dismiss();
				try {
					// An empty error string means success. The content box is cleared, but the
					// examiner and CC stay set for the next approval.
					if (response.getString("error").equals("")) {
						ToastUtil.toastshort(context, "提交成功");
						et_content.setText("");
					} else {
						String error = response.getString("error");
						// An error containing E-003 is treated as expired authorization and opens
						// LoginActivity; any other error text is shown as it is.
						if (error.contains("E-003")) {
							ToastUtil.toastshort(context, "授权过期，请重新登录");
							switchActivity(LoginActivity.class, null);
						} else {
							ToastUtil.toastshort(context, error);
						}
					}
				} catch (JSONException e) {
					// A response with no error key ends here, with the dialog already dismissed
					// and no toast.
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
				// Forwards to the string variant, so both failure paths dismiss the dialog and
				// show the same toast. A null errorResponse becomes the text "null".
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}
}
