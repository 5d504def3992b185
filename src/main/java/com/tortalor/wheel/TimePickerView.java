/*
 * Builds a year-and-month picker in code as a dimmed full-screen overlay with its content pinned
 * to the bottom, and shows it by adding the overlay to the Activity's content view. A tap on the
 * dimmed area dismisses it only after setCancelable(true). A tap on the confirm button dismisses
 * it and reports the first day of the chosen month to the listener. NumberPicker keeps its values
 * within range, so setRange has to come before setTime for the year to stick.
 */
package com.tortalor.wheel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tortalor.wheel.utils.PickerViewAnimateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * 年月选择器：从底部滑出，盖在当前页面上
 */
public class TimePickerView implements View.OnClickListener {

	public enum Type {
		YEAR_MONTH
	}

	public interface OnTimeSelectListener {
		public void onTimeSelect(Date date);
	}

	private ViewGroup decorView;
	private FrameLayout rootView;
	private LinearLayout contentContainer;
	private TextView tvTitle;
	private NumberPicker npYear;
	private NumberPicker npMonth;
	private boolean cancelable;
	private OnTimeSelectListener timeSelectListener;

	public TimePickerView(Context context, Type type) {
		// The cast fails unless the context is an Activity; the overlay is later added to its
		// android.R.id.content view.
		decorView = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
		rootView = new FrameLayout(context);
		// Translucent black scrim behind the content, whose click listener catches taps outside
		// the picker.
		rootView.setBackgroundColor(0x60000000);
		rootView.setOnClickListener(this);
		contentContainer = new LinearLayout(context);
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		contentContainer.setBackgroundColor(Color.WHITE);
		// Being clickable, the content consumes taps inside it so they never reach the scrim and
		// dismiss the picker.
		contentContainer.setClickable(true);
		LinearLayout topBar = new LinearLayout(context);
		tvTitle = new TextView(context);
		tvTitle.setGravity(Gravity.CENTER);
		topBar.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		Button btnSubmit = new Button(context);
		btnSubmit.setText("确定");
		btnSubmit.setOnClickListener(this);
		topBar.addView(btnSubmit);
		contentContainer.addView(topBar);
		LinearLayout pickers = new LinearLayout(context);
		pickers.setGravity(Gravity.CENTER);
		npYear = new NumberPicker(context);
		npMonth = new NumberPicker(context);
		// Months run from 1 to 12, one more than Calendar.MONTH.
		npMonth.setMinValue(1);
		npMonth.setMaxValue(12);
		pickers.addView(npYear);
		pickers.addView(npMonth);
		contentContainer.addView(pickers);
		rootView.addView(contentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void setCyclic(boolean cyclic) {
		npYear.setWrapSelectorWheel(cyclic);
		npMonth.setWrapSelectorWheel(cyclic);
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setRange(int startYear, int endYear) {
		npYear.setMinValue(startYear);
		npYear.setMaxValue(endYear);
	}

	public void setTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		npYear.setValue(calendar.get(Calendar.YEAR));
		// Calendar.MONTH is 0-based, so January (0) is shown as 1.
		npMonth.setValue(calendar.get(Calendar.MONTH) + 1);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
		this.timeSelectListener = timeSelectListener;
	}

	public boolean isShowing() {
		// The picker counts as showing while the overlay has a parent; show adds that parent and
		// dismiss removes it.
		return rootView.getParent() != null;
	}

	public void show() {
		// Adding a view that already has a parent would throw, so a second show is ignored.
		if (isShowing()) {
			return;
		}
		decorView.addView(rootView);
		contentContainer.startAnimation(AnimationUtils.loadAnimation(rootView.getContext(),
				PickerViewAnimateUtil.getAnimationResource(Gravity.BOTTOM, true)));
	}

	public void dismiss() {
		decorView.removeView(rootView);
	}

	@Override
	public void onClick(View v) {
		// Tapping the scrim only dismisses the picker and reports nothing.
		if (v == rootView) {
			if (cancelable) {
				dismiss();
			}
			return;
		}
		// The only other view with this listener is the confirm button.
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes every field, so picker month 3 gives Calendar month 2, day 1, at
		// 00:00:00.000 in the default time zone.
		calendar.clear();
		calendar.set(npYear.getValue(), npMonth.getValue() - 1, 1);
		// Dismissing before the callback means a listener that calls show() finds the picker not
		// showing and can open it again.
		dismiss();
		if (timeSelectListener != null) {
			timeSelectListener.onTimeSelect(calendar.getTime());
		}
	}
}
