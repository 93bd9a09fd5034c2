/*
 * Tests StoreAppointActivity under Robolectric, opened with the extras of store 3's 快速洗车, against
 * a shared TestServer. open() builds the screen, keeps its controller in the static opened and
 * waits for the grid adapter. tap() and freeCells() click and read the 4-column station grid. The
 * tests book a first-slot station and see the free count drop by one, and let two screens race for
 * one station. They also tear a screen down with requests outstanding and confirm while logged
 * out.
 */
package com.pelvovex.app.ui.cheku.store;

import static com.pelvovex.app.ui.cheku.store.StoreViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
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
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Booking a station from the store page's product row: seven days, the day's free stations, the order. */
@RunWith(RobolectricTestRunner.class)
public class StoreAppointActivityTest {

	/**
	 * Fixed when the class loads, as yyyy-MM-dd in the default time zone; the expected station
	 * time and appointDate both start with it.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	/**
	 * Holds the controller of the latest open() only; a second open() replaces it, so teardown
	 * reaches that last screen.
	 */
	private static ActivityController<StoreAppointActivity> opened;

	@BeforeClass
	public static void server() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		TestServer.imageLoader();
	}

	/** Store 3 (3 stations) and its 快速洗车, as ParentAdapter's row opens it; today's grid loaded. */
	private static StoreAppointActivity open() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StoreAppointActivity.class);
		// Key/value pairs laid flat and put two at a time; every extra, prices included, is a
		// String.
		String[] extras = { "storeId", "3", "storeName", "车库荔湾店", "prodId", "10021", "prodName", "快速洗车",
				"prodSkuId", "60021", "marketPrice", "30", "salePrice", "25", "prodTypeCode", "SERV" };
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		opened = Robolectric.buildActivity(StoreAppointActivity.class, i).setup();
		final StoreAppointActivity a = opened.get();
		// The grid and its adapter appear only after today's stations load, so both are checked
		// for null.
		TestServer.waitFor(() -> grid(a) != null && grid(a).getAdapter() != null);
		return a;
	}

	private static GridView grid(StoreAppointActivity a) {
		return (GridView) a.findViewById(R.id.grid);
	}

	/** Taps the cell of a station in the first slot (09:00-10:00); returns the station's id. */
	private static String tap(StoreAppointActivity a, int station) {
		GridView g = grid(a);
		// The grid is row-major with 4 columns: positions 0-3 are the header row, 4 is the first
		// slot's time cell, and stations count from 1, so tap(a, 2) clicks position 6 and returns
		// "3-2".
		int pos = 4 + station;
		g.performItemClick(g.getAdapter().getView(pos, null, g), pos, pos);
		return "3-" + station;
	}

	private static int freeCells(StoreAppointActivity a) {
		int n = 0;
		// Every position is rendered with a fresh view and counted when its ItemText reads 可预约;
		// header and time cells never match.
		for (int p = 0; p < grid(a).getAdapter().getCount(); p++) {
			if ("可预约".equals(((TextView) grid(a).getAdapter().getView(p, null, grid(a)).findViewById(R.id.ItemText))
					.getText().toString())) n++;
		}
		return n;
	}

	@Test
	public void sevenDaysAndTheDaysStationsTapMarksConfirmBooks() throws Exception {
		String customerId = TestServer.login(RuntimeEnvironment.getApplication(), "13700000052");
		final StoreAppointActivity a = open();
		assertEquals(7, ((RadioGroup) a.findViewById(R.id.radiogroup_nav)).getChildCount());
		assertEquals("车库荔湾店", ((TextView) a.findViewById(R.id.store_name)).getText().toString());
		// a header row and 7 slots, each a time cell and 3 stations
		assertEquals(4 * 8, grid(a).getAdapter().getCount());
		// Read after the grid loads, so it already reflects anything earlier tests booked; only
		// the drop of one after this booking is checked.
		int free = freeCells(a);

		String station = tap(a, 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.appoint_bottom).getVisibility());
		assertEquals("工位2", ((TextView) a.findViewById(R.id.station_name)).getText().toString());
		assertEquals(TODAY + " 09:00-10:00", ((TextView) a.findViewById(R.id.station_time)).getText().toString());

		// The new order is appended, so its index is the list size before the click.
		final int before = TestServer.server.orders.size();
		a.findViewById(R.id.confirm_appoint_btn).performClick();
		TestServer.waitFor(() -> dialogShows("预约成功，请按时到店服务！"));
		JsonObject o = TestServer.server.orders.get(before);
		assertEquals(customerId, o.get("customerId").getAsString());
		assertEquals(station, o.get("stationId").getAsString());
		assertEquals(TODAY + " 09:00", o.get("appointDate").getAsString());
		assertEquals("10021", o.get("productId").getAsString());
		clickInDialog("确定");
		assertTrue(a.isFinishing());

		// A fresh open() reloads today's grid from the server, where the booked cell is no longer
		// free.
		assertEquals(free - 1, freeCells(open()));
	}

	@Test
	public void aStationTakenMeanwhileGetsTheFailureDialog() throws Exception {
		TestServer.login(RuntimeEnvironment.getApplication(), "13700000053");
		StoreAppointActivity first = open();
		StoreAppointActivity second = open();
		// Both screens pick station 3 in the same slot before either confirms.
		tap(first, 3);
		tap(second, 3);
		first.findViewById(R.id.confirm_appoint_btn).performClick();
		TestServer.waitFor(() -> dialogShows("预约成功，请按时到店服务！"));
		// Counted after the first booking, so the check shows the second confirm added no order.
		final int before = TestServer.server.orders.size();
		second.findViewById(R.id.confirm_appoint_btn).performClick();
		TestServer.waitFor(() -> dialogShows("预约失败，请重新选择预约时间段！"));
		assertEquals(before, TestServer.server.orders.size());
	}

	@Test
	public void repliesThatComeAfterTheScreenLeftAreDropped() throws Exception {
		TestServer.login(RuntimeEnvironment.getApplication(), "13700000054");
		StoreAppointActivity a = open();
		tap(a, 1);
		JsonElement stores;
		// While this block holds the server's monitor, code synchronized on it waits; the confirm,
		// the next-day tab and the teardown all happen first, with stores removed so those
		// requests fail.
		synchronized (TestServer.server) {
			stores = TestServer.server.data.remove("stores");
			a.findViewById(R.id.confirm_appoint_btn).performClick();
			// the next day's stations are asked for too
			((RadioGroup) a.findViewById(R.id.radiogroup_nav)).getChildAt(1).performClick();
			opened.pause().stop().destroy();
		}
		try {
			// The sleep gives held replies time to reach the main looper, and idleMainLooper runs
			// them against the destroyed screen; with no assertion, the test passes if that throws
			// nothing, and stores is put back either way.
			Thread.sleep(1000);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		} finally {
			TestServer.server.data.add("stores", stores);
		}
	}

	@Test
	public void loggedOutConfirmOpensLogin() throws Exception {
		// This test logs no user in, so confirm leads to LoginActivity rather than an order.
		StoreAppointActivity a = open();
		tap(a, 1);
		a.findViewById(R.id.confirm_appoint_btn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
