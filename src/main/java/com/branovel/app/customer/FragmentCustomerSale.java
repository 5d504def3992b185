/*
 * Shows one customer's sale records in a pull-to-refresh XListView, fetched page by page from the
 * server. The customer arrives through the constructor and is also kept in the fragment arguments
 * so onCreate can restore it. onCreate reads the session values from Preferences and builds the
 * progress dialog and HTTP client. onCreateView and onRefresh request page 1 and replace the list,
 * while onBottom requests nextPage and appends. getSaleRecords posts the request, and its handler
 * parses the JSON, updates the adapter and stops the list's refresh or load-more state.
 */
package com.branovel.app.customer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.adapter.SaleRecordAdapter;
import com.branovel.app.domain.Contacts;
import com.branovel.app.domain.Customer;
import com.branovel.app.domain.SaleRecord;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.view.XListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCustomerSale extends Fragment implements XListView.IXListViewListener{
	private XListView listView;
	private SaleRecordAdapter adapter;
	private Customer mCustomer;
	private Context mContext;
	
	
	/**
	 * Next page that onBottom asks for. It starts at 2 because the first load brings page 1, is
	 * reset to 2 on refresh, advances after each page request and steps back when that request
	 * fails.
	 */
	private int nextPage = 2;
	private String userId;
	private String token;
	private String companyId;
	private AsyncHttpClient ahc;
	private ProgressDialog dialog;
	private Context context;
	/**
	 * Total page count from the last non-empty response. It stays 0 until then, so onBottom
	 * reports no more data before any page has arrived.
	 */
	private int pagesize;
	private List<SaleRecord> records;
	private LinearLayout ll_approve;
	public FragmentCustomerSale(){
	}

	/**
	 * Keeps the customer in the arguments as well as the field, so a fragment rebuilt later
	 * through the no-argument constructor can still recover it in onCreate.
	 */
	public FragmentCustomerSale(Customer customer){
		this.mCustomer=customer;
		Bundle args = new Bundle();
		args.putSerializable("customer", customer);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the fragment was recreated rather than built with a customer; the arguments
		// bundle then supplies it.
		if (mCustomer == null) {
			mCustomer = (Customer) getArguments().getSerializable("customer");
		}
		context=mContext=getActivity();
		// The session values are read once here and sent with every request made by
		// getSaleRecords.
		userId = Preferences.getInstance(context).getStringKey(
				"userid");
		token = Preferences.getInstance(context).getStringKey(
				"token");
		companyId = Preferences.getInstance(context).getStringKey(
				"companyid");
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		ahc = new AsyncHttpClient();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sale_record, container,false);
		// initData only starts an asynchronous request; its callbacks use listView and adapter,
		// which initView assigns right after within this same call.
		initData();
		initView(rootView);
		return rootView;
	}
	
	private void initData() {
		if (NetworkUtil.isNetworkConnected(context)) {
			getSaleRecords(1, 0);
		} else
			ToastUtil.toastshort(context, "当前无网络");
	}

	private void initView(View rootView) {
		listView=(XListView) rootView.findViewById(R.id.xl_sale_record);
		adapter=new SaleRecordAdapter(mContext);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// Pull-up loading stays off, so further pages are fetched only through onBottom.
		listView.setPullLoadEnable(false);
	}

	@Override
	public void onRefresh() {
		listView.setRefreshTime(Constant.dateFormat.format(new Date()));
		if (NetworkUtil.isNetworkConnected(context)) {
			getSaleRecords(1, 0);
			// Page 1 is requested here, so the following request for more data must ask for page
			// 2.
			nextPage = 2;
		} else
			ToastUtil.toastshort(context, "当前无网络");
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onBottom() {
		// Example: with pagesize 3, the first two bottom hits request pages 2 and 3 and leave
		// nextPage at 4. The third hit then only shows the no-more toast and stops load-more.
		if(nextPage<=pagesize){
			getSaleRecords(nextPage, 1);
			// Advanced right away, before the response arrives; onFailure steps it back so the
			// same page is asked for again next time.
			nextPage++;
		}else{
			ToastUtil.toastshort(context, "没有更多数据了!");
			listView.stopLoadMore();
		}
	}
	/**
	 * 加载产品销售列表
	 * @param pageNo 页码
	 * @param what 0 刷新列表，其他 追加到列表
	 */
	private void getSaleRecords(final int pageNo,final int what) {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		rp.put("clientId", mCustomer.getId());
		rp.put("pageNo", pageNo);
		dialog.show();
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xkcontacts/getSaleRecordsById", rp,
				new JsonHttpResponseHandler("UTF-8") {
					@Override
					public void onSuccess(int statusCode,
							Header[] headers,JSONObject response) {
						super.onSuccess(statusCode, headers,response);
						try {
							if(statusCode==200){
								if(response.getString("success").equals("S")){
									JSONArray jsonArray = response.getJSONArray("list");
									// An empty list is detected by its JSON text. In that case
									// pagesize keeps its earlier value and records is not rebuilt.
									if(!"[]".equals(jsonArray.toString())){
										pagesize=response.getInt("totalPageSize");
										records=new ArrayList<SaleRecord>();
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject mJSONObject = jsonArray.getJSONObject(i);
											SaleRecord saleRecord=new SaleRecord();
											saleRecord.setId(mJSONObject.getString("cid"));
											saleRecord.setAmount(mJSONObject.getString("amount"));
											saleRecord.setContent(mJSONObject.getString("content"));
											saleRecord.setCustomerName(mJSONObject.getString("clientName"));
											saleRecord.setSaleman(mJSONObject.getString("saleman"));
											saleRecord.setCreatedTime(mJSONObject.getString("createdTime"));
											// These fields may be absent: product name and model
											// default to empty text and the sale sum to 0.
											saleRecord.setProductName(mJSONObject.optString("productName", ""));
											saleRecord.setProductModel(mJSONObject.optString("productModel", ""));
											saleRecord.setSaleSum(mJSONObject.optString("saleSum", "0"));
											Contacts contacts=new Contacts();
											contacts.setId(mJSONObject.getString("contactId"));
											contacts.setAvatar(mJSONObject.getString("avatar"));
											String name = mJSONObject.optString("name", "");
											// A missing name, an empty one or the literal text
											// null all show as a single space.
											if(TextUtils.isEmpty(name) || "null".equals(name))
												contacts.setName(" ");
											else
												contacts.setName(name);
											saleRecord.setContacts(contacts);
											records.add(saleRecord);
										}
										// what is 0 for page 1 from refresh or first load, which
										// replaces the adapter data. Any other value appends the
										// page.
										if (what == 0) {
											adapter.notifyDataSetChanged(records);
											listView.stopRefresh();
										} else {
											adapter.addData(records);
											listView.stopLoadMore();
										}
									}else{
										if (what == 0) {
											// An empty first page clears whatever the adapter
											// showed before.
											adapter.notifyDataSetChanged(new ArrayList<SaleRecord>());
											listView.stopRefresh();
										} else {
											listView.stopLoadMore();
										}
									}
									dialog.dismiss();
								}else{
									String error=response.getString("error");
									// Error text containing E-003 is treated as an expired login:
									// a toast is shown and the login screen is opened. Any other
									// error text is shown as it is.
									if (error.contains("E-003")) {
										ToastUtil.toastshort(context, "授权过期，请重新登录");
										switchActivity(LoginActivity.class, null);
									}else
										ToastUtil.toastshort(context, error);
								}
								dialog.dismiss();
							}
						} catch (JSONException e) {
							dialog.dismiss();
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(int statusCode,
							Header[] headers, String responseString,
							Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						throwable.printStackTrace();
						dialog.dismiss();
						// Only an append request moves nextPage back, since a refresh never
						// advanced it.
						if (what == 0) {
							listView.stopRefresh();
						} else {
							listView.stopLoadMore();
							nextPage--;
						}
						Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}
	/**
	 * Starts the given activity from this fragment's context, adding the bundle's extras only when
	 * a bundle is passed.
	 */
	private void switchActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(mContext, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
}
