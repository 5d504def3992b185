/*
 * Posts an approve or reject reply for one approval item. The status and approval id come from
 * intent extras, and initData prefills the editor with a phrase that matches the status. Tapping
 * the header's done text closes the screen without a request when status is 0 or the id is empty;
 * otherwise non-empty trimmed content goes to addApproval. On success addApproval opens
 * MyWorkActivity with an approve marker and finishes; on E-003 it opens LoginActivity and
 * finishes.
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

public class ApproveReplyActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private ProgressDialog dialog;
	private String companyId, userId, token, content, approvalId;
	/**
	 * status stays 0 when no bundle_int extra is given, because Bundle.getInt returns 0 for a
	 * missing key.
	 */
	private int status;
	private TextView tv_title;
	private EditText eet_content;
	private TextView right_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_approve);
		Bundle b = getIntent().getExtras();
 		 if (b != null) {
			 // A 0 value is skipped, so status keeps its default 0, which onClick treats as no
			 // decision.
			 if(b.getInt("bundle_int") != 0){
				 status=b.getInt("bundle_int");
			 }
			 if(!TextUtils.isEmpty(b.getString("bundle_id"))){
				 approvalId=b.getString("bundle_id");
			 }
		 }
		context = ApproveReplyActivity.this;
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在发布...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		
		initView();
			// initData must follow initView because it writes into eet_content, which initView
			// looks up.
			initData();
	}

	private void initData() {
		if(status==1){
			eet_content.setText("同意。");
			// The cursor goes after the prefilled text: 3 characters for the approve phrase, 4 for
			// the reject phrase.
			eet_content.setSelection(3);
		}
		if(status==2){
			eet_content.setText("不同意。");
			eet_content.setSelection(4);
		}
	}

	private void initView() {
		tv_title = (TextView) findView(R.id.tv_title);
		tv_title.setText("审批");
		
		right_text = (TextView) findView(R.id.right_text);
		right_text.setText("完成");
		right_text.setVisibility(View.VISIBLE);
		right_text.setOnClickListener(this);
		
		eet_content=(EditText) findView(R.id.eet_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_text:
			// Status 0 or a missing approvalId means there is nothing to reply to, so the button
			// only closes the screen.
			if(status==0){
				finish();
			}else
			if(TextUtils.isEmpty(approvalId)){
				finish();
			}else{
				content=eet_content.getText().toString().trim();
				// Checked after trimming, so content of only spaces is rejected.
				if(TextUtils.isEmpty(content)){
					ToastUtil.toastshort(context, "请输入审批内容");
				}else{
					if (NetworkUtil.isNetworkConnected(context)) {
						addApproval();
					} else {
						ToastUtil.toastshort(context, "当前无网络");
					}
				}
			}
			break;
		}
	}

	private void addApproval() {
		RequestParams rp=new RequestParams();
		// status 1:同意。2：不同意。
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("token", token);
		// status is sent as the integer from the extras, 1 or 2 per the comment above.
		rp.put("status", status);
		rp.put("approvalId", approvalId);
		rp.put("companyId", companyId);
		rp.put("content", content);
		dialog.show();
		ahc.post(ApproveReplyActivity.this, Constant.SERVER + "/index.php?s=/Xkme/addApprovalReply", rp,
				new JsonHttpResponseHandler("UTF-8") {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
						super.onSuccess(statusCode, headers, res);
						if (statusCode == 200) {
							dialog.dismiss();
							try {
								if (res.getString("error").equals("")) {
									ToastUtil.toastshort(context, "审批成功");
									Bundle b=new Bundle();
									// The approve marker goes to MyWorkActivity, and finish
									// removes this form so going back does not return to it.
									b.putString("approve", "approve");
									switchActivity(MyWorkActivity.class, b);
									finish();
								} else {
									String error = res.getString("error");
									if (error.contains("E-003")) {
										ToastUtil.toastshort(context, "授权过期，请重新登录");
										switchActivity(LoginActivity.class, null);	
										// Unlike the other error branch, this closes the form
										// after sending the user to login.
										finish();
									} else {
										ToastUtil.toastshort(context, error);
									}
								}
							} catch (JSONException e) {
								// A missing error key throws here; the dialog is dismissed and
								// nothing else is shown.
								dialog.dismiss();
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						throwable.printStackTrace();
						dialog.dismiss();
						Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
					}

					// JSON-bodied failures pass errorResponse as text ("null" when absent) to the
					// string overload so both failure paths share the dismiss and toast.
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}
	
}
