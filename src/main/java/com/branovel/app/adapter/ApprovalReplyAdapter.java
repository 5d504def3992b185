/*
 * List adapter that shows each approval reply as one plain text row built in code: the replier's
 * name, a full-width colon, the content, and the creation time formatted by DateUtil.
 */
package com.branovel.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branovel.app.domain.ApprovalReply;
import com.branovel.app.utils.DateUtil;

import java.util.List;

/**
 * 审批的回复：回复人、内容、时间
 */
public class ApprovalReplyAdapter extends BaseAdapter {

	private Context context;
	private List<ApprovalReply> replyList;

	public ApprovalReplyAdapter(Context context, List<ApprovalReply> replyList) {
		this.context = context;
		this.replyList = replyList;
	}

	public int getCount() {
		return replyList.size();
	}

	public ApprovalReply getItem(int position) {
		return replyList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		// New rows get padding and colour once; recycled rows keep them and only have their text
		// replaced.
		if (textView == null) {
			textView = new TextView(context);
			textView.setPadding(10, 5, 10, 5);
			textView.setTextColor(Color.DKGRAY);
		}
		ApprovalReply reply = getItem(position);
		// createdTime goes through Integer.parseInt before formatting, so a null, non-numeric or
		// out-of-int-range value throws NumberFormatException while the row is drawn.
		textView.setText(reply.getName() + "：" + reply.getContent() + "  "
				+ DateUtil.TimeToDate(Integer.parseInt(reply.getCreatedTime())));
		return textView;
	}
}
