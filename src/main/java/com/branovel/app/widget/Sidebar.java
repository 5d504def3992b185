/*
 * Draws A to Z and # evenly down its height. On a touch down or move it maps the touch's y to a
 * letter and scrolls the attached ListView to that letter's section. Jumping needs setListView to
 * have been called first. It also needs the list's adapter, once unwrapped from any
 * HeaderViewListAdapter, to be a SectionIndexer whose sections equal the letter strings.
 */
package com.branovel.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 字母索引条：按住某个字母，列表跳到该字母开头的第一项
 */
public class Sidebar extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView mListView;

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets an equal slot, with its baseline at the bottom of the slot minus the
		// descent so that descenders stay inside the slot.
		float height = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2, height * (i + 1) - paint.descent(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			// With a height of 540, the 27 letters get 20 px slots, so y = 45 gives index 2, "C";
			// touches above or below the view fall outside 0..26 and are dropped.
			int index = (int) (event.getY() / ((float) getHeight() / LETTERS.length));
			if (index >= 0 && index < LETTERS.length) {
				jumpTo(LETTERS[index]);
			}
		}
		// The view always consumes the touch so that move events keep arriving.
		return true;
	}

	private void jumpTo(String letter) {
		ListAdapter adapter = mListView.getAdapter();
		int headers = 0;
		if (adapter instanceof HeaderViewListAdapter) {
			// Section positions count only the wrapped adapter's rows, so the header count is
			// added back to turn them into list positions.
			headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof SectionIndexer)) {
			return;
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		for (int i = 0; i < sections.length; i++) {
			// A letter with no matching section leaves the list where it is.
			if (letter.equals(sections[i])) {
				mListView.setSelection(indexer.getPositionForSection(i) + headers);
				return;
			}
		}
	}
}
