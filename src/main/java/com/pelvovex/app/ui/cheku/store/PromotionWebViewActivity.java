/*
 * Shows a promotion page in an in-app web view and lets that page's JavaScript call back into the
 * app. onCreate reads the page URL and title from the launching intent, sets the action bar, then
 * initControls configures the LJWebView and loads the URL. Links whose host matches Model.HOST
 * stay in the view, and any other link is handed to the system through ACTION_VIEW. Page scripts
 * reach JsToJava under the name JavaScriptInterface: getData returns the intent's promotion extras
 * as JSON, and jsToPay turns JSON sent by the page into extras for ActivitiesPayActivity.
 */
package com.pelvovex.app.ui.cheku.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelvovex.app.Model;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.widget.LJWebView;
import com.pelvovex.chekoo.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionWebViewActivity extends BaseActivity {

	private LJWebView mLJWebView;
	private String url;
	/**
	 * Static, so a title set by one launch carries over to later instances; "WebView" shows only
	 * until some intent has supplied a promotionName.
	 */
	private static String mTitleName = "WebView";
	private String mlongitude;
	private String mlatitude;
	private double longitude;
	private double latitude;

	private static final String APP_CACHE_DIRNAME = "/webcache";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.construction_count);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.url = bundle.getString("promotionHref");
			mTitleName = bundle.getString("promotionName");
		}

		// Saved coordinates are stored as strings, and "0" is returned for either one when nothing
		// has been saved.
		SharedPreferences prefLct = getApplicationContext()
				.getSharedPreferences("uploadlocation", Activity.MODE_PRIVATE);
		this.mlongitude = prefLct.getString("Location_longitude", "0");
		this.mlatitude = prefLct.getString("Location_latitude", "0");

		// initControls runs after the extras are read because it loads this.url.
		this.showSupportActionBar(this.mTitleName, true, false);

		this.initControls();
	}

	private void initControls() {
		this.mLJWebView = (LJWebView) findViewById(R.id.web);
		this.mLJWebView.setProgressStyle(LJWebView.Circle);
		this.mLJWebView.setBarHeight(5);
		this.mLJWebView.setClickable(true);
		this.mLJWebView.setUseWideViewPort(true);
		this.mLJWebView.setSupportZoom(true);
		this.mLJWebView.setBuiltInZoomControls(false);
		this.mLJWebView.setJavaScriptEnabled(true);
		this.mLJWebView.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存，只从网络加载
		this.mLJWebView.setDomStorageEnabled(true);
		this.mLJWebView.setDatabaseEnabled(true);

		String mCacheDirPath = getFilesDir().getAbsolutePath()
				+ APP_CACHE_DIRNAME;
		Log.i("", "cacheDirPath=" + mCacheDirPath);
		// 8388608 bytes is 8 × 1024 × 1024, an 8 MB cap.
		this.mLJWebView.setAppCacheMaxSize(8388608);
		this.mLJWebView.setAllowFileAccess(true);
		this.mLJWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("webview", "跳的URL =" + url);
				// 页面带JS接口，只在本站打开；其他网址交给系统浏览器
				if (Model.HOST.equals(Uri.parse(url).getAuthority())) {
					view.loadUrl(url);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				// Returning true in both branches tells the WebView the app has handled the
				// navigation itself.
				return true;
			}
		});
		this.mLJWebView.loadUrl(url);
		// Scripts on the page call the methods of JsToJava through this name, for example
		// JavaScriptInterface.getData().
		this.mLJWebView.addJavascriptInterface(new JsToJava(),
				"JavaScriptInterface");
	}

	private class JsToJava {
		@JavascriptInterface
		public String getData() {

			Bundle bundle = getIntent().getExtras();
			JSONObject retjson = null;
			try {
				retjson = new JSONObject();
				// Bundle.getString gives null for a missing extra, and JSONObject.put with a null
				// value leaves the key out, so absent extras simply do not appear in the JSON.
				retjson.put("marketingId", bundle.getString("marketingId"));
				retjson.put("marketingItemId",
						bundle.getString("marketingItemId"));
				retjson.put("isPackage", bundle.getString("isPackage"));
				retjson.put("itemType", bundle.getString("itemType"));
				retjson.put("giftName", bundle.getString("giftName"));
				retjson.put("giftDesc", bundle.getString("giftDesc"));
				retjson.put("giftValue", bundle.getString("giftValue"));
				retjson.put("giftDisCharge", bundle.getString("giftDisCharge"));
				retjson.put("validDate", bundle.getString("validDate"));
				retjson.put("customerId", bundle.getString("customerId"));
				retjson.put("phoneNumber", bundle.getString("phoneNumber"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d("retjson", retjson.toString());
			return retjson.toString();
		}

		@JavascriptInterface
		public void jsToPay(String json_value) {
			JSONObject json = null;
			try {
				json = new JSONObject(json_value);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Bundle bundle = new Bundle();
			// optString returns an empty string for a missing key; the page's "comments" field is
			// passed on as prodName.
			bundle.putString("instanceId", json.optString("instanceId"));
			bundle.putString("prodName", json.optString("comments"));
			bundle.putString("payDisCharge", json.optString("payDisCharge"));
			bundle.putString("payDisChargeStr",
					json.optString("payDisChargeStr"));
			Intent intent = new Intent(PromotionWebViewActivity.this,
					ActivitiesPayActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		@JavascriptInterface
		public void getLocation() {
			// Shows a short toast and does nothing more.
			Toast.makeText(PromotionWebViewActivity.this, "进入门店导航", Toast.LENGTH_SHORT).show();
		}
	}
}
