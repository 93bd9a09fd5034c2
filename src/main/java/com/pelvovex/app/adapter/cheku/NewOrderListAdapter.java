/*
 * Binds a list of OrderListItem records to rows inflated from order_list_item, and for each row
 * picks a state icon and an action button from the item's order state. Row buttons either open a
 * screen (payment, comment or order detail) with the item's fields as extras, or send a PUT. A
 * cancel goes out as a Volley request queued on AppContext. A work-order submit runs as an
 * HttpPutThread on the thread pool and reports back through hand1. After a successful cancel or
 * submit, mAdapterCallBack.refresh() is called, so setCallBack must run before those buttons are
 * used.
 */
package com.pelvovex.app.adapter.cheku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.bean.OrderListItem;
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

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOrderListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Set only through setCallBack; no constructor assigns it, yet cancel success and the submit
	 * dialog both call refresh on it.
	 */
	private AdapterCallBack mAdapterCallBack;
	/**
	 * Assigned each time getView inflates a new row; getView itself works only through its local
	 * holder.
	 */
	NearStoreItemViewHolder holder;
	/**
	 * Starts empty, so getCount is 0 until data arrives. The list-taking constructors assign the
	 * caller's list itself when it is not null, so add and clear calls then change that same list
	 * object.
	 */
	private List<OrderListItem> mList = new ArrayList<OrderListItem>();

	/**
	 * Leaves mList empty; rows come only through addFromHeader or addFromFooter.
	 */
	public NewOrderListAdapter(Context context) {
		mContext = context;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The appContext argument is neither stored nor used; this behaves like the two-argument list
	 * constructor.
	 */
	public NewOrderListAdapter(Context context, AppContext appContext,
			final List<OrderListItem> pList) {
		mContext = context;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (pList != null) {
			mList = pList;
		}
	}

	public NewOrderListAdapter(Context context,
			final List<OrderListItem> pList) {
		mContext = context;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (pList != null) {
			mList = pList;
		}
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	/**
	 * The id is the row position, so an item's id changes when rows are inserted ahead of it.
	 */
	public long getItemId(int p_Position) {
		return p_Position;
	}

	/**
	 * On a fresh inflate every child view is looked up once and cached in the row's tag. A
	 * recycled row reuses that holder, and resetViewHolder hides the four action buttons so that
	 * only the button this item's state selects becomes visible.
	 */
	public View getView(int p_Position, View p_ConvertView, ViewGroup p_Parent) {
		NearStoreItemViewHolder holder;
		if (p_ConvertView == null) {
			p_ConvertView = mInflater.inflate(R.layout.order_list_item, null);
			holder = new NearStoreItemViewHolder();
			this.holder = holder;
			p_ConvertView.setTag(holder);

			holder.shopName = (TextView) p_ConvertView
					.findViewById(R.id.ShopItemTextView);
			holder.orderStateImg = (ImageView) p_ConvertView
					.findViewById(R.id.order_state);
			holder.serviceType = (TextView) p_ConvertView
					.findViewById(R.id.service_type);
			holder.serviceTypeValue = (TextView) p_ConvertView
					.findViewById(R.id.service_type_value);
			holder.shopItemAddress = (TextView) p_ConvertView
					.findViewById(R.id.ShopItemAddress);
			holder.orderCode = (TextView) p_ConvertView
					.findViewById(R.id.order_code);
			holder.serviceCode = (TextView) p_ConvertView
					.findViewById(R.id.service_code);
			holder.orderCreateTime = (TextView) p_ConvertView
					.findViewById(R.id.order_create_time_tv);
			holder.confirmService = (TextView) p_ConvertView
					.findViewById(R.id.confirm_service);
			holder.orderCancle = (TextView) p_ConvertView
					.findViewById(R.id.order_cancle);
			holder.comment = (TextView) p_ConvertView
					.findViewById(R.id.service_comment);
			holder.servicePay = (TextView) p_ConvertView
					.findViewById(R.id.service_pay);
			holder.orderList = (LinearLayout) p_ConvertView
					.findViewById(R.id.order_list_layout);
		} else {
			holder = (NearStoreItemViewHolder) p_ConvertView.getTag();
			resetViewHolder(holder);
		}

		// Each field is copied into a final local because the anonymous click listeners below
		// capture them.
		OrderListItem item = mList.get(p_Position);
		final String storeName = item.getStoreName();
		final String prodName = item.getProName();
		final String storeId = String.valueOf(item.getStoreId());
		final String orderId = item.getOrderId();
		final String prodId = item.getProdId();
		final String prodSkuId = item.getProdSkuId();
		final String orderFlowId = item.getWorkOrderId();
		final String storeAddr = item.getStoreAddr();
		final String orderPrice = item.getOrderPrice();
		final String orderCode = item.getOrderCode();
		final String serviceCode = item.getSvrCode();
		final String orderCreateTime = item.getCreatedDate();
		final String orderStatus = item.getOrderState();
		final String optionState = item.getOptionState();
		final String orderType = item.getOrderType();
		final String bookDate = item.getBookDate();

		// The state code picks the button: 10002 shows cancel, 10006 shows pay and 10007 shows
		// comment. For 10008, comment shows only when optionState is "N"; otherwise only the
		// orderfinish icon is set. The other listed codes set only an icon, and an unlisted code
		// leaves the icon the row already had.
		if (orderStatus.equals("10002")) {
			holder.orderCancle.setVisibility(View.VISIBLE);
			holder.orderStateImg.setImageResource(R.drawable.queren);
		} else if (orderStatus.equals("10006")) {
			holder.servicePay.setVisibility(View.VISIBLE);
			holder.orderStateImg.setImageResource(R.drawable.zhifu);
		} else if (orderStatus.equals("10007")) {
			holder.comment.setVisibility(View.VISIBLE);
			holder.orderStateImg.setImageResource(R.drawable.pinglun);
		} else if (orderStatus.equals("10001")) {
			holder.orderStateImg.setImageResource(R.drawable.jieche);
		} else if (orderStatus.equals("10003")) {
			holder.orderStateImg.setImageResource(R.drawable.orderservice);
		} else if (orderStatus.equals("10004")) {
			holder.orderStateImg.setImageResource(R.drawable.fuwuzhong);
		} else if (orderStatus.equals("10005")) {
			holder.orderStateImg.setImageResource(R.drawable.zhijian);
		} else if (orderStatus.equals("10008") && !optionState.equals("N")) {
			holder.orderStateImg.setImageResource(R.drawable.orderfinish);
		} else if (orderStatus.equals("10008") && optionState.equals("N")) {
			holder.comment.setVisibility(View.VISIBLE);
			holder.orderStateImg.setImageResource(R.drawable.pinglun);
		} else if (orderStatus.equals("10009")) {
			holder.orderStateImg.setImageResource(R.drawable.quxiao);
		}

		holder.shopName.setText(storeName);
		holder.serviceType.setText(prodName);
		holder.shopItemAddress.setText(storeAddr);
		holder.serviceTypeValue.setText(orderPrice);
		holder.orderCode.setText(orderCode);
		holder.serviceCode.setText(serviceCode);
		// Orders of type "SOO" show bookDate under the booking label; every other type shows the
		// creation date.
		if (orderType.equals("SOO")) {
			holder.orderCreateTime.setText("预约时间  " + bookDate);
		} else {
			holder.orderCreateTime.setText("下单时间  " + orderCreateTime);
		}

		// Builds {"orderFlowId": ...}, URL-encodes it as the single "param" query value after
		// SUBMIT_WORK_ORDER_URL, and runs the PUT on the thread pool; its result reaches hand1.
		holder.confirmService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
				String url = Model.SUBMIT_WORK_ORDER_URL + paramString;
				ThreadPoolUtils.execute(new HttpPutThread(hand1, url));
			}
		});

		holder.orderCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject json = null;
				try {
					json = new JSONObject();
					json.put("orderId", orderId);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 将json数据变成拼接的String串
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("param", json.toString()));
				// Form encoding escapes the JSON text, so {"orderId":"A1"} becomes
				// param=%7B%22orderId%22%3A%22A1%22%7D.
				String paramString = URLEncodedUtils.format(params, "utf-8");
				String url = Model.CANCEL_ORDER_URL + paramString;

				// Shown before the request is queued, and dismissed in both the success and the
				// error listener.
				final ProgressDialog progressDialog = ProgressDialog.show(
						mContext, null, "正在取消订单...");

				// PUT with no body. On reply, is_successful equal to "1" toasts success and asks
				// the callback to refresh the list; any other value toasts failure.
				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
						Request.Method.PUT, url, (JSONObject) null, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								try {
									if (response.getString("is_successful")
											.equals("1")) {
										Toast.makeText(mContext, "订单取消成功！",
												Toast.LENGTH_SHORT).show();
										mAdapterCallBack.refresh();
									} else {
										Toast.makeText(mContext, "订单取消失败！",
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Log.e("orderCanle", response.toString());
								if (progressDialog.isShowing()
										&& progressDialog != null) {
									progressDialog.dismiss();
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								if (progressDialog.isShowing()
										&& progressDialog != null) {
									progressDialog.dismiss();
								}
								Log.e("orderCanle", error.toString());
							}
						});
				// Queued under the tag "orderCanle".
				AppContext.getInstance().addRequest(jsonObjectRequest,
						"orderCanle");
			}
		});

		// Opens PayMethodsActivity for a result with request code 1000, so the hosting Activity's
		// onActivityResult receives the outcome. The cast requires the row's context to be an
		// Activity.
		holder.servicePay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),
						PayMethodsActivity.class);
				intent.putExtra("storeName", storeName);
				intent.putExtra("storeAddr", storeAddr);
				intent.putExtra("createDate", orderCreateTime);
				intent.putExtra("prodName", prodName);
				intent.putExtra("orderPrice", orderPrice);
				intent.putExtra("storeId", storeId);
				intent.putExtra("orderId", orderId);
				intent.putExtra("prodId", prodId);
				intent.putExtra("prodSkuId", prodSkuId);
				intent.putExtra("orderFlowId", orderFlowId);
				((Activity) v.getContext()).startActivityForResult(intent, 1000);
			}
		});
		// Sends the same extras as the pay button except orderFlowId, and uses the same request
		// code 1000.
		holder.comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),
						StoreDetailsCommentActivity.class);
				intent.putExtra("storeName", storeName);
				intent.putExtra("storeAddr", storeAddr);
				intent.putExtra("prodName", prodName);
				intent.putExtra("createDate", orderCreateTime);
				intent.putExtra("orderPrice", orderPrice);
				intent.putExtra("storeId", storeId);
				intent.putExtra("orderId", orderId);
				intent.putExtra("prodId", prodId);
				intent.putExtra("prodSkuId", prodSkuId);
				((Activity) v.getContext()).startActivityForResult(intent, 1000);
			}
		});

		// Tapping the row body opens OrderDetailActivity with only the three ids and expects no
		// result.
		holder.orderList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("orderId", orderId);
				bundle.putString("prodId", prodId);
				bundle.putString("prodSkuId", prodSkuId);

				Intent intent = new Intent(v.getContext(),
						OrderDetailActivity.class);
				intent.putExtras(bundle);
				((Activity) v.getContext()).startActivity(intent);
			}
		});

		return p_ConvertView;
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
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
		public TextView orderCancle;
		public TextView servicePay;
		public TextView comment;
		public LinearLayout orderList;
	}

	/**
	 * Runs only for recycled rows. Texts are rewritten in getView, but button visibility would
	 * otherwise carry over from the row's previous item.
	 */
	protected void resetViewHolder(NearStoreItemViewHolder p_ViewHolder) {
		p_ViewHolder.confirmService.setVisibility(View.GONE);
		p_ViewHolder.comment.setVisibility(View.GONE);
		p_ViewHolder.servicePay.setVisibility(View.GONE);
		p_ViewHolder.orderCancle.setVisibility(View.GONE);
	}

	/**
	 * Inserts at index 0 and keeps pList's order ahead of the existing rows, e.g. [C] plus [A,B]
	 * gives [A,B,C].
	 */
	public synchronized void addFromHeader(final List<OrderListItem> pList) {
		this.mList.addAll(0, pList);
		notifyDataSetChanged();
	}

	public synchronized void addFromFooter(final List<OrderListItem> pList) {
		this.mList.addAll(pList);
		notifyDataSetChanged();
	}

	/**
	 * Same effect as removeAllItems.
	 */
	public synchronized void clear() {
		this.mList.clear();
		notifyDataSetChanged();
	}

	public synchronized void removeAllItems() {
		this.mList.clear();
		notifyDataSetChanged();
	}

	public void setCallBack(AdapterCallBack pCallBack) {
		mAdapterCallBack = pCallBack;
	}

	// Handles the result of the work-order submit request
	Handler hand1 = new Handler() {
		// hand1 is handed to HttpPutThread. A message with what 404 toasts no_found and 100 toasts
		// exception_timeout. A message with 200 carries the response body as a String in obj.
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
				String result = (String) msg.obj;

				try {
					// A null body shows nothing. A missing is_successful makes optString return
					// "", which leads to the failure dialog.
					if (result != null) {
						JSONObject json = new JSONObject(result);
						if (json.optString("is_successful").equals("1")) {
							// Touching outside cannot dismiss this dialog, so the list refreshes
							// only when its button is pressed.
							new AlertDialog(mContext)
									.builder()
									.setMsg("订单操作成功！")
									.setCanceledOnTouchOutside(false)
									.setNegativeButton("确定",
											new View.OnClickListener() {

												@Override
												public void onClick(View v) {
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
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

}
