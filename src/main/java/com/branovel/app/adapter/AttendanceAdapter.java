/*
 * Binds Checkin records to item_list_attendance rows showing date, arrive time and leave time. The
 * constructor reads the on-duty and off-duty reference times once from Preferences, using
 * Constant.ONDUTY and Constant.OFFDUTY as keys, so later preference changes need a new adapter. A
 * non-empty time is formatted by DateUtil. It turns red when arrival is after the on-duty time or
 * leaving is before the off-duty time, comparing the digits left after removing colons.
 */
package com.branovel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branovel.app.Constant;
import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.domain.Checkin;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AttendanceAdapter extends BaseAdapter {
	private Context mContext;

	private List<Checkin> messages = new ArrayList<Checkin>();

	/**
	 * Expected non-null, since getView calls onduty.equals directly; an empty value turns off the
	 * lateness check.
	 */
	private String onduty, offduty;

	public AttendanceAdapter(Context context) {
		this.mContext = context;
		onduty = Preferences.getInstance(context).getStringKey(Constant.ONDUTY);
		offduty = Preferences.getInstance(context).getStringKey(
				Constant.OFFDUTY);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Checkin getItem(int index) {
		return messages.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_attendance, null);
		}
		Checkin checkin = getItem(position);

		TextView tv_date = ViewHolder.get(convertView, R.id.tv_date);
		TextView tv_arriveTime = ViewHolder.get(convertView, R.id.tv_arriveTime);
		TextView tv_leaveTime = ViewHolder.get(convertView, R.id.tv_leaveTime);

		tv_date.setText(checkin.getDate());
	
		// An empty arrive time sets empty text and keeps the view's current text color.
		if ("".equals(checkin.getArriveTime())) {
			tv_arriveTime.setText(checkin.getArriveTime());
		} else {
			// A non-empty arrive time must be an integer string or parseInt throws.
			String arriveTime = DateUtil.TimeToHourMinute(Integer.parseInt(checkin.getArriveTime()));
			tv_arriveTime.setText(arriveTime);
			if (!onduty.equals("")){
				// For example 08:31 against an on-duty time of 08:30 compares 831 > 830, so the
				// text is red.
				if (Integer.parseInt(arriveTime.replace(":", "")) > Integer.parseInt(onduty.replace(":", ""))){
					tv_arriveTime.setTextColor(Color.RED);
				} else {
					tv_arriveTime.setTextColor(mContext.getResources().getColor(R.color.app_color));
				}
			} else {
				tv_arriveTime.setTextColor(mContext.getResources().getColor(R.color.app_color));
			}
		}
		
		// An empty leave time likewise sets empty text and keeps the current color.
		if ("".equals(checkin.getLeaveTime())) {
			tv_leaveTime.setText(checkin.getLeaveTime());
		} else {
			String leaveTime = DateUtil.TimeToHourMinute(Integer.parseInt(checkin.getLeaveTime()));
			tv_leaveTime.setText(leaveTime);
			if (!"".equals(offduty)){
				// For example 17:45 against an off-duty time of 18:00 compares 1745 < 1800, so the
				// text is red.
				if (Integer.parseInt(leaveTime.replace(":", "")) < Integer.parseInt(offduty.replace(":", ""))){
					tv_leaveTime.setTextColor(Color.RED);
				} else {
					tv_leaveTime.setTextColor(mContext.getResources().getColor(R.color.app_color));
				}
			} else {
				tv_leaveTime.setTextColor(mContext.getResources().getColor(R.color.app_color));
			}
		}
		return convertView;
	}

	/**
	 * Replaces the list reference outright and redraws all rows.
	 */
	public void notifyDataSetChanged(List<Checkin> list) {
		messages = list;
		notifyDataSetChanged();
	}

	/**
	 * Appends to the current list, which must be modifiable.
	 */
	public void addData(List<Checkin> list) {
		messages.addAll(list);
		notifyDataSetChanged();
	}

	private void switchActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(mContext, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		mContext.startActivity(intent);
	}

}
