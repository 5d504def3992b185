/*
 * Mutable holder wrapping one processed text string in a public field.
 */
package com.fenrebex.comment;

public class FaceText {
	/** 表情过后的字符串 */
	public String text;

	public FaceText(String text) {
		super();
		this.text = text;
	}

}
