/*
 * Drives the gift claim end to end under Robolectric against the shared TestServer. A mode screen
 * sends the user to login with the flag wqzs. The login result starts the car screen with sendMode
 * 1, its confirm opens the address form, and that form's confirm opens the second confirm screen,
 * which posts the car and then the address. Each screen is built from the Intent its caller
 * recorded, and results go back by hand with receiveResult. The second test drives only the final
 * screen and makes each of its two posts fail in turn.
 */
package com.pelvovex.app.ui.cheku.store;

import static com.pelvovex.app.ui.cheku.store.MyAddressTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.ui.base.LoginActivity;
import com.pelvovex.chekoo.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gift flow (微清赠送): mode, login, car info, receipt address, second confirm posting car and address. */
@RunWith(RobolectricTestRunner.class)
public class GiftFlowTest {
	/**
	 * Replaced before every test and passed to TestServer.login so the session lands in this
	 * application's storage.
	 */
	private Application app;

	/**
	 * One server for the whole class; each test logs in with its own number, so each works on its
	 * own customer record.
	 */
	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void modeLoginCarAndAddressEndInTheClaim() throws Exception {
		WeiQinGiftModeActivity mode = Robolectric.buildActivity(WeiQinGiftModeActivity.class).setup().get();
		mode.findViewById(R.id.mode_install_btn).performClick();
		ShadowActivity.IntentForResult login = shadowOf(mode).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals("wqzs", login.intent.getStringExtra("flag"));

		// The car and address are added to the server record before the login result is delivered,
		// so the car screen and the address form find them on their first load.
		String id = TestServer.login(app, "13800000005");
		JsonObject customer = TestServer.server.customers.get(id);
		JsonObject car = new JsonObject();
		car.addProperty("id", "801");
		car.addProperty("modelId", "103");
		car.addProperty("plate", "粤C33333");
		customer.getAsJsonArray("cars").add(car);
		JsonObject addr = new JsonObject();
		addr.addProperty("id", "802");
		addr.addProperty("name", "王五");
		addr.addProperty("provinceId", "440000");
		addr.addProperty("cityId", "440100");
		addr.addProperty("detail", "中山路3号");
		addr.addProperty("phone", "13800000005");
		customer.getAsJsonArray("addresses").add(addr);
		shadowOf(mode).receiveResult(login.intent, Activity.RESULT_OK, new Intent());

		Intent carIntent = shadowOf(mode).getNextStartedActivity();
		// The install button is expected to lead to sendMode 1; the failure test below uses 2.
		assertEquals("1", carIntent.getStringExtra("sendMode"));
		MyCarInfoActivity info = Robolectric.buildActivity(MyCarInfoActivity.class, carIntent).setup().get();
		// The seeded modelId 103 is expected to come back from the server as series Q5, which also
		// tells the test the car screen's load has finished.
		TestServer.waitFor(() -> "Q5".equals(text(info, R.id.car_series_tv)));
		info.findViewById(R.id.car_confirm_btn).performClick();
		ShadowActivity.IntentForResult toAddr = shadowOf(info).getNextStartedActivityForResult();

		AddReceiptAddressActivity form = Robolectric.buildActivity(AddReceiptAddressActivity.class, toAddr.intent).setup().get();
		// Opened from this flow, the form relabels its confirm button, prefills from the saved
		// address, and on confirm starts the next screen for a result.
		assertEquals("继续下一步", text(form, R.id.received_confirm_btn));
		TestServer.waitFor(() -> "王五".equals(text(form, R.id.received_people_tv)));
		// The saved provinceId and cityId come back as names joined by a space.
		assertEquals("广东省 广州市", text(form, R.id.choose_province_tv));
		form.findViewById(R.id.received_confirm_btn).performClick();
		ShadowActivity.IntentForResult toConfirm = shadowOf(form).getNextStartedActivityForResult();

		CarInfoSecondConfirmActivity confirm = Robolectric.buildActivity(CarInfoSecondConfirmActivity.class, toConfirm.intent).setup().get();
		assertEquals("粤C33333", text(confirm, R.id.car_no_tv));
		assertEquals("确认领取并支付60元安装费", text(confirm, R.id.car_confirm_btn));
		confirm.findViewById(R.id.car_confirm_btn).performClick();
		// The claim screen finishes only after both posts succeed; the toast is read once it is
		// finishing.
		TestServer.waitFor(() -> confirm.isFinishing());
		assertEquals("领取成功，请留意短信", ShadowToast.getTextOfLatestToast());
		// Two cars: the seeded one plus the one the claim posted. The second address is the one
		// the claim posted, and it keeps the seeded cityId.
		assertEquals(2, customer.getAsJsonArray("cars").size());
		assertEquals("440100", customer.getAsJsonArray("addresses").get(1).getAsJsonObject().get("cityId").getAsString());

		// Handing RESULT_OK back to the form must make it finish with RESULT_OK too, so the chain
		// closes back to the car screen.
		shadowOf(form).receiveResult(toConfirm.intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	@Test
	public void aFailureOnEitherStepShowsItsMessage() throws Exception {
		String id = TestServer.login(app, "13800000006");
		JsonArray cars = TestServer.server.customers.get(id).getAsJsonArray("cars");
		// The Intent carries everything the earlier screens would pass, so the final screen can be
		// tested alone; carModelId 999 is expected to make the car post fail.
		Intent claim = new Intent(app, CarInfoSecondConfirmActivity.class).putExtra("flag", "wqzs")
				.putExtra("sendMode", "2").putExtra("carModelId", "999").putExtra("carPlateNum", "粤D44444")
				.putExtra("receiver", "赵六").putExtra("provinceid", "440000").putExtra("cityid", "440100");
		CarInfoSecondConfirmActivity car = Robolectric.buildActivity(CarInfoSecondConfirmActivity.class, claim).setup().get();
		car.findViewById(R.id.car_confirm_btn).performClick();
		// The dialog is captured right after the click, because the failure path must dismiss it.
		Dialog waiting = ShadowDialog.getLatestDialog();
		TestServer.waitFor(() -> "添加车辆信息失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(waiting.isShowing());

		// putExtra changes the same Intent, so this second screen gets carModelId 101 and every
		// other extra unchanged.
		CarInfoSecondConfirmActivity address = Robolectric.buildActivity(CarInfoSecondConfirmActivity.class,
				claim.putExtra("carModelId", "101")).setup().get();
		address.findViewById(R.id.car_confirm_btn).performClick();
		// the server loses the customer between the two steps, so the address is refused
		long end = System.currentTimeMillis() + 10000;
		while (cars.size() == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
		// The busy wait before this block, bounded at ten seconds, lets the car post land first,
		// so only the address post meets the missing customer. The removal is done under the
		// server's own monitor.
		synchronized (TestServer.server) {
			TestServer.server.customers.remove(id);
		}
		TestServer.waitFor(() -> "添加地址信息失败".equals(ShadowToast.getTextOfLatestToast()));
		// On an address failure the screen stays open rather than finishing.
		assertFalse(address.isFinishing());
	}
}
