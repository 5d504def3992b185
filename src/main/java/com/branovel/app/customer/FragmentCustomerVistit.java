/*
 * Lists one customer's visit records in a pull-to-refresh XListView, loading them page by page
 * from the server. The customer comes from the constructor or, after recreation, from the fragment
 * arguments. onCreate also loads the session values and creates the progress dialog and HTTP
 * client. The first view creation and onRefresh fetch page 1 and replace the adapter contents,
 * while onBottom fetches nextPage and appends. getVisit's response handler turns each list entry
 * into a Visit with its Contacts. pagesize from the latest non-empty response limits onBottom, and
 * a failed append moves nextPage back.
 */
package com.branovel.app.customer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.adapter.VisitRecordAdapter;
import com.branovel.app.domain.Contacts;
import com.branovel.app.domain.Customer;
import com.branovel.app.domain.Visit;
import com.branovel.app.domain.VisitRecord;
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

public class FragmentCustomerVistit extends Fragment implements XListView.IXListViewListener{

	private XListView lv_visit;
	private List<Visit> mList;
	private VisitRecordAdapter adapter;
	/**
	 * Page that the next onBottom requests. It is 2 because page 1 comes from the first load or
	 * refresh, and it is decremented again when an append fails.
	 */
	private int nextPage = 2;
	private Customer mCustomer;
	private Context mContext;
	
	private String userId;
	private String token;
	private String companyId;
	private AsyncHttpClient ahc;
	private ProgressDialog dialog;
	private Context context;
	/**
	 * Set only from a non-empty response, so it is 0 until the first page with visits arrives and
	 * onBottom then stops at once.
	 */
	private int pagesize;
	private List<VisitRecord> records;
	
	public FragmentCustomerVistit(){
	}

	/**
	 * The customer also goes into the arguments, so the no-argument constructor used on recreation
	 * can be followed by onCreate restoring it.
	 */
	public FragmentCustomerVistit(Customer customer){
		this.mCustomer=customer;
		Bundle args = new Bundle();
		args.putSerializable("customer", customer);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null after recreation through the no-argument constructor; the arguments bundle supplies
		// the customer then.
		if (mCustomer == null) {
			mCustomer = (Customer) getArguments().getSerializable("customer");
		}
		context=mContext = getActivity();
		dialog = new ProgressDialog(mContext);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		userId = Preferences.getInstance(mContext).getStringKey(
				"userid");
		token = Preferences.getInstance(mContext).getStringKey(
				"token");
		companyId = Preferences.getInstance(mContext).getStringKey(
				"companyid");
		ahc = new AsyncHttpClient();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_visit_record, container,false);
		// Only starts the request. The response handler touches lv_visit and adapter, which
		// initView sets up just below in this same call.
		initData();
		initView(rootView);
		return rootView;
	}
	
	private void initData() {
		if (NetworkUtil.isNetworkConnected(context)) {
			getVisit(1, 0);
		} else
			ToastUtil.toastshort(context, "当前无网络");
	}
	
	private void initView(View rootView) {
		lv_visit = (XListView) rootView.findViewById(R.id.xl_visit_record);
		adapter = new VisitRecordAdapter(mContext);
		lv_visit.setAdapter(adapter);
		lv_visit.setXListViewListener(this);
		// Pull-up loading is disabled; more pages are loaded only when onBottom fires.
		lv_visit.setPullLoadEnable(false);
	}
	
	@Override
	public void onRefresh() {
		lv_visit.setRefreshTime(Constant.dateFormat.format(new Date()));
		if (NetworkUtil.isNetworkConnected(context)) {
			getVisit(1, 0);
			// Page 1 was just requested, so the next append must start at page 2.
			nextPage = 2;
		} else
			ToastUtil.toastshort(context, "当前无网络");
	}


	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onBottom() {
		// Example: pagesize 2 and nextPage 2 requests page 2 and leaves nextPage at 3, so the next
		// bottom hit shows the no-more toast and stops load-more.
		if(nextPage<=pagesize){
			getVisit(nextPage, 1);
			// Incremented before the reply arrives; onFailure undoes it so the page can be
			// retried.
			nextPage++;
		}else{
			ToastUtil.toastshort(context, "没有更多数据了!");
			lv_visit.stopLoadMore();
		}
	}
	
	private void switchActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(mContext, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
	
	/**
	 * 获取拜访记录
	 * 
	 * @param pageNo 页码
	 * @param what 0 刷新列表，其他 追加到列表
	 */
	private void getVisit(final int pageNo,final int what) {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		rp.put("pageNo", pageNo);
		// The customer id is sent only when a customer is set; without it the request carries no
		// clientId.
		if(mCustomer!=null)
			rp.put("clientId", mCustomer.getId());
		dialog.show();
		ahc.post(context,  Constant.SERVER + "/index.php?s=/Xkcontacts/getAllClientsVisitById", rp,
				new JsonHttpResponseHandler("UTF-8") {
					@Override
					public void onSuccess(int statusCode,
							Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers,response);
						try {
							if(statusCode==200){
								if(response.getString("success").equals("S")){
									JSONArray jsonArray = response.getJSONArray("list");
									// The list is compared by its JSON text to tell an empty page.
									// In that case pagesize is left unchanged.
									if(!"[]".equals(jsonArray.toString())){
										pagesize=response.getInt("totalPageSize");
										mList = new ArrayList<Visit>();
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject mJSONObject = jsonArray
													.getJSONObject(i);
											Visit visit = new Visit();
											visit.setId(mJSONObject.getString("cid"));
											visit.setContent(mJSONObject.getString("content"));
											visit.setLocation(mJSONObject.getString("location"));
											visit.setCreatedTime(mJSONObject.getString("createdTime"));
											visit.setUploadImages(mJSONObject.getString("uploadImages"));
											Contacts contacts=new Contacts();
											contacts.setId(mJSONObject.getString("contactId"));
											// The name is used as returned; a missing key raises
											// JSONException, which the catch below handles by
											// closing the dialog.
											contacts.setName(mJSONObject.getString("name"));
											contacts.setAvatar(mJSONObject.getString("avatar"));
											visit.setContacts(contacts);
											mList.add(visit);
										}
										// what is 0 for the first-page load and refresh, which
										// replace the adapter contents; any other value appends
										// the page.
										if (what == 0) {
											adapter.notifyDataSetChanged(mList);
											lv_visit.stopRefresh();
										} else {
											adapter.addData(mList);
											lv_visit.stopLoadMore();
										}
									}else{
										// An empty first page replaces earlier contents with an
										// empty list, while an empty appended page only ends the
										// load-more state.
										if (what == 0) {
											adapter.notifyDataSetChanged(new ArrayList<Visit>());
											lv_visit.stopRefresh();
										} else {
											lv_visit.stopLoadMore();
										}
									}
								}else{
									String error=response.getString("error");
									// An error containing E-003 means the login has expired: the
									// login screen is opened. Other error text is shown to the
									// user as is.
									if (error.contains("E-003")) {
										ToastUtil.toastshort(mContext, "授权过期，请重新登录");
										switchActivity(LoginActivity.class, null);
									}else
										ToastUtil.toastshort(mContext, error);
								}
								// Closes the dialog after any reply with status 200 that parsed,
								// whether the server reported success or an error.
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
						if (what == 0) {
							lv_visit.stopRefresh();
						} else {
							lv_visit.stopLoadMore();
							// Only appends advanced nextPage, so only they undo it here.
							nextPage--;
						}
						Toast.makeText(mContext, "加载失败，请重试!", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// JSON error replies reuse the string handler; String.valueOf gives the
						// text null when there is no body.
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}
}
