/*
 * Base fragment that, on creation, builds an AQuery helper bound to the host activity and keeps
 * the host's application as AppContext. It also holds the preference file and key names that other
 * screens read.
 */
package com.pelvovex.app.ui.base.fragment;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.pelvovex.app.AppContext;

public class BaseFragment extends SherlockFragment {
	protected AQuery aQuery;

	protected AppContext mAppContext;
	public static final String PREFERENCE_NAME = "secrecy";
	public static final String SHARED_ACCOUNT = "account";
	public static final String SHARED_PWD = "password";
	public static final String SHARED_AUTOLOGIN = "autoLogin";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aQuery = new AQuery(getActivity());
		// The application object must be an AppContext, or this cast throws ClassCastException.
		mAppContext = (AppContext) getActivity().getApplication();
	}



	public void onStop() {
		super.onStop();
	}

}
