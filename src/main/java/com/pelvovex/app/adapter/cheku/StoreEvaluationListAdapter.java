/*
 * Shows store reviews, one map per row, as a star image picked from the comprehensiveScore string
 * plus the review text, service type, user account and creation time. Recycled rows reuse a holder
 * from the view tag, and every bind sets all five views, so no old content stays. The add and
 * clear methods edit the list in place and call notifyDataSetChanged so the list redraws.
 */
package com.pelvovex.app.adapter.cheku;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovex.app.AppContext;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 商店评价
 * 
 */
public class StoreEvaluationListAdapter extends BaseAdapter {
	/**
	 * A list passed to a constructor is kept by reference, so later edits through this adapter
	 * reach the caller's list.
	 */
	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	private LayoutInflater mInflater;
	private Context mContext;
	StoreEvaItemViewHolder holder;

	public StoreEvaluationListAdapter(Context context,
			AppContext storeApplication, List<Map<String, Object>> list) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list != null)
			this.mList = list;

	}

	public StoreEvaluationListAdapter(Context context,
			List<Map<String, Object>> list) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list != null)
			this.mList = list;
	}

	/**
	 * Starts empty; rows come only from the add methods.
	 */
	public StoreEvaluationListAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		StoreEvaItemViewHolder holder;
		// Only a newly inflated row looks up its views; recycled rows read them from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.store_evaluation_list_item, null);
			holder = new StoreEvaItemViewHolder();
			this.holder = holder;
			convertView.setTag(holder);
			holder.stars = (ImageView) convertView.findViewById(R.id.stars);
			holder.evalu_desc = (TextView) convertView
					.findViewById(R.id.evalu_desc);
			holder.service_type = (TextView) convertView
					.findViewById(R.id.service_type);
			holder.user_account = (TextView) convertView
					.findViewById(R.id.user_account);
			holder.evalu_create_time = (TextView) convertView
					.findViewById(R.id.evalu_create_time);
		} else {
			holder = (StoreEvaItemViewHolder) convertView.getTag();
		}

		Map<String, Object> map = mList.get(position);

		// Each value is cast to String; compScore must not be null, because equals is called on it
		// below.
		String compScore = (String) map.get("comprehensiveScore");
		String evaluDesc = (String) map.get("evaluDesc");
		String serviceType = (String) map.get("serviceType");
		String userAccount = (String) map.get("userAccount");
		String evaluCreateTime = (String) map.get("evaluCreateTime");
		// The whole-number strings 0 to 5 pick the matching star image; any other text, such as
		// "4.5" or "6", falls back to the five-star image.
		if (compScore.equals("5")) {
			holder.stars.setImageResource(R.drawable.star5);
		} else if (compScore.equals("4")) {
			holder.stars.setImageResource(R.drawable.star4);
		} else if (compScore.equals("3")) {
			holder.stars.setImageResource(R.drawable.star3);
		} else if (compScore.equals("2")) {
			holder.stars.setImageResource(R.drawable.star2);
		} else if (compScore.equals("1")) {
			holder.stars.setImageResource(R.drawable.star1);
		} else if (compScore.equals("0")) {
			holder.stars.setImageResource(R.drawable.star0);
		} else {
			holder.stars.setImageResource(R.drawable.star5);
		}

		holder.evalu_desc.setText(evaluDesc);
		holder.service_type.setText(serviceType);
		holder.user_account.setText(userAccount);
		holder.evalu_create_time.setText(evaluCreateTime);
		return convertView;
	}

	/**
	 * Puts the items in front of the current rows, keeping their order, then redraws.
	 */
	public synchronized void addFromHeader(List<Map<String, Object>> items) {
		mList.addAll(0, items);
		notifyDataSetChanged();
	}

	/**
	 * 添加item
	 * 
	 * @param items
	 */
	public synchronized void addFromFooter(List<Map<String, Object>> items) {
		// Appends the items after the last row, then redraws.
		mList.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * 清空所有数据
	 */
	public synchronized void clear() {
		mList.clear();
		notifyDataSetChanged();
	}

	/**
	 * 移除所有item
	 */
	public synchronized void removeAllItems() {
		// Same effect as clear.
		mList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Child views of one review row, kept in the row's tag.
	 */
	public class StoreEvaItemViewHolder {
		public TextView service_type;
		public ImageView stars;
		public TextView evalu_desc;
		public TextView user_account;
		public TextView evalu_create_time;
	}

}
