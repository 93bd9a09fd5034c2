/*
 * Shows the signed-in account's orders whose state code is 10002 in a pull-to-refresh list, five
 * per page. initData builds the query and hands it to an HttpGetThread run through
 * ThreadPoolUtils. The reply comes back to hand, which turns each order into a map of display
 * fields in a fresh mlist and has initListView append them to the adapter with addFromFooter. A
 * pull-down or an adapter callback reloads page 1 with a new adapter, and a pull-up requests the
 * next page, both after a 5-second delay posted on mHandler. currentPage is moved before each
 * request and stepped back when the reply is a 404 or a timeout.
 */
package com.pelvovex.app.ui.cheku.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.OrderListAdapter;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpGetThread;
import com.pelvovex.app.ui.base.fragment.BaseFragment;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFwListFragment extends BaseFragment implements XListView.IXListViewListener {

	private static final String TAG = OrderFwListFragment.class.getSimpleName();

	/**
	 * Sent as orderState, so only orders in this state are requested.
	 */
	private static final String ORDER_WAIT_SERVICE_CODE = "10002";

	private ArrayList<String> items = new ArrayList<String>();

	private OrderListAdapter mAdapter;
	/**
	 * currentSize from the last successful reply; initListView compares it with pageSize to decide
	 * whether more pages may exist.
	 */
	private int currentPageSize = 0;
	/**
	 * Page last requested, starting at 1; onLoadMore raises it before sending, and hand lowers it
	 * again on a 404 or timeout, never below 1.
	 */
	private int currentPage = 1;
	private int pageSize = 5;

	private Handler mHandler;

	private Activity mActivity;
	private Dialog mPgDialog;
	private Resources res;

	private XListView mListView;

	private View rootView;

	/**
	 * Rows of the latest reply: null until the first reply, then a new list for each reply, so the
	 * list an adapter is constructed with is not the one hand later fills.
	 */
	List<Map<String, Object>> mlist;

	/** 订单操作成功后重新加载 */
	private AdapterCallBack mCallBack = new AdapterCallBack() {
		@Override
		public void refresh() {
			// Goes through onRefresh, so a reload asked for by the adapter also waits out the
			// 5-second delay.
			onRefresh();
		}
	};

	public static OrderFwListFragment newInstance(int tabId) {
		OrderFwListFragment fragment = new OrderFwListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("tabId", tabId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "call onCreate() method");
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		res = getResources();
		mPgDialog = createPgDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreation; only the first call builds the list
		// and sends the page-1 request.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.order_list_fragment,
					container, false);

			mListView = (XListView) rootView.findViewById(R.id.xListView);
			mAdapter = new OrderListAdapter(getActivity(), mAppContext, mlist);
			mAdapter.setCallBack(mCallBack);
			mListView.setAdapter(mAdapter);
			mListView.setXListViewListener(this);

			initData(1);

			// Used only by onRefresh and onLoadMore to post their delayed reloads.
			mHandler = new Handler();

		}

		// A reused view may still be attached to the previous container, and an Android view can
		// have only one parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;

	}

	private void initData(int pageindex) {

		SharedPreferences preferences = getActivity().getSharedPreferences(
				"secrecy", Context.MODE_PRIVATE);
		// With no stored accountId this is null, and JSONObject.put with a null value removes the
		// key, so customerId is then left out of the query.
		String accountId = preferences.getString("accountId", null);
		JSONObject json = null;

		try {
			json = new JSONObject();
			json.put("storeId", "");
			json.put("orderState", ORDER_WAIT_SERVICE_CODE);
			json.put("customerId", accountId);
			json.put("currentPage", pageindex);
			json.put("pageSize", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The whole JSON text becomes the single "param" value, form-encoded in UTF-8 and appended
		// straight onto Model.GET_ORDER_LIST_URL with no separator added here.
		params.add(new BasicNameValuePair("param", json.toString()));

		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_ORDER_LIST_URL + paramString;
		// The thread reports to hand, where the codes handled are 200 for a body, 404 and 100.
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}

	/**
	 * Built with the no-argument Handler constructor, so it delivers on the Looper of the thread
	 * that creates the fragment.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject json;
			JSONObject itemObj;
			// A reply can arrive after the fragment is detached; it is dropped then, since the
			// toasts need the activity.
			if (getActivity() == null) return;
			if (msg.what == 404) {
				// Undoes onLoadMore's increment, so a failed request for page 3 leaves currentPage
				// at 2 and the next pull-up asks for page 3 again.
				if (currentPage > 1) currentPage--;
				Toast.makeText(getActivity(), R.string.no_found,
						Toast.LENGTH_SHORT).show();
				mPgDialog.dismiss();
			} else if (msg.what == 100) {
				if (currentPage > 1) currentPage--;
				Toast.makeText(getActivity(), R.string.exception_timeout, Toast.LENGTH_SHORT)
						.show();
				mPgDialog.dismiss();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;

				if (result != null) {
					// A fresh list for each reply, holding only this page's rows.
					mlist = new ArrayList<Map<String, Object>>();
					try {
						// 服务器返回的是一个Json对象
						json = new JSONObject(result);
						Log.e(TAG, "返回json数据=" + json);
						// optInt gives 0 when currentSize is missing, which leads to the load_full
						// toast and adds nothing.
						currentPageSize = json.optInt("currentSize");
						if (currentPageSize > 0) {
							JSONArray orderArr = json.getJSONArray("objList");
							Log.e(TAG, "返回订单List信息=" + orderArr);

							int len = orderArr.length();
							if (orderArr != null && len != 0) {
								for (int i = 0; i < len; i++) {
									itemObj = orderArr.getJSONObject(i);

									Map<String, Object> map_ = new HashMap<String, Object>();

									map_.put("shopName",
											itemObj.optString("storeName"));
									map_.put("storeId",
											itemObj.optString("storeId"));
									map_.put("orderId",
											itemObj.optString("orderId"));
									map_.put("orderStatus",
											itemObj.optString("orderState"));
									map_.put("shopItemAddress",
											itemObj.optString("storeAddr"));
									map_.put("orderCode",
											itemObj.optString("orderCode"));
									map_.put("serviceCode",
											itemObj.optString("svrCode"));
									map_.put("orderCreateTime",
											itemObj.optString("createdDate"));

									// optString gives an empty string for missing fields.
									// getJSONObject, however, throws when pxQrySvrOrderItem,
									// pxQryPmProd or pxQryPmProdSku is missing, and the catch then
									// ends the whole page before initListView, so none of its rows
									// are shown.
									JSONObject orderItemJson = itemObj
											.getJSONObject("pxQrySvrOrderItem");
									if (orderItemJson != null) {
										JSONObject prodJson = orderItemJson
												.getJSONObject("pxQryPmProd");
										JSONObject prodSkuJson = orderItemJson
												.getJSONObject("pxQryPmProdSku");

										map_.put("serviceType",
												prodJson.optString("prodName"));
										map_.put("prodId",
												prodJson.optString("prodId"));

										map_.put("prodSkuId",
												prodSkuJson.optString("prodSkuId"));
										map_.put("serviceTypeValue",
												prodSkuJson.optString("salePrice"));
									}
									mlist.add(map_);
								}
								initListView();
							}
						} else {
							Toast.makeText(getActivity(), R.string.load_full,
									Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				mAdapter.notifyDataSetChanged();
			}

		};
	};

	private void initListView() {

		// With pageSize 5, a currentSize of 3 means a short, last page, and pull-up is disabled. A
		// currentSize of 5 keeps pull-up enabled, since a further page may exist. A currentSize of
		// 0 never reaches here.
		if (pageSize > currentPageSize && currentPageSize != 0) {
			// 全部数据都加载完成了
			mListView.setPullLoadEnable(false);
		} else {
			// 否则允许下啦
			mListView.setPullLoadEnable(true);
		}

		// Rows reach the adapter only through this call, because mlist is a new list for each
		// reply.
		mAdapter.addFromFooter(mlist);

		mAdapter.notifyDataSetChanged();

		// 下啦之后，收缩关闭
		mPgDialog.dismiss();
	}

	/**
	 * Ends both the refresh header and the load-more footer, then stamps the current time in
	 * HH:mm:ss as the last refresh time.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// 设置之后的上次更新时间
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String time = sdf.format(new Date());
		mListView.setRefreshTime(time);
	}

	/** 下拉放手后的事件处理方法 */
	@Override
	public void onRefresh() {
		// 使用延时的方式加载数据模仿数据运行
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delayed run is skipped if the fragment was detached during the wait.
				if (getActivity() == null) return;
				currentPage = 1;
				if (mlist != null)
					mlist.clear();
				// initData only sends the request. The new adapter is installed before the reply
				// arrives, so hand's addFromFooter goes to this adapter, and onLoad closes the
				// header right away rather than when the data comes.
				initData(1);
				mAdapter = new OrderListAdapter(getActivity(), mAppContext,
						mlist);
				mAdapter.setCallBack(mCallBack);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				onLoad();// 通知界面加载完毕
			}
		}, 5000);
	}

	/** 下拉上啦后的事件处理方法 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) return;
				// Raised before sending; hand steps it back if the request fails.
				initData(++currentPage);
				mAdapter.notifyDataSetChanged();
				onLoad();// 通知界面加载完毕
			}
		}, 5000);
	}

	private Dialog createPgDialog() {
		DialogFactory factory = new DialogFactory();
		// Cancelling this progress dialog calls aQuery.ajaxCancel() before dismissing it.
		Dialog pgDialog = factory.createProgressDialog(getActivity(),
				res.getString(R.string.loading_and_wait));
		pgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return pgDialog;
	}

	/**
	 * Returns true, marking the key handled, only for the back key, and false for every other key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

}
