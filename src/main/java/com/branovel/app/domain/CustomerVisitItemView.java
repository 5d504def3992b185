/*
 * Fills one row of a customer visit list from a CustomerVisitBean and routes taps on it. getView
 * reuses or inflates the row layout and creates a new item view, which looks up the child views
 * and registers itself as the row's click listener. bindData then copies the bean into those
 * views. Tapping the visit view opens AddVisitActivity with the customer id and name; tapping
 * anywhere else on the row opens CustomerDetailActivity with a converted Customer and the raw
 * bean.
 */
package com.branovel.app.domain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.customer.CustomerDetailActivity;
import com.branovel.app.fx.work.AddVisitActivity;
import com.branovel.app.utils.DateUtil;

public class CustomerVisitItemView implements OnClickListener {
	
	CustomerVisitBean bean;
	
	View visitView;
	
	TextView nameView;
	View enable;
	TextView statuView;
	TextView userView;
	TextView lastVisitTime;
	TextView visitCount;
	
	CustomerVisitItemView(View convertView){
		nameView = (TextView) convertView.findViewById(R.id.tv_name);
		enable = convertView.findViewById(R.id.enable);
		statuView = (TextView) convertView.findViewById(R.id.tv_status);
		userView = (TextView) convertView.findViewById(R.id.tv_user);
		lastVisitTime = (TextView) convertView.findViewById(R.id.tv_time);
		visitCount = (TextView) convertView.findViewById(R.id.tv_visit_count);
		visitView = convertView.findViewById(R.id.visit_customers_text);
		// The row and, after bindData, the visit view share this one listener; onClick tells them
		// apart by comparing the clicked view with visitView.
		convertView.setOnClickListener(this);
	}
	
	void bindData(CustomerVisitBean _bean){
		bean = _bean;
		nameView.setText(bean.getName());
		// Hidden only for the exact string "T"; null or any other value shows it.
		enable.setVisibility("T".equals(bean.getIs_effective())?View.GONE:View.VISIBLE);
		statuView.setText(bean.getClient_status());
		userView.setText(bean.getCreatedBy());
		lastVisitTime.setText(String.format("最近拜访:%s", DateUtil.parseLongToString(bean.getLast_visittime())));
		// For example, a visit count of 3 shows "已拜访3次".
		visitCount.setText(String.format("已拜访%s次", bean.getVisit_num()));
		visitView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v){
		if(v == visitView){
			Bundle bundle = new Bundle();
			bundle.putString("bundle_id", bean.getCid());
			bundle.putString("bundle_string", bean.getName());
			Intent intent = new Intent(v.getContext(), AddVisitActivity.class);
			intent.putExtras(bundle);
			v.getContext().startActivity(intent);
		} else {
			Bundle bundle = new Bundle();
			// The detail screen receives the customer twice: converted by Customer.parseCustomer
			// under "bundle_been", and raw under "bundle_data".
			bundle.putSerializable("bundle_been", Customer.parseCustomer(bean));
			bundle.putSerializable("bundle_data", bean);
			Intent intent = new Intent(v.getContext(), CustomerDetailActivity.class);
			intent.putExtras(bundle);
			v.getContext().startActivity(intent);
		}
	}
	
	public static View getView(View convertView, ViewGroup parent, CustomerVisitBean bean){
		if(convertView == null){
			convertView = View.inflate(parent.getContext(), R.layout.customer_visit_list_item, null);
		}
		// A new instance on every call; its listener replaces the one the previous instance set on
		// a reused row, so a click always uses the bean bound last.
		CustomerVisitItemView itemView = new CustomerVisitItemView(convertView);
		itemView.bindData(bean);
		return convertView;
	}

}
