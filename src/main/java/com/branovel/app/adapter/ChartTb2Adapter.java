/*
 * Adapter that draws chart rows in a two-column layout of name and value1. The list starts empty,
 * and the overloaded notifyDataSetChanged swaps in a whole new list and redraws.
 */
package com.branovel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.domain.Chartvale;

import java.util.ArrayList;
import java.util.List;

/**
 * 图表的表格：名称、次数两列
 */
public class ChartTb2Adapter extends BaseAdapter {

	private Context context;
	/**
	 * Starts empty, so getCount is 0 until the first list is passed in.
	 */
	private List<Chartvale> list = new ArrayList<Chartvale>();

	public ChartTb2Adapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		return list.size();
	}

	public Chartvale getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent, so the layout params on the XML root are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.report_item_adapter_item, null);
		}
		Chartvale chartvale = getItem(position);
		((TextView) convertView.findViewById(R.id.report_chart_name)).setText(chartvale.getName());
		((TextView) convertView.findViewById(R.id.report_chart_time)).setText(chartvale.getValue1());
		return convertView;
	}

	public void notifyDataSetChanged(List<Chartvale> list) {
		// Keeps the caller's list reference: later changes to that list show on the next redraw.
		this.list = list;
		notifyDataSetChanged();
	}
}
