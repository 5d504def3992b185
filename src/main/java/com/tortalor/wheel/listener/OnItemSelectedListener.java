package com.tortalor.wheel.listener;

/**
 * Wheel changing listener.
 */
public interface OnItemSelectedListener {
	/**
	 * The item has been selected.
	 * 
	 * @param index
	 *            item's position
	 */
	public void onItemSelected(int index);
}
