/*
 * Tests the car list, the add form with its brand, series and model pickers, the detail screen's
 * save and delete, and the form's validation dialogs, against the shared TestServer. Each test
 * logs in the same number and keeps the server record's cars array to seed or check. It also reads
 * the secrecy preferences, whose isHasCar flag is expected to follow whether the customer has a
 * car. openList waits out the loading dialog before a test touches the list, and choose runs a
 * picker the form started and returns its result. The last test checks that MyCarInfoActivity,
 * like the add form, empties series and model when a new brand is picked.
 */
package com.pelvovex.app.ui.cheku.store;

import static com.pelvovex.app.ui.cheku.store.MyAddressTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.bean.base.AppMyCar;
import com.pelvovex.app.ui.cheku.common.CarBandList;
import com.pelvovex.app.ui.cheku.common.CarModelList;
import com.pelvovex.app.ui.cheku.common.CarSeriesList;
import com.pelvovex.chekoo.R;

import java.util.Map;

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

/** My cars (left menu → 我的车辆): the list, add through the pickers, edit, delete, the form's messages. */
@RunWith(RobolectricTestRunner.class)
public class MyCarTest {
	private Application app;
	private JsonArray cars;
	private SharedPreferences secrecy;

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cars = TestServer.server.customers.get(TestServer.login(app, "13800000004")).getAsJsonArray("cars");
		// The same preferences file that MyOrderManagerTest clears to log out; mode 0 is
		// MODE_PRIVATE.
		secrecy = app.getSharedPreferences("secrecy", 0);
	}

	private MyCarManagerActivity openList() throws Exception {
		MyCarManagerActivity manager = Robolectric.buildActivity(MyCarManagerActivity.class).setup().get();
		// The latest dialog right after setup is the list's loading dialog, and its dismissal
		// marks the first load as done.
		Dialog loading = ShadowDialog.getLatestDialog();
		TestServer.waitFor(() -> !loading.isShowing());
		return manager;
	}

	@Test
	public void addACarThroughTheBrandSeriesAndModelPickers() throws Exception {
		MyCarManagerActivity manager = openList();
		manager.findViewById(R.id.add_car_btn).performClick();
		ShadowActivity.IntentForResult add = shadowOf(manager).getNextStartedActivityForResult();
		AddMyCarActivity form = Robolectric.buildActivity(AddMyCarActivity.class, add.intent).setup().get();

		form.findViewById(R.id.car_brand_layout).performClick();
		choose(form, CarBandList.class, R.id.car_band_list, "奥迪");
		form.findViewById(R.id.car_series_layout).performClick();
		choose(form, CarSeriesList.class, R.id.car_series_list, "A4L");
		form.findViewById(R.id.car_model_layout).performClick();
		// The model picker reuses the car_series_list id for its list.
		choose(form, CarModelList.class, R.id.car_series_list, "A4L 2.0T 豪华型");
		assertEquals("奥迪", text(form, R.id.car_brand_tv));
		// The model field shows the picked row's name followed by its year.
		assertEquals("A4L 2.0T 豪华型 2015", text(form, R.id.car_model_tv));

		form.findViewById(R.id.buy_car_time_tv).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so 4 is shown as 05. Idling the main looper runs
		// the click's posted work before the field is read.
		date.updateDate(2015, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2015-05-20", text(form, R.id.buy_car_time_tv));
		form.findViewById(R.id.car_province).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid);
		// Position 13 of the province grid is expected to be the 粤 character.
		grid.performItemClick(null, 13, 13);
		assertEquals("粤", text(form, R.id.car_province));
		((TextView) form.findViewById(R.id.car_no_tv)).setText("B54321");

		// The plate posted is the province character joined to the typed number, and the saved
		// modelId 102 comes from the picked model row.
		form.findViewById(R.id.car_confirm_btn).performClick();
		TestServer.waitFor(() -> form.isFinishing());
		assertEquals("添加车辆信息成功", ShadowToast.getTextOfLatestToast());
		assertTrue(secrecy.getBoolean("isHasCar", false));
		JsonObject saved = cars.get(0).getAsJsonObject();
		assertEquals("102", saved.get("modelId").getAsString());
		assertEquals("粤B54321", saved.get("plate").getAsString());
		assertEquals("2015-05-20", saved.get("bought").getAsString());

		// After RESULT_OK the list reloads, and its first data row, just after the headers, must
		// be an AppMyCar built from the saved car.
		shadowOf(manager).receiveResult(add.intent, Activity.RESULT_OK, null);
		ListView list = (ListView) manager.findViewById(R.id.car_list);
		int row = list.getHeaderViewsCount();
		TestServer.waitFor(() -> list.getAdapter().getCount() > row + list.getFooterViewsCount());
		AppMyCar car = (AppMyCar) list.getItemAtPosition(row);
		assertEquals("粤B54321", car.getPlateNum());
		assertEquals("A4L 2.0T 豪华型 2015", car.getModelName());
	}

	@Test
	public void changeThenDeleteACarFromItsDetail() throws Exception {
		JsonObject c = new JsonObject();
		c.addProperty("id", "701");
		c.addProperty("modelId", "101");
		c.addProperty("plate", "粤A11111");
		c.addProperty("bought", "2014-01-01");
		cars.add(c);
		// The flag is set true first, so the delete below can be seen turning it false.
		secrecy.edit().putBoolean("isHasCar", true).commit();
		MyCarManagerActivity manager = openList();
		ListView list = (ListView) manager.findViewById(R.id.car_list);
		int row = list.getHeaderViewsCount();
		TestServer.waitFor(() -> list.getAdapter().getCount() > row + list.getFooterViewsCount());
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		Intent detail = shadowOf(manager).getNextStartedActivityForResult().intent;

		MyCarDetailActivity edit = Robolectric.buildActivity(MyCarDetailActivity.class, detail).setup().get();
		// The seeded modelId 101 is shown as series A4L, and the saved plate is split into its
		// province character and the rest.
		assertEquals("A4L", text(edit, R.id.car_series_tv));
		assertEquals("粤", text(edit, R.id.car_province));
		assertEquals("2014-01-01", text(edit, R.id.buy_car_time_tv));
		((TextView) edit.findViewById(R.id.car_no_tv)).setText("A22222");
		// Only the number part was typed; the save joins it back to the province character in the
		// server record.
		edit.findViewById(R.id.car_confirm_btn).performClick();
		Dialog saving = ShadowDialog.getLatestDialog();
		TestServer.waitFor(() -> edit.isFinishing());
		assertEquals("保存车辆信息成功", ShadowToast.getTextOfLatestToast());
		assertFalse(saving.isShowing());
		assertEquals("粤A22222", c.get("plate").getAsString());

		MyCarDetailActivity delete = Robolectric.buildActivity(MyCarDetailActivity.class, detail).setup().get();
		delete.findViewById(R.id.car_delete_btn).performClick();
		// The test waits on the flag going false and then checks that the screen is finishing and
		// the toast is shown.
		TestServer.waitFor(() -> !secrecy.getBoolean("isHasCar", true));
		assertTrue(delete.isFinishing());
		assertEquals("删除车辆信息成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, cars.size());
	}

	@Test
	public void aMissingBrandOrPlateGetsTheScreensMessage() {
		AddMyCarActivity form = Robolectric.buildActivity(AddMyCarActivity.class).setup().get();
		// An empty form is refused on the brand first. Opening the series picker without a brand
		// shows a message and starts no activity.
		form.findViewById(R.id.car_confirm_btn).performClick();
		assertEquals("品牌为必填", text(ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)));
		form.findViewById(R.id.car_series_layout).performClick();
		assertEquals("请先选择您的车辆品牌", text(ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)));
		assertNull(shadowOf(form).getNextStartedActivity());

		((TextView) form.findViewById(R.id.car_brand_tv)).setText("奥迪");
		((TextView) form.findViewById(R.id.car_series_tv)).setText("A4L");
		((TextView) form.findViewById(R.id.car_model_tv)).setText("A4L 1.8T 舒适型 2014");
		// Setting the brand, series and model text directly passes the brand check, so the refusal
		// moves on to the empty plate and nothing reaches the server.
		form.findViewById(R.id.car_confirm_btn).performClick();
		assertEquals("车牌号码必填", text(ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)));
		assertEquals(0, cars.size());
	}

	@Test
	public void aSavedCarWithoutAPlateFillsTheFormAndANewBrandEmptiesSeriesAndModel() throws Exception {
		JsonObject c = new JsonObject();
		c.addProperty("id", "703");
		c.addProperty("modelId", "101");
		// A saved car with an empty plate must still fill the form, leaving the plate field empty.
		c.addProperty("plate", "");
		cars.add(c);
		MyCarInfoActivity info = Robolectric.buildActivity(MyCarInfoActivity.class).setup().get();
		TestServer.waitFor(() -> "A4L".equals(text(info, R.id.car_series_tv)));
		assertEquals("", text(info, R.id.car_no_tv));
		newBrandEmptiesSeriesAndModel(info);

		AddMyCarActivity form = Robolectric.buildActivity(AddMyCarActivity.class).setup().get();
		form.findViewById(R.id.car_brand_layout).performClick();
		choose(form, CarBandList.class, R.id.car_band_list, "奥迪");
		form.findViewById(R.id.car_series_layout).performClick();
		choose(form, CarSeriesList.class, R.id.car_series_list, "A4L");
		form.findViewById(R.id.car_model_layout).performClick();
		choose(form, CarModelList.class, R.id.car_series_list, "A4L 2.0T 豪华型");
		// Picking the series again after a model is chosen clears the model.
		form.findViewById(R.id.car_series_layout).performClick();
		choose(form, CarSeriesList.class, R.id.car_series_list, "Q5");
		assertEquals("", text(form, R.id.car_model_tv));
		newBrandEmptiesSeriesAndModel(form);
	}

	/**
	 * Joining the two fields checks both are empty in one assertion; the model picker then refuses
	 * to open until a series is picked.
	 */
	private static void newBrandEmptiesSeriesAndModel(Activity form) throws Exception {
		form.findViewById(R.id.car_brand_layout).performClick();
		choose(form, CarBandList.class, R.id.car_band_list, "本田");
		assertEquals("", text(form, R.id.car_series_tv) + text(form, R.id.car_model_tv));
		form.findViewById(R.id.car_model_layout).performClick();
		assertEquals("请先选择您的车系", text(ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)));
	}

	/** Runs the picker the form started: waits for its rows, taps the named one, hands back its result. */
	static void choose(Activity caller, Class<? extends Activity> picker, int listId, String name) throws Exception {
		// Checks which picker class was started, then waits for its rows, which load after setup.
		// Each row is a Map matched by containsValue, the first match is clicked, and the picker's
		// result goes straight back to the caller. If nothing matches it throws an AssertionError.
		ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(picker.getName(), r.intent.getComponent().getClassName());
		Activity p = Robolectric.buildActivity(picker, r.intent).setup().get();
		AdapterView<?> list = (AdapterView<?>) p.findViewById(listId);
		TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Map<?, ?>) list.getAdapter().getItem(i)).containsValue(name)) {
				list.performItemClick(null, i, i);
				shadowOf(caller).receiveResult(r.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}
}
