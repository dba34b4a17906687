package com.solbetro.roprocam.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toast for a plain message; the caller shows it.
 */
public class xToast {

	public static Toast makeText(Context context, String text) {
		return Toast.makeText(context, text, Toast.LENGTH_SHORT);
	}
}
