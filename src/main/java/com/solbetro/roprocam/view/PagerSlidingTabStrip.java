/*
 * Builds one TextView tab per adapter page and keeps the tabs in step with a ViewPager.
 * setViewPager registers the inner PageListener and builds the tabs. The listener records the
 * scroll position and offset, restyles on selection and forwards each event to the optional
 * delegate. onDraw reads that position to paint the strip, and every style setter reruns
 * updateTabStyles or invalidates.
 */
package com.solbetro.roprocam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * 页签栏: one text tab per page of a ViewPager (titles from its adapter). A tap on a tab shows its
 * page; the current tab's text uses the selected colour, and an indicator under it follows the
 * page while it scrolls, above an underline across the strip, with dividers between tabs.
 */
public class PagerSlidingTabStrip extends LinearLayout {

	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;
	private final PageListener pageListener = new PageListener();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int currentPosition = 0;
	/**
	 * Fraction 0..1 of the way from currentPosition's page to the next during a scroll; it is
	 * reset to 0 once a page is selected.
	 */
	private float currentPositionOffset = 0f;
	private boolean shouldExpand = false;
	private boolean tabClick = true;

	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	private int textColor = 0xFF666666;
	/**
	 * Same as textColor by default, so the selected tab looks no different until
	 * setSelectedTextColor is called.
	 */
	private int selectedTextColor = 0xFF666666;
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerWidth;
	private int dividerPadding;
	private int tabPadding;
	private int textSize;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// LinearLayout skips onDraw by default; without this, the underline, indicator and
		// dividers would not be painted.
		setWillNotDraw(false);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Sizes are turned into pixels once here, e.g. 3dp is 6px at density 2. The setters take
		// pixels directly.
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
		underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
		dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
		dividerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
		tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, dm);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// pageListener is one instance for the strip's life, so removing it first means a second
		// setViewPager call does not register it twice.
		pager.removeOnPageChangeListener(pageListener);
		pager.addOnPageChangeListener(pageListener);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	/** Rebuilds the tabs from the pager's adapter. */
	public void notifyDataSetChanged() {
		removeAllViews();
		// Expects the pager to have its adapter set already. The tabs are rebuilt from scratch on
		// each call, and no earlier tab views are kept.
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// When tabClick is false the tab ignores taps, though the strip still follows
					// the pager.
					if (tabClick) {
						pager.setCurrentItem(position);
					}
				}
			});
			addView(tab);
		}
		currentPosition = pager.getCurrentItem();
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			// With shouldExpand each tab gets width 0 and weight 1, so all tabs share the strip
			// equally. Otherwise each tab is as wide as its text plus tabPadding on both sides.
			tab.setLayoutParams(shouldExpand ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			// Uses the pixel unit because textSize already holds pixels converted from 12sp in the
			// constructor.
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// The colour follows the pager's current item, not currentPosition, so it changes on
			// selection rather than during a scroll.
			tab.setTextColor(pager != null && i == pager.getCurrentItem() ? selectedTextColor : textColor);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		int height = getHeight();
		paint.setColor(underlineColor);
		canvas.drawRect(0, height - underlineHeight, getWidth(), height, paint);

		// 指示条: between the current tab and the next one while the page scrolls
		View currentTab = getChildAt(currentPosition);
		float left = currentTab.getLeft();
		float right = currentTab.getRight();
		if (currentPositionOffset > 0f && currentPosition < getChildCount() - 1) {
			View nextTab = getChildAt(currentPosition + 1);
			// Linear blend toward the next tab: with offset 0.25, current tab 0..100 and next tab
			// 100..250, the indicator spans 25..137.5.
			left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
			right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);

		paint.setColor(dividerColor);
		// One divider at the right edge of each tab except the last, inset by dividerPadding from
		// the top and bottom.
		for (int i = 0; i < getChildCount() - 1; i++) {
			View tab = getChildAt(i);
			canvas.drawRect(tab.getRight(), dividerPadding, tab.getRight() + dividerWidth, height - dividerPadding, paint);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// ViewPager passes the left page of the scroll here, so the offset moves from that
			// page toward position + 1.
			currentPosition = position;
			currentPositionOffset = positionOffset;
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			currentPosition = position;
			currentPositionOffset = 0f;
			updateTabStyles();
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}
	}

	public void setTabClick(boolean tabClick) {
		this.tabClick = tabClick;
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabStyles();
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeightPx) {
		this.indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		this.underlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
		invalidate();
	}

	public void setTextSize(int textSizePx) {
		this.textSize = textSizePx;
		updateTabStyles();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		updateTabStyles();
	}

	public void setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
		updateTabStyles();
	}
}
