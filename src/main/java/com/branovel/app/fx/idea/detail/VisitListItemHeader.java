/*
 * Binds one day-header row in the visit list: the date, an optional day status and the visit
 * count. For some statuses it also makes the row open a visit detail screen. VisitListFragment's
 * adapter calls getView for each VisitBean, and getView reuses or inflates the view and binds a
 * fresh holder. The holder's click handler passes the bean to VistDetailFragment through
 * ContainerActivity.
 */
package com.branovel.app.fx.idea.detail;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.domain.Visit;
import com.branovel.app.fx.idea.ContainerActivity;

public class VisitListItemHeader implements View.OnClickListener {
    View convertview;
    TextView dateView;
    TextView numView;
    VisitBean visitbean;

    VisitListItemHeader(View view) {
        convertview = view;
        dateView = (TextView)view.findViewById(R.id.tv_date);
        numView = (TextView)view.findViewById(R.id.tv_count);
    }

    @Override
    public void onClick(View v) {
        // Converts the bound bean with Visit.parseBean and passes it as "bundle_been", the extra
        // VistDetailFragment reads back as its list.
        Intent intent = ContainerActivity.makeIntent(v.getContext(),VistDetailFragment.class);
        intent.putExtra("bundle_been", Visit.parseBean(visitbean));
        intent.putExtra("title","拜访记录");
        v.getContext().startActivity(intent);
    }

    public void bindData(VisitBean object) {
        visitbean = object;
        String isNormal = visitbean.getIsNormal();
        // Cleared first because a recycled row may still carry the listener from an earlier
        // clickable day.
        convertview.setOnClickListener(null);
        // Empty status: plain date, not clickable. Non-working day: status in brackets, not
        // clickable. Normal: status in brackets, clickable. Any other status: bracketed in red,
        // clickable.
        if (TextUtils.isEmpty(isNormal)) {
            dateView.setText(visitbean.getCreated_time());
        } else if ("非工作日".equals(isNormal)) {
            dateView.setText(Html.fromHtml(String.format("%s (%s)",visitbean.getCreated_time(),isNormal)));
        } else if ("正常".equals(isNormal)) {
            dateView.setText(Html.fromHtml(String.format("%s (%s)",visitbean.getCreated_time(),isNormal)));
            convertview.setOnClickListener(this);
        } else {
            dateView.setText(Html.fromHtml(String.format("%s <font color=\"#fe5a5a\">(%s)</font>",visitbean.getCreated_time(),isNormal)));
            convertview.setOnClickListener(this);
        }

        numView.setText(String.format("拜访次数：%d", visitbean.getVisit_count()));
    }

    public static View getView(View convertView, ViewGroup parent, VisitBean visitBean) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.collegua_visit_list_head_item,null);
        }
        // A new holder on each call; nothing is stored on the view, so the view lookups repeat for
        // every bind.
        VisitListItemHeader holder = new VisitListItemHeader(convertView);
        holder.bindData(visitBean);
        return convertView;
    }
}
