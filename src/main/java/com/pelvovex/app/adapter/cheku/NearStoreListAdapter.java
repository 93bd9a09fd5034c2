/*
 * Fills near_store_list_item rows from store records held as maps of strings, formatting the store
 * type, prices, order count and ratings. Tapping the row layout or its enter button opens
 * StoreDetailActivity with the store's id and name. The four appoint and confirm buttons share one
 * listener that only shows a toast chosen by the clicked view's id. Rows come from a constructor
 * or from the synchronized add and clear methods, and each of those methods calls
 * notifyDataSetChanged. getView caches child views in a NearStoreItemViewHolder stored as the view
 * tag.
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
import android.widget.Toast;

import com.pelvovex.app.AppContext;
import com.pelvovex.app.ui.cheku.store.StoreDetailActivity;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 附近店铺列表Adapter
 */
public class NearStoreListAdapter extends BaseAdapter {

	/**
	 * Starts empty, so a missing or null list gives a count of 0. A list passed in is kept by
	 * reference, so later adds and clears also change the caller's list.
	 */
	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	private Context mContext;
	private LayoutInflater mInflater;

	public NearStoreListAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public NearStoreListAdapter(Context context, List<Map<String, Object>> list) {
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
	public NearStoreListAdapter(Context context,AppContext appcontext,List<Map<String, Object>> list) {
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

	/**
	 * Set to the holder of the newest inflated row; binding uses the local holder below.
	 */
	NearStoreItemViewHolder holder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NearStoreItemViewHolder holder;
		// The lookups happen only when a row is first inflated, including the two pairs of appoint
		// and confirm buttons. Recycled rows take their holder from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.near_store_list_item, null);
			holder = new NearStoreItemViewHolder();
			this.holder = holder;
			convertView.setTag(holder);
			holder.storeName = (TextView) convertView
					.findViewById(R.id.store_name);
			holder.storeType = (TextView) convertView
					.findViewById(R.id.store_type);
			holder.storeRevieveNum = (TextView) convertView
					.findViewById(R.id.StoreRevieveNum);
			holder.freePlace = (TextView) convertView
					.findViewById(R.id.freePlace);
			holder.technology = (TextView) convertView
					.findViewById(R.id.technology);
			holder.environment = (TextView) convertView
					.findViewById(R.id.environment);
			holder.service = (TextView) convertView.findViewById(R.id.service);
			holder.storeState = (TextView) convertView
					.findViewById(R.id.store_state);
			holder.serviceType = (TextView) convertView
					.findViewById(R.id.service_type);
			holder.marketPrice = (TextView) convertView
					.findViewById(R.id.market_price);
			holder.salePrice = (TextView) convertView
					.findViewById(R.id.sale_price);
			holder.storeAddr = (TextView) convertView
					.findViewById(R.id.store_address);
			holder.storeDistance = (TextView) convertView
					.findViewById(R.id.store_distance);
			holder.storeBeginTime = (TextView) convertView
					.findViewById(R.id.begin_time);
			holder.storeImage = (ImageView) convertView
					.findViewById(R.id.StoreItemImage);
			holder.enterStore = (TextView) convertView
					.findViewById(R.id.enter_store);
			holder.nearStoreLayout = (LinearLayout) convertView
					.findViewById(R.id.near_store_layout);
			
			holder.appointBtn = (TextView) convertView
					.findViewById(R.id.appoint_btn);
			holder.appointBtn1 = (TextView) convertView
					.findViewById(R.id.appoint_btn1);
			holder.confirmBtn = (TextView) convertView
					.findViewById(R.id.confirm_btn);
			holder.confirmBtn1 = (TextView) convertView
					.findViewById(R.id.confirm_btn1);
		} else {
			holder = (NearStoreItemViewHolder) convertView.getTag();
		}

		// Values are cast to String, so each must be a String or null. A null storeType throws at
		// the equals call just below.
		Map<String, Object> item = mList.get(position);

		final String storeName = (String) item.get("storeName");
		final String storeId = (String) item.get("storeId");
		String salePrice = (String) item.get("salePrice");
		String storeAddr = (String) item.get("storeAddr");
		String storeType = (String) item.get("storeType");
		// Any value other than STORE_TYPE_FRANCHISE, including an unknown code, is shown as 旗舰店.
		if (storeType.equals("STORE_TYPE_FRANCHISE")) {
			storeType = "加盟店";
		} else {
			storeType = "旗舰店";
		}

		String storeDistance = (String) item.get("storeDistance");
		String storeBeginTime = (String) item.get("storeBeginTime");
		// A marketPrice of 99 becomes ¥99 and is then drawn struck through. A missing value shows
		// ¥null.
		String marketPrice = "¥" + (String) item.get("marketPrice");
		String prodName = (String) item.get("prodName")+":";
		String freePlace = "("+(String) item.get("freePlace")+")";
		String technology = (String) item.get("technology");
		String environment = (String) item.get("environment");
		String service = (String) item.get("service");
		// A count of 7 becomes 7单; the order count is concatenated the same way as the price.
		String storeRevieveNum = (String) item.get("storeRevieveNum") + "单";

		holder.storeImage.setImageResource(R.drawable.store_default);
		holder.storeName.setText(storeName);
		holder.storeType.setText(storeType);
		holder.salePrice.setText(salePrice);
		holder.storeAddr.setText(storeAddr);
		holder.storeDistance.setText(storeDistance);
		holder.storeBeginTime.setText(storeBeginTime);
		holder.storeRevieveNum.setText(storeRevieveNum);
		holder.serviceType.setText(prodName);
		holder.freePlace.setText(freePlace);
		holder.technology.setText(technology);
		holder.environment.setText(environment);
		holder.service.setText(service);
		holder.marketPrice.setText(marketPrice);
		// 设置带删除线
		holder.marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// All four buttons share the single listener field, which tells them apart only by view
		// id.
		holder.appointBtn.setOnClickListener(listener);
		holder.appointBtn1.setOnClickListener(listener);
		holder.confirmBtn.setOnClickListener(listener);
		holder.confirmBtn1.setOnClickListener(listener);
		// Rebinding these listeners on each call keeps a recycled row pointing at the store it
		// currently shows. The view's context must be an Activity for the cast to work.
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
		holder.nearStoreLayout.setOnClickListener(new View.OnClickListener() {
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
	 * Prepends the records in their own order; adding [C] to [A, B] gives [C, A, B].
	 */
	public synchronized void addFromHeader(final List<Map<String, Object>> aList) {
		mList.addAll(0, aList);
		notifyDataSetChanged();
	}

	public synchronized void addFromFooter(final List<Map<String, Object>> aList) {
		mList.addAll(aList);
		notifyDataSetChanged();
	}

	public synchronized void clear() {
		mList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Same effect as clear.
	 */
	public synchronized void removeAllItems() {
		mList.clear();
		notifyDataSetChanged();
	}

	/**
	 * One shared instance serves every row, so it cannot tell which store was tapped; it reacts
	 * only to the id of the clicked view.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each id shows a short toast on mContext. Any id not listed here does nothing.
			switch (v.getId()) {
			case R.id.appoint_btn:
				Toast.makeText(mContext, "预约功能开发中", Toast.LENGTH_SHORT).show();
				break;
			case R.id.confirm_btn:
				Toast.makeText(mContext, "进入详情下单", Toast.LENGTH_SHORT).show();
				break;
			case R.id.appoint_btn1:
				Toast.makeText(mContext, "预约功能开发中", Toast.LENGTH_SHORT).show();
				break;
			case R.id.confirm_btn1:
				Toast.makeText(mContext, "进入详情下单", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public class NearStoreItemViewHolder {
		public ImageView storeImage;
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

		public TextView appointBtn;
		public TextView confirmBtn;
		public TextView appointBtn1;
		public TextView confirmBtn1;

		public LinearLayout nearStoreLayout;
	}

}
