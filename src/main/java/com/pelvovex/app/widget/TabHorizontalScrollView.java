/*
 * Shows and hides left and right arrow images as a row of tabs scrolls. setParams must supply the
 * tab row, the arrows and an Activity whose screen width is used; until then onScrollChanged
 * changes nothing.
 */
package com.pelvovex.app.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 可横向滚动的标签栏：滚动时按位置显示或隐藏左右两个箭头。
 */
public class TabHorizontalScrollView extends HorizontalScrollView {

	private View mNav;
	private ImageView mLeftImage;
	private ImageView mRightImage;
	private int mWindowWidth;

	public TabHorizontalScrollView(Context context) {
		super(context);
	}

	public TabHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param nav 标签栏内容
	 * @param leftImage 左箭头
	 * @param rightImage 右箭头
	 */
	public void setParams(RelativeLayout nav, ImageView leftImage, ImageView rightImage, Activity activity) {
		mNav = nav;
		mLeftImage = leftImage;
		mRightImage = rightImage;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWindowWidth = dm.widthPixels;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mNav == null || mLeftImage == null || mRightImage == null) {
			return;
		}
		// When the tab row is no wider than the screen, both arrows stay hidden.
		if (mNav.getWidth() <= mWindowWidth) {
			mLeftImage.setVisibility(View.GONE);
			mRightImage.setVisibility(View.GONE);
		} else {
			// With a 1500 px row on a 1080 px screen: at l=0 only the right arrow shows; at l=420
			// the remaining 1080 px fit, so the right arrow hides and the left arrow shows.
			mLeftImage.setVisibility(l <= 0 ? View.GONE : View.VISIBLE);
			mRightImage.setVisibility(mNav.getWidth() - l <= mWindowWidth ? View.GONE : View.VISIBLE);
		}
	}
}
