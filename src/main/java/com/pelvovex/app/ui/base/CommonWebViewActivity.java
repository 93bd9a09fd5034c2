/*
 * Loads the page named by the "url" extra in an LJWebView with JavaScript, zoom, DOM storage,
 * database and app cache turned on, and titles the action bar with the "titleName" extra. Every
 * link followed in the page loads in the same view. Page scripts can call toCouponPage through the
 * object registered as JavaScriptInterface to open the coupon manager.
 */
package com.pelvovex.app.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.store.CouponManagerActivity;
import com.pelvovex.app.widget.LJWebView;
import com.pelvovex.chekoo.R;

/**
 * 通用webview
 * 
 */
public class CommonWebViewActivity extends BaseActivity {
    private static final String APP_CACHE_DIRNAME = "/webcache";
    /**
     * Static, so a title read from one intent's extras stays in place for later instances; if the
     * extras lack "titleName", it becomes null.
     */
    private static String mTitleName = "WebView";
    private String url;
    private LJWebView mLJWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.construction_count);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            url = bundle.getString("url");
            mTitleName = bundle.getString("titleName");
        }
        showSupportActionBar(mTitleName, true, false);
        initControls();
    }

    /**
     * 初始化组件
     * 
     * @return void
     */
    private void initControls() {
        mLJWebView = (LJWebView) findViewById(R.id.web);
        mLJWebView.setBarHeight(8);// level1
        mLJWebView.setClickable(true);
        mLJWebView.setUseWideViewPort(true); // level2
        mLJWebView.setSupportZoom(true); // level3
        mLJWebView.setBuiltInZoomControls(false); // level4
        mLJWebView.setJavaScriptEnabled(true); // level5
        mLJWebView.setCacheMode(WebSettings.LOAD_DEFAULT);
        mLJWebView.setDomStorageEnabled(true);
        // 开启Database storage API功能
        mLJWebView.setDatabaseEnabled(true);
        // One directory under the app's internal files dir, for example <filesDir>/webcache,
        // serves as both the database path and the app cache path.
        String cacheDirPath = this.getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        Log.i("", "cacheDirPath=" + cacheDirPath);
        // 设置数据库缓存路径
        mLJWebView.setDatabasePath(cacheDirPath);
        // 开启Application Cache功能
        mLJWebView.setAppCacheEnabled(true);
        // 设置Application Caches缓存目录
        mLJWebView.setAppCachePath(cacheDirPath);
        // 设置Application Caches缓存大小，8M
        mLJWebView.setAppCacheMaxSize(1024 * 1024 * 8);
        mLJWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("跳的URL =" + url);
                view.loadUrl(url);
                return true;
            }
        });
        mLJWebView.loadUrl(url);
        // 在js中调用本地java方法
        mLJWebView.addJavascriptInterface(new JsToJava(), "JavaScriptInterface");
    }

    private class JsToJava {
        @JavascriptInterface
        public void toCouponPage() {
            Toast.makeText(CommonWebViewActivity.this, "优惠券页面", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(CommonWebViewActivity.this, CouponManagerActivity.class);
            startActivity(intent);
        }
    }
}
