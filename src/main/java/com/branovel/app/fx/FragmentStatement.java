/*
 * Shows a report dashboard of five line charts (attendance, new customers, visits, signed
 * agreements, cost), each drawn by a bundled HTML page inside its own HTML5WebView, with three
 * summary values per chart. Tapping a section opens its detail activity. onCreate reads the stored
 * credentials and builds the five web views, and initView mounts them and starts loading the chart
 * page in each. Every finished page load increments the shared webviewCount. When the count equals
 * TWEBVIEWCOUNT, getData runs one POST, fills the text views and pushes each chart's data into its
 * page through the page's refreshView script. MainActivity can trigger the same load-then-fetch
 * cycle again through refresh().
 */
package com.branovel.app.fx;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.report.ActivityCheckingWork;
import com.branovel.app.report.ActivityExpense;
import com.branovel.app.report.ActivityNewCustomer;
import com.branovel.app.report.ActivitySignBillCharts;
import com.branovel.app.report.ActivityVisitCharts;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenrebex.html5webview.HTML5WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表图表页面
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
@TargetApi(11)
public class FragmentStatement extends Fragment implements View.OnClickListener,MainActivity.IrefreshChartListener{

    /**
     * Host activity, set in onCreate and used for the dialog, web views, preferences, toasts,
     * intents and the HTTP call.
     */
    private Context context;
    private View view;
	/** 考勤 */
	private LinearLayout ll_kaoqing;
	private TextView testClick;
	
	/**客户拜访*/
	private LinearLayout ll_visit;
	/**新增客户*/
	private LinearLayout ll_new_customer;
	
	/**签单协议*/
	private LinearLayout ll_agreement;
	/**费用成本*/
	private LinearLayout ll_money;
	
	/**第一个tab*/
	private LinearLayout ll_webview1;
	/**第二个tab*/
	private LinearLayout ll_webview2;
	/**第三个tab*/
	private LinearLayout ll_webview3;
	/**第四个tab*/
	private LinearLayout ll_webview4;
	/**第五个tab*/
	private LinearLayout ll_webview5;
	
	// 五个webview
	private HTML5WebView attendance_webview;
	private HTML5WebView customer_webview;
	private HTML5WebView visit_webview;
	private HTML5WebView agreement_webview;
	private HTML5WebView money_webview;
	
	private TextView tv_attendance_value1;
	private TextView tv_attendance_value2;
	private TextView tv_attendance_value3;

	private TextView tv_customer_value1;
	private TextView tv_customer_value2;
	private TextView tv_customer_value3;
	
	private TextView tv_visit_value1;
	private TextView tv_visit_value2;
	private TextView tv_visit_value3;
	
	private TextView tv_agreement_value1;
	private TextView tv_agreement_value2;
	private TextView tv_agreement_value3;
	
	private TextView tv_money_value1;
	private TextView tv_money_value2;
	private TextView tv_money_value3;
	
	/**考勤值*/
	private String attendance_value1;
	private String attendance_value2;
	private String attendance_value3;
	/**客户增量*/
	private String customer_value1;
	private String customer_value2;
	private String customer_value3;
	/**客户拜访*/
	private String visit_value1;
	private String visit_value2;
	private String visit_value3;
	/**签单汇总*/
	private String agreement_value1;
	private String agreement_value2;
	private String agreement_value3;
	/**费用成本*/
	private String money_value1;
	private String money_value2;
	private String money_value3;
	
	/**考勤图表集合*/
	private List<String> attendance_ylist;
	/**新增客户图表集合*/
	private List<String> customer_ylist;
	/**费用成本图表集合*/
	private List<String> money_ylist;
	/**签单汇总图表集合*/
	private List<String> agreement_ylist;
	/**客户拜访图表集合*/
	private List<String> visit_ylist;
	
    /**
     * Number of chart web views; getData is triggered only when webviewCount equals this value.
     */
    public static final int TWEBVIEWCOUNT = 5;
    /**
     * Counts onPageFinished callbacks across all five web views together, not per view; only a
     * successful response resets it to 0, which lets the next refresh cycle reach 5 again.
     */
    public int webviewCount = 0;
    
    /**
     * One client reused for every chart request made by getData.
     */
    private AsyncHttpClient ahc;
    
    /**
     * Read once in onCreate from Preferences and sent unchanged with every chart request.
     */
    private String userId;
    private String token;
    private String companyId;
    
    private Button qiandan;
    private Button xiaoshou;
    private Button reports;
    private Button zhichu;
    private Button checkWork;
    private Button baifang;
    /**提示框*/
    private ProgressDialog dialog;
    private FrameLayout fl_kaoqin;
    /**
     * The web views are created here, once per fragment instance, so every onCreateView reuses the
     * same five objects until onDestroy destroys them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        WindowManager wm = (WindowManager) context
            .getSystemService(Context.WINDOW_SERVICE);
        // Hands the window manager to the reflected WebView config callback before any web view is
        // constructed below; onDestroy passes null to undo this.
        setConfigCallback(wm);
        // Registers this fragment so MainActivity can call refresh().
        MainActivity.setIrefreshChartListener(this);
        userId = Preferences.getInstance(context).getStringKey("userid");
    	token = Preferences.getInstance(context).getStringKey("token");
    	companyId = Preferences.getInstance(context).getStringKey("companyid");
        ahc = new AsyncHttpClient();
        attendance_webview = new HTML5WebView(context);
        customer_webview = new HTML5WebView(context);
        visit_webview = new HTML5WebView(context);
        agreement_webview = new HTML5WebView(context);
        money_webview = new HTML5WebView(context);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_reports_chart, container, false);
        initView();
        return view;
    }
    
	/**
	 * Mounts the five web views into their tab containers, starts loading the chart page in each,
	 * wires the five clickable sections and looks up the fifteen summary text views. The progress
	 * dialog is only built here; getData shows it.
	 */
	private void initView() {
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		ll_webview1 = (LinearLayout) view.findViewById(R.id.ll_webview1);
		ll_webview2 = (LinearLayout) view.findViewById(R.id.ll_webview2);
		ll_webview3 = (LinearLayout) view.findViewById(R.id.ll_webview3);
		ll_webview4 = (LinearLayout) view.findViewById(R.id.ll_webview4);
		ll_webview5 = (LinearLayout) view.findViewById(R.id.ll_webview5);
		// Containers are cleared first so each one ends up holding only its web view's layout.
		ll_webview1.removeAllViews();
		ll_webview2.removeAllViews();
		ll_webview3.removeAllViews();
		ll_webview4.removeAllViews();
		ll_webview5.removeAllViews();
		ll_webview1.addView(attendance_webview.getLayout());
		ll_webview2.addView(customer_webview.getLayout());
		ll_webview3.addView(visit_webview.getLayout());
		ll_webview4.addView(agreement_webview.getLayout());
		ll_webview5.addView(money_webview.getLayout());
		// The first four views load after a 10 ms delay through the handler; the cost view is
		// configured and loaded directly.
		handler.postDelayed(runnable1, 10);
		handler.postDelayed(runnable2, 10);
		handler.postDelayed(runnable3, 10);
		handler.postDelayed(runnable4, 10);
		setWebViewClient(money_webview);
		ll_kaoqing = (LinearLayout)view.findViewById(R.id.ll_kaoqing);
		ll_kaoqing.setOnClickListener(this);
		ll_visit = (LinearLayout)view.findViewById(R.id.ll_visit);
		ll_visit.setOnClickListener(this);
		ll_new_customer = (LinearLayout)view.findViewById(R.id.ll_new_customer);
		ll_new_customer.setOnClickListener(this);
		ll_agreement = (LinearLayout)view.findViewById(R.id.ll_agreement);
		ll_agreement.setOnClickListener(this);
		ll_money = (LinearLayout)view.findViewById(R.id.ll_money);
		ll_money.setOnClickListener(this);
		tv_attendance_value1 = (TextView)view.findViewById(R.id.tv_attendance_value1);
		tv_attendance_value2 = (TextView)view.findViewById(R.id.tv_attendance_value2);
		tv_attendance_value3 = (TextView)view.findViewById(R.id.tv_attendance_value3);
		tv_customer_value1 = (TextView)view.findViewById(R.id.tv_customer_value1);
		tv_customer_value2 = (TextView)view.findViewById(R.id.tv_customer_value2);
		tv_customer_value3 = (TextView)view.findViewById(R.id.tv_customer_value3);
		tv_visit_value1 = (TextView)view.findViewById(R.id.tv_visit_value1);
		tv_visit_value2 = (TextView)view.findViewById(R.id.tv_visit_value2);
		tv_visit_value3 = (TextView)view.findViewById(R.id.tv_visit_value3);
		tv_agreement_value1 = (TextView)view.findViewById(R.id.tv_agreement_value1);
		tv_agreement_value2 = (TextView)view.findViewById(R.id.tv_agreement_value2);
		tv_agreement_value3 = (TextView)view.findViewById(R.id.tv_agreement_value3);
		tv_money_value1 = (TextView)view.findViewById(R.id.tv_money_value1);
		tv_money_value2 = (TextView)view.findViewById(R.id.tv_money_value2);
		tv_money_value3 = (TextView)view.findViewById(R.id.tv_money_value3);
	}
    /**
     * Walks private fields by reflection, from WebView's mWebViewCore type to mBrowserFrame to the
     * static sConfigCallback, and sets that object's mWindowManager. Any exception, for example a
     * field missing on the running platform, is swallowed, so the method then does nothing.
     */
    @SuppressWarnings({ "unused", "rawtypes" })
    public void setConfigCallback(WindowManager windowManager) {
    	try {
    		Field field = WebView.class.getDeclaredField("mWebViewCore");
    		field = field.getType().getDeclaredField("mBrowserFrame");
    		field = field.getType().getDeclaredField("sConfigCallback");
    		field.setAccessible(true);
    		Object configCallback = field.get(null);

    		// sConfigCallback is static, so field.get(null) reads it; null means there is no
    		// instance to update.
    		if (null == configCallback) {
    			return;
    		}

    		field = field.getType().getDeclaredField("mWindowManager");
    		field.setAccessible(true);
    		field.set(configCallback, windowManager);
    	} catch (Exception e) {
    	}
    }
    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * constructs the fragment. It maps codes 1 to 4 to the four chart views that are not loaded
     * directly.
     */
    Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				setWebViewClient(attendance_webview);
				break;
			case 2:
				setWebViewClient(customer_webview);
				break;
			case 3:
				setWebViewClient(visit_webview);
				break;
			case 4:
				setWebViewClient(agreement_webview);
				break;
			}
		}
    };
    
    /**
     * Builds message 1 and calls handleMessage itself, so the view is set up right inside this
     * posted run instead of being queued a second time; runnables 2 to 4 follow the same pattern.
     */
    Runnable runnable1 = new Runnable() {
		
		@Override
		public void run() {
			Message msg = handler.obtainMessage(1);
			handler.handleMessage(msg);
		}
	};
	
	Runnable runnable2 = new Runnable() {
		
		@Override
		public void run() {
			Message msg = handler.obtainMessage(2);
			handler.handleMessage(msg);
		}
	};
	
	Runnable runnable3 = new Runnable() {
		
		@Override
		public void run() {
			Message msg = handler.obtainMessage(3);
			handler.handleMessage(msg);
		}
	};
	
	Runnable runnable4 = new Runnable() {
		
		@Override
		public void run() {
			Message msg = handler.obtainMessage(4);
			handler.handleMessage(msg);
		}
	};
	
    /**
     * Posts the page load onto the web view's queue. The settings and client below are applied
     * synchronously in this call, so they are already in place when the queued loadUrl runs.
     */
    public void setWebViewClient(final WebView webview) {
    	webview.post(new Runnable()
		{

			@Override
			public void run() 
			{
				webview.loadUrl("file:///android_asset/LineCharts.html");
			}
		});
		WebSettings settings = webview.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportZoom(false); // 不支持缩放

		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Each finished page from any of the five views adds one, so the data request
				// waits until all five chart pages have loaded.
				webviewCount++;
				if (webviewCount == TWEBVIEWCOUNT) {
					// webviews全部加载完毕，加载数据
                    if (NetworkUtil.isNetworkConnected(context)) {
                    	getData(userId, token, companyId);
                    } else {
						ToastUtil.toastshort(context, "当前无网络");
					}
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});
	}

	/**
	 * Returns two bracketed, comma-separated arrays, each followed by a comma, for splicing in as
	 * the first two arguments of refreshView. The x array holds the dates for 1 to 30 days ago,
	 * newest first, from DateUtil.getDateByDays(-i); the y array holds the chart values in server
	 * order. The values are inserted as raw text without quotes.
	 */
	public String parseData(List<String> ylist){
		// x坐标
		String xData = "";
		// 纵坐标
		String yData = "";
		String result = "";
		// 先构造x坐标数据
		int p = 1;
		// i runs from 1 to 30: i == 1 opens the bracket, i == 30 closes it and appends the
		// trailing comma, so there are always exactly 30 x labels.
		for(int i=p;i<31;i++){
			if(i==1){
				xData+="[" + DateUtil.getDateByDays(-(i)) + ",";
			}else if(i==30){
				xData+=DateUtil.getDateByDays(-(i))+"],";
			}else{
				xData+=DateUtil.getDateByDays(-(i))+",";
			}
		}
		// 构造y坐标
		for(int j=0; j<ylist.size(); j++){
			if(j == 0){
				yData+="[" + ylist.get(j)+",";
			}else if(j == (ylist.size()-1)){
				yData+=ylist.get(j)+"],";
			}else{
				yData+=ylist.get(j)+",";
			}
		}
		result = xData+yData;
		return result;
	}


	/**
	 * Each of the five section layouts opens its own detail activity without extras; any other id
	 * is ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_kaoqing:
			switchActivity(ActivityCheckingWork.class, null);
			break;
		case R.id.ll_new_customer:
			switchActivity(ActivityNewCustomer.class, null);
			break;
		case R.id.ll_visit:
			switchActivity(ActivityVisitCharts.class, null);
			break;
		case R.id.ll_agreement:
			switchActivity(ActivitySignBillCharts.class, null);
			break;
		case R.id.ll_money:
			switchActivity(ActivityExpense.class, null);
			break;
		default:
			break;
		}
	}
	
	
	
	@Override
	public void onDestroy() {
		// Clears the window manager reference in the reflected static callback before the views
		// are destroyed.
		setConfigCallback(null);
		// Each view's children are removed and then the view is destroyed; they cannot be reused
		// after this.
		attendance_webview.removeAllViews();
		attendance_webview.destroy();
		
		customer_webview.removeAllViews();
		customer_webview.destroy();
		
		visit_webview.removeAllViews();
		visit_webview.destroy();
		
		agreement_webview.removeAllViews();
		agreement_webview.destroy();
		
		money_webview.removeAllViews();
		money_webview.destroy();
		
		super.onDestroy();
	}

	/**
	 * Extras are copied only when a bundle is given; every caller here passes null.
	 */
	private void switchActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(context, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
	
	/**
	 * Posts the API key and credentials to the line-chart endpoint and keeps the dialog up until
	 * the outcome is known. On HTTP 200 it reads five JSON sections in order. For each one it
	 * takes three summary strings and a chart array, sets the text views and sends refreshView to
	 * the matching web view. A missing key throws JSONException, which stops the remaining
	 * sections; the sections already handled keep their new values.
	 */
	private void getData(String userId, String token, String companyId){
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("token", token);
		rp.put("companyId", companyId);
		dialog.show();
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xkcharts/linechart", rp, new JsonHttpResponseHandler("UTF-8"){
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The reset happens for any successful response, before the status check, so the
				// next five page loads can trigger another fetch.
				webviewCount = 0;
    			// Summary values and charts are only updated when the status is 200.
    			if(statusCode == 200){
	    			dialog.dismiss();
	    			try {
	    				// 考勤
						attendance_ylist = new ArrayList<String>();
						JSONObject attendanceJSONObject = response.getJSONObject("attendance");
						attendance_value1 = attendanceJSONObject.getString("late");
						attendance_value2 = attendanceJSONObject.getString("early");
						attendance_value3 = attendanceJSONObject.getString("ytotal");
						JSONArray attendanceChartJSONArray = attendanceJSONObject.getJSONArray("chart");
						for(int i=0; i<attendanceChartJSONArray.length(); i++){
							String attendanceStr = attendanceChartJSONArray.getString(i);
							attendance_ylist.add(attendanceStr);
						}
						// 设置考勤的文本框的值
						tv_attendance_value1.setText(attendance_value1);
						tv_attendance_value2.setText(attendance_value2);
						tv_attendance_value3.setText(attendance_value3);
						// 更新考勤图表
						attendance_webview.loadUrl("javascript:refreshView(" + parseData(attendance_ylist) + "'员工考勤');");
						
						// 新增客户
						customer_ylist = new ArrayList<String>();
						JSONObject customerJSONObject = response.getJSONObject("newcustomers");
						customer_value1 = customerJSONObject.getString("mavg");
						customer_value2 = customerJSONObject.getString("mtotal");
						customer_value3 = customerJSONObject.getString("ytotal");
						JSONArray customerChartJSONArray = customerJSONObject.getJSONArray("chart");
						for(int i=0; i<customerChartJSONArray.length(); i++){
							String customerStr = customerChartJSONArray.getString(i);
							customer_ylist.add(customerStr);
						}
						// 设置新增客户的文本框的值
						tv_customer_value1.setText(customer_value1);
						tv_customer_value2.setText(customer_value2);
						tv_customer_value3.setText(customer_value3);
						// 更新新增客户图表
						customer_webview.loadUrl("javascript:refreshView(" + parseData(customer_ylist) + "'新增客户');");
						
						
						// 客户拜访
						visit_ylist = new ArrayList<String>();
						JSONObject visitJSONObject = response.getJSONObject("visit");
						visit_value1 = visitJSONObject.getString("mavg");
						visit_value2 = visitJSONObject.getString("ytotal");
						visit_value3 = visitJSONObject.getString("yavg");
						JSONArray chartJSONArray = visitJSONObject.getJSONArray("chart");
						for(int i=0; i<chartJSONArray.length(); i++){
							String str = chartJSONArray.getString(i);
							visit_ylist.add(str);
						}
						// 设置客户拜访的文本框的值
						tv_visit_value1.setText(visit_value1);
						tv_visit_value2.setText(visit_value2);
						tv_visit_value3.setText(visit_value3);
						// 更新客户拜访图表
						visit_webview.loadUrl("javascript:refreshView(" + parseData(visit_ylist) + "'客户拜访');");
						
						
						// 签单汇总
						agreement_ylist = new ArrayList<String>();
						JSONObject agreementJSONObject = response.getJSONObject("agreement");
						agreement_value1 = agreementJSONObject.getString("mavg");
						agreement_value2 = agreementJSONObject.getString("ytotal");
						agreement_value3 = agreementJSONObject.getString("yavg");
						JSONArray agreementChartJSONArray = agreementJSONObject.getJSONArray("chart");
						for(int i=0; i<agreementChartJSONArray.length(); i++){
							String agreementStr = agreementChartJSONArray.getString(i);
							agreement_ylist.add(agreementStr);
						}
						// 设置签单汇总的文本框的值
						tv_agreement_value1.setText(agreement_value1);
						tv_agreement_value2.setText(agreement_value2);
						tv_agreement_value3.setText(agreement_value3);
						// 更新签单汇总图表
						agreement_webview.loadUrl("javascript:refreshView(" + parseData(agreement_ylist) + "'签单汇总');");
						
                     
                        
						// 费用成本
						money_ylist = new ArrayList<String>();
						JSONObject moneyJSONObject = response.getJSONObject("agreement");
						money_value1 = moneyJSONObject.getString("mavg");
						money_value2 = moneyJSONObject.getString("ytotal");
						money_value3 = moneyJSONObject.getString("yavg");
						JSONArray moneyChartJSONArray = moneyJSONObject.getJSONArray("chart");
						for(int i=0; i<moneyChartJSONArray.length(); i++){
							String moneyStr = moneyChartJSONArray.getString(i);
							money_ylist.add(moneyStr);
						}
						// 设置费用成本的文本框的值
						tv_money_value1.setText(money_value1);
						tv_money_value2.setText(money_value2);
						tv_money_value3.setText(money_value3);
						// 更新费用成本图表
						money_webview.loadUrl("javascript:refreshView(" + parseData(money_ylist) + "'成本汇总');");
					} catch (JSONException e) {
						dialog.dismiss();
						e.printStackTrace();
					}
    			}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Any transport or HTTP failure ends with the dialog dismissed and a long toast
				// asking the user to check the network.
				throwable.printStackTrace();
				dialog.dismiss();
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// The JSON variant of the failure callback forwards to the string variant;
				// String.valueOf turns a null error body into the text "null".
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}

	@Override
	public void refresh() {
		handler.postDelayed(runnable1, 10);
		handler.postDelayed(runnable2, 10);
		handler.postDelayed(runnable3, 10);
		handler.postDelayed(runnable4, 10);
		setWebViewClient(money_webview);
	}
}
