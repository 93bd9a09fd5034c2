/*
 * Lists store introduction entries; each map holds text under attributeContent and an image URL
 * under attributePicUrl. The text goes into a text view, and the image is loaded by ImageLoader
 * with rounded corners. Rows are recycled through a holder in the view tag, and the add and clear
 * methods change the list in place and redraw.
 */
package com.pelvovex.app.adapter.cheku;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pelvovex.app.AppContext;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 商店介绍
 * 
 */
public class StoreIntroductionAdapter extends BaseAdapter {
	/**
	 * A list passed to a constructor is kept by reference, so the add and clear methods also
	 * change the caller's list.
	 */
	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	private LayoutInflater mInflater;
	private Context mContext;
	StoreEvaItemViewHolder holder;

	public StoreIntroductionAdapter(Context context,
			AppContext storeApplication, List<Map<String, Object>> list) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list != null)
			this.mList = list;

	}

	public StoreIntroductionAdapter(Context context,
			List<Map<String, Object>> list) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list != null)
			this.mList = list;
	}

	/**
	 * Starts empty; entries arrive only through the add methods.
	 */
	public StoreIntroductionAdapter(Context context) {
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
		// Only a newly inflated row finds its two views; recycled rows take them from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.store_introduction_list_item, null);
			holder = new StoreEvaItemViewHolder();
			this.holder = holder;
			convertView.setTag(holder);

			holder.storeIntro = (TextView) convertView
					.findViewById(R.id.store_intro);
			holder.storeIntroImg = (ImageView) convertView
					.findViewById(R.id.store_intro_img);

		} else {
			holder = (StoreEvaItemViewHolder) convertView.getTag();
		}

		Map<String, Object> map = mList.get(position);

		// Both values are cast to String, so the maps must store strings or null under these keys.
		String attributePicUrl = (String) map.get("attributePicUrl");
		String attributeContent = (String) map.get("attributeContent");

		holder.storeIntro.setText(attributeContent);
		// The options are rebuilt on each bind: cached in memory and on disc, decoded as RGB_565,
		// with a corner radius of 1 pixel.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(1)) // 设置用户加载图片task
															// (这里是圆角图片显示)
				.build();
		// Called on every bind, so a recycled row's image view is pointed at this entry's URL.
		ImageLoader.getInstance().displayImage(attributePicUrl,
				holder.storeIntroImg, options);

		return convertView;
	}

	/**
	 * Inserts the items before the current first row, keeping their order, then redraws.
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
	 * Separate from the holder class of the same name in StoreEvaluationListAdapter; holds only
	 * the two views this row uses.
	 */
	public class StoreEvaItemViewHolder {
		public TextView storeIntro;
		public ImageView storeIntroImg;
	}

}
