/*
 * A looping image carousel with a row of indicator dots. The constructor builds a ViewPager and an
 * overlaid dot row and links page changes to dot selection. initData fills both from IMAGES and
 * installs the adapter. startPlay and stopPlay toggle the playing flag that the self-reposting
 * nextTask checks, so initData has to run before play moves any pages.
 */
package com.pelvovex.app.ui.cheku.common;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvovex.chekoo.R;

/**
 * 首页顶部的轮播图：initData装入图片，startPlay开始自动翻页，stopPlay停止。
 */
public class SlideShowView extends FrameLayout {
	private static final int[] IMAGES = { R.drawable.slide_1, R.drawable.slide_2, R.drawable.slide_3 };
	/**
	 * Delay between automatic page turns, in milliseconds.
	 */
	private static final long INTERVAL = 4000;

	private ViewPager viewPager;
	private LinearLayout dotLayout;
	/**
	 * Starting from empty arrays lets nextTask and the page listener run harmlessly before
	 * initData.
	 */
	private ImageView[] imageViews = new ImageView[0];
	private ImageView[] dots = new ImageView[0];
	private Handler handler = new Handler();
	private boolean playing;

	private Runnable nextTask = new Runnable() {
		@Override
		public void run() {
			if (playing && imageViews.length > 0) {
				// Wraps to the first page: with three images, item 2 goes to (2 + 1) % 3 = 0.
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageViews.length);
				// Reposts itself only while playing, so clearing the flag ends the cycle after at
				// most one more run.
				handler.postDelayed(this, INTERVAL);
			}
		}
	};

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dotLayout = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// The margin is in raw pixels, not dp.
		lp.bottomMargin = 8;
		addView(dotLayout, lp);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < dots.length; i++) {
					// Exactly one dot, the one at the new page index, is marked selected.
					dots[i].setSelected(i == position);
				}
			}
		});
	}

	/** 装入轮播图片 */
	public void initData() {
		imageViews = new ImageView[IMAGES.length];
		dots = new ImageView[IMAGES.length];
		// Old dots are cleared so that a repeated initData does not stack a second row.
		dotLayout.removeAllViews();
		for (int i = 0; i < IMAGES.length; i++) {
			imageViews[i] = new ImageView(getContext());
			imageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
			imageViews[i].setImageResource(IMAGES[i]);
			dots[i] = new ImageView(getContext());
			dots[i].setImageResource(R.drawable.slide_dot);
			dots[i].setPadding(4, 0, 4, 0);
			// The first dot starts selected to match page 0, since onPageSelected does not fire
			// for the initial page.
			dots[i].setSelected(i == 0);
			dotLayout.addView(dots[i]);
		}
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imageViews.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each position always reuses its one ImageView; destroyItem removes it so it can
				// be added again later.
				container.addView(imageViews[position]);
				return imageViews[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	/** 开始自动轮播 */
	public void startPlay() {
		// The guard stops a second call from posting a second, parallel nextTask.
		if (!playing) {
			playing = true;
			handler.postDelayed(nextTask, INTERVAL);
		}
	}

	/** 停止自动轮播 */
	public void stopPlay() {
		playing = false;
		// Removing the pending callback stops the cycle at once instead of waiting for the next
		// tick.
		handler.removeCallbacks(nextTask);
	}
}
