/*
 * Shows the visit records of one contact as a paged XListView in a QFragment subclass. setContact
 * supplies the contact and also stores it in the arguments so that onCreate can restore it;
 * credentials come from Preferences. onCreateView sends the page-1 request, pull-to-refresh sends
 * page 1 again, and reaching the bottom requests the next page while pagesize allows. getVisit
 * builds every request, and its handler turns each list entry into a Visit holding a Contacts,
 * passing the page to notifyDataSetChanged for what 0 or to addData otherwise.
 */
package com.branovel.app.fx.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.adapter.VisitRecordAdapter;
import com.branovel.app.domain.Contacts;
import com.branovel.app.domain.Visit;
import com.branovel.app.domain.VisitRecord;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.idea.QFragment;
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

public class FragmentVisitRecord extends QFragment implements XListView.IXListViewListener {

	/**
	 * Page that onBottom requests next. It is 2 because initData and onRefresh load page 1, and
	 * onRefresh sets it back to 2.
	 */
	private int nextPage = 2;//数据加载的页数
	/**
	 * Taken from totalPageSize of the last non-empty reply. It is 0 until one arrives, so a bottom
	 * scroll before then only shows the no-more-data toast.
	 */
	private int pagesize;// 数据的总页数
	private Context context;
	private String userId;
	private String token;
	private String companyId;
	
	private XListView lv_visit;
	private VisitRecordAdapter adapter;
	private List<VisitRecord> records;
	private List<Visit> mList;
	private Contacts mContact;
	private Context mContext;
	private AsyncHttpClient ahc;
	private ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to the "contact" argument when the field is empty, as after the system
		// recreates the fragment. Without arguments mContact stays null, and initData then sends
		// no request.
		if (mContact == null && getArguments() != null) {
			mContact = (Contacts) getArguments().getSerializable("contact");
		}
		this.context = mContext = getActivity();
		this.dialog = new ProgressDialog(mContext);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		userId = Preferences.getInstance(mContext).getStringKey("userid");
		token = Preferences.getInstance(mContext).getStringKey("token");
		companyId = Preferences.getInstance(mContext).getStringKey("companyid");
		ahc = new AsyncHttpClient();
	}
	
	/**
	 * Stores the contact in the field and under the "contact" key that onCreate reads, so it
	 * survives re-creation through the default constructor.
	 */
	public void setContact(Contacts contacts){
		this.mContact = contacts;
		Bundle args = new Bundle();
		args.putSerializable("contact", contacts);
		setArguments(args);
	}
	
	@Override
	protected int generateLayoutId() {
		return R.layout.fragment_visit_record;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view comes from the superclass's onCreateView; initData sends the request
		// before initView builds the list and adapter.
		View rootView =  super.onCreateView(inflater, container, savedInstanceState); 
		initData();
		initView(rootView);
		return rootView;
	}
	
	private void initData() {
		if (NetworkUtil.isNetworkConnected(context)) {
			// No request is sent without a contact, since getVisit reads mContact's id.
			if(mContact != null){
				getVisit(1,0);
			}
		} else {
			ToastUtil.toastshort(context, "当前无网络");
		}
	}

	private void initView(View rootView) {
		lv_visit = (XListView) rootView.findViewById(R.id.xl_visit_record);
		adapter = new VisitRecordAdapter(mContext);
		lv_visit.setAdapter(adapter);
		lv_visit.setXListViewListener(this);
		lv_visit.setPullLoadEnable(false);
		
		// The title view is made visible only when the host activity's intent carries a "title"
		// extra.
		if(this.getActivity().getIntent().hasExtra("title")){
			findView(R.id.tv_title).setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public void onRefresh() {
		lv_visit.setRefreshTime(Constant.dateFormat.format(new Date()));
		if (NetworkUtil.isNetworkConnected(context)) {
			getVisit(1,0);
			// Set back to 2 so that paging after a refresh continues from page 2.
			nextPage=2;
		} else {
			ToastUtil.toastshort(context, "当前无网络");
		}
	}

	@Override
	public void onLoadMore() {}

	@Override
	public void onBottom() {
		// Example: with totalPageSize 2, the first bottom scroll requests page 2 and raises
		// nextPage to 3; the next one shows the toast and stops loading.
		if (nextPage <= pagesize) {
			getVisit(nextPage,1);
			nextPage++;
		} else {
			ToastUtil.toastshort(context, "没有更多数据了!");
			lv_visit.stopLoadMore();
		}
	}
	
	private void switchActivity(Class<?> clazz, Bundle bundle) {
		Intent i = new Intent(mContext, clazz);
		if (bundle != null) {
			i.putExtras(bundle);
		}
		startActivity(i);
	}
	
	/**
	 * Posts pageNo and the contact id with the apikey and the stored credentials. what 0 sends the
	 * page to notifyDataSetChanged and ends the refresh; any other value sends it to addData and
	 * ends the load-more. The spinner shown here is dismissed after a parsed reply, in the catch
	 * block or in onFailure.
	 */
	private void getVisit(int pageNo,final int what) {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		rp.put("pageNo", pageNo);
		rp.put("contactId", mContact.getId());
		dialog.show();
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xkcontacts/getAllClientsVisitById", rp,
				new JsonHttpResponseHandler("UTF-8"){

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (statusCode == 200) {
								if (response.getString("error").equals("")) {
									JSONArray jsonArray = response
											.getJSONArray("list");
									// An empty page is recognised by its JSON text "[]", and such
									// a reply leaves pagesize as it was.
									if (!"[]".equals(jsonArray.toString())) {
										pagesize = response.getInt("totalPageSize");
										mList = new ArrayList<Visit>();
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject mJSONObject = jsonArray.getJSONObject(i);
											Visit been = new Visit();
											// Every field read with getString is required; a
											// single missing key throws and abandons the whole
											// page through the catch block.
											been.setId(mJSONObject.getString("cid"));
											been.setContent(mJSONObject.getString("content"));
											been.setLocation(mJSONObject.getString("location"));
											been.setCreatedTime(mJSONObject.getString("createdTime"));
											been.setUploadImages(mJSONObject.getString("uploadImages"));
											
											Contacts contacts = new Contacts();
											contacts.setId(mJSONObject.getString("contactId"));
											contacts.setName(mJSONObject.getString("name"));
											contacts.setAvatar(mJSONObject.getString("avatar"));
											been.setContacts(contacts);
											mList.add(been);
										}
										if (what == 0) {
											adapter.notifyDataSetChanged(mList);
											lv_visit.stopRefresh();
										} else {
											adapter.addData(mList);
											lv_visit.stopLoadMore();
										}
									} else {
										// On an empty page, a refresh clears the adapter with an
										// empty list, while a load-more only ends the footer's
										// loading state.
										if (what == 0) {
											adapter.notifyDataSetChanged(new ArrayList<Visit>());
											lv_visit.stopRefresh();
										} else {
											lv_visit.stopLoadMore();
										}
									}
								} else {
									String error = response.getString("error");
									// An error text containing E-003 brings an
									// expired-authorization toast and opens LoginActivity; other
									// error texts are shown as they are.
									if (error.contains("E-003")) {
										ToastUtil.toastshort(mContext, "授权过期，请重新登录");
										switchActivity(LoginActivity.class, null);
									} else {
										ToastUtil.toastshort(mContext, error);
									}
									lv_visit.stopRefresh();
									lv_visit.stopLoadMore();
								}
								// One dismiss covers both the success branch and the error-text
								// branch.
								dialog.dismiss();
							}
						} catch (JSONException e) {
							dialog.dismiss();
							lv_visit.stopRefresh();
							lv_visit.stopLoadMore();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						throwable.printStackTrace();
						dialog.dismiss();
						lv_visit.stopRefresh();
						lv_visit.stopLoadMore();
						Toast.makeText(mContext, "请检查网络!", Toast.LENGTH_LONG).show();
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// Routes JSON error bodies into the string overload; String.valueOf gives
						// "null" for a missing body, so both failures share the same cleanup.
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
		});
	}

}
