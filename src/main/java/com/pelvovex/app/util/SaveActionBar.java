/*
 * Holds one ActionBar in a static field; each call to setActionBar replaces it.
 */
package com.pelvovex.app.util;

import com.actionbarsherlock.app.ActionBar;

/**
 * 保存主界面的ActionBar，供其他地方取用。
 */
public class SaveActionBar {
	private static ActionBar actionBar;

	public static void setActionBar(ActionBar bar) {
		actionBar = bar;
	}
}
