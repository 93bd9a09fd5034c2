/*
 * Tests the address list, the add form, the detail screen and the region picker against the shared
 * TestServer. Every test logs in the same number and keeps the server record's addresses array, so
 * it can seed addresses before a screen loads and check the array after a screen posts. Each step
 * of a chain is driven by hand: screens are built from the Intents their callers recorded, and
 * results are returned with receiveResult. The static helpers are shared: GiftFlowTest and
 * MyCarTest import text, and pick runs the region picker for any screen that started it.
 */
package com.pelvovex.app.ui.cheku.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvovex.app.TestServer;
import com.pelvovex.app.ui.cheku.common.provinceList;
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

/** My addresses (left menu → 我的地址): list, add with the region picker and the text editor, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class MyAddressTest {
	private Application app;
	/**
	 * The live array inside the server's customer record, not a copy taken from a response.
	 */
	private JsonArray addresses;

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		String id = TestServer.login(app, "13800000001");
		addresses = TestServer.server.customers.get(id).getAsJsonArray("addresses");
	}

	@Test
	public void addAnAddressThroughTheRegionPickerAndTheEditor() throws Exception {
		MyAddressManagerActivity manager = Robolectric.buildActivity(MyAddressManagerActivity.class).setup().get();
		// This toast marks the first list load finishing with no rows, so the add button is
		// pressed only after the list has settled.
		TestServer.waitFor(() -> "无更多数据!".equals(ShadowToast.getTextOfLatestToast()));
		manager.findViewById(R.id.add_addr_btn).performClick();
		ShadowActivity.IntentForResult add = shadowOf(manager).getNextStartedActivityForResult();
		AddReceiptAddressActivity form = Robolectric.buildActivity(AddReceiptAddressActivity.class, add.intent).setup().get();

		form.findViewById(R.id.choose_province_layout).performClick();
		pick(form, provinceList.class, "广东省", "广州市");
		assertEquals("广东省 广州市", text(form, R.id.choose_province_tv));

		form.findViewById(R.id.address_layout).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(form).getNextStartedActivityForResult();
		assertEquals("详细地址", edit.intent.getStringExtra("title"));
		AddReceiptSpecificInfoActivity editor = Robolectric.buildActivity(AddReceiptSpecificInfoActivity.class, edit.intent).setup().get();
		((TextView) editor.findViewById(R.id.content_et)).setText("天河路1号");
		editor.findViewById(R.id.content_confirm_btn).performClick();
		// The editor's own result code and Intent are passed to the form, just as the platform
		// would deliver them.
		shadowOf(form).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("天河路1号", text(form, R.id.address_more_tv));

		((TextView) form.findViewById(R.id.received_people_tv)).setText("张三");
		((TextView) form.findViewById(R.id.phone_no_tv)).setText("13800000001");
		((TextView) form.findViewById(R.id.telephone_no_tv)).setText("020-12345678");
		form.findViewById(R.id.received_confirm_btn).performClick();
		TestServer.waitFor(() -> form.isFinishing());
		assertEquals("添加地址信息成功", ShadowToast.getTextOfLatestToast());
		// The region ids come from the picker, not from the displayed text; phone2 holds what was
		// typed into the telephone field.
		JsonObject saved = addresses.get(0).getAsJsonObject();
		assertEquals("440000", saved.get("provinceId").getAsString());
		assertEquals("440100", saved.get("cityId").getAsString());
		assertEquals("020-12345678", saved.get("phone2").getAsString());

		// A cancelled result is still expected to reload the list. The wait below counts header
		// and footer views in the adapter, so a single address gives headers + footers + 1.
		shadowOf(manager).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
		ListView list = (ListView) manager.findViewById(R.id.addr_list);
		TestServer.waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount() + 1);
	}

	@Test
	public void editKeepsTheRegionAndDeleteRemovesTheAddress() throws Exception {
		JsonObject a = new JsonObject();
		a.addProperty("id", "501");
		a.addProperty("name", "李四");
		a.addProperty("provinceId", "440000");
		a.addProperty("cityId", "440300");
		a.addProperty("detail", "深南大道2号");
		a.addProperty("phone", "13900000002");
		addresses.add(a);
		MyAddressManagerActivity manager = Robolectric.buildActivity(MyAddressManagerActivity.class).setup().get();
		ListView list = (ListView) manager.findViewById(R.id.addr_list);
		// The first data row comes right after the header views.
		int row = list.getHeaderViewsCount();
		TestServer.waitFor(() -> list.getAdapter().getCount() > row + list.getFooterViewsCount());
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		Intent detail = shadowOf(manager).getNextStartedActivityForResult().intent;

		MyAddrDetailActivity edit = Robolectric.buildActivity(MyAddrDetailActivity.class, detail).setup().get();
		// The detail screen joins province and city with no space, unlike the add form.
		assertEquals("广东省深圳市", text(edit, R.id.choose_province_tv));
		((TextView) edit.findViewById(R.id.received_people_tv)).setText("李四四");
		edit.findViewById(R.id.received_confirm_btn).performClick();
		TestServer.waitFor(() -> edit.isFinishing());
		assertEquals("保存地址信息成功", ShadowToast.getTextOfLatestToast());
		// Saving changes the name in the server record and leaves both region ids as they were.
		assertEquals("李四四", a.get("name").getAsString());
		assertEquals("440000", a.get("provinceId").getAsString());
		assertEquals("440300", a.get("cityId").getAsString());

		// A fresh detail screen is built from the same Intent to test delete on its own.
		MyAddrDetailActivity delete = Robolectric.buildActivity(MyAddrDetailActivity.class, detail).setup().get();
		delete.findViewById(R.id.received_delete_btn).performClick();
		TestServer.waitFor(() -> delete.isFinishing());
		assertEquals("删除地址信息成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, addresses.size());
	}

	@Test
	public void aMunicipalityIsShownAloneAndABlankReceiverIsRefused() throws Exception {
		AddReceiptAddressActivity form = Robolectric.buildActivity(AddReceiptAddressActivity.class).setup().get();
		form.findViewById(R.id.choose_province_layout).performClick();
		// A municipality has the same name as its city and is shown only once.
		pick(form, provinceList.class, "北京市", "北京市");
		assertEquals("北京市", text(form, R.id.choose_province_tv));
		form.findViewById(R.id.received_confirm_btn).performClick();
		// The required-field check shows a dialog before anything is posted, so the array stays
		// empty.
		assertEquals("收货人为必填", text(ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)));
		assertTrue(addresses.size() == 0);
	}

	/** Runs the region picker the screen started: a province, then a city, and hands back its result. */
	static void pick(Activity caller, Class<? extends Activity> picker, String province, String city) {
		// The screen must start the picker with request code 6. The same ListView is clicked for
		// the province and then for the city, so the picker is expected to refill it with cities
		// after the first click.
		ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(6, r.requestCode);
		Activity p = Robolectric.buildActivity(picker, r.intent).setup().get();
		ListView list = (ListView) p.findViewById(R.id.province_list);
		click(list, province);
		click(list, city);
		shadowOf(caller).receiveResult(r.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	/**
	 * Matches each adapter item by String.valueOf and clicks the first match, using its position
	 * as the id. If nothing matches it throws an AssertionError naming the row.
	 */
	static void click(ListView list, String item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + item);
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	/**
	 * Works only on TextView and its subclasses; any other view fails on the cast.
	 */
	static String text(android.view.View v) {
		return ((TextView) v).getText().toString();
	}
}
