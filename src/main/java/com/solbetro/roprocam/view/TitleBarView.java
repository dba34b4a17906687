package com.solbetro.roprocam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dkhs.carcamdv.R;

/**
 * 顶部标题栏: a left button, a centred title and a right button. A button shows either an image
 * (its background) or a text.
 */
public class TitleBarView extends LinearLayout {

	private Button btnLeft;
	private Button btnRight;
	private TextView tvTitle;

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.title_bar, this, true);
		btnLeft = (Button) findViewById(R.id.title_btn_left);
		btnRight = (Button) findViewById(R.id.title_btn_right);
		tvTitle = (TextView) findViewById(R.id.title_text);
	}

	/** Visibilities (View.VISIBLE, GONE...) of the left button, the title and the right button. */
	public void setCommonTitle(int leftVisibility, int titleVisibility, int rightVisibility) {
		btnLeft.setVisibility(leftVisibility);
		tvTitle.setVisibility(titleVisibility);
		btnRight.setVisibility(rightVisibility);
	}

	public void setTitleText(int resId) {
		tvTitle.setText(resId);
	}

	public void setTitleTextStr(String text) {
		tvTitle.setText(text);
	}

	public void setBtnLeftImage(int resId) {
		btnLeft.setBackgroundResource(resId);
	}

	public void setBtnRightImage(int resId) {
		btnRight.setBackgroundResource(resId);
	}

	public void removeBtnLeftImage() {
		btnLeft.setBackgroundResource(0);
	}

	public void removeBtnRightImage() {
		btnRight.setBackgroundResource(0);
	}

	public void setBtnLeft(int resId) {
		btnLeft.setText(resId);
	}

	public void setBtnLeft(String text) {
		btnLeft.setText(text);
	}

	public void setBtnRight(int resId) {
		btnRight.setText(resId);
	}

	public void setBtnRightEmpty() {
		btnRight.setText("");
	}

	/** Moves the bar's content down, e.g. by the status bar height under a translucent status bar. */
	public void setTitleTopMargin(int top) {
		setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
	}

	public void setBtnLeftOnclickListener(OnClickListener listener) {
		btnLeft.setOnClickListener(listener);
	}

	public void setBtnRightOnclickListener(OnClickListener listener) {
		btnRight.setOnClickListener(listener);
	}
}
