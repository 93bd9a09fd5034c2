/*
 * Fills PeccancyQryActivity's form from a car written to the local database, submits it to
 * TestServer, and checks the server customer's cars array and the local car table. The car's model
 * id decides the result: "101" is expected to be stored, "999" to be refused. setUp logs in and
 * keeps a reference to that customer's cars array, so the assertions read what the server stored.
 */
package com.pelvovex.app.ui.cheku.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.bean.base.AppMyCar;
import com.pelvovex.chekoo.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Violation query (违章快查): the form from the local cars, submit to the server, the car kept locally. */
@RunWith(RobolectricTestRunner.class)
public class PeccancyQryTest {
	private Application app;
	/**
	 * The live JsonArray inside the server's customer record, not a copy, so it shows cars added
	 * after setUp.
	 */
	private JsonArray cars;

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cars = TestServer.server.customers.get(TestServer.login(app, "13800000002")).getAsJsonArray("cars");
	}

	/**
	 * Every field of the car is fixed except the model id, which is what the server accepts or
	 * refuses.
	 */
	private void localCar(String modelId) {
		AppMyCar car = new AppMyCar();
		car.setBrandId("1");
		car.setBrandName("奥迪");
		car.setSeriesId("11");
		car.setSeriesName("A4L");
		car.setModelId(modelId);
		car.setModelName("A4L 1.8T 舒适型");
		car.setPlateNum("粤A12345");
		AppContext.ebizDB.addMyCar(car);
	}

	@Test
	public void submitSendsTheLocalCarAndKeepsIt() throws Exception {
		localCar("101");
		PeccancyQryActivity form = Robolectric.buildActivity(PeccancyQryActivity.class).setup().get();
		assertEquals("奥迪", MyAddressTest.text(form, R.id.car_brand_tv));
		assertEquals("A4L 1.8T 舒适型", MyAddressTest.text(form, R.id.car_model_tv));
		// The form splits the plate into its first character and the rest.
		assertEquals("粤", MyAddressTest.text(form, R.id.car_province));
		assertEquals("A12345", MyAddressTest.text(form, R.id.car_no_tv));

		form.findViewById(R.id.car_confirm_btn).performClick();
		TestServer.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent next = shadowOf(form).getNextStartedActivity();
		assertEquals(AddReceiptAddressActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("粤A12345", cars.get(0).getAsJsonObject().get("plate").getAsString());
		// The local table holds two cars on success: the one written by localCar and one more
		// added when the server accepted the car.
		assertEquals(2, AppContext.ebizDB.getMyCar().size());
		assertEquals("粤A12345", AppContext.ebizDB.getMyCar().get(0).getPlateNum());
		// the address screen opens in its plain mode
		Robolectric.buildActivity(AddReceiptAddressActivity.class, next).setup();
	}

	@Test
	public void aRefusedCarIsNotKept() throws Exception {
		localCar("999");
		PeccancyQryActivity form = Robolectric.buildActivity(PeccancyQryActivity.class).setup().get();
		form.findViewById(R.id.car_confirm_btn).performClick();
		TestServer.waitFor(() -> "添加车辆信息失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(form).getNextStartedActivity());
		// After a refusal, the server's array stays empty and the local table holds only the car
		// written by localCar.
		assertEquals(0, cars.size());
		assertEquals(1, AppContext.ebizDB.getMyCar().size());
	}
}
