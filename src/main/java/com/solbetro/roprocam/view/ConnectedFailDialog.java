/*
 * Builds a title-less dialog from dialog_connect_fail. The builder collects an image resource and
 * two button texts with their listeners, and create inflates the layout and wires them in. A tap
 * on either button only calls its listener with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE.
 * Nothing here dismisses the dialog, so the listener must do it.
 */
package com.solbetro.roprocam.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.dkhs.carcamdv.R;

/**
 * 未连接设备对话框: a connection-guide image with a confirm and a cancel button, made by Builder.
 */
public class ConnectedFailDialog extends Dialog {

	public ConnectedFailDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private int imgId;
		private int confirmText;
		private int cancelText;
		private DialogInterface.OnClickListener confirmListener;
		private DialogInterface.OnClickListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setConfirmButton(int textRes, DialogInterface.OnClickListener listener) {
			this.confirmText = textRes;
			this.confirmListener = listener;
			return this;
		}

		public Builder setCancelButton(int textRes, DialogInterface.OnClickListener listener) {
			this.cancelText = textRes;
			this.cancelListener = listener;
			return this;
		}

		public Builder setImgId(int imgId) {
			this.imgId = imgId;
			return this;
		}

		/**
		 * Both setConfirmButton and setCancelButton are expected before create. The text resources
		 * go straight to setText, and the tap handlers call the stored listeners without a null
		 * check.
		 */
		public ConnectedFailDialog create() {
			final ConnectedFailDialog dialog = new ConnectedFailDialog(context);
			// This must come before setContentView below, because Android only accepts window
			// features before content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_connect_fail, null);
			((ImageView) layout.findViewById(R.id.connect_guide_img)).setImageResource(imgId);
			Button confirmBtn = (Button) layout.findViewById(R.id.connect_confirm_btn);
			confirmBtn.setText(confirmText);
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			Button cancelBtn = (Button) layout.findViewById(R.id.connect_cancel_btn);
			cancelBtn.setText(cancelText);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
