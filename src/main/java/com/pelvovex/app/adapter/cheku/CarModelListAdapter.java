package com.pelvovex.app.adapter.cheku;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 车型列表：车型名称与年份
 */
public class CarModelListAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater mInflater;

	public CarModelListAdapter(ArrayList<HashMap<String, Object>> list, Context context) {
		if (list != null) {
			mList = list;
		}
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.car_model_list_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.car_model_name);
			holder.year = (TextView) convertView.findViewById(R.id.car_model_year);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> map = mList.get(position);
		holder.name.setText((String) map.get("carModelName"));
		holder.year.setText((String) map.get("carYear"));
		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView year;
	}
}
