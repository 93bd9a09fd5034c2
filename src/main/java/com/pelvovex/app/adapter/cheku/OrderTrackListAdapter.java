/*
 * Turns each WorkOrderItem into a track row that shows the handling text, the handler's name and a
 * head image loaded by ImageLoader. Items whose deal state is the system marker hide the work-info
 * block and instead show the stage name with a fixed administrator label. Rows are recycled
 * through a holder kept in the view tag, and the add and clear methods change the list in place
 * and redraw.
 */
package com.pelvovex.app.adapter.cheku;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.bean.WorkOrderItem;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 工单item列表适配器
 * 
 */
public class OrderTrackListAdapter extends BaseAdapter {
	/**
	 * A list passed to a constructor is kept by reference, so the add and clear methods also
	 * change the caller's list.
	 */
	private List<WorkOrderItem> mList = new ArrayList<WorkOrderItem>();
	private LayoutInflater mInflater;
	private Context mContext;
	StoreItemViewHolder holder;

	public OrderTrackListAdapter(Context context, AppContext storeApplication,
								 List<WorkOrderItem> list) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list != null)
			this.mList = list;

	}

	public OrderTrackListAdapter(Context context, List<WorkOrderItem> list) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list != null)
			this.mList = list;
	}

	public OrderTrackListAdapter(Context context) {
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
		StoreItemViewHolder holder;
		// Only a new row looks up its views; a recycled row reuses the holder stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_order_track, null);
			holder = new StoreItemViewHolder();
			this.holder = holder;
			convertView.setTag(holder);
			holder.trackContent = (TextView) convertView
					.findViewById(R.id.track_content);
			holder.dealName = (TextView) convertView
					.findViewById(R.id.operation_username);
			holder.callBtn = (ImageView) convertView
					.findViewById(R.id.call_phone_btn);
			holder.headImg = (ImageView) convertView
					.findViewById(R.id.post_info_head);// 头像
			holder.workItem = (LinearLayout) convertView
					.findViewById(R.id.work_info_item);
		} else {
			holder = (StoreItemViewHolder) convertView.getTag();
		}

		WorkOrderItem  workOrderItem = mList.get(position);
		String content = workOrderItem.getDealResult();
		String dealName = workOrderItem.getPartyName();
		// dealState must not be null, since equals is called on it below.
		String dealState = workOrderItem.getDealState();
		String tacheName = workOrderItem.getTacheName();
		String workerImg = workOrderItem.getWorkerImg();
		// dealState  ---  "1000N" 表示系统消息
		if(dealState.equals("1000N")){
			// Both branches set the visibility and both texts, so a recycled row never keeps the
			// previous item's content; a stage name of 完成 shows as 订单完成.
			holder.workItem.setVisibility(View.GONE);
			holder.trackContent.setText("订单"+tacheName);
			holder.dealName.setText("系统管理员");
			
		}else{
			holder.workItem.setVisibility(View.VISIBLE);
			holder.trackContent.setText(content);
			holder.dealName.setText(dealName);
		}
		
		// The options are rebuilt for every row: cached in memory and on disc, decoded as RGB_565
		// to halve memory per pixel, and drawn with a corner radius of 1 pixel.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(1)) // 设置用户加载图片task
															// (这里是圆角图片显示)

				.build();
		// The image is requested on every bind, including for recycled rows, so the head view is
		// always pointed at this item's URL.
		ImageLoader.getInstance().displayImage(workerImg, holder.headImg, options);
		return convertView;
	}

	/**
	 * Inserts the items ahead of the current first row in their given order, then redraws.
	 */
	public synchronized void addFromHeader(List<WorkOrderItem> items) {
		mList.addAll(0, items);
		notifyDataSetChanged();
	}

	/**
	 * 添加item
	 * 
	 * @param items
	 */
	public synchronized void addFromFooter(List<WorkOrderItem> items) {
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
	 * Child views of one track row, looked up once per inflated row.
	 */
	public class StoreItemViewHolder {
		public TextView trackContent;
		public TextView dealName;
		public LinearLayout workItem;
		public ImageView callBtn;
		public ImageView headImg;
	}

}
