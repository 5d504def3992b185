/*
 * Shows a new-customer report for a date range, as a chart in a WebView and as a name/count table
 * in a ListView. A local HTML page is loaded first, and its onPageFinished callback makes the
 * first request; later requests come from the month arrows or the date-range popup. All three
 * paths write the shared fields startTime, endTime and mouth, and getData then reads them into the
 * POST. On success, getData sends the chart points to the page's JavaScript refreshView function
 * and the table rows to ChartTb2Adapter; two buttons switch which of the two views is visible.
 */
package com.branovel.app.report;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.util.DensityUtil;
import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;
import com.branovel.app.adapter.ChartTb2Adapter;
import com.branovel.app.domain.Chartvale;
import com.branovel.app.utils.CalendarUtils;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNewCustomer extends BaseActivity implements
		OnClickListener {
	private Context context;
	private ProgressDialog dialog;
	private ImageView id_left_img, id_right_img;
	private LinearLayout id_left_line;
	private WebView webview;
	private TextView t_title, see_button_1, see_button_2;
	private LinearLayout barWebLL, tableTotal;
	private ListView mListView;
	private ListView mListViewAll1;
	private LinearLayout display_all_1_ll, display_all_2_ll;
	/**
	 * Table rows parsed from the last successful response; replaced by a new list on every success
	 * before being handed to the adapter.
	 */
	private List<Chartvale> cvList;
	private ChartTb2Adapter mChartTb2Adapter;
	/**
	 * x轴，y轴数组
	 */
	private List<String> xlist, ylist;
	private List<Object> dataChart = new ArrayList<Object>();
	private List<Object> dataChartAll = new ArrayList<Object>();

	private String userId;
	private String token;
	/**
	 * 日历相关
	 */
	private PopupWindow popupWindow;
	private EditText edit_begin, edit_end;
	/**
	 * Range bounds sent as startTime/endTime; written by the month arrows and by DateSetListener,
	 * and sent only when both are non-empty.
	 */
	private String startTime;
	private String endTime;
	private String companyId;
	/**
	 * Month number (1 to 12) sent as the "mouth" parameter; it stays 0, and is omitted, until an
	 * arrow is used, after which it is also sent with popup-range requests.
	 */
	private int mouth;
	/**
	 * 组件定义
	 */
	private LinearLayout ll_date, ll_left_arrow, ll_right_arrow;
	private TextView left_date_tv, right_date_tv;
	private Calendar mCalendar;
	/**
	 * Static month cursor, with the month 1-based; initCalendarView resets both values to today on
	 * every creation of the activity.
	 */
	private static int mYearCurrent;
	private static int mMonthCurrent;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_customer);
		setConfigCallback((WindowManager) this.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE));
		context = this;
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		initView();
		// wvSettings runs first, so the three settings calls below override its values; for
		// example, zoom ends up disabled even though wvSettings enables it.
		this.wvSettings(webview);
		WebSettings settings = webview.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);// 设置可自适应屏幕，用户缩放满足webview要求的缩放比例
		settings.setSupportZoom(false);// 设置是否支持缩放
		// The page loads asynchronously; when it finishes, MyWebViewClient.onPageFinished issues
		// the first getData call, so refreshView exists in the page before any data is pushed to
		// it.
		webview.loadUrl("file:///android_asset/CheckingWork.html");
		mChartTb2Adapter = new ChartTb2Adapter(context);
		mListView.setAdapter(mChartTb2Adapter);
		// The progress dialog is built here and used by getData; getData first runs from the
		// page-finished callback, which cannot run on the main thread before onCreate returns.
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	private void initView() {
		id_left_line = (LinearLayout) findViewById(R.id.id_left_line);
		id_left_img = (ImageView) findViewById(R.id.id_left_img);
		id_right_img = (ImageView) findViewById(R.id.id_right_img);
		id_left_img.setVisibility(View.VISIBLE);
		t_title = (TextView) findViewById(R.id.t_title);
		t_title.setText("新增客户");
		// The WebView is created in code with the application context and placed in bar_web_ll
		// after that container's existing children are removed.
		webview = new WebView(getApplicationContext());
		LayoutParams linearParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		webview.setLayoutParams(linearParams);
		barWebLL = (LinearLayout) findViewById(R.id.bar_web_ll);
		barWebLL.removeAllViews();
		barWebLL.addView(webview);
		tableTotal = (LinearLayout) findViewById(R.id.table_total_ll);
		see_button_1 = (TextView) this.findView(R.id.see_button_1);
		see_button_2 = (TextView) this.findView(R.id.see_button_2);
		mListView = (ListView) this.findView(R.id.baifang_lv);
		id_left_line.setOnClickListener(this);
		see_button_1.setOnClickListener(this);
		see_button_2.setOnClickListener(this);
		// 日历上的点击事件
		initCalendarView();
	}

	private void initCalendarView() {

		ll_date = (LinearLayout) findView(R.id.ll_date);
		ll_date.setOnClickListener(this);
		left_date_tv = (TextView) findView(R.id.left_date_tv);
		right_date_tv = (TextView) findView(R.id.right_date_tv);
		ll_left_arrow = (LinearLayout) findView(R.id.ll_left_arrow);
		ll_right_arrow = (LinearLayout) findView(R.id.ll_right_arrow);
		ll_left_arrow.setOnClickListener(this);
		ll_right_arrow.setOnClickListener(this);
		mCalendar = Calendar.getInstance(Locale.CHINA);
		mYearCurrent = mCalendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to get the 1-based month used everywhere in
		// this class.
		mMonthCurrent = mCalendar.get(Calendar.MONTH) + 1;
		// The left label shows day 1 and the right label shows the last day of the current month,
		// taken from getActualMaximum (for example, 28 to 31).
		left_date_tv.setText(new StringBuilder().append(mYearCurrent)
				.append("-").append(parseNum(mMonthCurrent)).append("-")
				.append("1"));
		right_date_tv
				.setText(new StringBuilder().append(mYearCurrent).append("-")
						.append(parseNum(mMonthCurrent)).append("-")
						.append(mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	void wvSettings(WebView webView) {
		webView.setHorizontalScrollbarOverlay(false);
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true); // 允许访问文件
		CookieManager.getInstance().setAcceptCookie(true);

		webView.getSettings().setNeedInitialFocus(false);
		// Exposes this activity to page scripts under the name SurveyUtil.
		webView.addJavascriptInterface(this, "SurveyUtil");
		webView.setWebViewClient(new MyWebViewClient());
		webView.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		webView.requestFocus();

		WebSettings settings = webView.getSettings();
		settings.setPluginState(PluginState.ON);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true);
		initSize(settings);
	}

	@SuppressLint("NewApi")
	private void initSize(WebSettings settings) {
		// 设置支持缩放

		settings.setBuiltInZoomControls(true);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenDensity = metrics.densityDpi;
		ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
		// Maps screen density to a default zoom: low to CLOSE, medium to MEDIUM, high to FAR. Any
		// other density, such as xhdpi, keeps the initial MEDIUM.
		switch (screenDensity) {
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = ZoomDensity.FAR;
			break;
		}
		settings.setDefaultZoom(zoomDensity);
	}

	@Override
	protected void onDestroy() {
		setConfigCallback(null);
		super.onDestroy();
		// The WebView is cleared and destroyed after the base teardown, because it was built in
		// code rather than from the layout.
		webview.removeAllViews();
		webview.destroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_left_arrow:
			// Steps back one month, wrapping from month 1 to month 12 of the previous year; the
			// range becomes day 1 to the last day that CalendarUtils gives for that month.
			if (mMonthCurrent == 1) {
				mYearCurrent--;
				mMonthCurrent = 12;
			} else {
				mMonthCurrent--;
			}
			left_date_tv.setText(new StringBuilder().append(mYearCurrent)
					.append("-").append(parseNum(mMonthCurrent)).append("-")
					.append("1"));
			right_date_tv
					.setText(new StringBuilder()
							.append(mYearCurrent)
							.append("-")
							.append(parseNum(mMonthCurrent))
							.append("-")
							.append(CalendarUtils.getDaysByYearMonth(
									mYearCurrent, mMonthCurrent)));
			mouth = mMonthCurrent;
			if (NetworkUtil.isNetworkConnected(context)) {
				// 请求网络
				startTime = left_date_tv.getText().toString();
				endTime = right_date_tv.getText().toString();
				getData(userId, token, companyId);
			} else {
				ToastUtil.toastshort(context, "当前无网络");
			}
			break;

		case R.id.ll_date:
			initPopuptWindow();
			break;

		case R.id.ll_right_arrow:
			// Steps forward one month, wrapping from 12 to 1 of the next year, then runs one of
			// three branches, compared against mCalendar (the time of creation).
			if (mMonthCurrent == 12) {
				mYearCurrent++;
				mMonthCurrent = 1;
			} else {
				mMonthCurrent++;
			}
			// First branch: the year is not later and the month number is not later than the
			// current month. Example: current month 5, cursor moves from 3 to 4, so the request
			// runs.
			if (mYearCurrent <= mCalendar.get(Calendar.YEAR)
					&& mMonthCurrent <= (mCalendar.get(Calendar.MONTH) + 1)) {
				left_date_tv.setText(new StringBuilder().append(mYearCurrent)
						.append("-").append(parseNum(mMonthCurrent))
						.append("-").append("1"));
				right_date_tv
						.setText(new StringBuilder()
								.append(mYearCurrent)
								.append("-")
								.append(parseNum(mMonthCurrent))
								.append("-")
								.append(CalendarUtils.getDaysByYearMonth(
										mYearCurrent, mMonthCurrent)));
				mouth = mMonthCurrent;
				if (NetworkUtil.isNetworkConnected(context)) {
					startTime = left_date_tv.getText().toString();
					endTime = right_date_tv.getText().toString();
					getData(userId, token, companyId);
				} else {
					ToastUtil.toastshort(context, "当前无网络");
				}
			} else if (mYearCurrent < mCalendar.get(Calendar.YEAR)
					&& mMonthCurrent >= (mCalendar.get(Calendar.MONTH) + 1)) {
				left_date_tv.setText(new StringBuilder().append(mYearCurrent)
						.append("-").append(parseNum(mMonthCurrent)).append("-")
						.append("1"));
				right_date_tv
						.setText(new StringBuilder()
								.append(mYearCurrent)
								.append("-")
								.append(parseNum(mMonthCurrent))
								.append("-")
								.append(CalendarUtils.getDaysByYearMonth(
										mYearCurrent, mMonthCurrent)));
				mouth = mMonthCurrent;
				if (NetworkUtil.isNetworkConnected(context)) {
					startTime = left_date_tv.getText().toString();
					endTime = right_date_tv.getText().toString();
					getData(userId, token, companyId);
				} else {
					ToastUtil.toastshort(context, "当前无网络");
				}
			} else {
				mYearCurrent = mCalendar.get(Calendar.YEAR);
				mMonthCurrent = mCalendar.get(Calendar.MONTH) + 1;
			}
			break;

		case R.id.see_button_1:
			// See buttons 1 and 2 act as a two-way toggle: the chosen one takes app_color with
			// white text, the other takes gray with black text, and only the chosen view (chart or
			// table) is visible.
			see_button_1
					.setBackgroundColor(getResources().getColor(R.color.app_color));
			see_button_1.setTextColor(getResources().getColor(R.color.white));
			see_button_2
					.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			see_button_2.setTextColor(getResources().getColor(R.color.black));
			barWebLL.setVisibility(View.VISIBLE);
			tableTotal.setVisibility(View.GONE);
			break;
		case R.id.see_button_2:
			see_button_1
					.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			see_button_1.setTextColor(getResources().getColor(R.color.black));
			see_button_2
					.setBackgroundColor(getResources().getColor(R.color.app_color));
			see_button_2.setTextColor(getResources().getColor(R.color.white));
			barWebLL.setVisibility(View.GONE);
			tableTotal.setVisibility(View.VISIBLE);
			break;
		case R.id.id_left_line:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 日历
	 */

	private void initPopuptWindow() {
		// Builds a new popup on every call, placed below ll_date and shifted 33dp to the left.
		View rootView = this.getLayoutInflater().inflate(
				R.layout.popupwin_date_filter, null, false);
		popupWindow = new PopupWindow(rootView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.showAsDropDown(ll_date, DensityUtil.dip2px(context, -33.0F), 0);
		rootView.setFocusable(true);
		rootView.setFocusableInTouchMode(true);
		rootView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the popup's root dismisses it and clears the reference; returning
				// false leaves the event unconsumed.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
		rootView.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null
						&& popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});

		// The pickers open on today's date; DatePickerDialog expects the zero-based month, so
		// mMonth is passed without the +1.
		Calendar c = Calendar.getInstance();
		final int mYear = c.get(Calendar.YEAR);
		final int mMonth = c.get(Calendar.MONTH);// 获取当前月份
		final int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		edit_begin = (EditText) rootView.findViewById(R.id.edit_begin);
		edit_end = (EditText) rootView.findViewById(R.id.edit_end);
		Button screeningBut = (Button) rootView.findViewById(R.id.screening_but);
		edit_begin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new DatePickerDialog(context, R.style.AppTheme_Dialog,
						new DateSetListener(0), mYear, mMonth, mDay).show();
			}
		});
		edit_end.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new DatePickerDialog(context, R.style.AppTheme_Dialog,
						new DateSetListener(1), mYear, mMonth, mDay).show();
			}
		});
		screeningBut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String beginTime = edit_begin.getText().toString();
				String endTime = edit_end.getText().toString();
				// This check only reads the two text fields; getData takes startTime and endTime
				// from the fields that DateSetListener set when each date was picked.
				if (beginTime == null || beginTime.equals("")) {
					ToastUtil.toastshort(context, "请输入起始日期！");
				} else if (endTime == null || endTime.equals("")) {
					ToastUtil.toastshort(context, "请输入结束日期！");
				} else {
					if (NetworkUtil.isNetworkConnected(context)) {
						// 监测网络
						getData(userId, token, companyId);
						popupWindow.dismiss();
					} else {
						// 提示联网
						ToastUtil.toastshort(context, "当前无网络");
					}
				}
			}
		});
	}

	// 日期监听器
	class DateSetListener implements OnDateSetListener {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		int which;

		DateSetListener(int which) {
			this.which = which;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			int mYear = year;
			int mMonth = monthOfYear + 1;
			int mDay = dayOfMonth;

			// The month and day are not padded here, for example year-3-7; SimpleDateFormat
			// parsing accepts fewer digits than the pattern shows.
			String dateString = mYear + "-" + mMonth + "-" + mDay;

			Date date = null;
			try {
				date = df.parse(dateString);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			// 判断是否今天和之后
			long intervalMilli = new Date().getTime() - date.getTime();
			int days = (int) (intervalMilli / 86400000L);

			if (which == 0) {
				if (days < 0) {
					ToastUtil.toastshort(context, "请选择正确的起始日期");
				} else {
					startTime = mYear + "-" + parseNum(mMonth) + "-"
							+ parseNum(mDay);
					edit_begin.setText(startTime);
				}
			} else {
				if (days < 0) {
					ToastUtil.toastshort(context, "请选择正确的结束日期");
				} else {
					endTime = mYear + "-" + parseNum(mMonth) + "-"
							+ parseNum(mDay);
					edit_end.setText(endTime);
					// 判断开始时间与结束时间大小
					Date beginDate = null;
					Date endDate = null;
					try {
						// If the begin field is still empty, parsing throws and the order check is
						// skipped, so the end date stays.
						beginDate = df.parse(edit_begin.getText().toString());
						endDate = df.parse(edit_end.getText().toString());
						long screeningMilli = endDate.getTime()
								- beginDate.getTime();
						// Both values are midnights, so the difference is a whole number of days;
						// a negative value means the end is before the begin, and the end field is
						// cleared.
						int screeningDays = (int) (screeningMilli / 86400000L);
						if (screeningDays < 0) {
							ToastUtil
									.toastshort(context, "请输入正确的开始日期或结束时间");
							edit_end.setText("");
						}
					} catch (ParseException e) {
						// 输出异常信息
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void showPopupWindow() {
		// Dismisses the popup if a reference is held; otherwise it builds and shows a new one
		// through initPopuptWindow.
		if (popupWindow != null) {
			popupWindow.dismiss();
		} else {
			initPopuptWindow();
		}
	}

	private void getData(String userId, String token, String companyId) {
		dialog.show();

		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("token", token);
		rp.put("companyId", companyId);
		// mouth is 0 until an arrow is used, and 0 means the month parameter is left out.
		if (mouth != 0) {
			rp.put("mouth", mouth);
		}
		if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
			rp.put("startTime", startTime);
			rp.put("endTime", endTime);
		}
		// Removes any child views from the WebView before the request; the page itself is kept,
		// and refreshView redraws it.
		webview.removeAllViews();
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcharts/newcustomers", rp, new JsonHttpResponseHandler("UTF-8") {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				super.onSuccess(statusCode, headers, response);
				// Parsing runs only for HTTP 200; the response must hold both "chart" and "table"
				// arrays, or a JSONException ends the parsing.
				if (statusCode == 200) {
					dialog.dismiss();
					// statusCode状态码为200成功获取数据，为其他失败
					try {
						xlist = new ArrayList<String>();
						ylist = new ArrayList<String>();
						JSONArray chartJSONArray = response.getJSONArray("chart");
						JSONArray tableJSONArray = response.getJSONArray("table");
						cvList = new ArrayList<Chartvale>();
						// An empty chart array, serialized as "[]", hides the chart and shows a
						// toast. Otherwise each {x, y} entry is added to the two lists, parseData
						// builds the argument string, and refreshView is called in the page.
						if (!("[]".equals(chartJSONArray.toString()))) {
							for (int i = 0; i < chartJSONArray.length(); i++) {
								JSONObject obj = (JSONObject) chartJSONArray.get(i);
								// 解析xy数据
								xlist.add(obj.getString("x"));
								ylist.add(obj.getString("y"));
							}
							String data = parseData("新增客户", xlist, ylist);
							webview.loadUrl("javascript:refreshView(" + data
									+ ");");
							webview.setVisibility(View.VISIBLE);
						} else {
							ToastUtil.toastshort(context, "抱歉，没有找到数据");
							webview.setVisibility(View.GONE);
						}

						// Each table entry's name and count become a Chartvale; an empty array
						// clears the table with a new empty list.
						if (!("[]".equals(tableJSONArray.toString()))) {
							for (int i = 0; i < tableJSONArray.length(); i++) {
								JSONObject obj = (JSONObject) tableJSONArray.get(i);
								Chartvale mChartvale = new Chartvale();
								mChartvale.setName(obj.getString("name"));
								mChartvale.setValue1(obj.getString("count"));
								cvList.add(mChartvale);
							}
							mChartTb2Adapter.notifyDataSetChanged(cvList);
						} else {
							mChartTb2Adapter
									.notifyDataSetChanged(new ArrayList<Chartvale>());
						}
					} catch (JSONException e) {
						dialog.dismiss();
						e.printStackTrace();
					}

				}
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, String responseString,
					Throwable throwable) {

				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				dialog.dismiss();
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// The JSON-error variant passes its body to the string variant as text (the string
				// "null" when the body is null), so both failure paths share the same dismiss and
				// toast.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}

		});
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Every finished page load starts a data request; this is the only place the first
			// fetch happens.
			if (NetworkUtil.isNetworkConnected(context)) {
				// 监测网络
				getData(userId, token, companyId);
			} else {
				// 提示联网
				ToastUtil.toastshort(context, "当前无网络");
			}
			super.onPageFinished(view, url);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Shows a short "error" toast for a load error, then calls the default handling.
			Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_SHORT)
					.show();

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}
}
