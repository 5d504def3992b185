/*
 * Base list adapter that keeps its items in mData. setData replaces them, addData appends, and
 * both refresh the list; item ids are just positions.
 */
package com.branovel.app.fx.work;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类，子类只需实现 getView
 */
public abstract class QAdapter<T> extends BaseAdapter {
	protected List<T> mData = new ArrayList<T>();

	public void setData(List<T> data) {
		// A new list is built, so later changes to the caller's list don't reach the adapter; null
		// leaves it empty.
		mData = new ArrayList<T>();
		if (data != null) {
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}

	public void addData(List<T> data) {
		mData.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
