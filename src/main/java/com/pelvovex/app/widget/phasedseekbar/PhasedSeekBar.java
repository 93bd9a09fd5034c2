/*
 * Draws a grey track between evenly spaced anchors and, at each anchor, the adapter's state-list
 * drawable for that phase. Touching sets pressed to the nearest anchor; lifting the finger moves
 * position there and calls report(). shownChanged() uses the shown flag so that becoming visible
 * or attached reports only once, and detaching clears the flag so the next attach reports again.
 */
package com.pelvovex.app.widget.phasedseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar of phases: one anchor per adapter item, evenly spaced. Touching the bar moves
 * the selection to the nearest anchor when the finger is lifted. The listener hears the selected
 * phase then, and also each time the bar is shown (first the middle phase).
 */
public class PhasedSeekBar extends View {

	private static final int[] STATE_SELECTED = { android.R.attr.state_selected };
	private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
	private static final int[] STATE_NORMAL = {};

	private PhasedAdapter adapter;
	private PhasedListener listener;
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int position = -1;
	private int pressed = -1;
	private boolean shown;

	public PhasedSeekBar(Context context) {
		this(context, null);
	}

	public PhasedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		trackPaint.setColor(0xffcccccc);
	}

	public void setAdapter(PhasedAdapter adapter) {
		this.adapter = adapter;
		// The selection resets to the middle: with 5 phases it is 2, and with 4 it is also 2.
		position = adapter.getCount() / 2;
		invalidate();
	}

	public void setListener(PhasedListener listener) {
		this.listener = listener;
	}

	/** x of the anchor of phase i */
	private float anchorX(int i) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		// Each anchor sits at the centre of one of count equal slices; a 400 px width with 4
		// phases gives 50, 150, 250 and 350.
		return getPaddingLeft() + w * (2 * i + 1) / (2f * adapter.getCount());
	}

	private int nearest(float x) {
		int best = 0;
		for (int i = 1; i < adapter.getCount(); i++) {
			// The comparison is strict, so a tie goes to the lower index, and an x outside the bar
			// maps to the first or last anchor.
			if (Math.abs(anchorX(i) - x) < Math.abs(anchorX(best) - x)) {
				best = i;
			}
		}
		return best;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// This also runs when an ancestor changes visibility, so isShown() is checked again.
		shownChanged();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		shownChanged();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		shown = false;
	}

	/** Reports the position once each time the bar comes into view. */
	private void shownChanged() {
		boolean now = isShown();
		if (now && !shown) {
			report();
		}
		shown = now;
	}

	private void report() {
		if (listener != null && adapter != null && adapter.getCount() > 0) {
			listener.onPositionSelected(position);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		float cy = getPaddingTop()
				+ (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// The track runs from the first to the last anchor and is 4 px thick.
		canvas.drawRect(anchorX(0), cy - 2, anchorX(adapter.getCount() - 1),
				cy + 2, trackPaint);
		// Icons are at most 80% of the anchor spacing and never taller than the content area; with
		// 100 px spacing and 60 px of height they are 60 px square.
		int size = (int) Math.min(getHeight() - getPaddingTop()
				- getPaddingBottom(), (anchorX(1) - anchorX(0)) * 0.8f);
		for (int i = 0; i < adapter.getCount(); i++) {
			StateListDrawable d = adapter.getItem(i);
			// The pressed state wins over the selected one.
			d.setState(i == pressed ? STATE_PRESSED
					: i == position ? STATE_SELECTED : STATE_NORMAL);
			int cx = (int) anchorX(i);
			d.setBounds(cx - size / 2, (int) cy - size / 2, cx + size / 2,
					(int) cy + size / 2);
			d.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getCount() == 0) {
			// Returning false with no phases lets the touch pass to other views.
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			pressed = nearest(event.getX());
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			pressed = -1;
			position = nearest(event.getX());
			invalidate();
			// performClick runs on release so accessibility and click handling see the tap.
			performClick();
			report();
			return true;
		case MotionEvent.ACTION_CANCEL:
			pressed = -1;
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
