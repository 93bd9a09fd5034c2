/*
 * Gives a TabHost an empty placeholder View for each tab; the tag is ignored and each call returns
 * a new View with zero minimum width and height.
 */
package com.pelvovex.app.util;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * 标签页的空内容：页面本身是放在realtabcontent里的Fragment。
 */
public class DummyTabContent implements TabHost.TabContentFactory {
	private Context mContext;

	public DummyTabContent(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		View v = new View(mContext);
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
}
