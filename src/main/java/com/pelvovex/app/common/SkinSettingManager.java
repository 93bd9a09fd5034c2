/*
 * Reads the int "skinType" from the "skinSetting" preferences and maps it to a theme through
 * SKIN_RESOURCES. The array holds one theme, so every index resolves to Theme_EBiz; nothing in
 * this class writes skinType.
 */
package com.pelvovex.app.common;

import android.app.Activity;
import android.content.SharedPreferences;

import com.pelvovex.chekoo.R;

/**
 * 皮肤设置：记住所选皮肤，页面创建时取其主题。
 */
public class SkinSettingManager {

	private static final String SKIN_PREF = "skinSetting";
	private static final String SKIN_TYPE = "skinType";

	private static final int[] SKIN_RESOURCES = { R.style.Theme_EBiz };

	private final SharedPreferences skinSettingPreference;

	public SkinSettingManager(Activity activity) {
		skinSettingPreference = activity.getSharedPreferences(SKIN_PREF, Activity.MODE_PRIVATE);
	}

	/** 当前皮肤的主题资源 */
	public int getCurrentSkinRes() {
		int type = skinSettingPreference.getInt(SKIN_TYPE, 0);
		// A negative or too large stored value falls back to 0; for example 3 becomes 0.
		if (type < 0 || type >= SKIN_RESOURCES.length) {
			type = 0;
		}
		return SKIN_RESOURCES[type];
	}
}
