package com.solbetro.roprocam.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * 加载中对话框: shows the given layout (a spinner) without a title while the caller waits.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int layoutRes) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutRes);
		setCanceledOnTouchOutside(false);
	}

	public void showDialog() {
		if (!isShowing()) {
			show();
		}
	}

	public void closeDialog() {
		if (isShowing()) {
			dismiss();
		}
	}
}
