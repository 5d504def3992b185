/*
 * Lists subcategories inside a parent category row, reusing the category row layout with the arrow
 * hidden and the check box shown. Any change to a check box ends the hosting screen: it puts the
 * subcategory under "customer_category", sets result code 102 and finishes. The context must
 * therefore be an Activity.
 */
package com.branovel.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.domain.CustomerCategory;

import java.util.List;

public class SubCustomerCategoryAdapter extends BaseAdapter {

	private List<CustomerCategory> subCategorys;
	private Context mContext;
	private LayoutInflater layoutInflater;
	
	public SubCustomerCategoryAdapter(Context context, List<CustomerCategory> objects) {
		this.subCategorys = objects;
		this.mContext = context;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return subCategorys.size();
	}

	public CustomerCategory getItem(int position) {
		return subCategorys.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView( int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_customer_category, null);
		}

		final CustomerCategory subCategory = getItem(position);
		final ImageView downIcon = (ImageView)convertView.findViewById(R.id.iv_list_down_icon);
		CheckBox cb = (CheckBox)convertView.findViewById(R.id.cb_customer_category);
		
		// Both checking and unchecking fire this. The listener is replaced on each bind, so a
		// recycled row reports the subcategory it currently shows.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
				
				// 选中的类别返回给请求的新建客户界面
				Intent intent = new Intent();
				// putExtra only accepts the object if CustomerCategory is Serializable or
				// Parcelable.
				intent.putExtra("customer_category", subCategory);
				((Activity) mContext).setResult(102, intent);
				((Activity) mContext).finish();
			}
		});
		
		TextView tv_category_name = (TextView) convertView.findViewById(R.id.tv_category_name);
		tv_category_name.setText(subCategory.getCategoryName());
		// The check box is shown and the arrow hidden because the shared layout is also used by
		// CustomerCategoryAdapter with the opposite settings.
		cb.setVisibility(View.VISIBLE);
		downIcon.setVisibility(View.GONE);

		return convertView;
	}
	
	/**
	 * Replaces the subcategory list reference and redraws.
	 */
	public void notifyDataSetChanged(List<CustomerCategory> list ) {
		this.subCategorys = list;
		this.notifyDataSetChanged();
	}
}
