package com.pelvovex.app.ui.cheku.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.robolectric.shadows.ShadowDialog;

/** What the store tests do with views: find by text, click, drag. */
final class StoreViews {

	/** The first view under root (depth first) showing exactly this text, or null. */
	static TextView withText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView v = withText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** The latest dialog, showing; its window's views. */
	static View dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) throw new AssertionError("no dialog showing");
		return d.getWindow().getDecorView();
	}

	static boolean dialogShows(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && withText(d.getWindow().getDecorView(), text) != null;
	}

	/** Clicks the button with this text in the latest dialog. */
	static void clickInDialog(String text) {
		TextView v = withText(dialog(), text);
		if (v == null) throw new AssertionError("no \"" + text + "\" in the dialog");
		v.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Picks the date time picker's time as it stands. */
	static void pickDate() {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE)
				.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** A finger drag on v from y0 to y1. */
	static void drag(View v, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y0, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20, y0 + (y1 - y0) * i / 4, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, y1, 0));
	}

	private StoreViews() {
	}
}
