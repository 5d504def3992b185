/*
 * Backs a list of visit records, binding each into an item_visit_record row with the contact's
 * avatar and name, the formatted creation time, content, address, and a picture grid. The grid is
 * built from a comma-separated image-name string. As in the visit list, notifyDataSetChanged(List)
 * replaces the data on refresh and addData appends a page, and both re-notify the view.
 */
package com.branovel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.domain.Visit;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.ImageUtil;
import com.branovel.app.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class VisitRecordAdapter extends BaseAdapter {

	
	private List<Visit> list ;
	private Context mContext;
	/**
	 * Created once per adapter from the context and reused to inflate every row.
	 */
	private LayoutInflater layoutInflater;
	
	/**
	 * 构造函数 用于初始化 list
	 * @param context 上下文对象
	 */
	public VisitRecordAdapter(Context context) {
		list = new ArrayList<Visit>();
		mContext = context;
		layoutInflater = LayoutInflater.from(mContext);
	}

	public VisitRecordAdapter(Context context, List<Visit> list) {
		// Keeps the given list reference, so addData appends into the caller's list.
		this.list = list;
		mContext = context;
		layoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		
		return list.size();
	}

	@Override
	public Visit getItem(int position) {
		
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when there is nothing to recycle, so the visibility of the
		// picture grid is reset on every path below.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_visit_record, null);
		}
		ImageView iv_avatar = (ImageView)convertView.findViewById(R.id.iv_avatar);
		TextView visitor_name = (TextView)convertView.findViewById(R.id.tv_visitor_name);
		TextView visit_time = (TextView)convertView.findViewById(R.id.tv_visit_time);
		TextView visit_content = (TextView)convertView.findViewById(R.id.tv_visit_content);
		TextView visit_address = (TextView)convertView.findViewById(R.id.tv_visit_address);
		GridView gv_picture = ViewHolder.get(convertView, R.id.gv_picture);
		Visit visit = getItem(position);
		visitor_name.setText(visit.getContacts().getName());
		// The numeric created-time string is parsed to int, turned into a date string, parsed back
		// into a Date, then rendered by parseDateToChinese.
		visit_time.setText(DateUtil.parseDateToChinese(DateUtil.parseStringToDate(DateUtil.TimeToDate(Integer.parseInt(visit.getCreatedTime())))));
		visit_content.setText(visit.getContent());
		visit_address.setText(visit.getLocation());
		ImageUtil.showAvatar(iv_avatar, visit.getContacts().getAvatar());
		// The grid is shown only for a non-null, non-empty upload string. Both other cases hide
		// it, so a recycled row never keeps another visit's pictures.
		if(visit.getUploadImages()!=null){
			if(!visit.getUploadImages().equals("")){
				gv_picture.setVisibility(View.VISIBLE);
				// Image names are comma-separated, e.g. "a.jpg,b.jpg" splits into {"a.jpg",
				// "b.jpg"}. A fresh ImageAdapter gets them on every bind.
				String mImageNames[]=visit.getUploadImages().split(",");
				ImageAdapter mImageAdapter;
				mImageAdapter = new ImageAdapter(mContext, mImageNames);
				gv_picture.setAdapter(mImageAdapter);
			}else{
				gv_picture.setVisibility(View.GONE);
			}
		}else{
			gv_picture.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * 刷新  下拉刷新
	 * @param list
	 */
	public void notifyDataSetChanged(List<Visit> list) {
		this.list = list;
		notifyDataSetChanged();
	}
	
	/**
	 * 分页
	 * @param list
	 */
	public void addData(List<Visit> list) {
		// Appends a page to the current list in place; the adapter must already hold a list that
		// can grow.
		this.list.addAll(list);
		notifyDataSetChanged();
	}

}
