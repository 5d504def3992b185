/*
 * Shows customer categories as expandable rows, and each row embeds an InternalListView of its
 * subcategories backed by a new SubCustomerCategoryAdapter. Rows start expanded. Tapping a row
 * toggles its sublist and flips the arrow icon. Collapsed categories are remembered in
 * upCategorys, so the state survives view recycling. Picking a subcategory is handled inside the
 * sub adapter.
 */
package com.branovel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.domain.CustomerCategory;
import com.branovel.app.view.InternalListView;

import java.util.ArrayList;
import java.util.List;

public class CustomerCategoryAdapter extends BaseAdapter {

	private List<CustomerCategory> categorys;
	private Context mContext;
	/**
	 * Categories the user has collapsed; any category not in this list is drawn expanded.
	 * Membership uses the equals of CustomerCategory.
	 */
	private List<CustomerCategory> upCategorys = new ArrayList<CustomerCategory>();
	private LayoutInflater layoutInflater;
	private SubCustomerCategoryAdapter subAdapter;
	private List<CustomerCategory> subCategoryList;
	private List<CustomerCategory> selectSubCategorys;
	
	public CustomerCategoryAdapter(Context context, List<CustomerCategory> objects) {
		this.categorys = objects;
		this.mContext = context;
		layoutInflater = LayoutInflater.from(context);
		subCategoryList = new ArrayList<CustomerCategory>();
		selectSubCategorys = new ArrayList<CustomerCategory>();
	}

	public int getCount() {
		return categorys.size();
	}

	public CustomerCategory getItem(int position) {
		return categorys.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_customer_category, null);
		}

		final CustomerCategory category = getItem(position);
		final ImageView downIcon = (ImageView)convertView.findViewById(R.id.iv_list_down_icon);
		final CheckBox cb = (CheckBox)convertView.findViewById(R.id.cb_customer_category);
		TextView tv_category_name = (TextView) convertView.findViewById(R.id.tv_category_name);
		tv_category_name.setText(category.getCategoryName());
		
		final InternalListView sub_categorys = (InternalListView) convertView.findViewById(R.id.xl_customer_sub_category);
		// Reassigned on each bind, so it holds only the last bound row's subcategories. A null
		// list clears the adapter, which stops a recycled row from showing the previous category's
		// children.
		subCategoryList = category.getSubCategorys();
		if (subCategoryList != null) {
	        subAdapter = new SubCustomerCategoryAdapter(mContext, subCategoryList);
			sub_categorys.setAdapter(subAdapter);
		} else {
			sub_categorys.setAdapter(null);
		}
		// Top-level categories never show a check box; only subcategory rows are selectable.
		cb.setVisibility(View.GONE);
		// Example: a category that was never tapped is not in upCategorys, so is_down is true, the
		// down arrow shows and the sublist is visible.
		boolean is_down = !upCategorys.contains(category);
		downIcon.setBackgroundResource(is_down ? R.drawable.dr_date_down_arrow : R.drawable.dr_date_up_arrow);
		sub_categorys.setVisibility(is_down ? View.VISIBLE : View.GONE);
		
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				// Toggles the views captured for this row directly and records the new state, so
				// the next getView draws the row the same way.
				if (!upCategorys.contains(category)) {
					downIcon.setBackground(mContext.getResources().getDrawable(R.drawable.dr_date_up_arrow));
					sub_categorys.setVisibility(View.GONE);
					upCategorys.add(category);
				}else {
					downIcon.setBackground(mContext.getResources().getDrawable(R.drawable.dr_date_down_arrow));
					sub_categorys.setVisibility(View.VISIBLE);
					upCategorys.remove(category);
				}
			}
		});

		return convertView;
	}

	/**
	 * Replaces the category list; the collapsed state in upCategorys is kept.
	 */
	public void notifyDataSetChanged(List<CustomerCategory> list ) {
		this.categorys = list;
		this.notifyDataSetChanged();
	}
	
	public CustomerCategory getSelectSubCategroy() {
		return selectSubCategorys.size() == 0 ? null : selectSubCategorys.get(0);
	}

}
