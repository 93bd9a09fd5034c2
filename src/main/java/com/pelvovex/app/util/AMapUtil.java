/*
 * Checks that a map object exists before use and tells the user if it does not.
 */
package com.pelvovex.app.util;

import android.content.Context;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.pelvovex.chekoo.R;

/**
 * 地图工具类
 */
public class AMapUtil {

	/**
	 * 判断地图是否可用，不可用时提示
	 */
	public static boolean checkReady(Context context, AMap aMap) {
		// A null map shows a short toast and returns false, so callers can return early.
		if (aMap == null) {
			Toast.makeText(context, R.string.map_not_ready, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}
}
