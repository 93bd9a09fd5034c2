/*
 * Base for fragment-hosting screens, with the same setup as BaseActivity. It registers each
 * instance with AppManager on create and removes it on destroy, and it delegates the title bar and
 * keyboard hiding to BaseUI.
 */
package com.pelvovex.app.ui;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.AppManager;

/**
 * Base of the screens that host fragments; the same members as BaseActivity.
 */
public class BaseFragmentActivity extends SherlockFragmentActivity {
	protected AppContext mAppContext;
	protected AQuery aQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppContext = (AppContext) getApplication();
		aQuery = new AQuery(this);
		// Registration happens after super.onCreate, so AppManager only ever holds activities that
		// have started creating.
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Removal comes before super.onDestroy, so AppManager drops the activity while it is still
		// intact.
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	public void showSupportActionBar(String title, boolean showBack, boolean showRight) {
		BaseUI.showActionBar(this, getSupportActionBar(), title, showBack, showRight);
	}

	public void hideIM(View view) {
		BaseUI.hideIM(this, view);
	}
}
