/*
 * Shows the page at Model.WORK_FLOW_VIEW_URL in an LJWebView, with JavaScript, DOM storage, a
 * database and an app cache kept under the app's files directory. Links clicked in the page load
 * in the same view. newInstance stores a tabId argument, createPgDialog builds a cancellable
 * progress dialog, and onKeyDown reports whether a key is the back key.
 */
package com.pelvovex.app.ui.cheku.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvovex.app.Model;
import com.pelvovex.app.ui.base.fragment.BaseFragment;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.widget.LJWebView;
import com.pelvovex.chekoo.R;

/**
 * WebView 的 内部网页处理
 * 
 */
public class OrderFlowViewFragment extends BaseFragment {

	private static final String TAG = OrderFlowViewFragment.class.getSimpleName();

	private View rootView;

	private Activity mActivity;

	private static final String APP_CACHE_DIRNAME = "/webcache";

	private Resources res;

	private LJWebView mLJWebView;
	
	private Dialog mPgDialog;

	/**
	 * Return a new instance of OrderFlowViewFragment, adding the parameters into
	 * a new bundle and setting them as arguments.
	 */
	public static OrderFlowViewFragment newInstance(int tabId) {
		// Putting tabId in the arguments lets it survive the system recreating the fragment.
		OrderFlowViewFragment f = new OrderFlowViewFragment();
		// Supply parameters as arguments
		Bundle args = new Bundle();
		args.putInt("tabId", tabId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "call onCreate() method");
		super.onCreate(savedInstanceState);
		// Kept for later use; res supplies the loading text in createPgDialog.
		mActivity = getActivity();
		res = getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_order_flow_view, container, false);

		mLJWebView = (LJWebView) rootView.findViewById(R.id.web);

		mLJWebView.setBarHeight(5);
		mLJWebView.setClickable(true);
		mLJWebView.setUseWideViewPort(true);
		mLJWebView.setSupportZoom(true);
		mLJWebView.setBuiltInZoomControls(false);
		mLJWebView.setJavaScriptEnabled(true);
		mLJWebView.setCacheMode(WebSettings.LOAD_DEFAULT);
		mLJWebView.setDomStorageEnabled(true);
		mLJWebView.setDatabaseEnabled(true);
		// Gives <files dir>/webcache, used as the path for both the database and the app cache.
		String cacheDirPath = getActivity().getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
		Log.i("", "cacheDirPath=" + cacheDirPath);
		mLJWebView.setDatabasePath(cacheDirPath);
		mLJWebView.setAppCacheEnabled(true);
		mLJWebView.setAppCachePath(cacheDirPath);
		// 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB cap on the app cache.
		mLJWebView.setAppCacheMaxSize(1024 * 1024 * 8);
		mLJWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("跳的URL =" + url);
				// Loading the URL here and returning true keeps every navigation inside this view
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});

		// The view is not cached, so each onCreateView builds a new one and loads the page again.
		mLJWebView.loadUrl(Model.WORK_FLOW_VIEW_URL);
		return rootView;
	}

	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(getActivity(), res.getString(R.string.loading_and_wait));
		// Cancelling the dialog, e.g. with back, calls aQuery.ajaxCancel() and then dismisses it.
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}
	
	/**
	 * Returns true only for KEYCODE_BACK and false for every other key; the event itself is not
	 * read.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return keyCode == KeyEvent.KEYCODE_BACK;

	}
}
