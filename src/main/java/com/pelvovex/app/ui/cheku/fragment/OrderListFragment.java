/*
 * Shows the signed-in account's orders in a pull-to-refresh list, five per page, with a progress
 * bar visible while a request is out. initData sends the query through an HttpGetThread, and hand
 * parses the reply into maps appended to the single mlist that every OrderListAdapter here is
 * constructed with, so initListView only has to notify the adapter. Page 1 is reloaded after a
 * 2-second delay on pull-down, and at once from the adapter callback, from onActivityResult with
 * request code 1000 and from each onResume after the first. Each reload resets currentPage, clears
 * mlist and installs a new adapter.
 */
package com.pelvovex.app.ui.cheku.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ProgressBar;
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

public class OrderListFragment extends BaseFragment implements XListView.IXListViewListener {

	private static final String TAG = OrderListFragment.class.getSimpleName();

	private ProgressBar mProgress;

	private OrderListAdapter mAdapter;
	/**
	 * currentSize of the last successful reply, compared with pageSize in initListView.
	 */
	private int currentPageSize = 0;
	/**
	 * Page last requested; onLoadMore raises it before sending, and hand lowers it again on a 404
	 * or timeout, never below 1.
	 */
	private int currentPage = 1;
	private int pageSize = 5;
	/**
	 * Page number used by every reload; nothing here changes it from 1, so reloads always request
	 * the first page.
	 */
	private int index = 1;

	private Handler mHandler;

	private Activity mActivity;
	private Resources res;

	private XListView mListView;

	private View rootView;

	/**
	 * Created once and passed to every new adapter. hand appends pages straight into it and starts
	 * it anew for a page 1 reply; every reload clears it first as well.
	 */
	List<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();

	/**
	 * False until the first onResume, which only sets it; onCreateView has already requested the
	 * first page, so only later resumes reload.
	 */
	private boolean firstIn = false;

	public static OrderListFragment newInstance(int tabId) {
		OrderListFragment fragment = new OrderListFragment();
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
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated once and reused; only the first call wires up the list and requests page 1.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.order_list_fragment,
					container, false);
			mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
			mListView = (XListView) rootView.findViewById(R.id.xListView);
			mAdapter = new OrderListAdapter(getActivity(), mAppContext, mlist);
			setAdapterCallBack();
			mListView.setAdapter(mAdapter);
			mListView.setXListViewListener(this);

			initData(index);

			mHandler = new Handler();

		}

		// The kept view may still sit in an earlier container, and a view can have only one
		// parent, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;

	}

	/**
	 * Each new adapter needs this call because the callback is set per adapter. The callback
	 * reloads page 1 at once, without onRefresh's delay, and sets up the next adapter the same way
	 * by calling this method again.
	 */
	private void setAdapterCallBack() {
		mAdapter.setCallBack(new AdapterCallBack() {

			@Override
			public void refresh() {
				currentPage = 1;
				mlist.clear();
				initData(index);
				mAdapter = new OrderListAdapter(getActivity(), mAppContext,
						mlist);
				setAdapterCallBack();
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		});
	}

	private void initData(int pageindex) {

		// mProgress is assigned in onCreateView, so this needs the view to exist; hand hides the
		// bar again when a reply arrives.
		mProgress.setVisibility(View.VISIBLE);

		SharedPreferences preferences = getActivity().getSharedPreferences(
				"secrecy", Context.MODE_PRIVATE);
		// A missing accountId gives null, and JSONObject.put with null removes the key, so
		// customerId is then left out of the query.
		String accountId = preferences.getString("accountId", null);
		JSONObject json = null;

		try {
			json = new JSONObject();
			json.put("storeId", "");
			json.put("orderState", "");
			json.put("customerId", accountId);
			json.put("currentPage", pageindex);
			json.put("pageSize", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The JSON text is form-encoded in UTF-8 as the one "param" value and appended to
		// Model.GET_ORDER_LIST_URL with no separator added here.
		params.add(new BasicNameValuePair("param", json.toString()));

		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_ORDER_LIST_URL + paramString;
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}

	/**
	 * Uses the no-argument Handler constructor, so replies run on the Looper of the thread that
	 * built the fragment. A what of 200 carries the body; 404 and 100 show the no_found and
	 * exception_timeout toasts.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject json;
			JSONObject itemObj;
			// Replies arriving after detaching are dropped, which also leaves the progress bar as
			// it was.
			if (getActivity() == null) return;
			if (msg.what == 404) {
				// Undoes onLoadMore's increment, so a failed request for page 3 leaves currentPage
				// at 2 and the next pull-up asks for page 3 again.
				if (currentPage > 1) currentPage--;
				Toast.makeText(getActivity(), R.string.no_found,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				if (currentPage > 1) currentPage--;
				Toast.makeText(getActivity(), R.string.exception_timeout, Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;

				if (result != null) {
					try {
						// 服务器返回的是一个Json对象
						json = new JSONObject(result);
						Log.e(TAG, "返回json数据=" + json);
						// A missing currentSize reads as 0 and goes to the load_full toast without
						// touching mlist.
						currentPageSize = json.optInt("currentSize");
						if (currentPageSize > 0) {
							JSONArray orderArr = json.getJSONArray("objList");
							Log.e(TAG, "返回订单List信息=" + orderArr);

							int len = orderArr.length();
							if (orderArr != null && len != 0) {
								// A reply for page 1 starts the list anew, so two page-1 loads in
								// flight (a result and the resume after it) do not add it twice.
								if (currentPage == 1)
									mlist.clear();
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

									// getJSONObject throws when pxQrySvrOrderItem is missing, or
									// below it pxQryPmProd or pxQryPmProdSku. The catch then stops
									// the page: rows already appended stay in mlist, but
									// initListView is not called.
									JSONObject orderItemJson = itemObj
											.getJSONObject("pxQrySvrOrderItem");
									// optJSONObject gives null when "puxsoftFlowRecordDTO" is
									// absent, and the order is listed without orderFlowId.
									JSONObject orderFlowJson = itemObj
											.optJSONObject("puxsoftFlowRecordDTO");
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

									if (orderFlowJson != null) {
										map_.put("orderFlowId",
												orderFlowJson
														.optString("orderFlowId"));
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
			}

			// Reached for every reply code and after a parse error, so the bar made visible by
			// initData is hidden again.
			mProgress.setVisibility(View.GONE);

		};
	};

	private void initListView() {

		// With pageSize 5, a currentSize of 4 marks the last page and disables pull-up, while 5
		// leaves it on; a currentSize of 0 does not reach here.
		if (pageSize > currentPageSize && currentPageSize != 0) {
			// 全部数据都加载完成了
			mListView.setPullLoadEnable(false);
		} else {
			// 否则允许下啦
			mListView.setPullLoadEnable(true);
		}

		// hand has already appended the rows to mlist, the list each adapter was built with, so a
		// notify is all that is done here.
		mAdapter.notifyDataSetChanged();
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
				// Skipped if the fragment was detached during the 2-second wait.
				if (getActivity() == null) return;
				currentPage = 1;
				mlist.clear();
				// The request is only sent here. The new adapter is in place before hand appends
				// the reply to mlist, and onLoad closes the header without waiting for the data.
				initData(index);
				mAdapter = new OrderListAdapter(getActivity(), mAppContext,
						mlist);
				setAdapterCallBack();
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				onLoad();// 通知界面加载完毕
			}
		}, 2000);
	}

	/** 下拉上啦后的事件处理方法 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) return;
				// currentPage rises before the request and falls back in hand if the request
				// fails.
				initData(++currentPage);
				mAdapter.notifyDataSetChanged();
				onLoad();// 通知界面加载完毕
			}
		}, 2000);
	}

	/**
	 * Cancelling this progress dialog calls aQuery.ajaxCancel() and then dismisses it.
	 */
	private Dialog createPgDialog() {
		DialogFactory factory = new DialogFactory();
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
	 * Runs the same steps as onRefresh but without its delay or detach check; initData calls
	 * getActivity(), so the fragment must be attached when this runs.
	 */
	public void refresh() {
		currentPage = 1;
		mlist.clear();
		initData(index);
		mAdapter = new OrderListAdapter(getActivity(), mAppContext, mlist);
		setAdapterCallBack();
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		onLoad();// 通知界面加载完毕
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1000 reloads, whatever the result code.
		if (requestCode == 1000) {
			refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume follows onCreateView's own page-1 request, so reloading then would send
		// that request twice.
		if (firstIn) {
			refresh();
		} else {
			firstIn = true;
		}
		Log.e("XYZ", "Activity &&&& onResume...");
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
