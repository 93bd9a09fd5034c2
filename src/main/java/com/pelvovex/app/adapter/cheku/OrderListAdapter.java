/*
 * Renders each order map as a row, choosing a status picture and at most one action button from
 * the order's status string. The row's buttons either call the server or open another screen. Rows
 * are recycled: a new view gets a holder stored in its tag, and a reused view has its action
 * buttons hidden again before binding. The confirm button puts a JSON param on the submit URL and
 * runs an HttpPutThread on the thread pool with hand1. hand1 shows a toast or dialog and, on
 * success, lets the user trigger the AdapterCallBack's refresh. Pay, comment and a tap on the row
 * start other activities with the order's fields as extras.
 */
package com.pelvovex.app.adapter.cheku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpPutThread;
import com.pelvovex.app.ui.cheku.fragment.AdapterCallBack;
import com.pelvovex.app.ui.cheku.store.OrderDetailActivity;
import com.pelvovex.app.ui.cheku.store.PayMethodsActivity;
import com.pelvovex.app.ui.cheku.store.StoreDetailsCommentActivity;
import com.pelvovex.app.widget.AlertDialog;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单列表（其中包括待评价和待付款的订单）
 * 
 */
public class OrderListAdapter extends BaseAdapter {
	/**
	 * Backing rows; each map holds string values under keys such as shopName and orderStatus. A
	 * list passed to a constructor is kept by reference, so the add and clear methods below also
	 * change the caller's list.
	 */
	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Set only through setCallBack; hand1 calls its refresh when the user presses the success
	 * dialog's button, so it must be set before a confirm request can succeed.
	 */
	private AdapterCallBack mAdapterCallBack;
	NearStoreItemViewHolder holder;
	/**
	 * The AppContext argument is not kept by this constructor; a null list leaves the empty
	 * default list in place.
	 */
	public OrderListAdapter(Context context, AppContext storeApplication,
			List<Map<String, Object>> list) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list != null)
			this.mList = list;

	}

	public OrderListAdapter(Context context, List<Map<String, Object>> list) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list != null)
			this.mList = list;
	}

	/**
	 * Starts with an empty list, so rows appear only after addFromHeader or addFromFooter.
	 */
	public OrderListAdapter(Context context) {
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
		// The id is the row position, so every id shifts when addFromHeader inserts items in
		// front.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NearStoreItemViewHolder holder;
		// Only a newly inflated row looks up its child views; recycled rows take them from the
		// holder in the tag instead of calling findViewById again.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.order_list_item, null);

			holder = new NearStoreItemViewHolder();
			this.holder = holder;
			convertView.setTag(holder);

			holder.shopName = (TextView) convertView
					.findViewById(R.id.ShopItemTextView);

			holder.orderStateImg = (ImageView) convertView
					.findViewById(R.id.order_state);// 订单状态图

			holder.serviceType = (TextView) convertView
					.findViewById(R.id.service_type);
			holder.serviceTypeValue = (TextView) convertView
					.findViewById(R.id.service_type_value);

			holder.shopItemAddress = (TextView) convertView
					.findViewById(R.id.ShopItemAddress);
			holder.orderCode = (TextView) convertView
					.findViewById(R.id.order_code);

			holder.serviceCode = (TextView) convertView
					.findViewById(R.id.service_code);
			holder.orderCreateTime = (TextView) convertView
					.findViewById(R.id.order_create_time_tv);
			holder.confirmService = (TextView) convertView
					.findViewById(R.id.confirm_service);// 确认服务按钮

			holder.comment = (TextView) convertView
					.findViewById(R.id.service_comment);// 评论按钮

			holder.servicePay = (TextView) convertView
					.findViewById(R.id.service_pay);// 支付按钮

			holder.orderList = (LinearLayout) convertView
					.findViewById(R.id.order_list_layout);// 点击订单列表跳转到订单详情

		} else {
			holder = (NearStoreItemViewHolder) convertView.getTag();
			// A recycled row may still show the button of the order it held before, so all three
			// action buttons are hidden first; the status check below turns on at most one again.
			resetViewHolder(holder);
		}

		Map<String, Object> map = mList.get(position);

		// Every value is cast to String, so each map must hold strings or null under these keys;
		// the final locals are captured by the click listeners below.
		final String shopName = (String) map.get("shopName");
		final String serviceType = (String) map.get("serviceType");
		final String storeId = (String) map.get("storeId");
		final String orderId = (String) map.get("orderId");
		final String prodId = (String) map.get("prodId");
		final String prodSkuId = (String) map.get("prodSkuId");
		final String orderFlowId = (String) map.get("orderFlowId");
		final String shopItemAddress = (String) map.get("shopItemAddress");
		final String serviceTypeValue = (String) map.get("serviceTypeValue");
		final String orderCode = (String) map.get("orderCode");
		final String serviceCode = (String) map.get("serviceCode");
		final String orderCreateTime = (String) map.get("orderCreateTime");
		final String orderStatus = (String) map.get("orderStatus");

		// 根据订单状态设置状态图，并显示对应的操作按钮
		holder.orderStateImg.setImageResource(R.drawable.orderbook);
		// orderStatus must not be null because equals is called on it. Only 10002, 10006 and 10007
		// show a button (confirm, pay and comment); the other listed codes change just the
		// picture, and an unlisted code keeps the default picture set just above.
		if (orderStatus.equals("10002")) {
			holder.confirmService.setVisibility(View.VISIBLE);
			holder.orderStateImg.setImageResource(R.drawable.queren);
		} else if (orderStatus.equals("10006")) {
			holder.servicePay.setVisibility(View.VISIBLE);
			holder.orderStateImg.setImageResource(R.drawable.zhifu);
		} else if (orderStatus.equals("10007")) {
			holder.comment.setVisibility(View.VISIBLE);
			holder.orderStateImg.setImageResource(R.drawable.pinglun);
		}else if(orderStatus.equals("10001")){
			holder.orderStateImg.setImageResource(R.drawable.jieche);
		}else if(orderStatus.equals("10003")){
			holder.orderStateImg.setImageResource(R.drawable.orderservice);
		}else if(orderStatus.equals("10004")){
			holder.orderStateImg.setImageResource(R.drawable.fuwuzhong);
		}else if(orderStatus.equals("10005")){
			holder.orderStateImg.setImageResource(R.drawable.zhijian);
		}else if(orderStatus.equals("10008")){
			holder.orderStateImg.setImageResource(R.drawable.orderfinish);
		}

		holder.shopName.setText(shopName);
		holder.serviceType.setText(serviceType);
		holder.shopItemAddress.setText(shopItemAddress);
		holder.serviceTypeValue.setText(serviceTypeValue);
		holder.orderCode.setText(orderCode);
		holder.serviceCode.setText(serviceCode);
		holder.orderCreateTime.setText(orderCreateTime);

		/**
		 * 提交工单
		 */
		holder.confirmService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request sends one param whose value is the JSON text holding orderFlowId,
				// UTF-8 URL-encoded and appended directly after SUBMIT_WORK_ORDER_URL; for an id
				// of 7 the appended text is param=%7B%22orderFlowId%22%3A%227%22%7D.
				JSONObject json = null;
				try {
					json = new JSONObject();
					json.put("orderFlowId", orderFlowId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("param", json.toString()));
				String paramString = URLEncodedUtils.format(params, "utf-8");
				String submitWorkOrderUrl = Model.SUBMIT_WORK_ORDER_URL
						+ paramString;
				// The request runs on a pool thread, and its outcome reaches the UI only through
				// hand1.
				ThreadPoolUtils.execute(new HttpPutThread(hand1,
						submitWorkOrderUrl));

			}
		});

		holder.servicePay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// v.getContext() must be an Activity, since it is cast to start PayMethodsActivity
				// for request code 1000.
				Intent intent = new Intent(v.getContext(),
						PayMethodsActivity.class);
				// The pay screen gets the same order fields as the comment screen plus
				// orderFlowId, so both screens can identify the same order.
				intent.putExtra("storeName", shopName);// 服务门店
				intent.putExtra("storeAddr", shopItemAddress);
				intent.putExtra("prodName", serviceType);// 服务项目
				intent.putExtra("createDate", orderCreateTime);
				intent.putExtra("orderPrice", serviceTypeValue);// 订单金额
				intent.putExtra("storeId", storeId);// 服务门店ID
				intent.putExtra("orderId", orderId);// 订单ID
				intent.putExtra("prodId", prodId);// 商品ID
				intent.putExtra("prodSkuId", prodSkuId);// 订单SKU
				intent.putExtra("orderFlowId", orderFlowId);// 订单进展id
				((Activity) v.getContext()).startActivityForResult(intent, 1000);
			}
		});

		holder.comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like the pay button, this starts the screen with request code 1000, so the
				// hosting activity's onActivityResult sees both screens' results under the same
				// code.
				Intent intent = new Intent(v.getContext(),
						StoreDetailsCommentActivity.class);
				intent.putExtra("storeName", shopName);
				intent.putExtra("storeAddr", shopItemAddress);
				intent.putExtra("prodName", serviceType);
				intent.putExtra("createDate", orderCreateTime);
				intent.putExtra("orderPrice", serviceTypeValue);
				intent.putExtra("storeId", storeId);
				intent.putExtra("orderId", orderId);
				intent.putExtra("prodId", prodId);
				intent.putExtra("prodSkuId", prodSkuId);
				((Activity) v.getContext()).startActivityForResult(intent, 1000);
			}
		});

		holder.orderList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap anywhere on the row passes only the orderId to the detail screen, and
				// startActivity is used, so no result comes back here.
				Bundle bundle = new Bundle();
				bundle.putString("orderId", orderId);
				Intent intent = new Intent(v.getContext(),
						OrderDetailActivity.class);
				intent.putExtras(bundle);
				((Activity) v.getContext()).startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Hides the three action buttons; getView calls it only for recycled rows, because freshly
	 * inflated rows take their visibility from the layout.
	 */
	protected void resetViewHolder(NearStoreItemViewHolder viewHolder) {
		viewHolder.confirmService.setVisibility(View.GONE);
		viewHolder.comment.setVisibility(View.GONE);
		viewHolder.servicePay.setVisibility(View.GONE);
	}

	/**
	 * Inserts the items ahead of the current first row, keeping their order, then redraws; the
	 * lock is shared only by these list-changing methods.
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
		// Appends after the last row, e.g. for the next page of orders, then redraws.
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
		// Same effect as clear: empties the shared list and redraws.
		mList.clear();
		notifyDataSetChanged();
	}

	// 设置回调函数
	public void setCallBack(AdapterCallBack adapterCallBack) {
		mAdapterCallBack = adapterCallBack;
	}

	/**
	 * Holds one row's child views; one instance lives in the tag of each inflated row.
	 */
	public class NearStoreItemViewHolder {
		public TextView shopName;
		public ImageView orderStateImg;
		public TextView serviceType;
		public TextView serviceTypeValue;
		public TextView shopItemAddress;
		public TextView orderCode;
		public TextView serviceCode;
		public TextView orderCreateTime;
		public TextView confirmService;
		public TextView comment;
		public TextView servicePay;
		public LinearLayout orderList;

	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the adapter. what 404 and 100 show a short toast. what 200 parses msg.obj as JSON.
	 * If is_successful equals "1", it shows a success dialog that touching outside cannot close,
	 * and its button calls refresh. Any other value shows the failure dialog. A null obj shows
	 * nothing, and bad JSON only prints the stack trace.
	 */
	Handler hand1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 404) {
				Toast.makeText(mContext, R.string.no_found, Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == 100) {
				Toast.makeText(mContext, R.string.exception_timeout,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String jString = (String) msg.obj;
				if (jString != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(jString);
						String isSuccessful = jsonObject.optString("is_successful");
						if (isSuccessful.equals("1")) {
							new AlertDialog(mContext)
									.builder()
									.setMsg("订单操作成功！")
									.setCanceledOnTouchOutside(false)
									.setNegativeButton("确定",
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {// 刷新订单列表
													mAdapterCallBack.refresh();
												}
											}).show();
						} else {
							new AlertDialog(mContext)
									.builder()
									.setMsg("订单操作失败，请检查后重试！")
									.setNegativeButton("确定",
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
												}
											}).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}
	};

}
