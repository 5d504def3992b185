/*
 * Maps a gravity constant and an in/out flag to an animation resource id, returning -1 when
 * nothing matches.
 */
package com.tortalor.wheel.utils;

import android.view.Gravity;

import com.tortalor.pickwheel.R;

/**
 * PickerView动画
 * 
 */
public class PickerViewAnimateUtil {
	private static final int INVALID = -1;

	/**
	 * 获取资源
	 * 
	 * @param gravity
	 *            Gravity.CENTER, Gravity.BOTTOM, Gravity.LEFT,
	 *            Gravity.RIGHT...
	 */
	public static int getAnimationResource(int gravity, boolean isInAnimation) {
		switch (gravity) {
		case Gravity.BOTTOM:
			return isInAnimation ? R.anim.slide_in_bottom
					: R.anim.slide_out_bottom;
		}
		// Any gravity other than BOTTOM, such as CENTER, falls through to -1.
		return INVALID;
	}
}
