/*
 * Shows monthly staff attendance figures for late arrivals and early departures, either as a chart
 * drawn by a local HTML page in a WebView or as a name/count list. onCreate loads the asset page,
 * and when it finishes loading the WebView client calls getData. getData posts the user, token and
 * company with the chosen month or date range, then parses both the late and the early series from
 * one response. Parsed chart data is cached as JavaScript argument text and table rows as lists,
 * so the four tab buttons redraw from the cache without a new request. The month arrows and the
 * date-range popup start a fresh request, and the type field, set by the tabs, decides which
 * cached series a response pushes into the visible chart and list.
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
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**
 * 员工考勤
 */
public class ActivityCheckingWork extends BaseActivity implements OnClickListener {
	private ImageView id_left_img, id_right_img;// 上边的左、右图标
	private LinearLayout id_left_line;
	private TextView t_title;
	private WebView webview;
	private Context context;
	private LinearLayout barWebLL;
	private LinearLayout tableTotal;
	private TextView tv_chart_late;
	private TextView tv_table_late;
	private TextView tv_chart_leave;
	private TextView tv_table_leave;
	private String userId, token;// 后台根据两个值回返回结果
	private List<Object> dataChart = new ArrayList<Object>();
	private ListView mListView;
	private TextView nameTypeTv;
	private TextView timesTv;
	private ImageView leftDate;
	private ImageView RightDate;
	private LinearLayout ll_date;
	private PopupWindow popupWindow;
	private LinearLayout ll_left_arrow;
	private LinearLayout ll_right_arrow;// 选择日期
	private TextView left_date_tv;
	private TextView right_date_tv;
	/**
	 * Holds the moment the screen was created and is never advanced; the month arrows compare
	 * against it to refuse months after the current one.
	 */
	final Calendar mCalendar = Calendar.getInstance(Locale.CHINA);
	/**
	 * Static, so the value is shared by every instance of this screen; onCreate resets it to the
	 * current year and month, and the arrows step it.
	 */
	private static int mYearCurrent;
	/**
	 * Month as 1 to 12, unlike Calendar.MONTH which counts from 0; the +1 in onCreate does the
	 * conversion.
	 */
	private static int mMonthCurrent;
	/**
	 * Zero until an arrow is pressed; getData only sends it as the mouth parameter when it is
	 * non-zero, so the first load goes without it.
	 */
	private int mouth;
	private ChartTb2Adapter mChartTb2Adapter;
	private String companyId;
	private EditText edit_begin;
	private EditText edit_end;
	/**
	 * Both stay null until an arrow or the date dialog sets them, and getData sends the range only
	 * when both are non-empty. They hold either the arrow labels' text or the dialog's padded
	 * yyyy-MM-dd dates, whichever was set last.
	 */
	private String startTime;
	private String endTime;
	private List<String> lataXlist;
	private List<String> lataYlist;
	private List<String> earlyXlist;
	private List<String> earlyYlist;
	/**
	 * JavaScript argument text for refreshView, kept between requests so the chart tabs can redraw
	 * without the network; null means the last response had no points for that series.
	 */
	private String lateData;
	private String earlyData;
	/**
	 * Table rows from the last response; the table tabs hand these to the adapter directly.
	 */
	private List<Chartvale> latetb;
	private List<Chartvale> earlytb;
	private int type = 1;// 1:迟到 2:早退
	/**
	 * Spinner shown by each getData call and dismissed on status 200, on a JSON parse error or on
	 * a failure.
	 */
	private ProgressDialog dialog;

	/**
	 * Reads the saved user, token and company ids, fixes the starting month, builds the views,
	 * configures the WebView and loads the asset page. No data is requested here; the request
	 * comes from onPageFinished once the page has loaded, so the refreshView calls have a page to
	 * run in.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checking_work);
		// Paired with setConfigCallback(null) in onDestroy.
		setConfigCallback((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
		context = this;
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		mYearCurrent = mCalendar.get(Calendar.YEAR);
		mMonthCurrent = mCalendar.get(Calendar.MONTH) + 1;
		initView();
		// wvSettings must run before loadUrl so that JavaScript, the SurveyUtil interface and
		// MyWebViewClient are in place for the first page load; without the client, onPageFinished
		// would never trigger the first request.
		wvSettings(webview);
		WebSettings settings = webview.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(false);
		settings.setPluginState(WebSettings.PluginState.ON);

		webview.loadUrl("file:///android_asset/CheckingWork.html");
		// The adapter starts empty; rows arrive from getData or from the table tabs.
		mChartTb2Adapter = new ChartTb2Adapter(context);
		mListView.setAdapter(mChartTb2Adapter);
	}

	/**
	 * 控件初始化
	 * 
	 */
	private void initView() {
		id_left_line = (LinearLayout) findViewById(R.id.id_left_line);
		id_left_img = (ImageView) findViewById(R.id.id_left_img);
		id_right_img = (ImageView) findViewById(R.id.id_right_img);
		id_left_img.setVisibility(View.VISIBLE);
		t_title = (TextView) findViewById(R.id.t_title);
		t_title.setText("员工考勤");
		// The WebView is created in code with the application context and swapped into bar_web_ll,
		// replacing whatever the layout placed there.
		webview = new WebView(getApplicationContext());
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webview.setLayoutParams(linearParams);
		barWebLL = (LinearLayout) findViewById(R.id.bar_web_ll);
		barWebLL.removeAllViews();
		barWebLL.addView(webview);
		ll_date = (LinearLayout) findView(R.id.ll_date);
		ll_date.setOnClickListener(this);
		tableTotal = (LinearLayout) findViewById(R.id.table_total_ll);
		tv_chart_late = (TextView) findView(R.id.tv_chart_late);
		tv_table_late = (TextView) findView(R.id.tv_table_late);
		tv_chart_leave = (TextView) findView(R.id.tv_chart_leave);
		tv_table_leave = (TextView) findView(R.id.tv_table_leave);
		nameTypeTv = (TextView) findViewById(R.id.bar_chart_name_tv);
		timesTv = (TextView) findViewById(R.id.bar_chart_times_tv);
		leftDate = (ImageView) findView(R.id.left_date_img);
		RightDate = (ImageView) findView(R.id.right_date_img);
		left_date_tv = (TextView) findView(R.id.left_date_tv);
		right_date_tv = (TextView) findView(R.id.right_date_tv);
		ll_left_arrow = (LinearLayout) findView(R.id.ll_left_arrow);
		ll_right_arrow = (LinearLayout) findView(R.id.ll_right_arrow);
		// The initial labels cover the whole current month, from day 1 to getActualMaximum of
		// mCalendar, e.g. 30 for a 30-day month. Only the arrow handlers read these labels back
		// into startTime and endTime.
		left_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + "1");
		right_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		mListView = (ListView) findView(R.id.chart_lv);
		ll_left_arrow.setOnClickListener(this);
		ll_right_arrow.setOnClickListener(this);
		id_left_line.setOnClickListener(this);
		tv_chart_late.setOnClickListener(this);
		tv_table_late.setOnClickListener(this);
		tv_chart_leave.setOnClickListener(this);
		tv_table_leave.setOnClickListener(this);
		// Built once here and reused by every getData call.
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The WebView is stripped of child views and destroyed after super.onDestroy; since it was
	 * created in code, this is where it is released.
	 */
	@Override
	protected void onDestroy() {
		setConfigCallback(null);
		super.onDestroy();
		webview.removeAllViews();
		webview.destroy();
	}

	/**
	 * 
	 * 方法说明：webview 基本设置
	 * 
	 * @param webView
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	void wvSettings(WebView webView) {
		webView.setHorizontalScrollbarOverlay(false);
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);// 支持js
		// 设置能够解析Javascript
		webView.getSettings().setAllowFileAccess(true); // 设置可以访问文件
		CookieManager.getInstance().setAcceptCookie(true); // 设置支持cookie
		webView.getSettings().setNeedInitialFocus(false);
		// Exposes this activity to the page's JavaScript under the name SurveyUtil.
		webView.addJavascriptInterface(this, "SurveyUtil"); // js让webview可以调用本地的方法
		// MyWebViewClient's onPageFinished starts the first data request.
		webView.setWebViewClient(new MyWebViewClient());
		webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		webView.requestFocus();

		WebSettings settings = webView.getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		initSize(settings);
	}

	/**
	 * Maps the screen's densityDpi to a default zoom: low to CLOSE, medium to MEDIUM and high to
	 * FAR. Any other density, such as xhdpi, keeps the MEDIUM value set before the switch.
	 */
	@SuppressLint("NewApi")
	private void initSize(WebSettings settings) {
		int screenDensity = getResources().getDisplayMetrics().densityDpi;
		WebSettings.ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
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

	/**
	 * Handles the four tab buttons, the two month arrows, the date-range row and the back area.
	 * Each tab highlights itself in app_color with white text, resets the other three to gray with
	 * black text, and then sets type.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_chart_late:// 迟到
			tv_chart_late.setBackgroundColor(getResources().getColor(R.color.app_color));
			tv_chart_late.setTextColor(getResources().getColor(R.color.white));

			tv_table_late.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			tv_table_late.setTextColor(getResources().getColor(R.color.black));

			tv_chart_leave.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			tv_chart_leave.setTextColor(getResources().getColor(R.color.black));

			tv_table_leave.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			tv_table_leave.setTextColor(getResources().getColor(R.color.black));
			type = 1;
			// The chart is redrawn from the cached lateData by lateRunnable after 200 ms; no
			// request is made.
			handler.postDelayed(lateRunnable, 200);
			barWebLL.setVisibility(View.VISIBLE);
			tableTotal.setVisibility(View.GONE);
			break;
		case R.id.tv_table_late:// 表格
			tv_chart_late.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			tv_chart_late.setTextColor(getResources().getColor(R.color.black));
			tv_table_late.setBackgroundColor(getResources().getColor(R.color.app_color));
			tv_table_late.setTextColor(getResources().getColor(R.color.white));

			tv_chart_leave.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			tv_chart_leave.setTextColor(getResources().getColor(R.color.black));
			tv_table_leave.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			tv_table_leave.setTextColor(getResources().getColor(R.color.black));
			type = 1;
			// Shows the late rows cached from the last response and switches from the chart to the
			// list.
			mChartTb2Adapter.notifyDataSetChanged(latetb);
			barWebLL.setVisibility(View.GONE);
			tableTotal.setVisibility(View.VISIBLE);
			timesTv.setText("迟到次数");
			break;

		case R.id.ll_left_arrow:// 历史之前的日期，数值依次降低
			// Steps back one month, wrapping January to December of the previous year, with no
			// lower limit. Example: month 1 of year Y becomes month 12 of Y-1, and the labels
			// become Y-1-12-01 to Y-1-12-31, the last day coming from
			// CalendarUtils.getDaysByYearMonth.
			if (mMonthCurrent == 1) {
				mYearCurrent--;
				mMonthCurrent = 12;
			} else {
				mMonthCurrent--;
			}
			left_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + "01");
			right_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent));
			mouth = mMonthCurrent;
			// The request reads startTime and endTime back from the label text, and it also sends
			// mouth, which is now non-zero.
			if (NetworkUtil.isNetworkConnected(context)) {
				startTime = left_date_tv.getText().toString();
				endTime = right_date_tv.getText().toString();
				getData(userId, token, companyId);
			} else {
				ToastUtil.toastshort(context, "当前无网络");
			}
			break;
		case R.id.ll_date:
			// Each tap inflates and shows a new popup.
			initPopuptWindow();
			break;
		case R.id.ll_right_arrow:// 历史之后的日期，数值依次增高
			// Steps forward one month but never past the current month of mCalendar. With current
			// month 3: last year's month 5 becomes 6, fails the first test because 6 > 3, then
			// passes the second because its year is earlier, so it loads. This year's month 2
			// becomes 3 and passes the first test. This year's month 3 becomes 4 and fails both
			// tests, so the counters snap back to the current month, with the labels unchanged and
			// no request sent.
			if (mMonthCurrent == 12) {
				mYearCurrent++;
				mMonthCurrent = 1;
			} else {
				mMonthCurrent++;
			}
			if (mYearCurrent <= mCalendar.get(Calendar.YEAR) && mMonthCurrent <= mCalendar.get(Calendar.MONTH) + 1) {
				left_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + "1");
				right_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-"
						+ CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent));
				mouth = mMonthCurrent;
				if (NetworkUtil.isNetworkConnected(context)) {

					startTime = left_date_tv.getText().toString();
					endTime = right_date_tv.getText().toString();
					getData(userId, token, companyId);
				} else {
					ToastUtil.toastshort(context, "当前无网络");
				}
			} else {
				if (mYearCurrent < mCalendar.get(Calendar.YEAR) && mMonthCurrent >= mCalendar.get(Calendar.MONTH) + 1) {
					left_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + "01");
					right_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-" + CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent));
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
			}
			break;
		case R.id.tv_chart_leave:// 早退
			tv_chart_late.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			tv_chart_late.setTextColor(getResources().getColor(R.color.black));
			tv_table_late.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			tv_table_late.setTextColor(getResources().getColor(R.color.black));
			tv_chart_leave.setBackgroundColor(getResources().getColor(R.color.app_color));
			tv_chart_leave.setTextColor(getResources().getColor(R.color.white));
			tv_table_leave.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			tv_table_leave.setTextColor(getResources().getColor(R.color.black));
			type = 2;
			handler.postDelayed(earlyRunnable, 200);
			barWebLL.setVisibility(View.VISIBLE);
			tableTotal.setVisibility(View.GONE);
			break;

		case R.id.tv_table_leave:// 表格
			tv_chart_late.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			tv_chart_late.setTextColor(getResources().getColor(R.color.black));
			tv_table_late.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			tv_table_late.setTextColor(getResources().getColor(R.color.black));

			tv_chart_leave.setBackgroundColor(getResources().getColor(R.color.chart_btn_gray));
			tv_chart_leave.setTextColor(getResources().getColor(R.color.black));
			tv_table_leave.setBackgroundColor(getResources().getColor(R.color.app_color));
			tv_table_leave.setTextColor(getResources().getColor(R.color.white));
			type = 2;
			mChartTb2Adapter.notifyDataSetChanged(earlytb);
			barWebLL.setVisibility(View.GONE);
			tableTotal.setVisibility(View.VISIBLE);
			timesTv.setText("早退次数");
			break;
		case R.id.id_left_line:
			// The back area closes the screen.
			finish();
			break;
		}
	}

	/**
	 * 初始化popupWindow
	 */
	private void initPopuptWindow() {
		// Builds a focusable popup below ll_date, shifted 33 dp left, with begin and end date
		// fields and a filter button.
		View view = getLayoutInflater().inflate(R.layout.popupwin_date_filter, null, false);
		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.showAsDropDown(ll_date, DensityUtil.dip2px(context, -33), 0);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		// Touching the popup's root view dismisses the popup and clears popupWindow; returning
		// false leaves the event unconsumed.
		view.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});

		// The back key dismisses the popup the same way; the view is made focusable above so that
		// it can receive the key.
		view.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if ((keyCode == KeyEvent.KEYCODE_BACK)) {
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
						popupWindow = null;
					}
				}
				return false;
			}
		});
		// Both date dialogs open on today's date, which is read once when the popup is built.
		Calendar calendar = Calendar.getInstance();
		int mYear = calendar.get(Calendar.YEAR);
		int mMonth = calendar.get(Calendar.MONTH);
		int mDay = calendar.get(Calendar.DAY_OF_MONTH);
		edit_begin = (EditText) view.findViewById(R.id.edit_begin);
		edit_end = (EditText) view.findViewById(R.id.edit_end);
		Button screeningBut = (Button) view.findViewById(R.id.screening_but);
		// 起始日期
		edit_begin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new DatePickerDialog(context, R.style.AppTheme_Dialog, new DateSetListener(0), mYear, mMonth, mDay).show();
			}
		});
		// 终止日期
		edit_end.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new DatePickerDialog(context, R.style.AppTheme_Dialog, new DateSetListener(1), mYear, mMonth, mDay).show();
			}
		});
		// This only checks that both fields are non-empty; the request itself sends the startTime
		// and endTime fields that DateSetListener set, not the text read here. The popup is
		// dismissed only when the network is connected and a request has been sent.
		screeningBut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String beginTime = edit_begin.getText().toString();
				String endTime = edit_end.getText().toString();
				if (beginTime != null && !beginTime.equals("")) {
					if (endTime != null && !endTime.equals("")) {
						if (NetworkUtil.isNetworkConnected(context)) {
							getData(userId, token, companyId);
							popupWindow.dismiss();
						} else {
							ToastUtil.toastshort(context, "当前无网络");
						}
					} else {
						ToastUtil.toastshort(context, "请输入结束日期！");
					}
				} else {
					ToastUtil.toastshort(context, "请输入起始日期！");
				}
			}
		});
	}

	/**
	 * 时间选择器
	 * 
	 */
	class DateSetListener implements OnDateSetListener {
		/**
		 * 0 for the begin field, 1 for the end field.
		 */
		int which;

		DateSetListener(int which) {
			this.which = which;
		}

		/**
		 * The pattern's numeric fields are separated by hyphens, so the unpadded year-month-day
		 * string built in onDateSet still parses.
		 */
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			int mYear = year;
			int mMonth = monthOfYear + 1;
			int mDay = dayOfMonth;
			int days = 0;
			String dateString = mYear + "-" + mMonth + "-" + mDay;
			Date date = null;
			try {
				date = df.parse(dateString);
			} catch (ParseException e2) {
				e2.printStackTrace();
			}
			// Whole days from the chosen date's midnight to now. Picking today gives a few hours,
			// which divides to 0 and is accepted; a negative count means the chosen date lies
			// ahead of now, and it is rejected.
			days = (int) ((new Date().getTime() - date.getTime()) / (60 * 60 * 24 * 1000));
			if (which == 0) {
				if (days < 0) {
					ToastUtil.toastshort(context, "请选择正确的起始日期");
				} else {
					// Kept zero-padded in the field and shown in the begin box.
					startTime = mYear + "-" + parseNum(mMonth) + "-" + parseNum(mDay);
					edit_begin.setText(startTime);
				}
			} else {
				if (days < 0) {
					ToastUtil.toastshort(context, "请选择正确的结束日期");
				} else {
					endTime = mYear + "-" + parseNum(mMonth) + "-" + parseNum(mDay);
					edit_end.setText(endTime);
					// Once an end date is accepted, it is compared with the begin text. Begin on
					// day 10 and end on day 8 of the same month gives -2, so the end box is
					// cleared. While the begin box is still empty its parse throws, and the
					// comparison is skipped.
					try {
						Date beginDate = df.parse(edit_begin.getText().toString());
						Date endDate = df.parse(edit_end.getText().toString());
						int days1 = (int) ((endDate.getTime() - beginDate.getTime()) / (60 * 60 * 24 * 1000));
						if (days1 < 0) {
							ToastUtil.toastshort(context, "请输入正确的开始日期或结束时间");
							edit_end.setText("");
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 显示某月popupwindow
	 */
	private void showPopupWindow() {
		// Dismisses an existing popup or otherwise builds a new one; it does not clear popupWindow
		// after dismissing.
		if (popupWindow != null) {
			popupWindow.dismiss();
		} else {
			initPopuptWindow();
		}
	}

	/**
	 * Hooks page loading so that data is requested only after the asset page has finished loading.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (NetworkUtil.isNetworkConnected(context)) {
				getData(userId, token, companyId);
			} else {
				ToastUtil.toastshort(context, "当前无网络");
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Shows a short toast for any error while loading the page.
			Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_SHORT).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * 网络请求
	 * 
	 * @param userId
	 * @param token
	 * @param companyId
	 */
	private void getData(String userId, String token, String companyId) {
		// Shows the spinner, then posts the apikey, user, token and company, plus mouth when it is
		// non-zero and the range when both ends are set. Example: after one left-arrow tap, the
		// request carries mouth and the month's first and last day labels; the first load from
		// onPageFinished carries only the four base values.
		dialog.show();
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("token", token);
		rp.put("companyId", companyId);
		if (mouth != 0) {
			rp.put("mouth", mouth);
		}
		if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
			rp.put("startTime", startTime);
			rp.put("endTime", endTime);
		}

		webview.removeAllViews();
		// The reply is read as UTF-8 JSON with late and early objects, each holding a chart array
		// of x/y points and a table array of name/count rows.
		ahc.post(this, Constant.SERVER + "/index.php?s=/Xkcharts/attendance", rp, new JsonHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Everything below runs only for status 200.
				if (statusCode == 200) {
					dialog.dismiss();
					try {
						// Fresh lists for every response, so points from an earlier range never
						// mix with the new ones.
						lataXlist = new ArrayList<String>();
						lataYlist = new ArrayList<String>();
						earlyXlist = new ArrayList<String>();
						earlyYlist = new ArrayList<String>();
						JSONArray lateChartJSONArray = response.getJSONObject("late").getJSONArray("chart");
						JSONArray lateTableJSONArray = response.getJSONObject("late").getJSONArray("table");
						latetb = new ArrayList<Chartvale>();
						earlytb = new ArrayList<Chartvale>();
						// An empty array is detected by its text form "[]".
						if (!"[]".equals(lateChartJSONArray.toString())) {
							for (int i = 0; i < lateChartJSONArray.length(); i++) {
								JSONObject obj = (JSONObject) lateChartJSONArray.get(i);
								lataXlist.add(obj.getString("x"));
								lataYlist.add(obj.getString("y"));
							}
							// The returned string is spliced into a javascript: URL as the
							// refreshView argument, and it is cached so that the chart tab can
							// replay it.
							lateData = parseData("迟到汇总", lataXlist, lataYlist);
							if (type == 1) {
								webview.loadUrl("javascript:refreshView(" + lateData + ");");
								webview.setVisibility(View.VISIBLE);
							}
						} else {
							// With no late points, the chart is hidden and a toast is shown,
							// whichever tab is active.
							lateData = null;
							ToastUtil.toastshort(context, "抱歉，没有找到数据");
							webview.setVisibility(View.GONE);
						}
						if (!"[]".equals(lateTableJSONArray.toString())) {
							for (int i = 0; i < lateTableJSONArray.length(); i++) {
								JSONObject obj = (JSONObject) lateTableJSONArray.get(i);
								Chartvale mChartvale = new Chartvale();
								mChartvale.setName(obj.getString("name"));
								mChartvale.setValue1(obj.getString("count"));
								latetb.add(mChartvale);
							}
							if (type == 1) {
								mChartTb2Adapter.notifyDataSetChanged(latetb);
							}
						} else {
							// An empty late table clears the list even when the early tab is
							// active.
							latetb = new ArrayList<Chartvale>();
							mChartTb2Adapter.notifyDataSetChanged(latetb);
						}
						// The early series is parsed the same way but only touches the views when
						// type is 2.
						JSONArray earlyChartJSONArray = response.getJSONObject("early").getJSONArray("chart");
						JSONArray earlyTableJSONArray = response.getJSONObject("early").getJSONArray("table");
						if (!"[]".equals(earlyChartJSONArray.toString())) {
							for (int i = 0; i < earlyChartJSONArray.length(); i++) {
								JSONObject obj = (JSONObject) earlyChartJSONArray.get(i);
								earlyXlist.add(obj.getString("x"));
								earlyYlist.add(obj.getString("y"));
							}
							earlyData = parseData("早退汇总", earlyXlist, earlyYlist);
							if (type == 2) {
								webview.loadUrl("javascript:refreshView(" + earlyData + ");");
								webview.loadUrl("javascript:refreshView(" + earlyData + ");");
								webview.setVisibility(View.VISIBLE);
							}
						} else {
							earlyData = null;
							if (type == 2) {
								webview.setVisibility(View.GONE);
							}
						}
						if (!"[]".equals(earlyTableJSONArray.toString())) {
							for (int i = 0; i < earlyTableJSONArray.length(); i++) {
								JSONObject obj = (JSONObject) earlyTableJSONArray.get(i);
								Chartvale mChartvale = new Chartvale();
								mChartvale.setName(obj.getString("name"));
								mChartvale.setValue1(obj.getString("count"));
								earlytb.add(mChartvale);
							}
							if (type == 2) {
								mChartTb2Adapter.notifyDataSetChanged(earlytb);
							}
						} else {
							earlytb = new ArrayList<Chartvale>();
							if (type == 2) {
								mChartTb2Adapter.notifyDataSetChanged(earlytb);
							}
						}
					} catch (JSONException e) {
						dialog.dismiss();
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Logs the error, dismisses the spinner and shows a long network toast.
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				dialog.dismiss();
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// The JSON variant forwards here, passing the error body as text, which is "null"
				// when there is none.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}

		});
	}

	/**
	 * Replays a cached series into the chart: what 1 uses lateData and what 2 uses earlyData. A
	 * null series hides the WebView instead of calling refreshView.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				if (lateData != null) {
					webview.removeAllViews();
					webview.loadUrl("javascript:refreshView(" + lateData + ");");
					webview.setVisibility(View.VISIBLE);
				} else {
					webview.setVisibility(View.GONE);
				}
				break;
			case 2:
				if (earlyData != null) {
					webview.removeAllViews();
					webview.loadUrl("javascript:refreshView(" + earlyData + ");");
					webview.setVisibility(View.VISIBLE);
				} else {
					webview.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	/**
	 * Calls handleMessage directly on the obtained message rather than sending it, so the redraw
	 * runs inside this runnable on the main thread, 200 ms after the tab click posted it.
	 */
	Runnable lateRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = handler.obtainMessage(1);
			handler.handleMessage(msg);
		}
	};

	/**
	 * Same as lateRunnable, but for the early series.
	 */
	Runnable earlyRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = handler.obtainMessage(2);
			handler.handleMessage(msg);
		}
	};
}
