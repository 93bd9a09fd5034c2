/*
 * Shows the customer's orders whose state is ORDER_WAIT_PJ_CODE as a paged list with
 * pull-to-refresh and load-more. initData builds a JSON query from the stored accountId and a page
 * number and hands a GET to the thread pool. The reply comes back as a Message to hand, which
 * turns objList into maps and appends them to the adapter through initListView. onRefresh and
 * onLoadMore, called by the XListView, wait five seconds, then reset or advance currentPage and
 * call initData. currentPage, mlist, mAdapter and the progress dialog are shared by these paths,
 * and hand steps currentPage back when a reply signals failure.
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

/**
 * 车库-我的订单-待评价列表
 */
public class OrderPjListFragment extends BaseFragment implements
		XListView.IXListViewListener {
	private static final String TAG = OrderPjListFragment.class.getSimpleName();
	/**
	 * Sent as orderState in every query that initData builds.
	 */
	private static final String ORDER_WAIT_PJ_CODE = "10004";
	private XListView mListView;
	private OrderListAdapter mAdapter;
	/**
	 * Null until the first reply; hand replaces it with a new list holding only the latest page,
	 * and the adapter keeps earlier pages through addFromFooter.
	 */
	List<Map<String, Object>> mlist;

	/** 订单操作成功后重新加载 */
	private AdapterCallBack mCallBack = new AdapterCallBack() {
		@Override
		public void refresh() {
			// Lets the adapter start the same delayed reload from page one that a pull-down
			// starts.
			onRefresh();
		}
	};
	private Handler mHandler;
	private Activity mActivity;
	private View rootView;
	private Dialog mPgDialog;
	private Resources res;

	/**
	 * Row count from the last reply's currentSize; initListView compares it with pageSize to
	 * decide whether another page may exist.
	 */
	private int currentPageSize = 0;
	private int currentPage = 1; // 当前页
	/**
	 * Sent as pageSize in each query, and also the threshold for turning load-more off.
	 */
	private int pageSize = 5; // 每页显示记录条数

	// 刷新UI
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The 404 and 100 replies close the dialog, toast and step currentPage back, so the
			// failed page is asked for again.
			if (getActivity() == null) return;
			if (msg.what == 404) {
				// The floor of 1 keeps a failed first-page request from leaving currentPage at 0.
				if (currentPage > 1) currentPage--;
				mPgDialog.dismiss();
				Toast.makeText(getActivity(), R.string.no_found,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				if (currentPage > 1) currentPage--;
				mPgDialog.dismiss();
				Toast.makeText(getActivity(), R.string.exception_timeout,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				// The 200 branch expects the body as a String in msg.obj; a null body skips
				// parsing but still notifies the adapter below.
				String result = (String) msg.obj;
				if (result != null) {
					// A fresh list for each reply, so only this page's rows are passed to
					// addFromFooter.
					mlist = new ArrayList<Map<String, Object>>();
					try {
						JSONObject json = new JSONObject(result);
						Log.e(TAG, "返回json数据=" + json);
						// optInt gives 0 when currentSize is missing or not a number, which leads
						// to the load_full toast instead of reading objList.
						currentPageSize = json.optInt("currentSize"); // 当前页实际展示条数
						if (currentPageSize > 0) {
							JSONArray orderArr = json.getJSONArray("objList"); // 订单集合json数据
							Log.e(TAG, "返回订单List信息=" + orderArr);
							int len = orderArr.length(); // 订单集合json数据长度
							// An empty objList skips initListView, so this reply adds no rows.
							if (orderArr != null && len != 0) {
								for (int i = 0; i < len; i++) {
									JSONObject itemObj = orderArr
											.getJSONObject(i);
									// JSON field names are renamed for the adapter's maps, e.g.
									// storeName is stored under shopName and svrCode under
									// serviceCode.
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
									// getJSONObject throws JSONException when pxQrySvrOrderItem,
									// pxQryPmProd or pxQryPmProdSku is absent, which ends the loop
									// in the catch below; rows built so far never reach the
									// adapter.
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
								// Called once, after every order of the page is mapped, so the
								// adapter gets the whole page in one append.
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
				// Runs for every 200 reply, including the load_full and parse-error cases, so the
				// list redraws whatever the adapter already holds.
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Stores tabId in the arguments bundle, which the framework keeps when it recreates the
	 * fragment.
	 */
	public static OrderPjListFragment newInstance(int tabId) {
		OrderPjListFragment fm = new OrderPjListFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("tabId", tabId);
		fm.setArguments(arguments);
		return fm;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "call onCreate() method");
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		res = getResources();
		// Created before onCreateView sends the first request, so hand and initListView have a
		// dialog to dismiss.
		mPgDialog = createPgDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view, adapter and first-page request are set up once; later calls reuse rootView
		// without asking the server again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.order_list_fragment, container,
					false);
			mListView = (XListView) rootView.findViewById(R.id.xListView);
			mAdapter = new OrderListAdapter(getActivity(), mAppContext, mlist);
			mAdapter.setCallBack(mCallBack);
			mListView.setAdapter(mAdapter);
			mListView.setXListViewListener(this);
			initData(1);
			// Used only by onRefresh and onLoadMore to post their delayed work.
			mHandler = new Handler();
		}
		// A reused rootView may still be attached to its old container; removing it first avoids
		// the error Android raises when a view that has a parent is added again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	// 初始化所有数据
	private void initData(int pageindex) {
		// 请求数据
		SharedPreferences sp = getActivity().getSharedPreferences("secrecy",
				Context.MODE_PRIVATE);
		// 账号
		String accountId = sp.getString("accountId", null);
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("storeId", "");
			json.put("orderState", ORDER_WAIT_PJ_CODE);
			// If no accountId is stored, put with a null value leaves customerId out of the query.
			json.put("customerId", accountId);
			json.put("currentPage", pageindex);
			json.put("pageSize", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The whole JSON query travels as the single param value, URL-encoded in UTF-8 and
		// appended to GET_ORDER_LIST_URL.
		params.add(new BasicNameValuePair("param", json.toString()));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_ORDER_LIST_URL + paramString;
		// The request runs on a pool thread; HttpGetThread holds hand, and hand handles the reply.
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}

	private void initListView() {
		// With pageSize 5, a currentSize of 3 turns load-more off; 5 keeps it on, and if no rows
		// remain, the next reply has currentSize 0 and shows load_full.
		if (pageSize > currentPageSize && currentPageSize != 0) { // （有效数据）数据已经全部加载，移除动加载图标
			mListView.setPullLoadEnable(false);
		} else {
			mListView.setPullLoadEnable(true);
		}
		// 1、添加结果记录
		mAdapter.addFromFooter(mlist);
		// 2、通知列表数据修改
		mAdapter.notifyDataSetChanged();
		// The dialog is dismissed only after the rows are in the adapter.
		mPgDialog.dismiss();
	}

	/**
	 * achieve defaultload refresh, load view
	 */
	private void onLoad() {
		// Both indicators are stopped, since onLoad serves refresh and load-more alike.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// 刷新时间
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String time = sdf.format(new Date());
		// The list shows the wall-clock time of the last pull, e.g. 14:05:09.
		mListView.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// The work runs 5000 ms after the pull, posted on mHandler.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips the work when the fragment has left its activity during the delay, since
				// initData needs getActivity().
				if (getActivity() == null) return;
				// 刷新从第一页开始
				currentPage = 1;
				if (mlist != null)
					mlist.clear();
				// initData only sends the request; the adapter built next starts from the cleared
				// list and receives page one later through hand.
				initData(1);
				// Replacing the adapter drops the rows of every earlier page that addFromFooter
				// had gathered.
				mAdapter = new OrderListAdapter(getActivity(), mAppContext, mlist);
				mAdapter.setCallBack(mCallBack);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				// onLoad stops the indicator as soon as the request is sent, not when the reply
				// arrives.
				onLoad();
			}
		}, 5000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) return;
				// The page is incremented before the request, so each load-more asks for the page
				// after the last one loaded; hand steps it back when the request fails.
				currentPage = currentPage + 1;
				initData(currentPage);
				mAdapter.notifyDataSetChanged();
				// The notify and onLoad run before the reply, so the new page appears only when
				// hand appends it.
				onLoad();
			}
		}, 5000);
	}

	/* 返回键值设定 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports the back key as handled and every other key as not handled; it takes no other
		// action.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	/**
	 * Needs getActivity() and res to be set, which is why onCreate calls it after assigning res.
	 */
	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(
				getActivity(), res.getString(R.string.loading_and_wait));
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel(); // set cancel mark, ajax call back will
										// check it and ignore it.
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}
}
