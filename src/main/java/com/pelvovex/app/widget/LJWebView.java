/*
 * Wraps a WebView in a RelativeLayout with a ProgressBar laid over it. A chrome client moves the
 * bar with the page's load progress and hides it at 100. Most public methods pass straight through
 * to the WebView or its settings. Changing the style or the bar height rebuilds the bar through
 * addBar().
 */
package com.pelvovex.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * 带加载进度条的WebView：页面加载时在顶部显示横向进度条（或居中的圆形进度），加载完成后隐藏
 */
@SuppressLint("SetJavaScriptEnabled")
@SuppressWarnings("deprecation")
public class LJWebView extends RelativeLayout {

	/** 圆形进度 */
	public static int Circle = 0x01;
	/** 横向进度条（默认） */
	private static final int Horizontal = 0x00;

	/**
	 * The context is kept so addBar() can build a new bar when settings change.
	 */
	private Context context;
	private WebView mWebView;
	private ProgressBar progressBar;
	private int progressStyle = Horizontal;
	/** 横向进度条高度(dp) */
	private int barHeight = 8;

	public LJWebView(Context context) {
		this(context, null);
	}

	public LJWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mWebView = new WebView(context);
		addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// WebView reports progress from 0 to 100; at 100 the bar hides, and below that it
				// shows the current value.
				if (newProgress >= 100) {
					progressBar.setVisibility(GONE);
				} else {
					progressBar.setVisibility(VISIBLE);
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		// The bar is added after the WebView, so it is drawn on top of it.
		addBar();
	}

	private void addBar() {
		// The old bar is removed first, so only one bar is ever in the layout.
		if (progressBar != null) {
			removeView(progressBar);
		}
		// Only the value Circle gives a centred round spinner; any other style value gives the
		// horizontal bar.
		if (progressStyle == Circle) {
			progressBar = new ProgressBar(context);
			LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(CENTER_IN_PARENT);
			addView(progressBar, lp);
		} else {
			progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			// A maximum of 100 matches the progress range that WebView reports.
			progressBar.setMax(100);
			float density = getResources().getDisplayMetrics().density;
			// The height in dp is rounded to pixels; 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
			addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (barHeight * density + 0.5f)));
		}
	}

	public void setProgressStyle(int style) {
		progressStyle = style;
		addBar();
	}

	public void setBarHeight(int height) {
		barHeight = height;
		addBar();
	}

	public void setUseWideViewPort(boolean use) {
		mWebView.getSettings().setUseWideViewPort(use);
	}

	public void setSupportZoom(boolean support) {
		mWebView.getSettings().setSupportZoom(support);
	}

	public void setBuiltInZoomControls(boolean enabled) {
		mWebView.getSettings().setBuiltInZoomControls(enabled);
	}

	public void setJavaScriptEnabled(boolean enabled) {
		mWebView.getSettings().setJavaScriptEnabled(enabled);
	}

	public void setCacheMode(int mode) {
		mWebView.getSettings().setCacheMode(mode);
	}

	public void setDomStorageEnabled(boolean enabled) {
		mWebView.getSettings().setDomStorageEnabled(enabled);
	}

	public void setDatabaseEnabled(boolean enabled) {
		mWebView.getSettings().setDatabaseEnabled(enabled);
	}

	public void setDatabasePath(String path) {
		mWebView.getSettings().setDatabasePath(path);
	}

	public void setAppCacheEnabled(boolean enabled) {
		mWebView.getSettings().setAppCacheEnabled(enabled);
	}

	public void setAppCachePath(String path) {
		mWebView.getSettings().setAppCachePath(path);
	}

	public void setAppCacheMaxSize(long size) {
		mWebView.getSettings().setAppCacheMaxSize(size);
	}

	public void setAllowFileAccess(boolean allow) {
		mWebView.getSettings().setAllowFileAccess(allow);
	}

	/**
	 * Only the chrome client drives the bar, so replacing the page client here leaves the progress
	 * display working.
	 */
	public void setWebViewClient(WebViewClient client) {
		mWebView.setWebViewClient(client);
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	@SuppressLint("JavascriptInterface")
	public void addJavascriptInterface(Object object, String name) {
		mWebView.addJavascriptInterface(object, name);
	}
}
