/*
 * Tests the coupon list and the account screen against the shared TestServer, with coupons placed
 * straight into a customer's server record. The coupon test logs in two customers so it can check
 * that only the current customer's coupons are listed. It then reads rows by measuring and laying
 * out the ListView by hand, decodes the shown QR code with ZXing, and drives pull-to-refresh with
 * synthetic touch events. The account test checks selection drawables by the resource id each
 * drawable was created from.
 */
package com.pelvovex.app.ui.cheku.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelvovex.app.TestServer;
import com.pelvovex.chekoo.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** The left menu's coupon list and account screen. */
@RunWith(RobolectricTestRunner.class)
public class CouponAndAccountTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	private static String day(int fromToday) {
		// The day offset is multiplied by a long, so large offsets don't overflow int; day(-1)
		// gives yesterday and day(30) gives a date thirty days ahead, both formatted in the
		// default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
	}

	private static void give(String customerId, String id, String name, String code, String validTo) {
		// The id must be one TestServer.login returned, so the customer record exists; the coupons
		// array is created on the first gift.
		JsonObject customer = TestServer.server.customers.get(customerId);
		if (!customer.has("coupons")) customer.add("coupons", new JsonArray());
		JsonObject c = new JsonObject();
		c.addProperty("id", id);
		c.addProperty("name", name);
		c.addProperty("desc", "洗车券礼包");
		c.addProperty("code", code);
		c.addProperty("validTo", validTo);
		customer.getAsJsonArray("coupons").add(c);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The list's coupon rows as laid out (the header is child 0). */
	private static View row(ListView list, int n) {
		// Without an explicit measure and layout at 480 by 1600, the list would have no child
		// views to read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// Adding one skips the header, so n counts coupon rows from zero.
		return list.getChildAt(1 + n);
	}

	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Twelve moves in 50 px steps from y 60 to 610, after a down at y 10, make a 600 px
		// downward drag.
		for (int y = 60; y <= 610; y += 50) {
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	@Test
	public void couponsShowStatusValidityCodeQrAndRefresh() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The other customer's coupon is given first; logging in the second number then makes that
		// customer current.
		give(TestServer.login(app, "13900000702"), "b1", "他人券", "11111111", day(30));
		String me = TestServer.login(app, "13900000701");
		give(me, "a1", "快洗券", "31415926", day(-1));
		give(me, "a2", "精洗券", "27182818", day(30));

		// the left menu opens it without extras
		CouponManagerActivity activity = Robolectric.buildActivity(CouponManagerActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.coupon_list);
		// The adapter counts two rows more than the coupons, so this waits for exactly this
		// customer's two coupons.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 2 + 2);
		// The usable coupon comes first even though it was given second.
		View usable = row(list, 0);
		assertEquals("(可使用)", text(usable, R.id.coupons_status));
		assertEquals("精洗券", text(usable, R.id.coupon_name));
		assertEquals("有效期至：" + day(30), text(usable, R.id.validity_period));
		assertEquals("验证码：27182818", text(usable, R.id.yanzheng_code));
		View expired = row(list, 1);
		assertEquals("(已过期)", text(expired, R.id.coupons_status));
		assertEquals("快洗券", text(expired, R.id.coupon_name));

		// the QR shows the coupon's code
		row(list, 0).findViewById(R.id.qrcode_layout).performClick();
		Dialog qr = ShadowDialog.getLatestDialog();
		assertTrue(qr.isShowing());
		Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// The shown bitmap's pixels are turned into ZXing luminance data so the QR code can be
		// read back.
		BinaryBitmap scan = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
		assertEquals("27182818", new QRCodeReader().decode(scan).getText());

		// the description opens and its close button shuts it
		row(list, 1).findViewById(R.id.desc_layout).performClick();
		Dialog desc = ShadowDialog.getLatestDialog();
		assertTrue(desc.isShowing());
		desc.findViewById(R.id.cancle_img).performClick();
		assertFalse(desc.isShowing());

		// pull to refresh reloads the list from the server
		give(me, "a3", "打蜡券", "16180339", day(10));
		pull(list);
		// Two seconds of main-looper time lets the delayed refresh run before the wait for the new
		// count.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		TestServer.waitFor(() -> list.getAdapter().getCount() == 3 + 2);
		// The newly given usable coupon now heads the list.
		assertEquals("打蜡券", text(row(list, 0), R.id.coupon_name));
	}

	@Test
	public void accountLetsAmountAndChannelBeChosenAndConfirmDoesNothing() {
		// the left menu's "my account" row opens it without extras
		MyAccountActivity activity = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		activity.findViewById(R.id.recharge_three).performClick();
		// The chosen amount gets the selected drawable and the others keep the unselected one.
		assertEquals(R.drawable.singleselected, shadowOf(((ImageView) activity.findViewById(R.id.three)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.singleselect, shadowOf(((ImageView) activity.findViewById(R.id.one)).getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.weixin_pay_layout).performClick();
		assertEquals(R.drawable.singleselected, shadowOf(activity.findViewById(R.id.weixin_pay_btn).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.singleselect, shadowOf(activity.findViewById(R.id.ali_pay_btn).getBackground()).getCreatedFromResId());

		// Confirming starts nothing, shows no toast and keeps the screen open.
		activity.findViewById(R.id.terminal_confirm_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
		assertFalse(activity.isFinishing());
	}
}
