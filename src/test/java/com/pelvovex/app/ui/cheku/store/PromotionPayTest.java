/*
 * Builds PromotionWebViewActivity's extras from the server's home-activity answer, then calls the
 * page's JavaScript interface by reflection, as its script would. jsToPay leads to
 * ActivitiesPayActivity, which pays by Alipay or WeChat, and the tests follow it to the coupon
 * page and the coupon list. get fetches server answers and page HTML directly, because the shadow
 * WebView does not run the page. openPromotion logs in and sets customerId, which later assertions
 * compare against.
 */
package com.pelvovex.app.ui.cheku.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvovex.app.Model;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.ui.base.CommonWebViewActivity;
import com.pelvovex.chekoo.R;
import com.pelvovex.chekoo.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/** A marketing activity's page, paying for it, and the coupon page after. */
@RunWith(RobolectricTestRunner.class)
public class PromotionPayTest {
	/**
	 * Set by every openPromotion call and read by the getData assertions.
	 */
	private static String customerId;

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	private static String get(String url) throws Exception {
		// The "\\A" delimiter returns the whole body as one token. An empty body makes next()
		// throw NoSuchElementException.
		try (InputStream in = new URL(url).openStream(); Scanner sc = new Scanner(in, "UTF-8")) {
			return sc.useDelimiter("\\A").next();
		}
	}

	private static WebView web(Activity a) {
		// The view with id web holds the real WebView as its first child.
		return (WebView) ((ViewGroup) a.findViewById(R.id.web)).getChildAt(0);
	}

	/** What the page's script calls on the app's JavaScript interface. */
	private static Object js(Activity a, String method, Object... args) throws Exception {
		// The shadow returns the object registered under this name. The first public method whose
		// name matches is invoked, so the arity of args must fit that method. A missing name
		// raises an AssertionError that carries the name.
		Object bridge = shadowOf(web(a)).getJavascriptInterface("JavaScriptInterface");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				// Without this, invoking a public method declared in a class that is not public
				// fails with IllegalAccessException.
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new AssertionError(method);
	}

	/** The promotion page as the home screen's activity picture opens it, with the server's activity. */
	private static PromotionWebViewActivity openPromotion() throws Exception {
		customerId = TestServer.login(RuntimeEnvironment.getApplication(), "13900000721");
		// The home-activity endpoint takes a URL-encoded JSON param with the customer id, and the
		// promotion's fields sit under its platformMarketing object.
		JsonObject m = JsonParser.parseString(get(Model.GET_HOME_ACTIVITY_URL + "param="
				+ URLEncoder.encode("{\"customerId\":\"" + customerId + "\"}", "UTF-8"))).getAsJsonObject()
				.getAsJsonObject("platformMarketing");
		Bundle b = new Bundle();
		b.putString("promotionHref", m.get("href").getAsString());
		b.putString("promotionName", m.get("promotionName").getAsString());
		b.putString("customerId", customerId);
		b.putString("phoneNumber", "13900000721");
		// Each key is copied as a string. A key the answer lacks is put as null instead of
		// failing.
		for (String k : new String[] { "marketingId", "marketingItemId", "isPackage", "validDate", "itemType", "giftName",
				"giftDesc", "giftValue", "giftDisCharge" }) {
			JsonElement v = m.get(k);
			b.putString(k, v == null ? null : v.getAsString());
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PromotionWebViewActivity.class).putExtras(b);
		return Robolectric.buildActivity(PromotionWebViewActivity.class, i).setup().get();
	}

	/** The page signs up as its script does, then hands the answer to jsToPay. */
	private static Intent payIntent() throws Exception {
		PromotionWebViewActivity page = openPromotion();
		// getData returns a JSON string built from the activity's extras, which supplies the ids
		// for the participate call.
		JSONObject data = new JSONObject((String) js(page, "getData"));
		String answer = get(Model.URL_API_HOST + "/platformMarketing/participate?param=" + URLEncoder.encode(
				"{\"marketingId\":\"" + data.getString("marketingId") + "\",\"customerId\":\"" + data.getString("customerId") + "\"}",
				"UTF-8"));
		// The raw participate answer is handed to jsToPay, which is expected to start the pay
		// activity. That started intent is what this method returns.
		js(page, "jsToPay", answer);
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void pageLoadsTheActivityAndGetsItsData() throws Exception {
		PromotionWebViewActivity page = openPromotion();
		String href = shadowOf(web(page)).getLastLoadedUrl();
		assertEquals(Model.URL_HOST + "/chekoo/marketing/promotion.html", href);
		// The served page is expected to call jsToPay through the interface.
		assertTrue(get(href).contains("JavaScriptInterface.jsToPay("));

		JSONObject data = new JSONObject((String) js(page, "getData"));
		assertEquals("1", data.getString("marketingId"));
		assertEquals("洗车券礼包", data.getString("giftName"));
		assertEquals("9.9", data.getString("giftDisCharge"));
		assertEquals(customerId, data.getString("customerId"));
		assertEquals("13900000721", data.getString("phoneNumber"));

		// The toast is checked only after the main looper idles, because getLocation's effect is
		// not expected to happen within the call.
		js(page, "getLocation");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("进入门店导航", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLinkOffTheAppsHostOpensInTheBrowserNotInThePage() throws Exception {
		PromotionWebViewActivity page = openPromotion();
		WebView web = web(page);
		String other = "http://shop.example/offer.html";
		// For a host that is not the app's, the client returns true and the page's URL stays the
		// same. The link goes out as an ACTION_VIEW intent.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other));
		assertEquals(Model.URL_HOST + "/chekoo/marketing/promotion.html", shadowOf(web).getLastLoadedUrl());
		Intent out = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(other, out.getDataString());

		// The coupon URL is not overridden, so the WebView loads it itself.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Model.GET_FINISH_COUPON_URL);
		assertEquals(Model.GET_FINISH_COUPON_URL, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aSignRefusedOrNotFetchedClosesTheProgressDialog() throws Exception {
		// The server does not sign instance M0, so the first confirm is expected to end in the
		// sign-failure toast with its dialog closed.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivitiesPayActivity.class)
				.putExtra("instanceId", "M0").putExtra("prodName", "洗车券礼包").putExtra("payDisChargeStr", "9.9");
		final ActivitiesPayActivity a = Robolectric.buildActivity(ActivitiesPayActivity.class, i).setup().get();
		a.findViewById(R.id.terminal_confirm_btn).performClick();
		TestServer.waitFor(() -> "订单签名失败,请重试!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		String url = Model.SUBMIT_SIGN_WQ_INFO_URL;
		// A sign URL the server does not serve gives query_failed. The static field is restored in
		// finally for the other tests.
		Model.SUBMIT_SIGN_WQ_INFO_URL = Model.URL_API_HOST + "/none?";
		try {
			a.findViewById(R.id.terminal_confirm_btn).performClick();
			TestServer.waitFor(() -> a.getString(R.string.query_failed).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			Model.SUBMIT_SIGN_WQ_INFO_URL = url;
		}
	}

	@Test
	public void payByAlipayOpensTheCouponPageWhichOpensTheCoupons() throws Exception {
		Intent pay = payIntent();
		assertEquals(ActivitiesPayActivity.class.getName(), pay.getComponent().getClassName());
		final ActivitiesPayActivity a = Robolectric.buildActivity(ActivitiesPayActivity.class, pay).setup().get();
		assertEquals("洗车券礼包", ((TextView) a.findViewById(R.id.service_item_tv)).getText().toString());
		assertEquals("9.9", ((TextView) a.findViewById(R.id.order_price_tv)).getText().toString());

		a.findViewById(R.id.terminal_confirm_btn).performClick();
		// With no answer set, payment fails and the activity stays open.
		TestServer.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());

		// An answer of 9000 makes the activity toast success, finish, and start the common web
		// page on the coupon URL.
		PayTask.answerNext("9000");
		a.findViewById(R.id.terminal_confirm_btn).performClick();
		TestServer.waitFor(() -> a.isFinishing());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		Intent done = shadowOf(a).getNextStartedActivity();
		assertEquals(CommonWebViewActivity.class.getName(), done.getComponent().getClassName());

		CommonWebViewActivity coupon = Robolectric.buildActivity(CommonWebViewActivity.class, done).setup().get();
		// The title is read from the action bar's custom view, not from the activity's title.
		assertEquals("领取成功", ((TextView) coupon.getSupportActionBar().getCustomView().findViewById(android.R.id.title)).getText().toString());
		String url = shadowOf(web(coupon)).getLastLoadedUrl();
		assertEquals(Model.GET_FINISH_COUPON_URL, url);
		assertTrue(get(url).contains("JavaScriptInterface.toCouponPage()"));
		// toCouponPage toasts and starts CouponManagerActivity.
		js(coupon, "toCouponPage");
		assertEquals("优惠券页面", ShadowToast.getTextOfLatestToast());
		Intent list = shadowOf(coupon).getNextStartedActivity();
		assertEquals(CouponManagerActivity.class.getName(), list.getComponent().getClassName());

		// once Alipay's server tells ours (the order string's notify_url), the gift's coupons are listed
		assertEquals("success", get(Model.URL_API_HOST + "/paymentServer/notify?trade_status=TRADE_SUCCESS&out_trade_no="
				+ pay.getStringExtra("instanceId")));
		final ListView coupons = (ListView) Robolectric.buildActivity(CouponManagerActivity.class, list).setup().get()
				.findViewById(R.id.coupon_list);
		// Polls until the adapter holds four items. Items 1 and 2 are expected to be the gift's
		// two coupons.
		TestServer.waitFor(() -> coupons.getAdapter().getCount() == 2 + 2);
		assertEquals("精洗券", ((Map<?, ?>) coupons.getAdapter().getItem(1)).get("couponName"));
		assertEquals("快洗券", ((Map<?, ?>) coupons.getAdapter().getItem(2)).get("couponName"));
	}

	@Test
	public void payByWechatCancelledThenPaidOpensTheCouponPage() throws Exception {
		final ActivitiesPayActivity a = Robolectric.buildActivity(ActivitiesPayActivity.class, payIntent()).setup().get();
		a.findViewById(R.id.weixin_pay_layout).performClick();
		a.findViewById(R.id.terminal_confirm_btn).performClick();
		TestServer.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent wx = shadowOf(a).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());

		// Launched with the intent as sent, which carries no error code, the entry activity
		// reports a cancel.
		Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup();
		assertEquals("取消支付", ShadowToast.getTextOfLatestToast());

		// the test has WeChat answer errCode 0: no order's payment is stored, so the coupon page opens
		WXPayEntryActivity paid = Robolectric.buildActivity(WXPayEntryActivity.class,
				new Intent(wx).putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0)).setup().get();
		// A copy of the intent carrying errCode 0 opens the coupon page with its URL and title
		// extras, and nothing else is started after it.
		Intent done = shadowOf(paid).getNextStartedActivity();
		assertEquals(CommonWebViewActivity.class.getName(), done.getComponent().getClassName());
		assertEquals(Model.GET_FINISH_COUPON_URL, done.getStringExtra("url"));
		assertEquals("领取成功", done.getStringExtra("titleName"));
		assertNull(shadowOf(paid).getNextStartedActivity());
	}
}
