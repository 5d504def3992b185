/*
 * Builds a report dashboard of five cards, each filled from its own server endpoint: client
 * status, monthly orders, new customers, visits and attendance. onViewCreated binds the card views
 * and then calls onRefresh. onRefresh fires all five POSTs concurrently with the same stored
 * credentials. Each reply goes through QResponseHandler, which checks the "error" field and hands
 * successful JSON to the card-specific handleJson. It also counts replies in loadedNum, so the
 * swipe indicator stops on the fifth counted reply. Tapping a card opens the matching detail
 * screen; the client-status screen also gets the parsed client data once it has arrived.
 */
package com.branovel.app.report;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.idea.ContainerActivity;
import com.branovel.app.fx.idea.report.ClientStatusFragment;
import com.branovel.app.fx.idea.report.OrderRankFragment;
import com.branovel.app.report.bean.ClientJsonBean;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表 fragment
 * 
 */
public class FragmentReport extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	private Context context;
	private View rootView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private String userId, token, companyId;
	private AsyncHttpClient ahc;

	private ClientJsonBean clientBean;
	/**
	 * Countdown that is reset to 3 on each refresh. loaded() shows how five completions bring it
	 * to the stop.
	 */
	private int loadedNum = 3;

	View clientCard;
	TextView clientSub;
	View clyt1, clyt2;
	/**
	 * Stored in pairs: an even index holds a status with its count, and the next odd index holds
	 * its percentage. Twelve views give room for six list entries.
	 */
	TextView[] clientItems;
	View orderCard;
	TextView orderSub;
	/**
	 * Paired like clientItems: an even index holds a month label and the next odd index holds that
	 * month's order count.
	 */
	TextView[] orderItems;
	View visitCard;
	TextView[] visitItems;
	View rlyt1, rlyt2, rlyt3;
	/**
	 * Twelve views, filled in order with key1, value1 through key6, value6 of the attendance
	 * object.
	 */
	TextView[] reItems;
	View newCard;
	TextView[] newItems;
	View reCard;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Sets up the context, HTTP client and credentials before inflation, because onRefresh
		// later relies on them.
		initData();
		rootView = inflater.inflate(R.layout.fragment_report, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views must be bound before onRefresh, because its handlers write into them.
		initViews();
		swipeRefreshLayout = findView(R.id.swipe_layout);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorScheme(R.color.app_color, R.color.app_color, R.color.app_color, R.color.app_color);
		// Loads data once on creation without a swipe. The handlers' loaded() calls still end the
		// refresh state.
		onRefresh();
	}

	/**
	 * Credentials are read once per view creation, and later swipes reuse these values.
	 */
	private void initData() {
		context = getActivity();
		ahc = new AsyncHttpClient();
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
	}

	private void initViews() {
		// client
		clientCard = findView(R.id.client_card);
		clientSub = findView(R.id.client_sub);
		clyt1 = findView(R.id.cl1);
		clyt2 = findView(R.id.cl2);
		clientItems = bindTextView(R.id.c11, R.id.c110, R.id.c12, R.id.c120,
				R.id.c13, R.id.c130, R.id.c21, R.id.c210, R.id.c22, R.id.c220,
				R.id.c23, R.id.c230);
		clientCard.setOnClickListener(this);

		orderCard = findView(R.id.order_card);
		orderSub = findView(R.id.order_sub);
		orderItems = bindTextView(R.id.o11, R.id.o11, R.id.o12, R.id.o120,
				R.id.o13, R.id.o130);
		orderCard.setOnClickListener(this);

		visitCard = findView(R.id.visit_card);
		visitItems = bindTextView(R.id.v11, R.id.v12, R.id.v21, R.id.v22);
		visitCard.setOnClickListener(this);

		newCard = findView(R.id.new_card);
		newItems = bindTextView(R.id.n11, R.id.n12, R.id.n21, R.id.n22);
		newCard.setOnClickListener(this);

		reCard = findView(R.id.record_card);
		rlyt1 = findView(R.id.rl1);
		rlyt2 = findView(R.id.rl2);
		rlyt2 = findView(R.id.rl2);
		reItems = bindTextView(R.id.r11, R.id.r110, R.id.r12, R.id.r120,
				R.id.r21, R.id.r210, R.id.r22, R.id.r220, R.id.r31, R.id.r310,
				R.id.r32, R.id.r320);
		reCard.setOnClickListener(this);
	}

	/**
	 * Resolves each id, in order, into an array of the same length. The handlers index by array
	 * position, not by id.
	 */
	private TextView[] bindTextView(int... ids) {
		TextView[] items = new TextView[ids.length];
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			items[i] = findView(id);
		}
		return items;
	}

	/**
	 * Writes texts[i] into items[i]. Items beyond texts.length stay unchanged, and callers must
	 * pass no more texts than there are items.
	 */
	private void setTexts(TextView[] items, String... texts) {
		for (int i = 0; i < texts.length; i++) {
			items[i].setText(texts[i]);
		}
	}

	@Override
	public void onRefresh() {
		// Reset before the five requests, so each refresh counts only its own replies.
		loadedNum = 3;
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("token", token);
		rp.put("companyId", companyId);
		// All five requests share one RequestParams instance and run concurrently, so their
		// handlers can finish in any order.
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xksup/getClientTypePercent", rp,
				new QResponseHandler() {

					@Override
					void handleJson(JSONObject response) throws JSONException {
						// Parses the whole response with fastjson into ClientJsonBean, which
						// onClick later passes to the client-status screen. The header uses HTML
						// so the total and valid counts appear in colour.
						clientBean = JSON.parseObject(response.toString(),
								ClientJsonBean.class);
						clientSub
								.setText(Html
										.fromHtml("总客户<font color=\"#26a440\">"
												+ clientBean
														.getClient_all_count()
												+ "</font>/有效<font color=\"#f2b421\">"
												+ clientBean
														.getClient_valid_count()
												+ "</font>"));
						JSONArray mJSONArray = response.getJSONArray("list");
						int size = mJSONArray.length();
						int i;
						// Entry i fills views 2i and 2i+1. For example, four entries fill indices
						// 0–7; the second loop then continues at i=4 and hides pairs 8–9 and
						// 10–11. The entry count comes from the raw "list" array, while the
						// entries themselves come from the parsed bean.
						for (i = 0; i < size; i++) {
							ClientJsonBean.ClientListBean enty = clientBean
									.getList().get(i);
							clientItems[i * 2].setText(String.format("%s %d",
									enty.getClient_status(), enty.getCount()));
							clientItems[i * 2 + 1].setText(enty.getPercent()
									+ "%");
						}
						for (; i * 2 < clientItems.length; i++) {
							clientItems[i * 2].setVisibility(View.INVISIBLE);
							clientItems[i * 2 + 1]
									.setVisibility(View.INVISIBLE);
						}
					}
				});

		ahc.post(context, Constant.SERVER + "/index.php?s=/Xksup/getMonthSalesGroup", rp,
				new QResponseHandler() {
					@Override
					void handleJson(JSONObject response) throws JSONException {
						String total = response.getString("all_count");
						orderSub.setText("" + total);
						JSONArray mJSONArray = response.getJSONArray("list");
						int size = mJSONArray.length();
						int i;
						for (i = 0; i < size; i++) {
							JSONObject object = mJSONArray.getJSONObject(i);
							// The first entry is the current month, and its count goes into the
							// label view itself. Later entries get a month name from
							// DateUtil.parseMonth, with their count in the paired view.
							if (i == 0) {
								orderItems[i * 2]
										.setText(Html.fromHtml(String.format(
												"本月订单  <font color=\"#9fa0a0\">%d笔</font>",
												object.optInt("count", 0))));
							} else {
								String month = DateUtil.parseMonth(object
										.optString("month", ""));
								orderItems[i * 2].setText(String.format(
										"%s订单", month));
								orderItems[i * 2 + 1].setText(object.optInt(
										"count", 0) + "笔");
							}
						}
						// Hides the unused label/count pairs when fewer than three months come
						// back.
						for (; i * 2 < orderItems.length; i++) {
							orderItems[i * 2].setVisibility(View.INVISIBLE);
							orderItems[i * 2 + 1]
									.setVisibility(View.INVISIBLE);
						}
					}
				});

		ahc.post(context, Constant.SERVER + "/index.php?s=/Xksup/getIndexchartNewClient",
				rp, new QResponseHandler() {
					@Override
					void handleJson(JSONObject response) throws JSONException {
						// getJSONObject throws JSONException when "newcustomers" is absent, and
						// the base handler catches it. The new-customer card's views receive
						// "key1:value1", "key2:value2", value3 and key3, in that order. optString
						// yields an empty string for a missing key.
						JSONObject jsonObject = response
								.getJSONObject("newcustomers");
						setTexts(newItems, String.format("%s:%s",
								jsonObject.optString("key1"),
								jsonObject.optString("value1")), String.format(
								"%s:%s", jsonObject.optString("key2"),
								jsonObject.optString("value2")),
								jsonObject.optString("value3"),
								jsonObject.optString("key3"));
					}
				});
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xksup/getIndexchartvisit", rp,
				new QResponseHandler() {
					@Override
					void handleJson(JSONObject response) throws JSONException {
						// Same text layout as the new-customer card, read from the "visit" object.
						JSONObject jsonObject = response
								.getJSONObject("visit");
						setTexts(visitItems, String.format("%s:%s",
								jsonObject.optString("key1"),
								jsonObject.optString("value1")), String.format(
								"%s:%s", jsonObject.optString("key2"),
								jsonObject.optString("value2")),
								jsonObject.optString("value3"),
								jsonObject.optString("key3"));
					}
				});
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xksup/getIndexchartAttendance", rp,
				new QResponseHandler() {
					@Override
					void handleJson(JSONObject response) throws JSONException {
						JSONObject jsonObject = response
								.getJSONObject("attendance");
						// Unlike the other cards, each key and value gets its own view, with no
						// combined "key:value" text.
						setTexts(reItems, jsonObject.optString("key1"),
								jsonObject.optString("value1"),
								jsonObject.optString("key2"),
								jsonObject.optString("value2"),
								jsonObject.optString("key3"),
								jsonObject.optString("value3"),
								jsonObject.optString("key4"),
								jsonObject.optString("value4"),
								jsonObject.optString("key5"),
								jsonObject.optString("value5"),
								jsonObject.optString("key6"),
								jsonObject.optString("value6"));
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.client_card:
			// Opens the detail screen through ContainerActivity. The client bean is attached only
			// after the client request has been parsed, so an earlier tap opens the screen without
			// it.
			Intent intent = ContainerActivity.makeIntent(context,
					ClientStatusFragment.class);
			intent.putExtra("title", "客户状态");
			if (clientBean != null)
				intent.putExtra("status", clientBean);
			context.startActivity(intent);
			break;
		case R.id.order_card:
			Intent intent1 = ContainerActivity.makeIntent(context,
					OrderRankFragment.class);
			intent1.putExtra("title", "订单排名");
			context.startActivity(intent1);
			break;
		case R.id.visit_card:
			switchActivity(ActivityVisitCharts.class, null);
			break;
		case R.id.new_card:
			switchActivity(ActivityNewCustomer.class, null);
			break;
		case R.id.record_card:
			switchActivity(ActivityCheckingWork.class, null);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T findView(int rid) {
		return (T) rootView.findViewById(rid);
	}

	/**
	 * Shared reply handling for the five dashboard requests. Subclasses supply only handleJson,
	 * which runs when "error" is empty.
	 */
	abstract class QResponseHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (statusCode == 200) {
				try {
					if (response.getString("error").equals("")) {
						handleJson(response);
					} else {
						String error = response.getString("error");
						if (error.contains("E-003")) {
							// The isAdded and isFinishing check stops several E-003 replies from
							// acting on a detached fragment or an activity that is already
							// finishing.
							if (isAdded() && !getActivity().isFinishing()) {
								ToastUtil.toastshort(context, "授权过期，请重新登录");
								switchActivity(LoginActivity.class, null);
								getActivity().finish();
							}
						} else if (error.contains("没有权限")) {
							// A permission error replaces the whole scroll view content with a
							// centred grey message, so the cards stay hidden until the view is
							// created again.
							ScrollView scrollView = findView(R.id.scroller);
							scrollView.removeAllViews();
							TextView textView = new TextView(context);
							textView.setText(error);
							textView.setTextSize(16);
							textView.setTextColor(Color.GRAY);
							textView.setGravity(Gravity.CENTER);
							scrollView.addView(textView,
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
						} else
							ToastUtil.toastshort(context, error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Counted after every 200 response, including error replies and parse failures.
				loaded();
			}
		}

		/**
		 * Decrements loadedNum while it is 0 or more, and stops the refresh indicator once it is
		 * below 0. Starting from 3, the first four calls take it to 2, 1, 0 and -1, and the fifth
		 * call stops refreshing.
		 */
		void loaded() {
			if (loadedNum < 0) {
				swipeRefreshLayout.setRefreshing(false);
			} else {
				loadedNum--;
			}
		}

		abstract void handleJson(JSONObject response) throws JSONException;

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// Failures count toward completion too, so a failed request still lets the indicator
			// stop.
			loaded();
			super.onFailure(statusCode, headers, responseString, throwable);
			throwable.printStackTrace();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			// Routes JSON-body failures to the string variant, so each one is counted once.
			onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
		}
	}

	private void switchActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(getActivity(), clazz);
		if (null != bundle)
			intent.putExtras(bundle);
		startActivity(intent);
	}
}
