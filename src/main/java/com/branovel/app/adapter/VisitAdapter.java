/*
 * Backs a list of visits, binding each one into an item_visit row that shows the creator, customer
 * name, visit count, and optional location and time rows. Tapping the row's customers text opens
 * AddVisitActivity for that visit's customer. The data list is either replaced with
 * notifyDataSetChanged(List) for a refresh or extended with addData for paging, and both re-notify
 * the attached view.
 */
package com.branovel.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.domain.Visit;
import com.branovel.app.fx.work.AddVisitActivity;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class VisitAdapter extends BaseAdapter {

	private Context mContext;
	private List<Visit> mList;
	
	/**
	 * Starts with an empty ArrayList so addData can append even before any refresh has supplied a
	 * list.
	 */
	public VisitAdapter(Context context) {
		mContext = context;
		mList = new ArrayList<Visit>();
	}
	
	/**
	 * Stores the caller's list reference itself, so later addData calls append into that same list
	 * object.
	 */
	public VisitAdapter(Context context, List<Visit> list) {
		mContext = context;
		mList = list;
	}
	
	@Override
	public int getCount() {
		
		return mList.size();
	}

	@Override
	public Visit getItem(int position) {
		
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// The id is just the position, so it refers to a different visit once the list is replaced
		// or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is passed in. Because rows are reused,
		// every text and visibility below is set on both branches, so one visit's data never shows
		// on another.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_visit, null);
		}
		final Visit visit = getItem(position);
		final TextView visit_customers = ViewHolder.get(convertView, R.id.visit_customers_text);
		final TextView tv_name = ViewHolder.get(convertView, R.id.tv_name);
		final TextView tv_location = ViewHolder.get(convertView, R.id.tv_location);
		final TextView tv_visit_count = ViewHolder.get(convertView, R.id.tv_visit_count);
		final TextView tv_time = ViewHolder.get(convertView,R.id.tv_time);
		RelativeLayout rl_time = ViewHolder.get(convertView, R.id.rl_time);
		LinearLayout ll_location = ViewHolder.get(convertView, R.id.ll_location);
		TextView tv_user=(TextView)convertView.findViewById(R.id.tv_user);
		tv_user.setText(visit.getCreatedBy());
		tv_name.setText(visit.getCustomer().getName());
		// Concatenating with "" passes a String, so setText cannot read the count as a resource
		// id.
		tv_visit_count.setText(visit.getVisitCount() + "");
		// An empty location hides the whole location row instead of showing a blank label.
		if(!visit.getLocation().equals("")){
			ll_location.setVisibility(View.VISIBLE);
		}else{
			ll_location.setVisibility(View.GONE);
		}
		tv_location.setText(visit.getLocation());
		// A non-empty created time is a numeric string parsed to int and formatted by DateUtil.
		// When it is empty, the text is cleared and the row hidden, so a recycled view keeps no
		// stale time.
		if(!visit.getCreatedTime().equals("")){
			tv_time.setText(DateUtil.TimeToShortDate(Integer.parseInt(visit.getCreatedTime())));
			rl_time.setVisibility(View.VISIBLE);
		}else{
			tv_time.setText("");
			rl_time.setVisibility(View.GONE);
		}
		// A new listener is attached on every bind and replaces the previous one, so it always
		// captures this position's visit.
		visit_customers.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Only the customer id is sent, under the key "bundle_id".
				bundle.putSerializable("bundle_id", visit.getCustomer().getId());
				switchActivity(AddVisitActivity.class, bundle);
			}
		});
		return convertView;
	}
	
	/**
	 * 刷新  下拉刷新
	 * @param list
	 */
	public void notifyDataSetChanged(List<Visit> list) {
		// Swaps in the new list reference rather than copying it, so a following addData appends
		// to this list.
		mList = list;
		notifyDataSetChanged();
	}
	
	/**
	 * 分页
	 * @param list
	 */
	public void addData(List<Visit> list) {
		mList.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * The activity is started from the adapter's context, and extras are attached only when a
	 * bundle is given.
	 */
	private void switchActivity(Class<?> cal, Bundle extra) {
		Intent intent = new Intent(mContext, cal);
		if (extra != null)
			intent.putExtras(extra);
		mContext.startActivity(intent);
	}
	

}
