/*
 * Gives the uppercase index letter of a name, turning a leading Chinese character into its pinyin
 * initial with pinyin4j.
 */
package com.branovel.app.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinyinUtil {

	// 名字首字的拼音首字母（大写），非字母返回 "#"
	public static String getHeadCharOfName(String name) {
		if (name == null || name.trim().length() == 0) {
			return "#";
		}
		char c = name.trim().charAt(0);
		// pinyin4j returns null for a character with no Chinese reading, such as a Latin letter,
		// so that character is kept as it is.
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyin != null && pinyin.length > 0) {
			c = pinyin[0].charAt(0);
		}
		c = Character.toUpperCase(c);
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}
}
