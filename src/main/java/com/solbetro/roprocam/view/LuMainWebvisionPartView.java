package com.solbetro.roprocam.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 主菜单的功能块 (webvision/roadgid layout): the same tile as LuMainPartView, with its own listener type
 * for the activities that name it.
 */
public class LuMainWebvisionPartView extends LuMainPartView {

	public interface customClickListener extends LuMainPartView.customClickListener {
	}

	public LuMainWebvisionPartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
