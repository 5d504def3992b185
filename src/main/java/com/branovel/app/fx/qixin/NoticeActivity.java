/*
 * Shows the user's company notices page by page and clears the locally stored unread notice count
 * on open. Page 1 is loaded on start and on pull-to-refresh, replacing the list; reaching the
 * bottom appends the next page until the server's total page count is reached. nextPage and
 * pagesize carry paging state between these callbacks. Each successful page-1 load that returns
 * notices also calls readMessage to mark them read on the server.
 */
package com.branovel.app.fx.qixin;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.adapter.NoticeAdapter;
import com.branovel.app.domain.Notice;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.branovel.app.view.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends BaseActivity implements XListView.IXListViewListener{
	private XListView listview;
	private TextView tv_title;
	private NoticeAdapter mNoticeAdapter;
	private List<Notice> mList;
	private ProgressDialog dialog;
	private Context context;
	private String userId;
	private String token;
	/**
	 * Total page count from the last non-empty response; it stays 0 until one arrives, so onBottom
	 * only shows the no-more toast before then.
	 */
	private int pagesize;
	private String companyId;
	/**
	 * Next page to request at the bottom; reset to 2 on refresh because page 1 has just been
	 * reloaded.
	 */
	private int nextPage = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		context = this;
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		initView();
		initData();
		Preferences.getInstance(context).setIntKey("notice_count",0);//清零通知的数量
	}

	private void initView() {
		listview = (XListView) findView(R.id.listview);
		mNoticeAdapter = new NoticeAdapter(context);
		listview.setAdapter(mNoticeAdapter);
		listview.setXListViewListener(this);
		// Pull-up loading is off; further pages are fetched through onBottom instead.
		listview.setPullLoadEnable(false);
		tv_title = (TextView) findView(R.id.tv_title);
		tv_title.setText("通知");
	}

	private void initData() {
		if (NetworkUtil.isNetworkConnected(context)) {
			getNotice(1, 0);
		}else{
			ToastUtil.toastshort(context, "当前无网络");
		}
	}

	@Override
	public void onRefresh() {
		listview.setRefreshTime(Constant.dateFormat.format(new Date()));
		if (NetworkUtil.isNetworkConnected(context)) {
			getNotice(1,0);
			nextPage = 2;
		} else {
			ToastUtil.toastshort(context, "当前无网络");
		}
	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onBottom() {
		// nextPage advances as soon as the request is sent, not when it succeeds. With pagesize 3,
		// pages 2 and 3 are requested, then the no-more toast appears.
		if (nextPage <= pagesize) {
			getNotice(nextPage, 1);
			nextPage++;
		} else {
			ToastUtil.toastshort(context, "没有更多数据了!");
			listview.stopLoadMore();
		}
	}
	
	/**
	 * 获取通知
	 * @param pageNo
	 * @param what
	 */
	private void getNotice(int pageNo,final int what) {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		rp.put("pageNo", pageNo);
		
		dialog.show();
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkqixin/getNotice", rp,
				new JsonHttpResponseHandler("UTF-8") {
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (statusCode == 200) {
								if (response.getString("error").equals("")) {
									JSONArray jsonArray = response.getJSONArray("list");
									if (!"[]".equals(jsonArray.toString())) {
										// totalPageSize is read only from non-empty responses.
										pagesize = response.getInt("totalPageSize");
										mList = new ArrayList<Notice>();
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject mJSONObject = jsonArray.getJSONObject(i);
											Notice notice = new Notice();
											notice.setId(mJSONObject.getString("cid"));
											notice.setContent(mJSONObject.getString("content"));
											// The server sends status as a string, which is parsed
											// to an int.
											notice.setStatus(Integer.parseInt(mJSONObject.getString("status")));
											notice.setCreatedTime(mJSONObject.getString("createdTime"));
											mList.add(notice);
										}

										if (what == 0) {
											mNoticeAdapter.notifyDataSetChanged(mList);
											listview.stopRefresh();
											// Notices are marked read only after a page-1 load
											// that returned items.
											readMessage();
										} else {
											mNoticeAdapter.addData(mList);
											listview.stopLoadMore();
										}
									} else if (what == 0) {
										mNoticeAdapter.notifyDataSetChanged(new ArrayList<Notice>());
										listview.stopRefresh();
									} else {
										listview.stopLoadMore();
									}
									dialog.dismiss();
								} else {
									String error = response.getString("error");
									// "E-003" means the authorization has expired, and the user is
									// redirected to login.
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
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						throwable.printStackTrace();
						dialog.dismiss();
						Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// A JSON error body is stringified and handled by the plain failure
						// overload.
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}
	
	/**
	 * 设置成已读
	 */
	private void readMessage(){
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		rp.put("type", 0);
		ahc.post(context,Constant.SERVER + "/index.php?s=/Xkqixin/readMessage", rp, new JsonHttpResponseHandler("UTF-8") {
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						if (statusCode == 200) {
							try {
								if(!response.getString("error").equals("")){
									String error = response.getString("error");
									if (error.contains("E-003")) {
										ToastUtil.toastshort(context, "授权过期，请重新登录");
										switchActivity(LoginActivity.class, null);
									}else
										ToastUtil.toastshort(context, error);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						throwable.printStackTrace();
						// No dialog is dismissed here because readMessage never shows one.
						Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}
	
}
