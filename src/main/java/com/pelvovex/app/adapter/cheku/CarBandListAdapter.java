/*
 * Shows car brands as a plain SimpleAdapter, copying each row map's "carBandInital" and
 * "carBandName" values into the two text views of car_band_list_item.
 */
package com.pelvovex.app.adapter.cheku;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 车品牌列表：首字母与品牌名称
 */
public class CarBandListAdapter extends SimpleAdapter {
	public CarBandListAdapter(ArrayList<HashMap<String, Object>> list, Context context) {
		super(context, list, R.layout.car_band_list_item,
				new String[] { "carBandInital", "carBandName" }, new int[] { R.id.car_band_inital, R.id.car_band_name });
	}
}
