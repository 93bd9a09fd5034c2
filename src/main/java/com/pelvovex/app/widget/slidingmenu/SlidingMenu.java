/*
 * Places a menu frame under the Activity's content and, on toggle(), shifts the content right by
 * the menu width so the menu shows. attachToActivity must run after the Activity's content is set,
 * since it moves the first child of the content area into this layout. onMeasure and onLayout size
 * the menu to the full width minus behindOffset; dispatchDraw adds a shadow and dimming while the
 * menu is open, and a tap on the moved content closes it.
 */
package com.pelvovex.app.widget.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：菜单在内容后面，toggle() 把内容移开露出菜单，再次 toggle() 盖回去。
 */
public class SlidingMenu extends FrameLayout {

	/** 菜单在左侧 */
	public static final int LEFT = 0;
	/** 只移动内容区（不含标题栏） */
	public static final int SLIDING_CONTENT = 1;
	/** 不能用手势拉出菜单 */
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout behind;
	private View content;
	private Drawable shadowDrawable;
	private int shadowWidth;
	private int behindOffset;
	private float fadeDegree;
	private int mode = LEFT;
	private int touchModeAbove;
	private boolean showing;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		// The menu stays hidden until toggle() opens it, so it neither draws nor takes touches.
		behind.setVisibility(View.GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		// The layout is redone so the new offset takes effect.
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/** 把 Activity 的内容区放进菜单的上层 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity
				.findViewById(android.R.id.content);
		// Only the first child of the content area is moved here.
		View view = contentParent.getChildAt(0);
		contentParent.removeView(view);
		contentParent.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		content = view;
		// The content is added after the menu frame, so it is drawn on top of it.
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
	}

	/** 显示或隐藏菜单 */
	public void toggle() {
		showing = !showing;
		behind.setVisibility(showing ? View.VISIBLE : View.GONE);
		requestLayout();
		invalidate();
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The menu frame gets an exact width; with a 1080 px screen and a 200 px offset it is 880
		// px wide.
		behind.measure(MeasureSpec.makeMeasureSpec(Math.max(0,
				getMeasuredWidth() - behindOffset), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
						MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 只有左侧菜单（LEFT）
		int shift = showing ? menuWidth() : 0;
		behind.layout(0, 0, menuWidth(), bottom - top);
		if (content != null) {
			// The content keeps its full width and is moved right by the shift, so part of it goes
			// off screen.
			content.layout(shift, 0, right - left + shift, bottom - top);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (showing && content != null) {
			int edge = content.getLeft();
			if (shadowDrawable != null) {
				// The shadow is drawn in a strip just left of the content's left edge.
				shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
				shadowDrawable.draw(canvas);
			}
			// 内容区按渐变程度变暗
			canvas.save();
			canvas.clipRect(edge, 0, getWidth(), getHeight());
			// fadeDegree scales the black overlay's alpha; 0.35 gives 89 of 255.
			canvas.drawColor(Color.argb((int) (fadeDegree * 255), 0, 0, 0));
			canvas.restore();
		}
	}

	/** 菜单打开时，点露出的内容区收起菜单（不支持拖出菜单） */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only touches at or right of the content's left edge are taken while open; touches on the
		// menu reach the menu's own views.
		return showing && content != null && ev.getX() >= content.getLeft();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (showing && event.getAction() == MotionEvent.ACTION_UP) {
			toggle();
		}
		// The gesture is consumed while the menu is open; on the UP that closes it, the value
		// returned is already false.
		return showing;
	}
}
