/*
 * Binds Checkin records to rows of two layouts: working days use item_checkin with arrive and
 * leave times and addresses, and other days use item_checkin_weekend with only dates.
 * getItemViewType makes the same split, so the list only hands back a recycled view of the
 * matching layout. An empty time shows a fixed marker in red. A non-empty time is formatted by
 * DateUtil and turns red when arrival is later than Constant.ONDUTY or leaving is earlier than
 * Constant.OFFDUTY, with both sides compared as numbers after their colons are removed.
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
import com.branovel.app.R;
import com.branovel.app.domain.Checkin;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class Attendance2Adapter extends BaseAdapter {
	private Context mContext;

	private List<Checkin> messages = new ArrayList<Checkin>();

	public Attendance2Adapter(Context context) {
		this.mContext = context;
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
		Checkin checkin = getItem(position);
		// 根据Type初始化convertView
		if (convertView == null) {
			// The layout is chosen only when inflating; reuse relies on getItemViewType matching
			// isWork.
			if (checkin.isWork()) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_checkin, null);
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_checkin_weekend, null);
			}
		}
		TextView tv_arrive_date = ViewHolder.get(convertView,
				R.id.tv_arrive_date);
		TextView tv_leave_date = ViewHolder
				.get(convertView, R.id.tv_leave_date);
		// Dates need at least five characters; substring(5) drops the first five, so a value in
		// the form yyyy-MM-dd shows as MM-dd.
		tv_arrive_date.setText(checkin.getDate().substring(5));
		tv_leave_date.setText(checkin.getDate().substring(5));
		if (checkin.isWork()) {
			TextView tv_arriveTime = ViewHolder.get(convertView,
					R.id.tv_arriveTime);
			TextView tv_arrive_address = ViewHolder.get(convertView,
					R.id.tv_arrive_address);
			TextView tv_leaveTime = ViewHolder.get(convertView,
					R.id.tv_leaveTime);
			TextView tv_leave_address = ViewHolder.get(convertView,
					R.id.tv_leave_address);
			tv_arrive_address.setText(checkin.getArriveAddress());
			tv_leave_address.setText(checkin.getLeaveAddress());
			// Any non-empty arrive time must be an integer string or parseInt throws.
			if ("".equals(checkin.getArriveTime())) {
				tv_arriveTime.setText("\u672a\u7b7e");
				tv_arriveTime.setTextColor(Color.RED);
			} else {
				String arriveTime = DateUtil.TimeToHourMinute(Integer
						.parseInt(checkin.getArriveTime()));
				tv_arriveTime.setText(arriveTime);
				// For example 09:05 against 09:00 compares 905 > 900 and is shown in red. An empty
				// Constant.ONDUTY always uses the app color.
				if (!Constant.ONDUTY.equals("")) {
					if (Integer.parseInt(arriveTime.replace(":", "")) > Integer
							.parseInt(Constant.ONDUTY.replace(":", ""))) {
						tv_arriveTime.setTextColor(Color.RED);
					} else {
						tv_arriveTime.setTextColor(mContext.getResources()
								.getColor(R.color.app_color));
					}
				} else {
					tv_arriveTime.setTextColor(mContext.getResources()
							.getColor(R.color.app_color));
				}
			}
			// Mirrors the arrive branch, but red means leaving early: 17:30 against 18:00 compares
			// 1730 < 1800.
			if ("".equals(checkin.getLeaveTime())) {
				tv_leaveTime.setText("\u672a\u7b7e");
				tv_leaveTime.setTextColor(Color.RED);
			} else {
				String leaveTime = DateUtil.TimeToHourMinute(Integer
						.parseInt(checkin.getLeaveTime()));
				tv_leaveTime.setText(leaveTime);
				if (!"".equals(Constant.OFFDUTY)) {
					if (Integer.parseInt(leaveTime.replace(":", "")) < Integer
							.parseInt(Constant.OFFDUTY.replace(":", ""))) {
						tv_leaveTime.setTextColor(Color.RED);
					} else {
						tv_leaveTime.setTextColor(mContext.getResources()
								.getColor(R.color.app_color));
					}
				} else {
					tv_leaveTime.setTextColor(mContext.getResources().getColor(
							R.color.app_color));
				}
			}
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Must agree with the layout choice in getView and stay within 0 to getViewTypeCount() -
		// 1.
		Checkin checkin = messages.get(position);
		return checkin.isWork() ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Replaces the list reference outright and redraws all rows.
	 */
	public void notifyDataSetChanged(List<Checkin> list) {
		messages = list;
		notifyDataSetChanged();
	}

	/**
	 * Appends to the current list, which after notifyDataSetChanged(list) is the caller's list and
	 * must be modifiable.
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
