package com.pelvovex.app.db;

import android.content.Context;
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
}
