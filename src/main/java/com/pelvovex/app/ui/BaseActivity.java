package com.pelvovex.app.ui;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.AppManager;

/**
 * Base of the app's screens: the application, an AQuery, and the title bar.
 */
public class BaseActivity extends SherlockActivity {
	protected AppContext mAppContext;
	protected AQuery aQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppContext = (AppContext) getApplication();
		aQuery = new AQuery(this);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	/** Title bar from layout action_bar_title: the title, a back button, a right button. */
	public void showSupportActionBar(String title, boolean showBack, boolean showRight) {
		BaseUI.showActionBar(this, getSupportActionBar(), title, showBack, showRight);
	}

	/** Hides the soft keyboard. */
	public void hideIM(View view) {
		BaseUI.hideIM(this, view);
	}
}
