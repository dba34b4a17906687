/*
 * Reads the platform's status_bar_height dimension resource in pixels and returns 0 when
 * getIdentifier finds no such resource.
 */
package com.solbetro.roprocam.util;

import android.content.Context;

/**
 * 屏幕尺寸相关。
 */
public class ScreenUtil {

	/** 状态栏高度（像素），取不到时为 0 */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
