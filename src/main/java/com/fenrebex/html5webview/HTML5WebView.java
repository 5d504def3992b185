/*
 * Inflates the custom_screen layout, adds itself at full size to that layout's main_content frame,
 * and turns on JavaScript, DOM storage and a default WebChromeClient. Callers place getLayout() on
 * screen rather than the WebView itself, because the WebView already has that frame as its parent.
 */
package com.fenrebex.html5webview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * 放在自己布局（custom_screen）里的 WebView，getLayout() 返回整个布局
 */
public class HTML5WebView extends WebView {
	private FrameLayout mLayout;

	public HTML5WebView(Context context) {
		super(context);
		mLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.custom_screen, null);
		FrameLayout contentView = (FrameLayout) mLayout.findViewById(R.id.main_content);
		contentView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		setWebChromeClient(new WebChromeClient());
	}

	public FrameLayout getLayout() {
		return mLayout;
	}
}
