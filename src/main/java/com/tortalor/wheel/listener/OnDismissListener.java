/*
 * Callback contract whose single method receives an arbitrary Object on dismissal.
 */
package com.tortalor.wheel.listener;

public interface OnDismissListener {
	/** 关闭回调 */
	public void onDismiss(Object o);
}
