/*
 * Row view holder for a sales ranking list. getView inflates the row layout only when no recycled
 * view is given and stores a holder in the view's tag. It then rebinds that holder to the row's
 * JSON object on every call.
 */
package com.branovel.app.fx.idea.detail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovel.app.R;

import org.json.JSONObject;

public class CollegueOrdersListItemView {

	JSONObject bean;

	TextView productView;
	TextView nobView;
	TextView countView;
	TextView rankView;

	CollegueOrdersListItemView(View view) {
		productView = (TextView) view.findViewById(R.id.order_product);
		nobView = (TextView) view.findViewById(R.id.order_no);
		rankView = (TextView) view.findViewById(R.id.order_rank);
		countView = (TextView) view.findViewById(R.id.order_count);
	}

	void bindData(JSONObject bean) {
		this.bean = bean;
		// getString throws on a missing key and the empty catch stops binding there, so later
		// labels keep the text from the row's previous use.
		try {
			productView.setText(bean.getString("product_name"));
			nobView.setText(bean.getString("product_model"));
			rankView.setText(bean.getString("ranking"));
			countView.setText(bean.getString("count"));
		} catch (Exception e) {
		}
	}

	public static View getView(View convertView, ViewGroup parent, JSONObject bean) {
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.orderes_detail_list_item, null);
			convertView.setBackgroundColor(parent.getContext().getResources().getColor(android.R.color.white));
			convertView.setTag(new CollegueOrdersListItemView(convertView));
		}
		((CollegueOrdersListItemView) convertView.getTag()).bindData(bean);
		return convertView;
	}
}
