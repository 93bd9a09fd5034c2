/*
 * SQLiteOpenHelper for the app's local data. onCreate builds every table when the database file is
 * first made. app_flow adds up the app's network bytes per day, fed each minute by
 * AppContext.checkFlowCount and summed for its monthly quota. my_car holds AppMyCar rows, password
 * holds one row per user name, and five menu tables are only ever emptied here. Every method
 * fetches the helper's database on each call.
 */
package com.pelvovex.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvovex.app.bean.base.AppMyCar;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local database (AppContext.ebizDB).
 */
public class EbizDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "ebiz.db";
	/**
	 * onUpgrade is empty, so raising this number without adding upgrade steps leaves an existing
	 * database with its old tables.
	 */
	private static final int DB_VERSION = 1;
	/** Tables of the interconnection menus, emptied on every launch. */
	private static final String[] MENU_TABLES = { "menu", "menu_catalog", "menu_config", "staff_mapping", "integr_app" };

	public EbizDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The five menu tables share the same shape, an autoincrement _id and a name.
		for (String table : MENU_TABLES) {
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		}
		// date is the primary key, so there is one row per day. With 8-digit yyyyMMdd text, string
		// order matches date order for the BETWEEN range below.
		db.execSQL("CREATE TABLE app_flow (date TEXT PRIMARY KEY, bytes INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE my_car (_id INTEGER PRIMARY KEY AUTOINCREMENT, cust_cm_id TEXT, brand_id TEXT, brand_name TEXT,"
				+ " series_id TEXT, series_name TEXT, model_id TEXT, model_name TEXT, plate_num TEXT, car_year TEXT, opt_time TEXT)");
		// user_name is the primary key that addPassword's CONFLICT_REPLACE depends on.
		db.execSQL("CREATE TABLE password (user_name TEXT PRIMARY KEY, password TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Each deleteAll method empties one of MENU_TABLES without dropping it.
	 */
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
		// Makes sure the day's row exists with 0, then adds to it. A new day logged with 300 and
		// then 200 ends at 500; the two statements are not wrapped in a transaction.
		db.execSQL("INSERT OR IGNORE INTO app_flow (date, bytes) VALUES (?, 0)", new Object[] { date });
		db.execSQL("UPDATE app_flow SET bytes = bytes + ? WHERE date = ?", new Object[] { bytes, date });
	}

	/** 某天(yyyyMMdd)的流量(字节)，没有记录时为null */
	public Long getAppFlowCount(String date) {
		Cursor c = getReadableDatabase().rawQuery("SELECT bytes FROM app_flow WHERE date = ?", new String[] { date });
		try {
			// Returns null when the day has no row, so callers must check before unboxing.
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
			// An aggregate query always yields exactly one row, so the result of moveToFirst is
			// not checked.
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	/** The cars kept on this device, the latest first. */
	public List<AppMyCar> getMyCar() {
		List<AppMyCar> list = new ArrayList<AppMyCar>();
		// _id is autoincrement and rises with each insert, so ordering by it descending puts the
		// newest car first.
		Cursor c = getReadableDatabase().query("my_car", null, null, null, null, null, "_id DESC");
		while (c.moveToNext()) {
			AppMyCar car = new AppMyCar();
			car.setCustCmId(c.getString(c.getColumnIndex("cust_cm_id")));
			car.setBrandId(c.getString(c.getColumnIndex("brand_id")));
			car.setBrandName(c.getString(c.getColumnIndex("brand_name")));
			car.setSeriesId(c.getString(c.getColumnIndex("series_id")));
			car.setSeriesName(c.getString(c.getColumnIndex("series_name")));
			car.setModelId(c.getString(c.getColumnIndex("model_id")));
			car.setModelName(c.getString(c.getColumnIndex("model_name")));
			car.setPlateNum(c.getString(c.getColumnIndex("plate_num")));
			car.setCarYear(c.getString(c.getColumnIndex("car_year")));
			car.setOptTime(c.getString(c.getColumnIndex("opt_time")));
			list.add(car);
		}
		c.close();
		return list;
	}

	public long addMyCar(AppMyCar car) {
		ContentValues v = new ContentValues();
		v.put("cust_cm_id", car.getCustCmId());
		v.put("brand_id", car.getBrandId());
		v.put("brand_name", car.getBrandName());
		v.put("series_id", car.getSeriesId());
		v.put("series_name", car.getSeriesName());
		v.put("model_id", car.getModelId());
		v.put("model_name", car.getModelName());
		v.put("plate_num", car.getPlateNum());
		v.put("car_year", car.getCarYear());
		v.put("opt_time", car.getOptTime());
		// Returns the new row id, or -1 if the insert fails. There is no unique column besides
		// _id, so adding the same car twice gives two rows.
		return getWritableDatabase().insert("my_car", null, v);
	}

	/** Keeps the (encrypted) password of a user, replacing an older one. */
	public long addPassword(String userName, String password) {
		ContentValues values = new ContentValues();
		values.put("user_name", userName);
		values.put("password", password);
		// CONFLICT_REPLACE removes an existing row with the same user_name before inserting, so
		// each user keeps one password row.
		return getWritableDatabase().insertWithOnConflict("password", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
