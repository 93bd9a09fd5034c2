/*
 * Lays out a list of groups. Each group is a map with a title under "child_item_title" and an
 * ArrayList of product maps under "parent_lv". getView reuses the group row but rebuilds its
 * product rows on every call, filling in name, description and both prices from each product map.
 * Clicking a product copies the PROD_KEYS entries into a Bundle and starts StoreAppointActivity
 * from the adapter's context.
 */
package com.pelvovex.app.adapter.cheku;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovex.app.ui.cheku.store.StoreAppointActivity;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 门店服务列表：每行一个二级分类（child_item_title），其下列出该分类的产品（parent_lv）。
 * 点击产品进入预约页面。
 */
public class ParentAdapter extends BaseAdapter {

	/**
	 * These entries are copied into the booking extras. Each value is cast to String, so a value
	 * of another type throws ClassCastException on click, while a missing key puts null.
	 */
	private static final String[] PROD_KEYS = { "storeId", "storeName", "prodId", "prodName",
			"prodSkuId", "marketPrice", "salePrice", "prodTypeCode" };

	private ArrayList<HashMap<String, Object>> mList;
	private Context mContext;
	private LayoutInflater mInflater;

	public ParentAdapter(ArrayList<HashMap<String, Object>> list, Context context) {
		mList = list;
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.parent_group_item, null);
		}
		HashMap<String, Object> group = mList.get(position);
		((TextView) convertView.findViewById(R.id.child_item_title)).setText((String) group.get("child_item_title"));
		LinearLayout prodLayout = (LinearLayout) convertView.findViewById(R.id.parent_lv);
		// A recycled row still holds the product rows of the group it showed before; clearing them
		// keeps rows from piling up.
		prodLayout.removeAllViews();
		// A group without "parent_lv" makes this loop throw NullPointerException.
		for (final HashMap<String, Object> prod : (ArrayList<HashMap<String, Object>>) group.get("parent_lv")) {
			// Inflated against the layout for its layout params but not attached; addView below
			// attaches it.
			View row = mInflater.inflate(R.layout.parent_child_item, prodLayout, false);
			((TextView) row.findViewById(R.id.prod_name)).setText((String) prod.get("prodName"));
			((TextView) row.findViewById(R.id.prod_desc)).setText((String) prod.get("description"));
			TextView marketPrice = (TextView) row.findViewById(R.id.market_price);
			// A missing price prints as "￥null".
			marketPrice.setText("￥" + prod.get("marketPrice"));
			// setFlags replaces all of the paint's flags, so anti-alias has to be set again next
			// to the strike-through.
			marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			((TextView) row.findViewById(R.id.sale_price)).setText("￥" + prod.get("salePrice"));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 带上产品信息进入预约
					Bundle bundle = new Bundle();
					for (String key : PROD_KEYS) {
						bundle.putString(key, (String) prod.get(key));
					}
					Intent intent = new Intent(mContext, StoreAppointActivity.class);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			});
			prodLayout.addView(row);
		}
		return convertView;
	}
}
