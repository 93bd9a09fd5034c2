/*
 * Supplies the phases of a PhasedSeekBar from an array of drawable resource ids, in the same
 * order.
 */
package com.pelvovex.app.widget.phasedseekbar;

import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;

/**
 * One state-list drawable resource per phase.
 */
public class SimplePhasedAdapter implements PhasedAdapter {

	private final StateListDrawable[] items;

	public SimplePhasedAdapter(Resources resources, int[] drawableIds) {
		items = new StateListDrawable[drawableIds.length];
		for (int i = 0; i < drawableIds.length; i++) {
			// Each resource must be a state-list drawable or the cast fails; mutate() keeps the
			// states set on it from changing other uses of the same resource.
			items[i] = (StateListDrawable) resources.getDrawable(drawableIds[i])
					.mutate();
		}
	}

	@Override
	public StateListDrawable getItem(int position) {
		return items[position];
	}

	@Override
	public int getCount() {
		return items.length;
	}
}
