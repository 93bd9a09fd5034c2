/*
 * Turns store records, each a map of strings, into item_shop rows. Each row shows the store type,
 * a struck-through market price, the sale price, the order count and the ratings. Tapping the row
 * or its enter button opens StoreDetailActivity with the store's id and name. The backing list
 * comes from a constructor or from the synchronized add and clear methods, and each of those
 * methods calls notifyDataSetChanged so the list redraws. getView reuses recycled rows through a
 * StoreItemViewHolder kept in the view tag.
 */
package com.pelvovex.app.adapter.cheku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovex.app.AppContext;
import com.pelvovex.app.ui.cheku.store.StoreDetailActivity;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeStoreListAdapter extends BaseAdapter {

	/**
	 * Holds the holder of the row inflated most recently; getView works on its own local holder
	 * instead.
	 */
	StoreItemViewHolder holder;
	/**
	 * Starts empty, so getCount returns 0 when no list or a null list is given. A non-null list is
	 * kept by reference, so the add and clear methods also change the caller's list.
	 */
	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	private Context mContext;
	private LayoutInflater mInflater;

	public HomeStoreListAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public HomeStoreListAdapter(Context context, List<Map<String, Object>> list) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list != null) {
			mList = list;
		}
	}
	
	/**
	 * Behaves the same as the two-argument constructor.
	 */
	public HomeStoreListAdapter(Context context, AppContext appcontext,List<Map<String, Object>> list) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list != null) {
			mList = list;
		}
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
		StoreItemViewHolder holder;
		// Every child view is looked up once per inflated row and cached in the holder, so
		// recycled rows skip these lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_shop, null);
			holder = new StoreItemViewHolder();
			this.holder = holder;
			convertView.setTag(holder);
			holder.storeItemImage = (ImageView) convertView
					.findViewById(R.id.store_image);
			holder.storeName = (TextView) convertView
					.findViewById(R.id.store_name);
			holder.storeType = (TextView) convertView
					.findViewById(R.id.store_type);
			holder.storeRevieveNum = (TextView) convertView
					.findViewById(R.id.store_revieve_num);
			holder.marketPrice = (TextView) convertView
					.findViewById(R.id.market_price);
			holder.salePrice = (TextView) convertView
					.findViewById(R.id.sale_price);
			holder.storeAddr = (TextView) convertView
					.findViewById(R.id.store_addr);
			holder.storeDistance = (TextView) convertView
					.findViewById(R.id.store_distance);
			holder.storeBeginTime = (TextView) convertView
					.findViewById(R.id.begin_time);
			holder.serviceType = (TextView) convertView
					.findViewById(R.id.service_type);
			holder.freePlace = (TextView) convertView
					.findViewById(R.id.freePlace);
			holder.technology = (TextView) convertView
					.findViewById(R.id.technology);
			holder.environment = (TextView) convertView
					.findViewById(R.id.environment);
			holder.service = (TextView) convertView
					.findViewById(R.id.service);
			holder.storeState = (TextView) convertView
					.findViewById(R.id.store_state);
			holder.enterStore = (TextView) convertView
					.findViewById(R.id.enter_store);
			holder.storeLayout = (LinearLayout) convertView
					.findViewById(R.id.store_layout);
		} else {
			holder = (StoreItemViewHolder) convertView.getTag();
		}
		// Each value is cast to String, so every map value must be a String or null. storeType
		// must not be null, because equals is called on it.
		Map<String, Object> item = mList.get(position);
		final String storeName = (String) item.get("storeName");
		final String storeId = (String) item.get("storeId");
		String salePrice = (String) item.get("salePrice");
		final String storeAddr = (String) item.get("storeAddr");
		String storeType = (String) item.get("storeType");
		// Only the exact code STORE_TYPE_FRANCHISE gives 加盟店; any other value becomes 旗舰店.
		if (storeType.equals("STORE_TYPE_FRANCHISE")) {
			storeType = "加盟店";
		} else {
			storeType = "旗舰店";
		}
		String storeDistance = (String) item.get("storeDistance");
		String storeBeginTime = (String) item.get("storeBeginTime");
		// Concatenation turns a missing value into the text null. For example, a missing
		// marketPrice shows ¥null, and a freePlace of 3 shows (3).
		String marketPrice = "¥" + (String) item.get("marketPrice");
		String prodName = (String) item.get("prodName")+":";
		String freePlace = "("+(String) item.get("freePlace")+")";
		String technology = (String) item.get("technology");
		String environment = (String) item.get("environment");
		String service = (String) item.get("service");
		// An order count of 12 is shown as 12单.
		String storeRevieveNum = (String) item.get("storeRevieveNum") + "单";

		holder.storeItemImage.setImageResource(R.drawable.store_default);
		holder.storeName.setText(storeName);
		holder.storeType.setText(storeType);
		holder.storeRevieveNum.setText(storeRevieveNum);
		holder.salePrice.setText(salePrice);
		holder.storeAddr.setText(storeAddr);
		holder.storeDistance.setText(storeDistance);
		holder.storeBeginTime.setText(storeBeginTime);
		holder.serviceType.setText(prodName);
		holder.freePlace.setText(freePlace);
		holder.technology.setText(technology);
		holder.environment.setText(environment);
		holder.service.setText(service);
		holder.marketPrice.setText(marketPrice);
		// 设置带删除线
		holder.marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// Listeners are attached again on every bind, so a recycled row opens the store it
		// currently shows through the final storeId and storeName captured above. The cast
		// requires the view's context to be an Activity.
		holder.enterStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),
						StoreDetailActivity.class);
				intent.putExtra("storeId", storeId);
				intent.putExtra("storeName", storeName);
				((Activity) v.getContext()).startActivity(intent);
			}
		});
		holder.storeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),
						StoreDetailActivity.class);
				intent.putExtra("storeId", storeId);
				intent.putExtra("storeName", storeName);
				((Activity) v.getContext()).startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Prepends the new records in their own order: adding [C, D] to [A, B] gives [C, D, A, B].
	 */
	public synchronized void addFromHeader(final List<Map<String, Object>> aList) {
		mList.addAll(0, aList);
		notifyDataSetChanged();
	}

	/**
	 * Appends the records after the existing ones, for paging further down the list.
	 */
	public synchronized void addFromFooter(final List<Map<String, Object>> aList) {
		mList.addAll(aList);
		notifyDataSetChanged();
	}

	public synchronized void clear() {
		mList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Does exactly what clear does: empties the list and then notifies.
	 */
	public synchronized void removeAllItems() {
		mList.clear();
		notifyDataSetChanged();
	}

	public class StoreItemViewHolder {
		public ImageView storeItemImage;
		public TextView storeName;
		public TextView storeType;
		public TextView storeRevieveNum;
		public TextView salePrice;
		public TextView marketPrice;
		public TextView storeAddr;
		public TextView storeDistance;
		public TextView storeBeginTime;
		public TextView serviceType;
		public TextView technology;
		public TextView environment;
		public TextView freePlace;
		public TextView service;
		public TextView storeState;
		public TextView enterStore;
		public LinearLayout storeLayout;
	}

}
