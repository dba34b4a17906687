/*
 * isNotEmpty is true only for a non-null string with at least one character.
 */
package com.solbetro.roprocam.util;

/**
 * 字符串判断。
 */
public class StringUtil {

	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}
}
