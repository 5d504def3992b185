/*
 * Builds and fills one row of the client ranking list. The row's three TextViews are kept in a
 * holder stored as the view's tag, so a recycled row is rebound without new findViewById calls.
 */
package com.branovel.app.fx.idea.report;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovel.app.R;

import org.json.JSONObject;

public class ClientStatusListItemView {
    JSONObject bean;
    TextView rankView, nameView,countView;

    /**
     * A view is inflated and given a holder only when the list supplies none to reuse. Either way
     * the holder is rebound to this position's JSON.
     */
    public static View getView(View view, ViewGroup parent, JSONObject bean) {
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.client_status_rank_list_item, null);
            view.setBackgroundColor(android.R.color.white);
            view.setTag(new ClientStatusListItemView(view));
        }
        ((ClientStatusListItemView) view.getTag()).bindData(bean);
        return view;
    }

    ClientStatusListItemView(View v) {
        rankView = (TextView) v.findViewById(R.id.clent_rank);
        nameView = (TextView) v.findViewById(R.id.clent_name);
        countView = (TextView) v.findViewById(R.id.clent_num);


        // Fields start blank so a row whose first bind fails shows nothing.
        nameView.setText("");
        rankView.setText("");
        countView.setText("");

    }

    void bindData(JSONObject bean) {
        this.bean = bean;
        // Keys are read in order and any failure is swallowed. A missing key leaves that field and
        // the ones after it with their previous text, which on a recycled row belongs to another
        // item.
        try {
            rankView.setText(bean.getString("ranking"));
            nameView.setText(bean.getString("name"));
            countView.setText(bean.getString("count"));

        } catch (Exception e) {
        }

    }


}
