/*
 * Callback interface that reports which position has been selected.
 */
package com.pelvovex.app.widget.phasedseekbar;

public interface PhasedListener {
	public void onPositionSelected(int position);
}
