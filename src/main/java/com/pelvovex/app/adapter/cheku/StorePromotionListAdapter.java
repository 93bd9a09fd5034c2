/*
 * Binds a flat list of promotion maps to rows showing the store, promotion title, sale price,
 * struck-through market price, distance, remaining count, time left and a picture. Rows are
 * recycled through a view holder kept as the row tag, and tapping a row opens
 * PromotionWebViewActivity with the promotion's fields in a bundle. The list starts empty or is
 * the caller's list itself, and the synchronized add and clear methods change it and then call
 * notifyDataSetChanged.
 */
package com.pelvovex.app.adapter.cheku;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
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
import com.pelvovex.app.ui.cheku.store.PromotionWebViewActivity;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StorePromotionListAdapter extends BaseAdapter {

  /**
   * Starts as an empty list, so getCount is 0 when no list, or a null list, is given.
   */
  private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
  private Context mContext;
  private LayoutInflater mInflater;
  
  /**
   * Points at the holder of the most recently inflated row; binding itself goes through the local
   * holder in getView.
   */
  NearStoreItemViewHolder holder;

  public StorePromotionListAdapter(Context context) {
    mContext = context;
    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public StorePromotionListAdapter(Context context, AppContext appContext, List<Map<String, Object>> list) {
    mContext = context;
    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (list != null) {
      mList = list;
    }
  }

  /**
   * The caller's list is kept as the same object, so the add and clear methods also change the
   * caller's list.
   */
  public StorePromotionListAdapter(Context context, List<Map<String, Object>> list) {
    mContext = context;
    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (list != null) {
      mList = list;
    }
  }

  public int getCount() {
    return mList.size();
  }

  public Object getItem(int position) {
    return mList.get(position);
  }

  public long getItemId(int position) {
    // The position doubles as the item id.
    return position;
  }

  public View getView(final int position, View convertView, ViewGroup parent) {
    NearStoreItemViewHolder holder;

    // Only a new row is inflated and has its views looked up; a recycled row brings its holder
    // back through the tag.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.store_promotion_list_item, null);
      holder = new NearStoreItemViewHolder();
      this.holder = holder;
      
      convertView.setTag(holder);

      holder.storeName = (TextView) convertView.findViewById(R.id.store_name);
      holder.salesName = (TextView) convertView.findViewById(R.id.sales_service_name);
      holder.marketPrice = (TextView) convertView.findViewById(R.id.market_price);
      holder.salePrice = (TextView) convertView.findViewById(R.id.sale_price);
      holder.storeDistance = (TextView) convertView.findViewById(R.id.store_distance);
      holder.storeImage =(ImageView) convertView.findViewById(R.id.StoreItemImage);
      holder.remainingNum = (TextView) convertView.findViewById(R.id.remaining_num);
      holder.salesEndTime = (TextView) convertView.findViewById(R.id.sales_end_time);
      holder.nearStoreLayout = (LinearLayout) convertView.findViewById(R.id.near_store_layout);
      
    } else {
      holder = (NearStoreItemViewHolder) convertView.getTag();
    }

    // Every field is set again on each bind because a recycled holder may still show another
    // position's data.
    final Map<String, Object> map = mList.get(position);
    String storeName = (String) map.get("storeName");
    final String storeId = (String) map.get("storeId");
    String distanceStr = (String) map.get("distanceStr");
    String costPrice = (String) map.get("costPrice");
    // The market price gets a leading yen sign, so "120" becomes "¥120", and the click bundle
    // carries this prefixed form.
    final String marketPrice = "¥" + (String) map.get("marketPrice");
    String promotionPicUrl = (String) map.get("promotionPicUrl");
    String promotionNum = (String) map.get("promotionNum");
    String promotionEndDate = (String) map.get("promotionEndDate");
    String promotionEndTime = (String) map.get("promotionEndTime");
    String remainingTime = (String) map.get("remainingTime");
    
    // The title joins costPrice, the 元 suffix and the promotion name, so "9.9" and "Wash" give
    // "9.9元Wash".
    final String promotionName = (String)map.get("costPrice") + "元" + (String) map.get("promotionName");
    final String promotionHref = (String)map.get("promotionHref");
    
    holder.storeName.setText(storeName);
    holder.salesName.setText(promotionName);
    holder.salePrice.setText(costPrice);
    holder.storeDistance.setText(distanceStr);
    
    holder.marketPrice.setText(marketPrice);
    // The strike-through marks the pre-promotion price; anti-alias is set again because setFlags
    // overwrites all flags.
    holder.marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    holder.remainingNum.setText(promotionNum);
    
    // The remainingTime string is shown followed by a space and the 后结束 suffix.
    holder.salesEndTime.setText(remainingTime + " 后结束");
    
    // 显示图片的配置
 		DisplayImageOptions options = new DisplayImageOptions.Builder()
 				.cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
 				.displayer(new RoundedBitmapDisplayer(1)).build();
 		// 图片加载类
 		ImageLoader.getInstance().displayImage(promotionPicUrl, holder.storeImage, options);
    
    // A new listener is set on every bind, so it captures this position's map and values and
    // replaces the one a recycled row carried.
    holder.nearStoreLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
        bundle.putString("promotionHref", promotionHref);
        bundle.putString("promotionName", promotionName);
        // promotionId and promotionDesc are read from the map at click time rather than at bind
        // time.
        bundle.putString("promotionId", (String)map.get("promotionId"));
        bundle.putString("promotionPrice", costPrice);
        bundle.putString("marketPrice", marketPrice);
        bundle.putString("storeId", storeId);
        bundle.putString("remainingNumber", promotionNum);
        bundle.putString("remainingTime", remainingTime);
        bundle.putString("promotionDesc", (String)map.get("promotionDesc"));
        Intent intent = new Intent(mContext, PromotionWebViewActivity.class);
        intent.putExtras(bundle);
        mContext.startActivity(intent); 
			}
		});
    return convertView;
  }

  /**
   * Inserts at index 0, which puts the new items, in their own order, ahead of the existing ones,
   * then refreshes the list.
   */
  public synchronized void addFromHeader(List<Map<String, Object>> list) {
    mList.addAll(0, list);
    notifyDataSetChanged();
  }

  public synchronized void addFromFooter(List<Map<String, Object>> list) {
    mList.addAll(list);
    notifyDataSetChanged();
  }

  public synchronized void clear() {
    mList.clear();
    notifyDataSetChanged();
  }
  
  /**
   * Has the same effect as clear: it empties the list and refreshes.
   */
  public synchronized void removeAllItems(){
  	mList.clear();
  	notifyDataSetChanged();
  }
  
  /**
   * Caches a row's views so that recycled rows skip findViewById.
   */
  public class NearStoreItemViewHolder {
  	public TextView storeName;
  	public TextView marketPrice;
  	public TextView remainingNum;
  	public TextView salePrice;
  	public TextView storeDistance;
  	public ImageView storeImage;
  	public LinearLayout nearStoreLayout;
  	public TextView salesName;
  	public TextView salesEndTime;
  }
}
