/*
 * Fetches an about-us text from the server and shows it in a scrollable text view. onCreate reads
 * the stored user id, token and company id, builds the views, and sends the request only when a
 * network is connected; otherwise it shows a no-network toast. The response handler dismisses the
 * spinner, then either shows the returned text, opens LoginActivity when the error contains E-003,
 * or toasts the error text.
 */
package com.branovel.app.fx.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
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

public class AboutmeActivity extends BaseActivity {

	private String username;
	private Context context;
	private ProgressDialog dialog;
	private String userId, token, companyId;
	private TextView tv_title;
	private TextView tv_info;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		context = AboutmeActivity.this;
		// One dialog is created here and reused by aboutme: it is shown just before the post and
		// dismissed in both the success and the failure callbacks.
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		
		initView();
		if (NetworkUtil.isNetworkConnected(context)) {
			aboutme();
		} else {
			ToastUtil.toastshort(context, "当前无网络");
		}
	}
	
	 private void initView() {
		 tv_title = (TextView) findView(R.id.tv_title);
		 tv_title.setText("关于我们");
		 
		 tv_info=(TextView) findView(R.id.tv_info);
		 // ScrollingMovementMethod lets a long about-us text scroll inside tv_info by touch.
		 tv_info.setMovementMethod(ScrollingMovementMethod.getInstance());;
	 }
	 
	 private void aboutme() {
			RequestParams rp = new RequestParams();
			rp.put("apikey", Constant.API_KEY);
			rp.put("userId", userId);
			rp.put("companyId", companyId);
			rp.put("token", token);
			dialog.show();
			ahc.post(AboutmeActivity.this, Constant.SERVER + "/index.php?s=/Xkme/aboutus", rp, new JsonHttpResponseHandler(
					"UTF-8") {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
					super.onSuccess(statusCode, headers, res);
					dialog.dismiss();
					// A success callback with any other status code changes nothing on screen
					// apart from the dismissed spinner.
					if (statusCode == 200) {
						try {
							// An empty error string marks success; if the error or aboutus key is
							// missing, getString throws and the catch below only logs it.
							if (res.getString("error").equals("")) {
								String aboutus = res.getString("aboutus");
								tv_info.setText(aboutus);
							} else {
								String error = res.getString("error");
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
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					dialog.dismiss();
					throwable.printStackTrace();
					Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
				}

				// Failures with a JSON body are routed to the string overload, with errorResponse
				// turned into text ("null" when absent), so both paths dismiss the dialog and show
				// the same toast.
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
				}

			});
		}
}
