/*
 * Binds a list of maps to grid cells, where each cell shows the value stored under the key
 * ItemText, and the codes 1000F and 1000U are replaced by fixed labels. A caller marks one cell
 * with setSelection. getView then gives that cell a green selector background and every other cell
 * a white one. After that, the code 1000U and the value 已预订 override the background.
 */
package com.pelvovex.app.adapter.cheku;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvovex.chekoo.R;

import java.util.HashMap;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class AppointStoreAdapter extends BaseAdapter {
	private List<HashMap<String, String>> list;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Starts at -1, which matches no position, so every cell is white until setSelection is
	 * called.
	 */
	private int selectedPosition = -1;

	public AppointStoreAdapter(Context context,
			List<HashMap<String, String>> list) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldViewItem holdViewItem = null;
		// A recycled cell keeps its holder in the tag, so grid_item2 is inflated and searched only
		// the first time a cell is created.
		if (convertView == null) {
			holdViewItem = new HoldViewItem();
			convertView = inflater.inflate(R.layout.grid_item2, null);
			holdViewItem.textItem = (TextView) convertView
					.findViewById(R.id.ItemText);
			convertView.setTag(holdViewItem);
		} else {
			holdViewItem = (HoldViewItem) convertView.getTag();
		}
		if (selectedPosition == position) {
			holdViewItem.textItem
					.setBackgroundResource(R.drawable.gridview_item_green_selector);
		} else {
			holdViewItem.textItem.setBackgroundResource(R.color.white);
		}
		// Each row must have an ItemText value, because equals is called on it and a null value
		// throws here.
		String itemText = list.get(position).get("ItemText");
		// The code 1000F keeps whichever background was set above, so a selected cell stays green.
		// The code 1000U forces white even on the selected cell.
		if (itemText.equals("1000F")) {
			holdViewItem.textItem.setText("可预约");
		} else if (itemText.equals("1000U")) {
			holdViewItem.textItem.setText("预约满");
			holdViewItem.textItem.setBackgroundResource(R.color.white);
		} else if (itemText.equals("1000F")) {
			holdViewItem.textItem.setText("维修中");
		} else {
			if (itemText.equals("已预订")) {
				holdViewItem.textItem.setBackgroundResource(R.color.alertdialog_line);
				holdViewItem.textItem.setText(itemText);
			}else {
				holdViewItem.textItem.setText(itemText);
			}
			
		}
		
		return convertView;
	}

	/**
	 * Only stores the index and does not redraw anything, so the grid keeps its old backgrounds
	 * until it is refreshed.
	 */
	public void setSelection(int position) {
		selectedPosition = position;
	}

	public class HoldViewItem {
		TextView textItem;
	}
}
