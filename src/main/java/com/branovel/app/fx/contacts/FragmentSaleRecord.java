/*
 * Shows the sale records of one contact as a paged list in an XListView. onCreate takes the
 * contact from the fragment arguments and the user id, token and company id from Preferences.
 * onCreateView sends the request for page 1 and builds the list and adapter that the asynchronous
 * reply fills. Pull-to-refresh requests page 1 again and hands it to the adapter's
 * notifyDataSetChanged, while reaching the bottom requests the next page and passes it to addData.
 * Every request goes through getSaleRecords, whose handler parses the JSON and ends the list's
 * refresh or load-more state.
 */
package com.branovel.app.fx.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class FragmentSaleRecord extends Fragment implements XListView.IXListViewListener {

	private Context mContext;
	/**
	 * Page that onBottom will ask for next. It starts at 2 because page 1 comes from initData and
	 * onRefresh, and each refresh sets it back to 2.
	 */
	private int nextPage = 2;//数据加载的页数
	private String userId;
	private String token;
	/**
	 * Taken from totalPageSize of the last non-empty reply. It stays 0 until such a reply arrives,
	 * so a bottom scroll before then shows the no-more-data toast.
	 */
	private int pagesize;// 数据的总页数
	private SaleRecordAdapter adapter;
	private AsyncHttpClient ahc;
	private List<SaleRecord> records;
	private Context context;
	private XListView listView;
	private ProgressDialog dialog;
	private String companyId;
	
	private Contacts mContacts;
	private LinearLayout ll_approve;
	
	
	public FragmentSaleRecord(){
	}
	
	/**
	 * Puts the contact into the arguments Bundle as well as the field, so that when Android
	 * recreates the fragment through the empty constructor, onCreate can read it back.
	 */
	public FragmentSaleRecord(Contacts contacts){
		this.mContacts = contacts;
		Bundle args = new Bundle();
		args.putSerializable("contacts", contacts);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The field is null here when the fragment was built by the no-argument constructor; in
		// that case it depends on the "contacts" argument having been set.
		if (mContacts == null) {
			mContacts = (Contacts) getArguments().getSerializable("contacts");
		}
		// Both context fields point at the host activity, which the dialog, the Preferences
		// lookups and the requests all use.
		this.mContext = context   = getActivity();
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		ahc = new AsyncHttpClient();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sale_record, container, false);
		initData();
		initView(rootView);
		return rootView;
	}
	
	/**
	 * Sends pageNo 1 with what 0, so the reply goes to notifyDataSetChanged; with no network only
	 * a toast is shown and nothing is requested.
	 */
	private void initData() {
		if(NetworkUtil.isNetworkConnected(context)){
			getSaleRecords(1,0);
		}else{
			ToastUtil.toastshort(context, "当前无网络");
		}
	}

	private void initView(View rootView) {
		listView = (XListView) rootView.findViewById(R.id.xl_sale_record);
		adapter = new SaleRecordAdapter(mContext);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// Pull-up loading is switched off, which is why onLoadMore is empty; further pages are
		// requested through onBottom instead.
		listView.setPullLoadEnable(false);
	}

	@Override
	public void onRefresh() {
		listView.setRefreshTime(Constant.dateFormat.format(new Date()));
		if(NetworkUtil.isNetworkConnected(context)){
			getSaleRecords(1,0);
			// Set after the page-1 request so that the next bottom scroll asks for page 2 again,
			// rather than continuing the old count.
			nextPage=2;
		}else{
			ToastUtil.toastshort(context, "当前无网络");
		}
	}

	@Override
	public void onLoadMore() {}

	@Override
	public void onBottom() {
		// Example: with totalPageSize 3, bottom scrolls request page 2 and then page 3, leaving
		// nextPage at 4; the next bottom scroll shows the toast and stops loading.
		if(nextPage<=pagesize){
			getSaleRecords(nextPage,1);
			// Incremented as soon as the request is sent, not when the reply arrives, so a page
			// whose request fails is not asked for again by the next bottom scroll.
			nextPage++;
		}else{
			ToastUtil.toastshort(context, "没有更多数据了!");
			listView.stopLoadMore();
		}
	}
	
	/**
	 * Posts the contact id and pageNo together with the apikey and the stored credentials. A what
	 * of 0 means the page goes to notifyDataSetChanged and the refresh ends; any other value means
	 * addData and the load-more ends. The spinner is shown on every call and dismissed in the
	 * handler.
	 */
	private void getSaleRecords(int pageNo,final int what) {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		rp.put("contactId", mContacts.getId());
		rp.put("pageNo", pageNo);
		dialog.show();
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xkcontacts/getSaleRecordsById", rp,
				new JsonHttpResponseHandler("UTF-8"){

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (statusCode == 200) {
								// An empty error string marks success; any other text is handled
								// in the else branch below.
								if (response.getString("error").equals("")) {
									JSONArray jsonArray = response.getJSONArray("list");
									// An empty page is found by comparing the array's JSON text
									// with "[]"; pagesize is only updated from a non-empty reply.
									if (!"[]".equals(jsonArray.toString())) {
										pagesize = response.getInt("totalPageSize");
										records = new ArrayList<SaleRecord>();
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject mJSONObject = jsonArray.getJSONObject(i);
											SaleRecord saleRecord = new SaleRecord();
											// getString throws JSONException when a key is
											// missing, which abandons the whole page in the catch
											// block before anything reaches the adapter.
											saleRecord.setId(mJSONObject.getString("cid"));
											saleRecord.setAmount(mJSONObject.getString("amount"));
											saleRecord.setContent(mJSONObject.getString("content"));
											saleRecord.setCustomerName(mJSONObject.getString("clientName"));
											saleRecord.setSaleman(mJSONObject.getString("saleman"));
											saleRecord.setCreatedTime(mJSONObject.getString("createdTime"));
											
											// These three fields are optional: a missing
											// productName or productModel becomes an empty string,
											// and a missing saleSum becomes "0".
											saleRecord.setProductName(mJSONObject.optString("productName", ""));
											saleRecord.setProductModel(mJSONObject.optString("productModel", ""));
											saleRecord.setSaleSum(mJSONObject.optString("saleSum", "0"));
											
											Contacts contacts = new Contacts();
											contacts.setId(mJSONObject.getString("contactId"));
											contacts.setAvatar(mJSONObject.getString("avatar"));
											contacts.setName(mJSONObject.getString("name"));
											saleRecord.setContacts(contacts);
											records.add(saleRecord);
										}
										if (what == 0) {
											adapter.notifyDataSetChanged(records);
											listView.stopRefresh();
										} else {
											adapter.addData(records);
											listView.stopLoadMore();
										}
									} else {
										// For an empty page, a refresh hands the adapter an empty
										// list, while a load-more only ends the footer's loading
										// state.
										if (what == 0) {
											adapter.notifyDataSetChanged(new ArrayList<SaleRecord>());
											listView.stopRefresh();
										} else {
											listView.stopLoadMore();
										}
									}
									dialog.dismiss();
								} else {
									String error = response.getString("error");
									// An error text containing E-003 brings an
									// expired-authorization toast and opens LoginActivity; any
									// other error text is shown as it is.
									if (error.contains("E-003")) {
										ToastUtil.toastshort(context, "授权过期，请重新登录");
										switchActivity(LoginActivity.class,
												null);
									} else {
										ToastUtil.toastshort(context, error);
									}
									listView.stopRefresh();
									listView.stopLoadMore();
								}
								dialog.dismiss();
							}
						} catch (JSONException e) {
							// A malformed or incomplete reply ends both loading states so that the
							// list is not left stuck in refresh or load-more.
							dialog.dismiss();
							listView.stopRefresh();
							listView.stopLoadMore();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						throwable.printStackTrace();
						dialog.dismiss();
						listView.stopRefresh();
						listView.stopLoadMore();
						Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// JSON error bodies go through the string overload, with String.valueOf
						// turning a null body into "null", so both kinds of failure share one
						// cleanup and one toast.
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
		});
	}
	
	private void switchActivity(Class<?> clazz, Bundle bundle) {
		Intent i = new Intent(mContext, clazz);
		if (bundle != null) {
			i.putExtras(bundle);
		}
		startActivity(i);
	}
	
}
