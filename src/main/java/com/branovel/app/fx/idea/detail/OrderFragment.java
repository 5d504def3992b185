/*
 * Shows a colleague's sales ranking one calendar month at a time. The colleague comes from the
 * activity's intent and the login values from Preferences; a start and end date are built for the
 * selected month and posted to the sales-rank endpoint, and the reply fills a summary line and a
 * list. The arrow images move the month back or forward, rewrite both date labels and reload. The
 * selected year and month live in static fields, so every instance shares them, and onCreate
 * resets them to the current month.
 */
package com.branovel.app.fx.idea.detail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.domain.User;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.idea.QFragment;
import com.branovel.app.fx.work.QAdapter;
import com.branovel.app.utils.CalendarUtils;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends QFragment {

	Context context;

	private User colleague;//当前查看同事信息

	private TextView left_date_tv, right_date_tv;
	/**
	 * Static, so shared across instances. mThisMonth keeps the month at creation and is compared
	 * with the selected month to decide whether the range ends today.
	 */
	private static int mYearCurrent, mMonthCurrent, mThisMonth;
	private String startTime;//开始日期
	private String endTime;   //结束日期
	private String today;    //今天日期

	final Calendar mCalendar = Calendar.getInstance(Locale.CHINA);

	@Override
	protected int generateLayoutId() {
		return R.layout.fragment_order;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActivity().getIntent().hasExtra("user")) {
			colleague = (User) getActivity().getIntent().getSerializableExtra("user");
		}
		context = getActivity();
		ahc = new AsyncHttpClient();
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		mYearCurrent = mCalendar.get(Calendar.YEAR);
		mMonthCurrent = mCalendar.get(Calendar.MONTH) + 1;
		mThisMonth = mMonthCurrent;
		// Same yyyy-MM-dd shape as the labels built with parseNum, so it can stand in as an end
		// date.
		today = new SimpleDateFormat("yyyy-MM-dd").format(mCalendar.getTime());
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		left_date_tv = (TextView) findView(R.id.left_date_tv);
		right_date_tv = (TextView) findView(R.id.right_date_tv);
		startTime = mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + "01";
		left_date_tv.setText(startTime);
		// Right after onCreate both months match and the range ends today; the other branch runs
		// when the view is rebuilt after the arrows moved the month without onCreate running
		// again.
		if (mThisMonth == mMonthCurrent) {
			right_date_tv.setText(today);
			endTime = today;
		} else {
			endTime = mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			right_date_tv.setText(endTime);
		}

		subView = (TextView) findView(R.id.tv_sub);
		listView = (ListView) findView(R.id.listview);
		// The item layout itself is added as a header row above the data rows.
		listView.addHeaderView(View.inflate(mActivity, R.layout.orderes_detail_list_item, null));
		listView.setAdapter(adapter = new QAdapter<JSONObject>() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return CollegueOrdersListItemView.getView(convertView, parent, mData.get(position));
			}

		});

		bindListeners(R.id.left_date_img, R.id.right_date_img);
		loadData();
	}

	private String parseNum(int num) {
		// Pads months below ten: 3 gives "03", 11 gives "11".
		return num < 10 ? "0" + num : num + "";
	}

	private ListView listView;

	private QAdapter<JSONObject> adapter;
	AsyncHttpClient ahc;
	String userId;
	String token;
	String companyId;

	private TextView subView;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.left_date_img:
				// January steps back to December of the previous year.
				if (mMonthCurrent == 1) {
					mYearCurrent -= 1;
					mMonthCurrent = 12;
				} else {
					mMonthCurrent -= 1;
				}
				left_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + "01");
				// mThisMonth holds no year, so the year must match too for the range to end today.
				if (mThisMonth == mMonthCurrent && mYearCurrent == mCalendar.get(Calendar.YEAR)) {
					right_date_tv.setText(today);
				} else {
					right_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent));
				}
				// When offline the labels have already moved, but startTime, endTime and the list
				// keep the previous month.
				if (NetworkUtil.isNetworkConnected(context)) {
					startTime = left_date_tv.getText().toString();
					if (mThisMonth == mMonthCurrent && mYearCurrent == mCalendar.get(Calendar.YEAR)) {
						endTime = today;
					} else {
						endTime = right_date_tv.getText().toString();
					}
					loadData();
				} else {
					ToastUtil.toastshort(context, "当前无网络");
				}
				break;
			case R.id.right_date_img:
				// December steps forward to January of the next year.
				if (mMonthCurrent == 12) {
					mMonthCurrent = 1;
					mYearCurrent += 1;
				} else {
					mMonthCurrent += 1;
				}

				// Say the current month is 5 of year Y. Going from month 12 of Y-1 to month 1 of Y
				// passes this test. Going from 5 to 6 of Y-1 fails it but passes the next one,
				// because the year is earlier. Going from 5 to 6 of Y fails both and falls back to
				// the current year and month, leaving the labels as they were.
				if (mYearCurrent <= mCalendar.get(Calendar.YEAR) && mMonthCurrent <= mCalendar.get(Calendar.MONTH) + 1) {
					left_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + "01");
					if (mThisMonth == mMonthCurrent && mYearCurrent == mCalendar.get(Calendar.YEAR)) {
						right_date_tv.setText(today);
					} else {
						right_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent));
					}
				} else {
					if (mYearCurrent < mCalendar.get(Calendar.YEAR) && mMonthCurrent >= mCalendar.get(Calendar.MONTH) + 1) {
						left_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + "01");
						right_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent));
					} else {
						mYearCurrent = mCalendar.get(Calendar.YEAR);
						mMonthCurrent = mCalendar.get(Calendar.MONTH) + 1;
					}
				}
				if (NetworkUtil.isNetworkConnected(context)) {
					startTime = left_date_tv.getText().toString();
					if (mThisMonth == mMonthCurrent && mYearCurrent == mCalendar.get(Calendar.YEAR)) {
						endTime = today;
					} else {
						endTime = right_date_tv.getText().toString();
					}
					loadData();
				} else {
					ToastUtil.toastshort(context, "当前无网络");
				}
				break;
		}
	}

	/**
	 * Shows a spinner and posts the login values, the colleague id and the startTime to endTime
	 * range. On a reply with status 200 and an empty error string, it writes the sale count and
	 * rank into subView and hands the list entries to the adapter.
	 */
	protected void loadData() {
		final Context context = getActivity();
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("token", token);
		rp.put("companyId", companyId);
		rp.put("colleagueId", colleague.getId());
		rp.put("beginTime", startTime);
		rp.put("endTime", endTime);

		ahc.post(
				context,
				Constant.SERVER + "/index.php?s=/Xksup/getSalesRank",
				rp,
				new JsonHttpResponseHandler("UTF-8") {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (statusCode == 200) {
								// An error containing E-003 sends the user to LoginActivity and
								// closes the screen; any other error text is shown as a toast.
								if (response.getString("error").equals("")) {

									// optInt falls back to 0 when sale_count or ranking is absent.
									subView.setText(Html.fromHtml(String.format("签单共<font color=\"#26a440\">%s</font>次   排名第<font color=\"#26a440\">%s</font>名", response.optInt("sale_count", 0), response.optInt("ranking", 0))));

									// getJSONArray throws if list is missing, landing in the catch
									// below, which closes the dialog and asks for a retry.
									JSONArray mJSONArray = response.getJSONArray("list");
									List<JSONObject> list = new ArrayList<JSONObject>();
									if (mJSONArray != null) {
										int size = mJSONArray.length();
										if (size > 0) {
											for (int i = 0; i < size; i++) {
												list.add(mJSONArray.getJSONObject(i));
											}
										}
									}
									adapter.setData(list);
								} else {

									String error = response.getString("error");
									if (error.contains("E-003")) {
										ToastUtil.toastshort(context, "授权过期，请重新登录");
										context.startActivity(new Intent(context,
												LoginActivity.class));
										finish();
									} else {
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
						super.onFailure(statusCode, headers, responseString,
								throwable);
						throwable.printStackTrace();
						dialog.dismiss();
						Toast.makeText(context, "请检查网络!",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// Routes the JSON-error variant to the string variant; a null
						// errorResponse becomes the text "null".
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}
				});
	}
}
