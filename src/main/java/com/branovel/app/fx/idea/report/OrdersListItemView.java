/*
 * Builds and fills one row of the order ranking list. The row's five TextViews are kept in a
 * holder set as the view's tag, so recycled rows are rebound without new lookups.
 */
package com.branovel.app.fx.idea.report;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovel.app.R;

import org.json.JSONObject;

public class OrdersListItemView {
    JSONObject bean;
    TextView rankView, nameView,countView,productView,nobView;

    /**
     * A view is inflated only when none is given for reuse. The holder is then rebound to this
     * position's JSON.
     */
    public static View getView(View view, ViewGroup parent, JSONObject bean) {
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.orderes_rank_list_item, null);
            view.setBackgroundResource(android.R.color.white);
            view.setTag(new OrdersListItemView(view));
        }
        ((OrdersListItemView) view.getTag()).bindData(bean);
        return view;
    }

    /**
     * Texts are not cleared here, so a new row keeps whatever its layout defines until bindData
     * sets it.
     */
    OrdersListItemView(View v) {
    	
    	productView=  (TextView) v.findViewById(R.id.order_product);
    	nobView=  (TextView) v.findViewById(R.id.order_no);
        rankView = (TextView) v.findViewById(R.id.order_rank);
        nameView = (TextView) v.findViewById(R.id.order_name);
        countView = (TextView) v.findViewById(R.id.order_count);


    }

    void bindData(JSONObject bean) {
        this.bean = bean;
        // product_name, product_model, ranking, user_name and count are read in that order. The
        // first missing key stops the bind silently, leaving that field and later ones with
        // earlier text, possibly from another item on a recycled row.
        try {
        	productView.setText(bean.getString("product_name"));
        	nobView.setText(bean.getString("product_model"));
        	
            rankView.setText(bean.getString("ranking"));
            nameView.setText(bean.getString("user_name"));
            countView.setText(bean.getString("count"));

        } catch (Exception e) {
        }

    }


}
