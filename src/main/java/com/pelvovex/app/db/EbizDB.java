package com.pelvovex.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database (AppContext.ebizDB).
 */
public class EbizDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "ebiz.db";
	private static final int DB_VERSION = 1;
	/** Tables of the interconnection menus, emptied on every launch. */
	private static final String[] MENU_TABLES = { "menu", "menu_catalog", "menu_config", "staff_mapping", "integr_app" };

	public EbizDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : MENU_TABLES) {
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		}
		db.execSQL("CREATE TABLE app_flow (date TEXT PRIMARY KEY, bytes INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public int deleteAllMenu() {
		return getWritableDatabase().delete("menu", null, null);
	}

	public int deleteAllMenuCatalog() {
		return getWritableDatabase().delete("menu_catalog", null, null);
	}

	public int deleteAllMenuConfig() {
		return getWritableDatabase().delete("menu_config", null, null);
	}

	public int deleteAllStaffMapping() {
		return getWritableDatabase().delete("staff_mapping", null, null);
	}

	public int deleteAllIntegrApp() {
		return getWritableDatabase().delete("integr_app", null, null);
	}

	/** 某天(yyyyMMdd)本应用用的流量(字节)，加到当天的记录上 */
	public void addAppFlowCount(String date, long bytes) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("INSERT OR IGNORE INTO app_flow (date, bytes) VALUES (?, 0)", new Object[] { date });
		db.execSQL("UPDATE app_flow SET bytes = bytes + ? WHERE date = ?", new Object[] { bytes, date });
	}

	/** 某天(yyyyMMdd)的流量(字节)，没有记录时为null */
	public Long getAppFlowCount(String date) {
		Cursor c = getReadableDatabase().rawQuery("SELECT bytes FROM app_flow WHERE date = ?", new String[] { date });
		try {
			return c.moveToFirst() ? c.getLong(0) : null;
		} finally {
			c.close();
		}
	}

	/** from到to(yyyyMMdd，含两端)的流量合计(字节) */
	public Long getAppFlowMonthCount(String from, String to) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT COALESCE(SUM(bytes), 0) FROM app_flow WHERE date BETWEEN ? AND ?", new String[] { from, to });
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}
}
