/*
 * Screen for choosing a customer category from a two-level list fetched from the server. onCreate
 * reads the user id, token and company id from Preferences, prepares a progress dialog and sets up
 * the list and adapter. It then requests the categories, but only when the network is connected.
 * getClientCategory posts those credentials and rebuilds the adapter's data from the reply's
 * "list" and each entry's "clientChildCategory". The "完成" button takes the adapter's selected
 * sub-category and returns it with result code 102, or shows a toast when nothing is selected.
 * initData builds a fixed tree of the same shape without any request.
 */
package com.branovel.app.fx;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.adapter.CustomerCategoryAdapter;
import com.branovel.app.domain.CustomerCategory;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCategoryActivity extends BaseActivity implements OnClickListener {

	private ListView categoryList;
	private CustomerCategoryAdapter cateGoryAdapter;
	private List<CustomerCategory> categorys;
	
	private TextView right_text;
	private TextView tv_title;
	
	/**
	 * context and mContext both point at this Activity; both are set in onCreate.
	 */
	private Context context;
	private ProgressDialog dialog;

	private String userId;
	private String token;
	private String companyId;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_category);
		mContext = this;
		context = this;
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		// One dialog serves the request: it is shown just before the post and dismissed in the
		// success, error, parse-failure and failure paths.
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在提交...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		initView();
		// Without a connection only a toast appears, and the list stays empty.
		if (NetworkUtil.isNetworkConnected(context)) {
			getClientCategory();
		}else {
			ToastUtil.toastshort(context, "当前无网络");
		}
	}
	
	private void initView() {
		// The adapter starts with this empty list. Later data is passed to it explicitly through
		// notifyDataSetChanged(List), so reassigning this field alone would not change what is
		// shown.
		categorys = new ArrayList<CustomerCategory>();
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("客户类别");
		right_text = (TextView) findViewById(R.id.right_text);
		right_text.setText("完成");
		right_text.setOnClickListener(this);
		
		categoryList = (ListView) findViewById(R.id.xl_customer_category);
		cateGoryAdapter = new CustomerCategoryAdapter(mContext,categorys);
		categoryList.setAdapter(cateGoryAdapter);
	}

	/**
	 * Fixed tree: four top entries, where the first has two children, the third has four, and the
	 * other two have none.
	 */
	private void initData()	{
		CustomerCategory mCategory1 = new CustomerCategory();
		mCategory1.setId("1");
		mCategory1.setCategoryName("经销商1");
		CustomerCategory mSubCategory11 = new CustomerCategory();
		mSubCategory11.setId("110");
		mSubCategory11.setCategoryName("子经销商1");
		CustomerCategory mSubCategory12 = new CustomerCategory();
		mSubCategory12.setId("120");
		mSubCategory12.setCategoryName("子经销商2");
		List<CustomerCategory> mSubCategory1 = new ArrayList<CustomerCategory>();
		mSubCategory1.add(mSubCategory11);
		mSubCategory1.add(mSubCategory12);
		mCategory1.setSubCategorys(mSubCategory1);
		
		CustomerCategory mCategory2 = new CustomerCategory();
		mCategory2.setId("111");
		mCategory2.setCategoryName("经销商2");
		
		CustomerCategory mCategory3 = new CustomerCategory();
		mCategory3.setId("111");
		mCategory3.setCategoryName("经销商3");
		CustomerCategory mSubCategory31 = new CustomerCategory();
		mSubCategory31.setId("310");
		mSubCategory31.setCategoryName("aa");
		CustomerCategory mSubCategory32 = new CustomerCategory();
		mSubCategory32.setId("320");
		mSubCategory32.setCategoryName("bb");
		CustomerCategory mSubCategory33 = new CustomerCategory();
		mSubCategory33.setId("330");
		mSubCategory33.setCategoryName("cc");
		CustomerCategory mSubCategory34 = new CustomerCategory();
		mSubCategory34.setId("340");
		mSubCategory34.setCategoryName("ee");
		List<CustomerCategory> mSubCategory3 = new ArrayList<CustomerCategory>();
		mSubCategory3.add(mSubCategory31);
		mSubCategory3.add(mSubCategory32);
		mSubCategory3.add(mSubCategory33);
		mSubCategory3.add(mSubCategory34);
		mCategory3.setSubCategorys(mSubCategory3);
		
		CustomerCategory mCategory4 = new CustomerCategory();
		mCategory4.setId("111"); 
		mCategory4.setCategoryName("经销商4");
		
		categorys.add(mCategory1);
		categorys.add(mCategory2);
		categorys.add(mCategory3);
		categorys.add(mCategory4);
		
		cateGoryAdapter.notifyDataSetChanged(categorys);
	}
	
	@Override
	public void back(View v) {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_text:
			// Only a selected sub-category counts as a choice; null means the user has not picked
			// one.
			CustomerCategory mCustomerCategory = cateGoryAdapter.getSelectSubCategroy();
			if(mCustomerCategory ==null){
				ToastUtil.toastshort(mContext, "请选择一种客户类别");
			} else {
				Intent intent = new Intent();
				intent.putExtra("customer_category", mCustomerCategory);
				// The caller recognises this reply by result code 102 and reads the category from
				// the "customer_category" extra.
				setResult(102, intent);
				finish();
			}
			break;
		}
	}

	/**
	 * 获取客户类别
	 */
	private void getClientCategory(){
		// The API key and the three stored credentials go as form fields.
		RequestParams rp = new RequestParams();
		rp.put("apikey",Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		dialog.show();
		// Posted to a path under Constant.SERVER; the handler decodes the body as UTF-8 JSON and
		// reports back through the callbacks below.
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcontacts/getClientCategory", rp, new JsonHttpResponseHandler("UTF-8") {
		@Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);	
				try {
					if (statusCode == 200) {
						// An empty "error" string marks success. Any other value is shown as a
						// toast, except that text containing "E-003" is treated as expired
						// authorization and sends the user to LoginActivity.
						if (response.getString("error").equals("")) {
							dialog.dismiss();
							JSONArray jsonArray = response.getJSONArray("list");
							// Compares the array's JSON text with "[]" to detect an empty list; an
							// empty list clears the adapter with a new empty list.
							if (!"[]".equals(jsonArray.toString())) {
							// A fresh list replaces the one handed to the adapter at start; the
							// adapter learns of it through notifyDataSetChanged(categorys).
							categorys = new ArrayList<CustomerCategory>();
							// For example,
							// {"error":"","list":[{"cid":"1","name":"A","clientChildCategory":[{"cid":"11","name":"A1"}]}]}
							// yields one top category A with id 1 and a single child A1 with id
							// 11.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject mJSONObject = jsonArray.getJSONObject(i);
								CustomerCategory been = new CustomerCategory();
								been.setId(mJSONObject.getString("cid"));
								been.setCategoryName(mJSONObject.getString("name"));
								// getJSONArray throws JSONException when an entry has no
								// clientChildCategory, which abandons the whole parse and lands in
								// the catch below.
								JSONArray jsonArray2 = mJSONObject.getJSONArray("clientChildCategory");
								// An entry with an empty child array is added with no sub-category
								// list set.
								if (!"[]".equals(jsonArray2.toString())){
									List<CustomerCategory> categorysList = new ArrayList<CustomerCategory>();
									for (int j = 0;j<jsonArray2.length();j++) {
										JSONObject mJSONObject2 = jsonArray2.getJSONObject(j);
										CustomerCategory been2 = new CustomerCategory();
										been2.setId(mJSONObject2.getString("cid"));
										been2.setCategoryName(mJSONObject2.getString("name"));
										categorysList.add(been2);
									}
									been.setSubCategorys(categorysList);
								}
								categorys.add(been);
							}
							cateGoryAdapter.notifyDataSetChanged(categorys);
							}else {
								cateGoryAdapter.notifyDataSetChanged(new ArrayList<CustomerCategory>());
							}
						} else {
							String error = response.getString("error");
							if (error.contains("E-003")) {
								ToastUtil.toastshort(context, "授权过期，请重新登录");
								switchActivity(LoginActivity.class, null);
							}else {
								ToastUtil.toastshort(context, error);
							}
						}
						dialog.dismiss();
					}
				} catch (JSONException e) {
					dialog.dismiss();
					ToastUtil.toastshort(context, "查询失败，请重试");
					e.printStackTrace();
				}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			throwable.printStackTrace();
			dialog.dismiss();
			Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			// A failure that carries a JSON body is passed on to the String overload with the
			// body's text ("null" when the body is null), so both kinds of failure close the
			// dialog and show the same network toast.
			onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
		}
	});
 	}
}
