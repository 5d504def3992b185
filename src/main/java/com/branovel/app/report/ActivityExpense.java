/*
 * Shows a ranking screen with two panels that the user switches between: a WebView that loads a
 * local HTML chart page, and a ListView table of ten generated sample rows. When the page finishes
 * loading, MyWebViewClient calls refreshView. refreshView posts a javascript: URL that passes
 * fixed weekday labels, a title and seven values to the page's own refreshView function. The
 * handler must be created in onCreate before that callback fires. The dataChart list is filled
 * once in onCreate and read by chartBaseAdapter to build each row.
 */
package com.branovel.app.report;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.R;
import com.branovel.app.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityExpense extends BaseActivity implements View.OnClickListener   {
	private Button chart_late,table_total;
	private LinearLayout barWebLL,tableTotal;
	private TextView t_title;
	private ImageView id_left_img,id_right_img;
	private WebView webview;
	private LinearLayout id_left_line;
	/**
	 * Created on the main thread in onCreate; refreshView posts to it so the JavaScript call runs
	 * on the UI thread.
	 */
	private Handler handler;
	private ListView mListView;//统计表listview
	/**
	 * Holds chartData items typed as Object; the adapter casts each entry back to chartData, so
	 * nothing else may be added.
	 */
	private List<Object> dataChart = new ArrayList<Object>();//统计表数据结果链表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expense_chart);
		initView();
		// wvSettings runs before the settings calls below, so those override it; for example
		// setSupportZoom(false) replaces the true set in wvSettings.
		wvSettings(webview);

		// Must be assigned before loadUrl starts loading, because onPageFinished leads to
		// refreshView, which posts through this handler.
		handler = new Handler();

		WebSettings webSettings = webview.getSettings();

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(false);
		// 加载需要显示的网页
		webview.loadUrl("file:///android_asset/CheckingWork.html");
		//列表界面的listview数据源
		for(int i =0; i<10;i++){

			// Builds ten rows: i=0 gives time "100W" and i=9 gives "109W", with the index appended
			// to the name.
			dataChart.add(new chartData("员工" + i, (i+100) + "W"));
		}
		//为列表设置adapter
		mListView.setAdapter(new chartBaseAdapter());
	}

	private void initView() {
		id_left_line = (LinearLayout) findViewById(R.id.id_left_line);
		id_left_img = (ImageView) findViewById(R.id.id_left_img);
		id_right_img = (ImageView) findViewById(R.id.id_right_img);
		id_left_img.setVisibility(View.VISIBLE);
		t_title = (TextView) findViewById(R.id.t_title);
		t_title.setText("签单排名表");
		webview = (WebView) findViewById(R.id.checking_work_web);
		barWebLL = (LinearLayout) findViewById(R.id.bar_web_ll);
		tableTotal = (LinearLayout) findViewById(R.id.table_total_ll);
		chart_late = (Button) findViewById(R.id.bar_chart_late);
		table_total = (Button) findViewById(R.id.table_late);

		mListView = (ListView)findView(R.id.chart_lv);
		id_left_line.setOnClickListener(this);
		chart_late.setOnClickListener(this);
		table_total.setOnClickListener(this);
	}



	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	void wvSettings(WebView wv) {
		wv.setHorizontalScrollbarOverlay(false);
		wv.setVerticalScrollbarOverlay(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setAllowFileAccess(true);
		CookieManager.getInstance().setAcceptCookie(true);
		wv.getSettings().setNeedInitialFocus(false);
		// Exposes this activity's JavaScript-annotated methods to page scripts under the name
		// SurveyUtil.
		wv.addJavascriptInterface(this, "SurveyUtil");
		wv.setWebViewClient(new MyWebViewClient());
		wv.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		wv.requestFocus();

		WebSettings webSetting = wv.getSettings();
		webSetting.setPluginState(WebSettings.PluginState.ON);
		webSetting.setSupportZoom(true);
		// 设置内置of 放大和缩小
		webSetting.setBuiltInZoomControls(true);
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSetting.setUseWideViewPort(true);
		initSize(webSetting);

	}

	@Override
	protected void onDestroy() {
		setConfigCallback(null);
		super.onDestroy();
		// The WebView is cleared and destroyed after the activity's own teardown; it must not be
		// used after destroy().
		webview.removeAllViews();
		webview.destroy();
	}

	@SuppressLint("NewApi")
	private void initSize(WebSettings webSetting) {
		// 设置这个属性是让 webview 支持缩放
		webSetting.setBuiltInZoomControls(true);
		// 按屏幕密度选择默认缩放级别
		int mDensity = getResources().getDisplayMetrics().densityDpi;
		// Maps densityDpi to a default zoom: 120 gives CLOSE, 160 gives MEDIUM and 240 gives FAR;
		// any other value, such as 320 or 480, falls to MEDIUM.
		switch (mDensity) {
		case 120:
			webSetting.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			break;
		case 160:
			webSetting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		case 240:
			webSetting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			break;
		default:
			webSetting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		}

	}

	// 内部类
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			refreshView();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error shows the same short "error" toast, then falls through to the default
			// handling.
			Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_SHORT)
					.show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * 刷新页面数据
	 */
	private void refreshView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Calls the page's refreshView(labels, title, values); the seven labels pair
				// one-to-one with the seven numbers, so both arrays must keep the same length.
				webview.loadUrl("javascript:refreshView("
						+ "['周一','周二','周三','周四','周五','周六','周日'],"
						+ "'迟到汇总',"
						+ "[620, 732, 701, 734, 890, 930, 820]"
						+ ");");
			}
		});
	}



	@Override
	public void onClick(View v) {
		// The chart button shows the chart panel and hides the table, the table button does the
		// reverse, and the back area closes the activity.
		switch (v.getId()) {
			case R.id.bar_chart_late://柱状图
				barWebLL.setVisibility(View.VISIBLE);
				tableTotal.setVisibility(View.GONE);
				Log.i("1","1");
				break;
			case R.id.table_late://统计表（列表形式）
				barWebLL.setVisibility(View.GONE);
				tableTotal.setVisibility(View.VISIBLE);
				Log.i("2","2");
				break;
			case R.id.id_left_line:
				finish();
				break;
			default:
				break;
		}

	}
	/**
	 * Row record with a display name and a time string shown in the table.
	 */
	class chartData{
		String  name,time;

		public chartData(String name,String time){
			this.name = name;
			this.time = time;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}
	}


	// complete adapter
	class chartBaseAdapter extends BaseAdapter {
		/**
		 * Set at the start of each getView call to that call's row, so it is only meaningful
		 * within one call.
		 */
		chartData mchartData;

		@Override
		public int getCount() {
			return dataChart.size();
		}

		@Override
		public Object getItem(int position) {
			return dataChart.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so ids do not stay with an item if the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is allocated on every call, but for a recycled view it is replaced by
			// the holder stored in the view's tag.
			ViewHolder mHolder = new ViewHolder();
			mchartData = (chartData) dataChart.get(position);
			// Only newly inflated rows look up their TextViews; the holder is stored as the tag so
			// recycled rows skip findViewById.
			if(null == convertView){
				convertView = LayoutInflater.from(ActivityExpense.this).inflate(R.layout.report_item_adapter_item, null);
				mHolder.name = (TextView) convertView.findViewById(R.id.report_chart_name);
				mHolder.time = (TextView) convertView.findViewById(R.id.report_chart_time);
				convertView.setTag(mHolder);

			}else{
				mHolder = (ViewHolder) convertView.getTag();

			}
			mHolder.name.setText(mchartData.getName());
			mHolder.time.setText(mchartData.getTime());

			return convertView;
		}

	}

	// ----class ViewHolder ---------------------------------------
	class ViewHolder {
		TextView name,time;
	}
}
