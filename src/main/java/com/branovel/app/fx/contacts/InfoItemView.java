/*
 * A horizontal row with a label on the left and a borderless, right-aligned EditText that records
 * whether its value was changed. addItemView appends a thin divider and a new row to a container.
 * bindData then sets the label, puts the value in as a hint or as text depending on
 * setInputModeHint, and decides whether the row can be edited. Editable rows watch their own text,
 * and afterTextChanged compares it with the bound value to set isChanged before calling the
 * optional OnTextChangedListener.
 */
package com.branovel.app.fx.contacts;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovel.app.R;

public class InfoItemView extends LinearLayout implements TextWatcher {

	TextView descView;
	EditText contentEdit;
	
	String hint = "";
	boolean canEdit = true;//判断此选项是否可编辑
	boolean isChanged;//判断此选项内容是否发生改变
	
	OnTextChangedListener onTextChangedListener;
	
	/**
	 * Read only inside bindData, so setInputModeHint has to be called before bindData to make a
	 * difference.
	 */
	private boolean isHint = true;//判断设置内容模式

	public InfoItemView(Context context) {
		super(context);
		initalize(context);
	}

	private void initalize(Context context) {
		setOrientation(HORIZONTAL);
		setBackgroundColor(0xffffffff);
		// The padding is twice body_padding_medium on the left and right, and once that value at
		// the top and bottom.
		int dp10 = getResources().getDimensionPixelSize(R.dimen.body_padding_medium);
		setPadding(dp10*2, dp10, dp10*2, dp10);

		descView = new TextView(context);
		descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		descView.setTextColor(0xff000000);
		
		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tlp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		addView(descView, tlp);

		contentEdit = new EditText(context);
		contentEdit.setTextColor(getResources().getColor(R.color.edit_text_color));
		contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		contentEdit.setGravity(Gravity.RIGHT);
		// setBackground exists from API 16 onward; older versions use setBackgroundDrawable, and
		// both remove the EditText's default background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			contentEdit.setBackground(null);
		} else {
			contentEdit.setBackgroundDrawable(null);
		}
		contentEdit.setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		elp.leftMargin = dp10;
		addView(contentEdit, elp);
	}

	public void bindData(String description, String hint) {
		bindData(description, hint, true);
	}

	/**
	 * The value is kept in hint so that afterTextChanged can compare against it. Non-editable rows
	 * register no text watcher, so their isChanged stays false, and setFocusable(false) keeps them
	 * from taking input focus.
	 */
	public void bindData(String description, String hint,boolean canEdit) {
		descView.setText(description);
		if(isHint){
			contentEdit.setHint(this.hint = hint);
		}else{
			contentEdit.setText(this.hint = hint);
		}
		contentEdit.setFocusable(canEdit);
		this.canEdit = canEdit;
		if(canEdit){
			contentEdit.addTextChangedListener(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true for a non-editable row makes this layout take every touch before the
		// EditText sees it.
		return !canEdit || super.onInterceptTouchEvent(ev);
	}

	public String getContent() {
		return contentEdit.getText().toString();
	}
	
	/**
	 * On an editable row, setText fires afterTextChanged, so this updates isChanged and notifies
	 * the listener just as typing does.
	 */
	public void setContent(String content){
		contentEdit.setText(content);
	}

	public static InfoItemView addItemView(LinearLayout container) {
		Context context = container.getContext();
		int dp10 = context.getResources().getDimensionPixelSize(R.dimen.body_padding_medium);
		View view = new View(context);
		view.setBackgroundColor(0xffefedee);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp10 / 10);
		llp.leftMargin = llp.rightMargin = dp10*2;
		container.addView(view, llp);
		InfoItemView infoItemView = new InfoItemView(context);
		container.addView(infoItemView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return infoItemView;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Example: with "Tom" bound, typing "Tim" sets true and typing "Tom" back sets false. In
		// hint mode the comparison is against the hint text, so emptying the field also counts as
		// a change.
		isChanged = !hint.equals(s.toString());
		if(onTextChangedListener != null){
			onTextChangedListener.onTextChanged();
		}
	}
	
	public boolean isChanged(){
		return isChanged;
	}
	
	public void setInputModeHint(boolean isHint){
		this.isHint = isHint;
	}
	
	public void setOnTextChangedListener(OnTextChangedListener listener){
		this.onTextChangedListener = listener;
	}
	
	public interface OnTextChangedListener{
		public void onTextChanged();
	}
}
