package com.solbetro.roprocam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dkhs.carcamdv.R;

/**
 * 主菜单的功能块: an image with a title under it; a tap is passed on to the listener with this view,
 * so the listener can tell the tiles apart by id.
 */
public class LuMainPartView extends FrameLayout {

	private ImageView imageView;
	private TextView titleText;
	private customClickListener listener;

	public interface customClickListener {
		void onClick(View view);
	}

	public LuMainPartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.main_part_view, this, true);
		imageView = (ImageView) findViewById(R.id.part_image);
		titleText = (TextView) findViewById(R.id.part_title);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(LuMainPartView.this);
				}
			}
		});
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setImage(int resId) {
		imageView.setImageResource(resId);
	}

	public void setCustomClickListener(customClickListener listener) {
		this.listener = listener;
	}
}
