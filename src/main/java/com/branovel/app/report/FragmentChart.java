/*
 * Shows a line chart in a web page bundled with the app and fills it with data fetched from the
 * server. onCreateView hands this fragment to MainActivity as its IloadChartListener, the
 * interface that load() implements. load() rebuilds the web view, attaches it to the container
 * and, when a network is present, posts the stored user, token and company ids. On a successful
 * JSON reply the "list" array is passed into the page's loadData function. Links tapped inside the
 * page are turned into starts of the matching report activities.
 */
package com.branovel.app.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.fx.LoginActivity;
import com.branovel.app.fx.MainActivity;
import com.branovel.app.utils.NetworkUtil;
import com.branovel.app.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenrebex.html5webview.HTML5WebView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表--line chart
 * 
 */
public class FragmentChart extends Fragment implements MainActivity.IloadChartListener {
	private View view;
	/**
	 * Replaced on every load(). The previous instance is destroyed first, so only one is attached
	 * to ll_webview at a time.
	 */
	private HTML5WebView webview;
	private Context context;
	private LinearLayout ll_webview;
	/**
	 * Read from Preferences in onResume, so each request sends the values stored when the fragment
	 * last resumed.
	 */
	private String userId, companyId;
	private String token;
	private AsyncHttpClient ahc;
	/**
	 * Spinner shown while getData's request runs. It is dismissed on failure, on a 200 response,
	 * or on a JSON parse error.
	 */
	private ProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		MainActivity.setIloadChartListener(FragmentChart.this);
		ahc = new AsyncHttpClient();
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		view = inflater.inflate(R.layout.fragment_chart, container, false);
		ll_webview = (LinearLayout) view.findViewById(R.id.ll_webview);
		return view;
	}

	/**
	 * Creates a fresh HTML5WebView with caching off and zoom and scroll bars disabled. It then
	 * loads the bundled chart page and installs a client that intercepts link navigation. It is
	 * called from load().
	 */
	public void initWebview() {
		webview = new HTML5WebView(getActivity());
		WebSettings settings = webview.getSettings();
		// 设置 缓存模式
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportZoom(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.loadUrl("file:///android_asset/LineCharts2.html");

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URLs are matched by substring in a fixed order, so a URL holding both "visit"
				// and "agreement" opens the visit report. Returning true stops the WebView from
				// loading the URL itself; any other URL gets the default handling.
				boolean result = true;
				if (url != null && url.contains("attendance")) {
					switchActivity(ActivityCheckingWork.class, null);
				} else if (url != null && url.contains("newcustomers")) {
					switchActivity(ActivityNewCustomer.class, null);
				} else if (url != null && url.contains("visit")) {
					switchActivity(ActivityVisitCharts.class, null);
				} else if (url != null && url.contains("agreement")) {
					switchActivity(ActivitySignBillCharts.class, null);
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
				return result;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read on each resume rather than once, so values changed in Preferences while the
		// fragment was paused are used by the next request.
		userId = Preferences.getInstance(context).getStringKey("userid");
		token = Preferences.getInstance(context).getStringKey("token");
		companyId = Preferences.getInstance(context).getStringKey("companyid");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Starts the given activity from the host activity, adding extras only when a bundle is given.
	 * Every call in this class passes null.
	 */
	private void switchActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(getActivity(), clazz);
		if (null != bundle)
			intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * The response handler runs asynchronously, after initWebview has already begun loading the
	 * asset page.
	 */
	private void getData() {
		RequestParams rp = new RequestParams();
		rp.put("apikey", Constant.API_KEY);
		rp.put("userId", userId);
		rp.put("token", token);
		rp.put("companyId", companyId);
		dialog.show();
		ahc.post(context, Constant.SERVER + "/index.php?s=/Xkcharts/linechart", rp, new JsonHttpResponseHandler(
				"UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (statusCode == 200) {
					dialog.dismiss();
					webview.removeAllViews();
					webview.clearCache(true);
					try {
						// An empty "error" string marks success. The "list" array is serialized
						// back to JSON text and written in as the argument of the page's loadData
						// call.
						if (response.getString("error").equals("")) {
							JSONArray mJSONArray = response
									.getJSONArray("list");
							webview.loadUrl("javascript:loadData("
									+ mJSONArray.toString() + ");");
						} else {
							String error = response.getString("error");
							// Error code E-003 shows a login-expired toast, opens LoginActivity
							// and finishes the host activity. Any other error text is shown as a
							// toast.
							if (error.contains("E-003")) {
								ToastUtil.toastshort(context, "授权过期，请重新登录");
								switchActivity(LoginActivity.class, null);
								getActivity().finish();
							} else
								ToastUtil.toastshort(context, error);
						}
					} catch (JSONException e) {
						dialog.dismiss();
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				dialog.dismiss();
				webview.removeAllViews();
				webview.clearCache(true);
				Toast.makeText(context, "请检查网络!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Routes the JSON-body failure to the string variant, so both failure paths
				// dismiss the dialog, clear the web view and show the network toast.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
		});
	}

	@Override
	public void load() {
		// Tears down any earlier web view before building a new one, so repeated loads do not keep
		// old instances.
		if (webview != null) {
			webview.removeAllViews();
			webview.destroy();
		}
		initWebview();
		// Clears the container first so that only the new web view's layout is shown.
		ll_webview.removeAllViews();
		ll_webview.addView(webview.getLayout());
		if (NetworkUtil.isNetworkConnected(context))
			getData();
		else
			ToastUtil.toastshort(context, "当前无网络");
	}

}
