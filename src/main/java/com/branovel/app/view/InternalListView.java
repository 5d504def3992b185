/*
 * Makes a ListView measure itself at its full content height so that it can sit inside another
 * scrolling list.
 */
package com.branovel.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 嵌在列表项里的 ListView：按内容撑开高度
 */
public class InternalListView extends ListView {

	public InternalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec this large lets every row be measured; shifting right by 2 keeps the
		// size out of the spec's mode bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
