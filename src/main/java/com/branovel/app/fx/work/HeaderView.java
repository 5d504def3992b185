/*
 * Header for client statistics: a summary line above a row of equal-width chips, one for each
 * client status with its count. The three bind methods turn either a JSON status array or
 * ClientJsonBean entries into parallel name and count lists. They hand these to bind, which
 * rebuilds the chips. A chip click reports its index and status name to the listener.
 */
package com.branovel.app.fx.work;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovel.app.report.bean.ClientJsonBean;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户统计头：总数、有效数或排名，以及各客户状态的数量（可点击筛选）
 */
public class HeaderView extends LinearLayout implements View.OnClickListener {
	private TextView tv_summary;
	private LinearLayout ll_status;
	private OnItemClickListener listener;

	public interface OnItemClickListener {
		void onItemClick(int position, String status);
	}

	/**
	 * Children are built in code; the AttributeSet constructor lets the view be declared in a
	 * layout.
	 */
	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		tv_summary = new TextView(context);
		tv_summary.setPadding(20, 10, 20, 10);
		addView(tv_summary);
		ll_status = new LinearLayout(context);
		addView(ll_status);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void bindData(int total, int valid, JSONArray statuslist) {
		// Example: total 30 and valid 12 give 总客户 30   有效 12.
		bindStatus(String.format("总客户 %d   有效 %d", total, valid), statuslist);
	}

	public void bindDataWithRank(int total, int ranking, JSONArray statuslist) {
		bindStatus(String.format("总客户 %d   排名第 %d", total, ranking), statuslist);
	}

	public void bindData(int total, int valid, List<ClientJsonBean.ClientListBean> list) {
		List<String> names = new ArrayList<String>();
		List<Integer> counts = new ArrayList<Integer>();
		for (ClientJsonBean.ClientListBean bean : list) {
			names.add(bean.getClient_status());
			counts.add(bean.getCount());
		}
		bind(String.format("总客户 %d   有效 %d", total, valid), names, counts);
	}

	private void bindStatus(String summary, JSONArray statuslist) {
		List<String> names = new ArrayList<String>();
		List<Integer> counts = new ArrayList<Integer>();
		for (int i = 0; i < statuslist.length(); i++) {
			// A missing client_status or count reads as an empty string and 0.
			names.add(statuslist.optJSONObject(i).optString("client_status"));
			counts.add(statuslist.optJSONObject(i).optInt("count"));
		}
		bind(summary, names, counts);
	}

	private void bind(String summary, List<String> names, List<Integer> counts) {
		tv_summary.setText(summary);
		// Old chips are removed first, so calling a bind method again replaces the row instead of
		// adding to it.
		ll_status.removeAllViews();
		for (int i = 0; i < names.size(); i++) {
			TextView chip = new TextView(getContext());
			chip.setGravity(Gravity.CENTER);
			chip.setPadding(0, 10, 0, 10);
			chip.setText(names.get(i) + "\n" + counts.get(i));
			chip.setTag(i);
			chip.setOnClickListener(this);
			// Width 0 with weight 1 splits the row evenly; for example, four statuses each take a
			// quarter.
			ll_status.addView(chip, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			int position = (Integer) v.getTag();
			// The status name is read back from the chip's own text, as the part before the first
			// line break.
			listener.onItemClick(position, ((TextView) v).getText().toString().split("\n")[0]);
		}
	}
}
