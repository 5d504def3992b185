/*
 * Grid adapter that shows one square image for each entry in an array of names. Cells are built in
 * code, and images load through ImageUtil.showAvatar.
 */
package com.branovel.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.branovel.app.utils.ImageUtil;

/**
 * 附件图片九宫格
 */
public class ImageAdapter extends BaseAdapter {

	private Context context;
	private String[] imageNames;

	public ImageAdapter(Context context, String[] imageNames) {
		this.context = context;
		this.imageNames = imageNames;
	}

	public int getCount() {
		return imageNames.length;
	}

	public String getItem(int position) {
		return imageNames[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			// 80 dp converted to pixels. Example: a density of 2.0 gives 160 px square cells; the
			// cast truncates fractions.
			int size = (int) (80 * context.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			// Center crop fills the square and trims the longer side.
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		ImageUtil.showAvatar(imageView, getItem(position));
		return imageView;
	}
}
