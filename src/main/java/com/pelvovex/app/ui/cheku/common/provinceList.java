/*
 * Picks a province and then one of its cities from R.array.regions, returning both IDs and names.
 * One ListView serves both levels. The province field holds the split entry of the chosen
 * province, or null while provinces are listed. The click handler and back key switch between the
 * levels on that field.
 */
package com.pelvovex.app.ui.cheku.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 地区选择：先选省份，再选城市，返回 provincename、provinceid、cityname、cityid。
 * 每条 R.array.regions 为“省ID,省名称,市ID,市名称,...”。
 */
public class provinceList extends BaseActivity {
	private static final String mTitleName = "选择地区";

	private ListView listView;
	private String[] regions;
	/** 已选省份，为空时显示省份列表 */
	private String[] province;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.province_list_view);
		showSupportActionBar(mTitleName, true, false);
		// Each entry is a comma-separated string: province ID, province name, then city ID and
		// name pairs.
		regions = getResources().getStringArray(R.array.regions);
		listView = (ListView) findViewById(R.id.province_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (province == null) {
					// The first tap replaces the province list with that province's cities.
					showCities(regions[position].split(","));
				} else {
					Intent result = new Intent();
					result.putExtra("provinceid", province[0]);
					result.putExtra("provincename", province[1]);
					// City i sits at index 2 + 2i for its ID and 3 + 2i for its name, so position
					// 1 reads indices 4 and 5.
					result.putExtra("cityid", province[2 + 2 * position]);
					result.putExtra("cityname", province[3 + 2 * position]);
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
		showProvinces();
	}

	private void showProvinces() {
		province = null;
		List<String> names = new ArrayList<String>();
		for (String region : regions) {
			// Field 1 of each entry is the province name.
			names.add(region.split(",")[1]);
		}
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.province_list_item, names));
	}

	private void showCities(String[] region) {
		province = region;
		List<String> names = new ArrayList<String>();
		// Starting at 3 and stepping by 2 collects only the city names, in the order the click
		// handler indexes them.
		for (int i = 3; i < region.length; i += 2) {
			names.add(region[i]);
		}
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.province_list_item, names));
	}

	@Override
	public void onBackPressed() {
		// 城市列表返回省份列表
		if (province != null) {
			// From the city list, back returns to provinces instead of closing the screen.
			showProvinces();
		} else {
			super.onBackPressed();
		}
	}
}
