/*
 * Builds the content of a popup menu as one fixed-height TextView per title, laid out in a row or
 * a column. Each item reports its own index to the listener when clicked, and getViewHeight tells
 * the caller how tall the popup must be.
 */
package com.branovel.app.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 弹出菜单的内容：一列（或一行）文字选项
 */
public class CommonPopWindow extends LinearLayout {
	/**
	 * Height of each item in dp; dp() turns it into pixels using the screen density.
	 */
	private static final int ITEM_HEIGHT = 48;
	private int itemCount;

	public interface ItemClickListener {
		void itemClick(View v, int idx);
	}

	public CommonPopWindow(Context context, int orientation, String[] titles, int width, final ItemClickListener listener) {
		super(context);
		setOrientation(orientation);
		setBackgroundColor(Color.WHITE);
		itemCount = titles.length;
		for (int i = 0; i < titles.length; i++) {
			final int idx = i;
			TextView item = new TextView(context);
			item.setText(titles[i]);
			item.setTextColor(Color.BLACK);
			item.setPadding(20, 0, 20, 0);
			item.setGravity(android.view.Gravity.CENTER_VERTICAL);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.itemClick(v, idx);
				}
			});
			addView(item, new LayoutParams(width, dp(ITEM_HEIGHT)));
		}
	}

	public int getViewHeight() {
		// In a column the items stack, so 3 items at density 2 take 96 * 3 = 288 px; in a row the
		// height is one item's.
		return getOrientation() == VERTICAL ? dp(ITEM_HEIGHT) * itemCount : dp(ITEM_HEIGHT);
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}
}
