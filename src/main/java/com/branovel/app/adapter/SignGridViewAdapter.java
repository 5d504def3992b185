/*
 * Feeds a grid with one cell per Week, showing that week's name. The data starts empty and is
 * replaced wholesale through setDatas.
 */
package com.branovel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.domain.Week;

import java.util.ArrayList;
import java.util.List;

public class SignGridViewAdapter extends BaseAdapter {

	private List<Week> signDates;
	private Context mContext;
	
	public SignGridViewAdapter(Context context) {
		mContext = context;
		signDates = new ArrayList<Week>();
	}

	@Override
	public int getCount() {
		return signDates.size();
	}

	@Override
	public Week getItem(int position) {
		return signDates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The ViewHolder is stored as the view's tag on inflation and read back on reuse, but its
		// text view is still looked up again on every bind.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_sign, null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		Week week = signDates.get(position);
		holder.weekName = (TextView) convertView.findViewById(R.id.tv_week_name);
		holder.weekName.setText(week.getWeekName());

		return convertView;
	}
	
	/**
	 * Keeps the given list by reference and redraws. The list must not be null, since getCount
	 * calls size on it.
	 */
	public void setDatas(List<Week> datas) {
		this.signDates = datas;
		notifyDataSetChanged();
	}
	
	class ViewHolder {
		public TextView weekName;
	}

}
