/*
 * Base activity that screens extend for shared helpers. Each instance owns an async HTTP client
 * and an inflater that is ready after onCreate. It also offers typed view lookup, starting another
 * activity with optional extras, and string building for date parts and for the chart page's
 * refresh arguments. setConfigCallback uses reflection to write a window manager into a static
 * WebView internal when those fields exist.
 */
package com.branovel.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.util.List;

public class BaseActivity extends FragmentActivity {
	/**
	 * Created per activity instance, so clients are not shared between screens.
	 */
	protected AsyncHttpClient ahc = new AsyncHttpClient();
	protected LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int id) {
		return (T) findViewById(id);
	}

	public void switchActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(this, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	// 标题栏返回按钮 android:onClick="back"
	public void back(View view) {
		finish();
	}

	// 月、日补足两位
	public String parseNum(int num) {
		// Example: 7 becomes "07", while 12 stays "12".
		return num < 10 ? "0" + num : "" + num;
	}

	// 图表页 refreshView 的参数：['x1','x2',...],'标题',[y1,y2,...]
	public String parseData(String title, List<String> x, List<String> y) {
		// Values go in as-is. Example: title "T", x [a, b] and y [1, 2] give ['a','b'],'T',[1,2].
		// Empty lists give [],'T',[].
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < x.size(); i++) {
			sb.append(i == 0 ? "'" : ",'").append(x.get(i)).append("'");
		}
		sb.append("],'").append(title).append("',[");
		for (int i = 0; i < y.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(y.get(i));
		}
		return sb.append("]").toString();
	}

	// 旧版 WebView 的 ZoomButtonsController 持有 WindowManager：打开时设置，退出时置空以免泄漏
	public void setConfigCallback(WindowManager windowManager) {
		// Follows the fields by their declared types, from WebView to its core, to the browser
		// frame, to the static config callback. A null callback means there is nothing to set.
		try {
			Field field = WebView.class.getDeclaredField("mWebViewCore");
			field = field.getType().getDeclaredField("mBrowserFrame");
			field = field.getType().getDeclaredField("sConfigCallback");
			field.setAccessible(true);
			Object configCallback = field.get(null);
			if (configCallback == null) {
				return;
			}
			field = field.getType().getDeclaredField("mWindowManager");
			field.setAccessible(true);
			field.set(configCallback, windowManager);
		} catch (Exception e) {
			// 新版 WebView 没有这些字段
		}
	}
}
