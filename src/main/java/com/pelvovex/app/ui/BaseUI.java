/*
 * Builds the custom title bar and hides the soft keyboard for both base activity classes. Both
 * operations are static and stateless; each call inflates a fresh title view.
 */
package com.pelvovex.app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.pelvovex.chekoo.R;

/** The title bar both base activities show. */
final class BaseUI {
	static void showActionBar(final Activity activity, ActionBar actionBar, String title,
			boolean showBack, boolean showRight) {
		// Inflated with no parent because the ActionBar itself becomes the view's container
		// through setCustomView.
		View view = activity.getLayoutInflater().inflate(R.layout.action_bar_title, null);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// Passing only DISPLAY_SHOW_CUSTOM turns off the default title and home icon, leaving just
		// the inflated layout.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.action_bar_bg));
		((TextView) view.findViewById(android.R.id.title)).setText(title);
		View back = view.findViewById(R.id.left_btn);
		// INVISIBLE rather than GONE keeps the button's space in the layout whether or not it is
		// shown.
		back.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button closes the hosting activity, which returns to whatever started
				// it.
				activity.finish();
			}
		});
		// The right button is only shown or hidden here; any click handling has to be set by the
		// screen.
		view.findViewById(R.id.right_btn).setVisibility(showRight ? View.VISIBLE : View.INVISIBLE);
		actionBar.show();
	}

	/** Hides the soft keyboard. */
	static void hideIM(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard unconditionally for the window holding the given view.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private BaseUI() {
	}
}
