package com.tortalor.wheel.adapter;

/**
 * Wheel adapter.
 */
public interface WheelAdapter<T> {

	/** 获取条目数 */
	public int getItemsCount();

	/** 获取条目 */
	public T getItem(int index);

	/** 获取条目索引 */
	public int indexOf(T o);
}
