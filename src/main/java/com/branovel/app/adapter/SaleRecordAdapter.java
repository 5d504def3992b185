/*
 * Binds sale records to rows showing the contact's name and avatar, the customer, content,
 * salesman, product name and model, amount, and a formatted creation date. The list starts either
 * empty or as the caller's own list. It is replaced with notifyDataSetChanged(list) or extended
 * with addData.
 */
package com.branovel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.domain.SaleRecord;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class SaleRecordAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater layoutInflater ;
	List<SaleRecord> saleRecords;
	
	/**
	 * Starts with its own empty list, so addData works before any data has been set.
	 */
	public SaleRecordAdapter(Context context) {
		mContext = context;
		saleRecords = new ArrayList<SaleRecord>();
		layoutInflater = LayoutInflater.from(mContext);
	}
	/**
	 * Keeps the caller's list by reference; addData will append to that same list.
	 */
	public SaleRecordAdapter(Context context, List<SaleRecord> records) {
		this.saleRecords = records;
		mContext = context;
		layoutInflater = LayoutInflater.from(mContext);
	}


	@Override
	public int getCount() {
		return saleRecords.size();
	}

	@Override
	public SaleRecord getItem(int position) {
		return saleRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent) {
		// There is no view holder, so every bind looks up all nine child views again.
		if (convertView ==null) {
			convertView = layoutInflater.inflate(R.layout.item_sale_record, null);
		}
		
		ImageView iv_avatar = (ImageView)convertView.findViewById(R.id.iv_avatar);
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		TextView tv_customer_name = (TextView) convertView.findViewById(R.id.tv_customer_name);
		TextView tv_content = (TextView) convertView.findViewById(R.id.tv_content);
		TextView tv_salesman_name = (TextView) convertView.findViewById(R.id.tv_salesman_name);
		TextView tv_product_name = (TextView) convertView.findViewById(R.id.tv_product_name);
		TextView tv_product_model = (TextView) convertView.findViewById(R.id.tv_product_model);
		TextView tv_enterprise_amount = (TextView) convertView.findViewById(R.id.tv_enterprise_amount);
		TextView tv_date = (TextView) convertView.findViewById(R.id.tv_date);
		
		SaleRecord record = getItem(position);
		tv_name.setText(record.getContacts().getName());
		// Both an empty and a null avatar reach showAvatar as null; any other value is passed
		// through unchanged.
		if (!"".equals(record.getContacts().getAvatar())) {
			ImageUtil.showAvatar(iv_avatar, record.getContacts().getAvatar());
		} else {
			ImageUtil.showAvatar(iv_avatar, null);
		}
		tv_customer_name.setText(record.getCustomerName());
		tv_content.setText(record.getContent());
		tv_salesman_name.setText(record.getSaleman());
		tv_enterprise_amount.setText(record.getSaleSum());
		
		// createdTime must be a decimal string that fits in an int, or Integer.parseInt throws
		// NumberFormatException and the row fails to bind. The int then passes through DateUtil's
		// conversions to become the display text.
		tv_date.setText(DateUtil.parseDateToChinese(DateUtil.parseStringToDate(DateUtil.TimeToDate(Integer.parseInt(record.getCreatedTime())))));
		tv_product_name.setText(record.getProductName());
		tv_product_model.setText(record.getProductModel());
		
		return convertView;
	}
	
	/**
	 * Replaces the list reference rather than copying, then redraws.
	 */
	public void notifyDataSetChanged(List<SaleRecord> list) {
		saleRecords = list;
		notifyDataSetChanged();
	}
	
	public void addData(List<SaleRecord> list) {
		saleRecords.addAll(list);
		notifyDataSetChanged();
	}

}
