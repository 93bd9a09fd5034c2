/*
 * Supplies a count of items and a state-list drawable for each position.
 */
package com.pelvovex.app.widget.phasedseekbar;

import android.graphics.drawable.StateListDrawable;

public interface PhasedAdapter {
	public StateListDrawable getItem(int position);
	public int getCount();
}
