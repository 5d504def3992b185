/*
 * Binds one visit row under a day header: time, client name, location, name and department. The
 * last visit of a day gets a full-width divider. VisitListFragment's adapter calls getView for
 * each VisitBean.VisitEntity, and getView reuses or inflates the row layout and binds a new
 * holder.
 */
package com.branovel.app.fx.idea.detail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.utils.DateUtil;

public class VisitListItemView implements View.OnClickListener {
    View convertview;
    TextView timeView;
    TextView nameView;
    TextView addressView;
    TextView clientView;
    TextView departView;
    View divider;
    VisitBean.VisitEntity visitEntity;

    VisitListItemView(View view) {
        convertview = view;
        timeView = (TextView) view.findViewById(R.id.tv_time);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        addressView = (TextView) view.findViewById(R.id.tv_address);
        clientView = (TextView) view.findViewById(R.id.tv_client_name);
        departView = (TextView) view.findViewById(R.id.tv_client_part);
        divider = view.findViewById(R.id.divider);
    }

    @Override
    public void onClick(View v) {

    }

    public void bindData(VisitBean.VisitEntity object) {
        visitEntity = object;
        // createdTime must be a numeric string that fits in an int, or Integer.parseInt throws
        // NumberFormatException; DateUtil turns the number into an hour-and-minute label.
        timeView.setText(DateUtil.TimeToHourMinute(Integer.parseInt(visitEntity.getCreatedTime())));
        nameView.setText(visitEntity.getClient_name());
        addressView.setText(visitEntity.getLocation());
        clientView.setText(visitEntity.getName());
        departView.setText(visitEntity.getDepartment());
        // Set by VisitListFragment on the last visit of each day; zeroing both side margins
        // stretches the divider across the row to close the group.
        if (visitEntity.isBottom()) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) divider.getLayoutParams();
            llp.rightMargin = 0;
            llp.leftMargin = 0;
            divider.setLayoutParams(llp);
        }
    }

    public static View getView(View convertView, ViewGroup parent, VisitBean.VisitEntity visitEntity) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.collegua_visit_list_item, null);
        }
        // As with the header, a new holder per call, found again from the view each time.
        VisitListItemView holder = new VisitListItemView(convertView);
        holder.bindData(visitEntity);
        return convertView;
    }
}
