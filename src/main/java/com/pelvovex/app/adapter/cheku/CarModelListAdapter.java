/*
 * Shows car models as a plain SimpleAdapter, copying each row map's "carModelName" and "carYear"
 * values into the two text views of car_model_list_item.
 */
package com.pelvovex.app.adapter.cheku;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 车型列表：车型名称与年份
 */
public class CarModelListAdapter extends SimpleAdapter {
	public CarModelListAdapter(ArrayList<HashMap<String, Object>> list, Context context) {
		super(context, list, R.layout.car_model_list_item,
				new String[] { "carModelName", "carYear" }, new int[] { R.id.car_model_name, R.id.car_model_year });
	}
}
