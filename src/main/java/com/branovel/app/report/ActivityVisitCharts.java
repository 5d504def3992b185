/*
 * Shows a visit summary as a chart page in a WebView and as a table list, for either a calendar
 * month or a custom date range. The first fetch starts when the local chart page finishes loading;
 * after that, the month arrows and the date popup set the shared fields startTime, endTime and
 * mouth and call getData again. getData posts these fields with the stored user credentials. Each
 * chart x/y pair in the reply goes to the page's refreshView script, and each table row goes to
 * the list adapter. Two toggle buttons choose whether the chart or the table container is visible.
 */
package com.branovel.app.report;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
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

public class ActivityVisitCharts extends BaseActivity implements OnClickListener{
	private WebView webview;
	private LinearLayout id_left_line;
	private ListView mListView;
	private ImageView id_left_img, id_right_img;
	private LinearLayout barWebLL, tableTotal, ll_date, ll_left_arrow,
			ll_right_arrow;
	private TextView see_button_1, see_button_2, t_title, left_date_tv,
			right_date_tv;
	private List<String> xlist, ylist;
	
	private ProgressDialog dialog;
	private List<Chartvale> cvList;
	private PopupWindow popupWindow;
	private Context context;
	private EditText edit_begin,edit_end;
	private ChartTb2Adapter mChartTb2Adapter;
	private Calendar mCalendar;
	private Handler handler;
	/**
	 * Month navigation state, shared by all instances because the fields are static; the month is
	 * 1-based (1 to 12), unlike Calendar.MONTH.
	 */
	private static int mYearCurrent;
	private static int mMonthCurrent;
	private List<Object> dataChart = new ArrayList<Object>();
	/**
	 * Read from Preferences once in onCreate and sent with every getData request.
	 */
	private String token, companyId, userId;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_chart);

		// Registered here and cleared again with null in onDestroy.
		setConfigCallback((WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE));
		context = this;
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
		initView();

        // The WebView client, JavaScript and the SurveyUtil interface must be in place before
        // loadUrl, because the page's onPageFinished is what triggers the first getData.
        wvSettings(webview);
		// These settings run after wvSettings, so setSupportZoom(false) here overrides the true
		// set there.
		WebSettings set=webview.getSettings();
		set.setUseWideViewPort(true);
		set.setLoadWithOverviewMode(true);
		set.setSupportZoom(false);
		// Loading is asynchronous, so the callbacks arrive later on the UI thread. By then the
		// adapter and dialog created below already exist.
		webview.loadUrl("file:///android_asset/CheckingWork.html");
		
		mChartTb2Adapter = new ChartTb2Adapter(context);
		mListView.setAdapter(mChartTb2Adapter);

		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	@SuppressLint("CutPasteId")
	private void initView() {
		id_left_line = (LinearLayout) findViewById(R.id.id_left_line);
		id_left_img = (ImageView) findViewById(R.id.id_left_img);
		id_right_img = (ImageView) findViewById(R.id.id_right_img);
		id_left_img.setVisibility(View.VISIBLE);
		t_title = (TextView) findViewById(R.id.t_title);
		t_title.setText("拜访汇总");
		
		// Built with the application context and placed in bar_web_ll, replacing whatever that
		// container held. onDestroy destroys it.
		webview =  new WebView(getApplicationContext());
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		webview.setLayoutParams(linearParams);

		barWebLL = (LinearLayout) findViewById(R.id.bar_web_ll);
		barWebLL.removeAllViews();
		barWebLL.addView(webview);

		tableTotal = (LinearLayout) findViewById(R.id.table_total_ll);

		see_button_1 = (TextView) findView(R.id.see_button_1);
		see_button_2 = (TextView) findView(R.id.see_button_2);
		mListView = (ListView) findView(R.id.baifang_lv);

		id_left_line.setOnClickListener(this);
		see_button_1.setOnClickListener(this);
		see_button_2.setOnClickListener(this);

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

		// mCalendar is captured once, so the arrows compare against the month the screen was
		// opened in, not against the live date.
		mCalendar = Calendar.getInstance(Locale.CHINA);
		mYearCurrent = mCalendar.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so for example index 2 becomes month 3. The labels span day 1
		// to the month's actual maximum day. mouth stays 0 and startTime/endTime stay null here,
		// so the first request sends neither a month nor a range.
		mMonthCurrent = mCalendar.get(Calendar.MONTH) + 1;
		left_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-"
				+ "1");
		right_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent)
				+ "-" + mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" }) 
	void wvSettings(WebView webView) {
		webView.setHorizontalScrollbarOverlay(false);
		webView.setVerticalScrollbarOverlay(true);
		// 设置是否支持JavaScript脚本
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		CookieManager.getInstance().setAcceptCookie(true);
		webView.getSettings().setNeedInitialFocus(false);

		// Exposes this activity to page scripts under the name SurveyUtil.
		webView.addJavascriptInterface(this, "SurveyUtil");
		webView.setWebViewClient(new ActivityVisitCharts.MyWebViewClient());
		webView.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		webView.requestFocus();

		WebSettings set = webView.getSettings();
		set.setPluginState(WebSettings.PluginState.ON);
		set.setSupportZoom(true);
		set.setBuiltInZoomControls(true);
		set.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		set.setUseWideViewPort(true);
		// initSize adds a default zoom chosen from the screen density.
		initSize(set);
	}

	@SuppressLint("NewApi")
	private void initSize(WebSettings settings) {
		settings.setBuiltInZoomControls(true);

		int screenDensity = getResources().getDisplayMetrics().densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		// Only low, medium and high densities are mapped. Any other densityDpi, such as 320, keeps
		// the MEDIUM default.
		switch (screenDensity) {
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		}
		settings.setDefaultZoom(zoomDensity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Steps back one month and wraps January to December of the previous year, e.g. year Y
		// month 1 becomes year Y-1 month 12. Then it refreshes the labels, copies them into mouth,
		// startTime and endTime, and fetches if a network is connected.
		case R.id.ll_left_arrow:
			if (mMonthCurrent == 1) {
				mYearCurrent--;
				mMonthCurrent = 12;
			} else {
				mMonthCurrent--;
			}

			left_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent)
					+ "-" + "1");
			right_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent)
					+ "-"
					+ CalendarUtils.getDaysByYearMonth(mYearCurrent,
							mMonthCurrent));
			mouth = mMonthCurrent;
			if(NetworkUtil.isNetworkConnected(context)){
				startTime = left_date_tv.getText().toString();
				endTime = right_date_tv.getText().toString();
				getData(userId,token,companyId);
			}else{
				ToastUtil.toastshort(context, "当前无网络");
			}
			break;
		case R.id.ll_right_arrow:
			// Steps forward one month and wraps December to January of the next year, then checks
			// the result against the month stored in mCalendar.
			if (mMonthCurrent == 12) {
				mYearCurrent++;
				mMonthCurrent = 1;
			} else {
				mMonthCurrent++;
			}

			// The first branch accepts any month that is neither past the stored year nor past the
			// stored month number.
			if (!(mYearCurrent > mCalendar.get(Calendar.YEAR) || mMonthCurrent > mCalendar
					.get(Calendar.MONTH) + 1)) {
				left_date_tv.setText(mYearCurrent + "-"
						+ parseNum(mMonthCurrent) + "-" + "1");
				right_date_tv
						.setText(mYearCurrent
								+ "-"
								+ parseNum(mMonthCurrent)
								+ "-"
								+ CalendarUtils.getDaysByYearMonth(
										mYearCurrent, mMonthCurrent));
				mouth = mMonthCurrent;
				if(NetworkUtil.isNetworkConnected(context)){
					startTime = left_date_tv.getText().toString();
					endTime = right_date_tv.getText().toString();
					getData(userId,token,companyId);
				}else{
					ToastUtil.toastshort(context, "当前无网络");
				}

			} else if (mYearCurrent < mCalendar.get(Calendar.YEAR)
					&& mMonthCurrent >= mCalendar.get(Calendar.MONTH) + 1) {
				left_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-"
						+ "1");
				right_date_tv.setText(mYearCurrent + "-" + parseNum(mMonthCurrent) + "-"
						+ CalendarUtils.getDaysByYearMonth(mYearCurrent, mMonthCurrent));
				mouth = mMonthCurrent;
				if(NetworkUtil.isNetworkConnected(context)){
					startTime = left_date_tv.getText().toString();
					endTime = right_date_tv.getText().toString();
					getData(userId,token,companyId);
				}else{
					ToastUtil.toastshort(context, "当前无网络");
				}
			} else {
				// A step past the stored month resets the counters to it without touching the
				// labels or fetching, so the display stays on the last valid month.
				mYearCurrent = mCalendar.get(Calendar.YEAR);
				mMonthCurrent = mCalendar.get(Calendar.MONTH) + 1;
			}
			break;
		
		case R.id.ll_date:
			
			initPopuptWindow();
			break;
		// Highlights the chosen button and shows the chart container. see_button_2 below mirrors
		// this to show the table.
		case R.id.see_button_1:
			see_button_1.setBackgroundColor(getResources().getColor(
					R.color.app_color));
			see_button_1.setTextColor(getResources().getColor(R.color.white));
			see_button_2.setBackgroundColor(getResources().getColor(
					R.color.chart_btn_gray));
			see_button_2.setTextColor(getResources().getColor(R.color.black));
			barWebLL.setVisibility(View.VISIBLE);
			tableTotal.setVisibility(View.GONE);
			break;
		case R.id.see_button_2:
			see_button_1.setBackgroundColor(getResources().getColor(
					R.color.chart_btn_gray));
			see_button_1.setTextColor(getResources().getColor(R.color.black));
			see_button_2.setBackgroundColor(getResources().getColor(
					R.color.app_color));
			see_button_2.setTextColor(getResources().getColor(R.color.white));
			barWebLL.setVisibility(View.GONE);
			tableTotal.setVisibility(View.VISIBLE);
			break;
		case R.id.id_left_line:
			finish();
			break;
		}
	}
	
	
	/**
	 * Builds a fresh popup on each call, shown below ll_date with a -33dp horizontal offset. It
	 * holds begin and end date fields and a button that runs the search.
	 */
	private void initPopuptWindow() {// 初始化PopupWindow
		View view = getLayoutInflater().inflate(
				R.layout.popupwin_date_filter, null, false);
		popupWindow = new PopupWindow(view,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.showAsDropDown(ll_date,
				DensityUtil.dip2px(context, -33), 0);
		
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		// A touch that reaches the popup's root view dismisses it and clears the field. Returning
		// false leaves the event unconsumed.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;	
				}

				return false;
			}
		});
		// The root is made focusable above so that it can receive the Back key, which closes the
		// popup the same way.
		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
						popupWindow = null;
					}
				}
				return false;
			}
		});
		
		// Both date pickers open on today. Calendar.MONTH is passed unchanged because
		// DatePickerDialog also takes a 0-based month.
		Calendar calendar = Calendar.getInstance();
		final int mYear = calendar.get(Calendar.YEAR);
		final int mMonth = calendar.get(Calendar.MONTH);
		final int mDay = calendar.get(Calendar.DAY_OF_MONTH);
		

		edit_begin = (EditText) view.findViewById(R.id.edit_begin);
		edit_end = (EditText) view.findViewById(R.id.edit_end);
		Button screeningBut =  (Button) view.findViewById(R.id.screening_but);
		edit_begin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Listener 0 fills the begin field, and listener 1 below fills the end field.
				new DatePickerDialog(context,R.style.AppTheme_Dialog,new DateSetListener(0), mYear, mMonth, mDay).show();
			}
		});
		
		edit_end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(context,R.style.AppTheme_Dialog,new DateSetListener(1), mYear, mMonth, mDay).show();
			}
		});
		
		screeningBut.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The local endTime shadows the field. getData reads the startTime and endTime
				// fields that DateSetListener set, plus mouth if an arrow set it earlier.
				String beginTime = edit_begin.getText().toString();
				String endTime = edit_end.getText().toString();

				if (beginTime != null && !beginTime.equals("")) {
					if (endTime != null && !endTime.equals("")) {
						if(NetworkUtil.isNetworkConnected(context)){
							getData(userId, token, companyId);
							// The popup closes only when a request was actually sent, so it stays
							// open offline.
							popupWindow.dismiss();
						}else{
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
	 * Toggles the popup: it dismisses one that exists, and otherwise builds and shows a new one.
	 */
	private void showPopupWindow() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		} else {
			initPopuptWindow();
		}
	}
	@Override
	protected void onDestroy() {
		// Clears the callback registered in onCreate, then tears down the WebView that initView
		// created.
		setConfigCallback(null);
		super.onDestroy();
		webview.removeAllViews();
		webview.destroy();
	}
	/**
	 * Shared request state. The arrows and DateSetListener write it, getData reads it, and a mouth
	 * of 0 means no month is sent.
	 */
	private String startTime,endTime;
	private int mouth;

	/**
	 * which selects the target field: 0 for the begin date and anything else for the end date.
	 */
	class DateSetListener implements DatePickerDialog.OnDateSetListener{
		int which;
		DateSetListener(int which){
			this.which = which;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			int mYear = year;
			int mMonth = monthOfYear + 1;
			int mDay = dayOfMonth;
			
			// The month and day are unpadded here, e.g. 3 and 5. The yyyy-MM-dd parser still
			// accepts such one-digit fields, and the stored text is built with parseNum instead.
			String dateString = mYear + "-" + mMonth + "-" + mDay;
			Date date = null;
			try {
				date = df.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// This is the whole-day count from the chosen date's midnight to now, truncated toward
			// zero. A negative count rejects the pick with a toast.
			int days = (int) ((new Date().getTime() - date.getTime()) / (1000 * 60 * 60 * 24));

			if(which == 0){
				if (days < 0) {
					ToastUtil.toastshort(context,"请选择正确的起始日期");
				} else {
					startTime = mYear + "-" + parseNum(mMonth) + "-" + parseNum(mDay);
					edit_begin.setText(startTime);
				}
			}else{
				if (days < 0) {
					ToastUtil.toastshort(context,"请选择正确的结束日期");
				} else {
					endTime = mYear + "-" + parseNum(mMonth) + "-" + parseNum(mDay);
					edit_end.setText(endTime);
					
					// After an end date is set, it is compared with the begin field. If the end
					// comes earlier (days2 < 0), the end field is cleared. An empty begin field
					// fails to parse, so the check is skipped.
					try {
						Date beginDate = df.parse(edit_begin.getText().toString());
						Date endDate = df.parse(edit_end.getText().toString());

						int days2 = (int) ((endDate.getTime() - beginDate.getTime()) / (1000 * 60 * 60 * 24));
						if (days2 < 0) {
							ToastUtil.toastshort(context,"请输入正确的开始日期或结束时间");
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
	 * Shows the dialog and posts credentials, the optional month and the optional range through
	 * ahc. The response fills both the chart page and the table adapter.
	 */
	private void getData(String userId, String token, String companyId){
		dialog.show();
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("token", token);
		rp.put("companyId", companyId);
		// A month is sent only after an arrow has set mouth. A range is sent only when both ends
		// are non-empty.
		if(mouth != 0){
			rp.put("mouth", mouth);
		}
		if(!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)){
			rp.put("startTime", startTime);
			rp.put("endTime", endTime);
		}
		webview.removeAllViews();
		
		ahc.post(ActivityVisitCharts.this, Constant.SERVER + "/index.php?s=/Xkcharts/visit", rp,  new JsonHttpResponseHandler("UTF-8"){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				// Only status 200 is processed; for any other success code the dialog is not
				// dismissed here.
				if(statusCode == 200){
					dialog.dismiss();
					try {
						xlist = new ArrayList<String>();
						ylist = new ArrayList<String>();
						// getJSONArray throws if either key is missing, and that lands in the
						// catch, which only closes the dialog.
						JSONArray chartJSONArray = response.getJSONArray("chart");
						JSONArray tableJSONArray = response.getJSONArray("table");

						cvList = new ArrayList<Chartvale>();
						// Each chart object's x and y are read as strings into parallel lists.
						// parseData's result is spliced into a javascript: URL that calls the
						// page's refreshView. An empty array hides the WebView and shows a toast
						// instead.
						if (!"[]".equals(chartJSONArray.toString())) {
							for (int i = 0; i < chartJSONArray.length(); i++) {
								JSONObject obj = (JSONObject) chartJSONArray.get(i);
								xlist.add(obj.getString("x")); 
								ylist.add(obj.getString("y"));
							}
							
							
							String data = parseData("拜访汇总", xlist, ylist);
							Log.d("dwfewf", data);
							webview.loadUrl("javascript:refreshView(" + data + ");");
							webview.setVisibility(View.VISIBLE);
						}else{
							ToastUtil.toastshort(context, "抱歉，没有找到数据");
							webview.setVisibility(View.GONE);
						}
						
						// Each table row becomes a Chartvale holding name and count. An empty
						// array passes a new empty list, so rows from the previous request do not
						// remain.
						if (!"[]".equals(tableJSONArray.toString())) {
							for (int i = 0; i < tableJSONArray.length(); i++) {
								JSONObject obj = (JSONObject) tableJSONArray.get(i);
								Chartvale mChartvale = new Chartvale();
								mChartvale.setName(obj.getString("name"));
								mChartvale.setValue1(obj.getString("count"));
								cvList.add(mChartvale);
							}
							
							mChartTb2Adapter.notifyDataSetChanged(cvList);
						}else{
							mChartTb2Adapter.notifyDataSetChanged(new ArrayList<Chartvale>());
						}
					} catch (JSONException e) {
						dialog.dismiss();
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				dialog.dismiss();
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			// The JSON-error variant forwards to the string variant, with a null body becoming the
			// text "null", so both failures share one dismiss-and-toast path.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}
	
	/**
	 * onPageStarted and onReceivedError only call through to the default behaviour. onPageFinished
	 * runs getData again each time a page finishes loading.
	 */
	class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		// The chart page is ready, so the data can be requested and pushed into it
		@Override
		public void onPageFinished(WebView view, String url) {
			if(NetworkUtil.isNetworkConnected(context)){
				getData(userId, token, companyId);
			}else{
				ToastUtil.toastshort(context, "当前无网络");
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

}
