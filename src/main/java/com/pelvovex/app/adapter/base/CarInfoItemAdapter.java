/*
 * Feeds a list view with the user's saved cars, one row per AppMyCar showing brand, series, model
 * and plate number. getView reads mList by position. The add methods insert into that list and
 * then call notifyDataSetChanged so the list redraws.
 */
package com.pelvovex.app.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovex.app.bean.base.AppMyCar;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;

public class CarInfoItemAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * The two-argument constructor keeps the caller's list itself rather than a copy, so changes
	 * made through either side are shared. If that list is unmodifiable, the add methods throw
	 * UnsupportedOperationException.
	 */
	private List<AppMyCar> mList;
	private LayoutInflater mInflater;
	
	public CarInfoItemAdapter( Context context){
		mList = new ArrayList<AppMyCar>();
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * A null list leaves the empty ArrayList created above in place, so the adapter starts with a
	 * count of 0.
	 */
	public CarInfoItemAdapter( Context context, List<AppMyCar> list){
		mList = new ArrayList<AppMyCar>();
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(list!= null){
			mList = list;
		}
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The id is the position, so it shifts whenever items are inserted in front.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		CarItemViewHolder holder;
		if(convertView == null){
			// Inflation and view lookup run only when no recycled row is offered; otherwise the
			// holder comes back from the tag set here.
			convertView = mInflater.inflate(R.layout.my_car_info_item, null);
			holder = new CarItemViewHolder();
			convertView.setTag( holder );
			holder.carImg = (ImageView)convertView.findViewById(R.id.car_img);
			holder.brandName = (TextView)convertView.findViewById(R.id.brand_name);
			holder.seriesName = (TextView)convertView.findViewById(R.id.series_name);
			holder.modelName = (TextView)convertView.findViewById(R.id.model_name);
			holder.plateNum = (TextView)convertView.findViewById(R.id.plate_num);
			// carImg and chooseBtn are looked up, but getView sets nothing on them, so they show
			// whatever the layout itself defines. The four text fields are rewritten on every
			// call, so a recycled row never keeps an earlier car's text.
			holder.chooseBtn = (ImageView)convertView.findViewById(R.id.choose_btn);
		}else{
			holder = (CarItemViewHolder)convertView.getTag();
		}
		
		holder.modelName.setText(mList.get(pos).getModelName());
		holder.brandName.setText(mList.get(pos).getBrandName());
		holder.seriesName.setText(mList.get(pos).getSeriesName());
		holder.plateNum.setText(mList.get(pos).getPlateNum());
		
		return convertView;
	}
	
	/**
	 * Inserting at index 0 keeps the new items' order: adding [A, B] to [C] gives [A, B, C]. The
	 * lock covers only these add methods, not the reads in getView.
	 */
	synchronized public void addFromHeader(List<AppMyCar> list) {
		mList.addAll(0, list);
		notifyDataSetChanged();
	}
	
	synchronized public void addFromFooter(List<AppMyCar> list) {
		mList.addAll( list);
		notifyDataSetChanged();
	}
	
	/**
	 * Has the same effect as addFromHeader, and addCarListFromFooter matches addFromFooter.
	 */
	synchronized public void addCarListFromHeader(List<AppMyCar> list) {
		mList.addAll(0, list);
		notifyDataSetChanged();
	}
	
	synchronized public void addCarListFromFooter(List<AppMyCar> list) {
		mList.addAll( list);
		notifyDataSetChanged();
	}
	
	synchronized public void addCarFromFooter(AppMyCar car) {
		mList.add(car);
		notifyDataSetChanged();
	}
	
	public class CarItemViewHolder{
		ImageView carImg;
		ImageView chooseBtn;
		TextView brandName;
		TextView seriesName;
		TextView modelName;
		TextView plateNum;
	}
}
