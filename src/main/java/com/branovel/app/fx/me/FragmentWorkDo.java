/*
 * Lists the current user's pending approvals, requested with status 1, page by page from the
 * server, with pull-to-refresh and loading at the bottom of the list. onCreateView reads userid,
 * token and companyid from Preferences and builds the progress dialog, HTTP client and list.
 * onResume and onRefresh request page 1 with what=0, which replaces the adapter's data. onBottom
 * requests nextPage with what=1, which appends, while nextPage stays within the page count from
 * the last non-empty response. The response handler turns each JSON entry into an Approval with
 * its applicant, category and replies, and error E-003 sends the user to the login screen.
 */
package com.branovel.app.fx.me;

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
import com.branovel.app.adapter.ApprovalWaitingAdapter;
import com.branovel.app.domain.Approval;
import com.branovel.app.domain.ApprovalReply;
import com.branovel.app.domain.Approvalcategory;
import com.branovel.app.domain.User;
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

/**
 * 待办
 *
 */

public class FragmentWorkDo extends Fragment implements View.OnClickListener,
		XListView.IXListViewListener {
	private XListView lv_approve;
	private ApprovalWaitingAdapter mApprovalAdapter;
	private List<Approval> mApprovalList;
	private ProgressDialog dialog;
	private String userId, token, companyId; // 用户id，密令，企业id
	private AsyncHttpClient ahc;
	/**
	 * Starts at 2 because page 1 is always loaded by initData or onRefresh; onRefresh sets it back
	 * to 2.
	 */
	private int nextPage = 2; // 默认加载第二页
	/**
	 * Total page count from totalPageSize, 0 until a non-empty response arrives. Until then
	 * onBottom finds 2 > 0 and reports no more data.
	 */
	private int pagesize;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_work_do, container,false);
		context = getActivity();
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		ahc = new AsyncHttpClient();
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from another screen reloads page 1 and replaces the
		// list.
		initData();
	}

	private void initView(View view) {
		lv_approve = (XListView) view.findViewById(R.id.lv_approve);
		mApprovalAdapter = new ApprovalWaitingAdapter(context);
		lv_approve.setAdapter(mApprovalAdapter);
		lv_approve.setXListViewListener(this);
		// The footer load-more is off; further pages are fetched from onBottom, and onLoadMore is
		// empty.
		lv_approve.setPullLoadEnable(false);
	}

	private void initData() {
		if (NetworkUtil.isNetworkConnected(context))
			getMyApproval(1, 0);
		else
			ToastUtil.toastshort(context, "当前无网络");
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onRefresh() { // 下拉刷新
		// The refresh time is stamped before the network check, so it changes even when offline.
		lv_approve.setRefreshTime(Constant.dateFormat.format(new Date()));
		if (NetworkUtil.isNetworkConnected(context)) {
			getMyApproval(1, 0);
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
		// With pagesize 3, successive calls fetch page 2, then page 3, and then find 4 > 3 and
		// stop. nextPage advances as soon as the request is sent, before any response.
		if (nextPage <= pagesize) {
			getMyApproval(nextPage, 1); // 为1时，在listview最后追加item
			nextPage++;
		} else {
			ToastUtil.toastshort(context, "没有更多数据了!");
			lv_approve.stopLoadMore();
		}
	}

	/** 请求我的待办数据 */
	private void getMyApproval(int pageNo, final int what) {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("companyId", companyId);
		rp.put("token", token);
		rp.put("pageNo", pageNo);
		rp.put("status", 1); // 1:待办
		// Shown for every request; the callbacks below dismiss it.
		dialog.show();
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xkme/getMyWaitingApproval", rp,
				new JsonHttpResponseHandler("UTF-8") {
					@Override
					public void onSuccess(int statusCode,
							Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (statusCode == 200) {
								// Success is signalled by an empty "error" string; any other value
								// is the message shown or matched below.
								if (response.getString("error").equals("")) {// 请求成功
									JSONArray jsonArray = response
											.getJSONArray("list");
									// An empty page is detected by comparing the array's text form
									// with "[]".
									if (!"[]".equals(jsonArray.toString())) {
										// Only non-empty responses update the page count.
										pagesize = response
												.getInt("totalPageSize");
										// A fresh list per response, so the adapter gets only this
										// page's items to replace or append.
										mApprovalList = new ArrayList<Approval>();
										for (int i = 0; i < jsonArray.length(); i++) {
											// Each getString or getJSONArray throws JSONException
											// when a key is missing. The catch below then abandons
											// the whole page and leaves the adapter unchanged.
											JSONObject mJSONObject = jsonArray
													.getJSONObject(i);
											Approval mApproval = new Approval();
											// 获取审批列表数据
											mApproval.setId(mJSONObject
													.getString("cid"));
											mApproval
													.setContent(mJSONObject
															.getString("content"));
											// The status arrives as a string and goes through
											// Integer.parseInt, so it must hold a decimal integer.
											mApproval
													.setStatus(Integer
															.parseInt(mJSONObject
																	.getString("status")));
											mApproval
													.setExaminerId(mJSONObject
															.getString("examinerId"));
											mApproval
													.setExaminer(mJSONObject
															.getString("examiner"));
											mApproval.setCcList(mJSONObject
													.getString("ccList"));
											mApproval
													.setUploadImages(mJSONObject
															.getString("uploadImages"));
											mApproval
													.setUploadVoice(mJSONObject
															.getString("uploadVoice"));
											mApproval.setLocation(mJSONObject
													.getString("location"));
											mApproval
													.setContactsList(mJSONObject
															.getString("contactsList"));
											mApproval.setClientList(mJSONObject
													.getString("clientList"));
											mApproval
													.setVoiceTime(mJSONObject
															.getString("voiceTime"));
											mApproval
													.setCreatedTime(mJSONObject
															.getString("createdTime"));
											// 获取申请用户的头像和姓名
											User user = new User();
											user.setAvatar(mJSONObject
													.getString("avatar"));
											user.setNick(mJSONObject
													.getString("name"));
											mApproval.setUser(user);

											// 获取审批类型
											Approvalcategory approvalcategory = new Approvalcategory();
											approvalcategory
													.setName(mJSONObject
															.getString("categoryName"));
											mApproval
													.setApprovalcategory(approvalcategory);

											// 获取审批回复数据
											JSONArray ja = mJSONObject
													.getJSONArray("replylist");
											// The reply list is set only when the server sends at
											// least one reply; otherwise the Approval keeps its
											// own default.
											if (!"[]".equals(ja.toString())) {
												List<ApprovalReply> mApprovalReplyList;
												ApprovalReply mApprovalReply;
												mApprovalReplyList = new ArrayList<ApprovalReply>();
												for (int j = 0; j < ja
														.length(); j++) {
													mApprovalReply = new ApprovalReply();
													JSONObject jb = ja
															.getJSONObject(j);
													mApprovalReply.setId(jb
															.getString("cid"));
													mApprovalReply
															.setContent(jb
																	.getString("content"));
													mApprovalReply.setName(jb
															.getString("name"));
													mApprovalReply
															.setCreatedTime(jb
																	.getString("createdTime"));
													mApprovalReplyList
															.add(mApprovalReply);
												}
												mApproval
														.setmApprovalReplyList(mApprovalReplyList);
											}
											mApprovalList.add(mApproval);
										}
										// what is 0 for page 1 (refresh or resume) and 1 for
										// bottom loads.
										if (what == 0) { // 下拉刷新
											mApprovalAdapter
													.notifyDataSetChanged(mApprovalList);
											lv_approve.stopRefresh(); // 下拉刷新结束
										} else { // 上拉加载更多
											mApprovalAdapter
													.addData(mApprovalList);
											lv_approve.stopLoadMore();
										}
									} else if (what == 0) { // 下拉刷新，没有数据
										mApprovalAdapter
												.notifyDataSetChanged(new ArrayList<Approval>());
										lv_approve.stopRefresh();
									} else { // 上拉加载更多，没有更多数据
										lv_approve.stopLoadMore();
									}
									dialog.dismiss();
								} else { // 请求失败
									String error = response.getString("error");
									// Matched as a substring, so any message containing E-003
									// shows the expiry toast and opens the login screen.
									if (error.contains("E-003")) {
										ToastUtil.toastshort(context,
												"授权过期，请重新登录");
										switchActivity(LoginActivity.class, null);
									} else {
										ToastUtil.toastshort(context, error);
									}
								}
								// Also reached after an error response, where the inner dismiss is
								// skipped.
								dialog.dismiss();
							}
						} catch (JSONException e) {
							dialog.dismiss();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers,
							String responseString,
							Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						// Transport or parse failures are logged and reported with a generic
						// network toast.
						throwable.printStackTrace();
						dialog.dismiss();
						Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG)
								.show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// Routes JSON error bodies to the string overload; String.valueOf turns a
						// null body into "null".
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}

	/**
	 * Uses the context captured in onCreateView; a null bundle adds no extras.
	 */
	private void switchActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(context, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
}
