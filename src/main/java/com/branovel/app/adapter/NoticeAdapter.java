/*
 * Adapter for notices that draws each one as a text row of its content and formatted creation
 * time, bold while status is 0. The list can be replaced whole or appended to.
 */
package com.branovel.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branovel.app.domain.Notice;
import com.branovel.app.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知列表：内容、时间，未读的加粗
 */
public class NoticeAdapter extends BaseAdapter {

	private Context context;
	private List<Notice> noticeList = new ArrayList<Notice>();

	public NoticeAdapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		return noticeList.size();
	}

	public Notice getItem(int position) {
		return noticeList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(context);
			textView.setPadding(20, 20, 20, 20);
			textView.setTextColor(Color.BLACK);
		}
		Notice notice = getItem(position);
		// createdTime goes through Integer.parseInt before formatting, so it must be a numeric
		// string within int range.
		textView.setText(notice.getContent() + "\n" + DateUtil.TimeToDate(Integer.parseInt(notice.getCreatedTime())));
		// Set on every bind so that a recycled bold row turns normal again. Status 0 is bold; any
		// other value is normal.
		textView.setTypeface(null, notice.getStatus() == 0 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
		return textView;
	}

	public void notifyDataSetChanged(List<Notice> list) {
		this.noticeList = list;
		notifyDataSetChanged();
	}

	public void addData(List<Notice> list) {
		// Appends to the list passed in most recently, which must support addAll.
		noticeList.addAll(list);
		notifyDataSetChanged();
	}
}
