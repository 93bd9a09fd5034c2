/*
 * Pays one order, kept in TestServer.orders, from PayMethodsActivity opened with the extras the
 * order detail's pay button sends. The tests cover the bank card, Alipay with three answers,
 * WeChat through WXPayEntryActivity, and an order the server does not know. PayTask.answerNext
 * sets the answer for the next Alipay confirm, and each outcome is read from the toast it leaves.
 * The order is seeded once for the class, so all tests pay the same order.
 */
package com.pelvovex.app.ui.cheku.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.TestServer;
import com.pelvovex.chekoo.R;
import com.pelvovex.chekoo.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Paying an order from its pay button: Alipay, WeChat and the bank card. */
@RunWith(RobolectricTestRunner.class)
public class PayMethodsActivityTest {
	/**
	 * The WeChat test reads a prepayId from this object that is never set here, so it expects the
	 * server to write it onto this stored order.
	 */
	private static JsonObject order;

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
		order = new JsonObject();
		order.addProperty("id", "P7001");
		order.addProperty("customerId", "0");
		order.addProperty("storeId", "1");
		order.addProperty("productId", "10002");
		order.addProperty("skuId", "60002");
		order.addProperty("productName", "精致洗车");
		order.addProperty("price", "50");
		order.addProperty("state", "10006");
		// Orders is locked on the server object, as Orders.add does when it touches the list.
		synchronized (TestServer.server) {
			TestServer.server.orders.add(order);
		}
	}

	/** As the order detail's pay button opens it. */
	private static PayMethodsActivity open() {
		return open("P7001");
	}

	private static PayMethodsActivity open(String orderId) {
		// Logs in before every open so the activity runs for a logged-in customer. The orderId
		// parameter lets a test pass an id the server does not have.
		TestServer.login(RuntimeEnvironment.getApplication(), "13900000711");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PayMethodsActivity.class);
		i.putExtra("storeName", "车库天河店").putExtra("storeAddr", "广州市天河区天河路101号").putExtra("prodName", "精致洗车")
				.putExtra("createDate", "2026-12-16 10:00:00").putExtra("orderPrice", "50").putExtra("storeId", "1")
				.putExtra("orderId", orderId).putExtra("prodId", "10002").putExtra("prodSkuId", "60002")
				.putExtra("orderFlowId", "");
		return Robolectric.buildActivity(PayMethodsActivity.class, i).setup().get();
	}

	private static void confirmAndWaitForToast(Activity a, final String toast) throws Exception {
		// Resetting first means the wait can only be met by a toast from this click.
		ShadowToast.reset();
		a.findViewById(R.id.terminal_confirm_btn).performClick();
		TestServer.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void alipayUnpaidPendingAndPaid() throws Exception {
		final PayMethodsActivity a = open();
		assertEquals("车库天河店", ((TextView) a.findViewById(R.id.store_name_tv)).getText().toString());
		assertEquals("精致洗车", ((TextView) a.findViewById(R.id.service_item_tv)).getText().toString());
		assertEquals("50", ((TextView) a.findViewById(R.id.order_price_tv)).getText().toString());

		// the bank card does nothing, as the code has it
		a.findViewById(R.id.bank_card_layout).performClick();
		// With the bank card chosen, confirm shows neither a toast nor a dialog, even after the
		// looper idles.
		a.findViewById(R.id.terminal_confirm_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// Alipay (chosen back): the server signs, the stand-in answers unpaid
		a.findViewById(R.id.ali_pay_layout).performClick();
		// With no answer set, the pay call reports failure. The progress dialog is closed and no
		// activity is started.
		confirmAndWaitForToast(a, "支付失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());

		// An answer of 8000 gives the pending toast and leaves the activity open.
		PayTask.answerNext("8000");
		confirmAndWaitForToast(a, "支付结果确认中");
		assertFalse(a.isFinishing());

		// An answer of 9000 starts the comment screen with the order's id, store and SKU, then
		// finishes the activity with RESULT_OK.
		PayTask.answerNext("9000");
		confirmAndWaitForToast(a, "支付成功");
		Intent comment = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreDetailsCommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals("P7001", comment.getStringExtra("orderId"));
		assertEquals("车库天河店", comment.getStringExtra("storeName"));
		assertEquals("60002", comment.getStringExtra("prodSkuId"));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void wechatCancelledThenPaidGoesToTheOrdersReview() throws Exception {
		final PayMethodsActivity a = open();
		// Choosing WeChat makes the activity finish once it has started WXPayEntryActivity. The
		// payment bean kept in AppContext names the order until the entry activity handles it.
		a.findViewById(R.id.weixin_pay_layout).performClick();
		a.findViewById(R.id.terminal_confirm_btn).performClick();
		// the server's prepay data goes to WeChat, which answers at the app's entry activity
		TestServer.waitFor(() -> a.isFinishing());
		Intent wx = shadowOf(a).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());
		assertEquals(order.get("prepayId").getAsString(), wx.getStringExtra(WXAPIFactory.EXTRA_PREPAY_ID));
		assertEquals("P7001", AppContext.getInstance().getPaymentBean().getOrderId());

		ShadowToast.reset();
		// Launched with the intent as sent, which carries no error-code extra, the entry activity
		// is expected to report a cancel, finish without starting anything, and clear the payment
		// bean.
		WXPayEntryActivity cancelled = Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup().get();
		assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
		assertTrue(cancelled.isFinishing());
		assertNull(shadowOf(cancelled).getNextStartedActivity());
		assertNull(AppContext.getInstance().getPaymentBean());

		// paid again; this time the test has WeChat answer errCode 0
		final PayMethodsActivity again = open();
		again.findViewById(R.id.weixin_pay_layout).performClick();
		again.findViewById(R.id.terminal_confirm_btn).performClick();
		TestServer.waitFor(() -> again.isFinishing());
		// With errCode 0, the entry activity opens the review screen with the order's details from
		// the stored payment bean, then clears the bean.
		Intent paid = shadowOf(again).getNextStartedActivity().putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0);
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, paid).setup().get();
		Intent review = shadowOf(entry).getNextStartedActivity();
		assertNotNull(review);
		assertEquals(StoreDetailsCommentActivity.class.getName(), review.getComponent().getClassName());
		assertEquals("P7001", review.getStringExtra("orderId"));
		assertEquals("精致洗车", review.getStringExtra("prodName"));
		assertEquals("50", review.getStringExtra("orderPrice"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
		assertNull(AppContext.getInstance().getPaymentBean());
	}

	@Test
	public void anOrderTheServerDoesNotKnowIsNotSigned() throws Exception {
		// The server has no order with id P7999, so signing is refused and the progress dialog is
		// closed.
		final PayMethodsActivity a = open("P7999");
		confirmAndWaitForToast(a, "订单签名失败,请重试!");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());

		// the sign request itself fails: the dialog closes too
		String url = Model.SUBMIT_SIGN_ORDER_INFO_URL;
		// Pointing the sign URL at a path the server does not serve makes the request fail. The
		// static field is restored in finally because other tests share it.
		Model.SUBMIT_SIGN_ORDER_INFO_URL = Model.URL_API_HOST + "/none?";
		try {
			confirmAndWaitForToast(a, a.getString(R.string.query_failed));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			Model.SUBMIT_SIGN_ORDER_INFO_URL = url;
		}

		// WeChat with the unknown order shows an error toast, starts nothing and stores no payment
		// bean.
		a.findViewById(R.id.weixin_pay_layout).performClick();
		confirmAndWaitForToast(a, "订单不存在");
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(AppContext.getInstance().getPaymentBean());
	}
}
