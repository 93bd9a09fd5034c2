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
 * 车品牌列表：首字母与品牌名称
 */
public class CarBandListAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater mInflater;

	public CarBandListAdapter(ArrayList<HashMap<String, Object>> list, Context context) {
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
			convertView = mInflater.inflate(R.layout.car_band_list_item, null);
			holder = new ViewHolder();
			holder.inital = (TextView) convertView.findViewById(R.id.car_band_inital);
			holder.name = (TextView) convertView.findViewById(R.id.car_band_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> map = mList.get(position);
		holder.inital.setText((String) map.get("carBandInital"));
		holder.name.setText((String) map.get("carBandName"));
		return convertView;
	}

	class ViewHolder {
		TextView inital;
		TextView name;
	}
}
