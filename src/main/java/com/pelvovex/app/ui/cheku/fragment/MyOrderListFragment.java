/*
 * Shows a customer's orders for one order state, loaded a page at a time through a Volley
 * GsonRequest queued on AppContext under TAG. init() reads orderState and customerId and loads
 * page 1. Each reply is appended to the adapter by initListView, and a page-1 reply clears the
 * adapter first. Pull-to-refresh, the refresh callback set on the adapter, onActivityResult with
 * code 1000 and every resume after the first all reload page 1. Load-more advances currentPage,
 * which the error listener steps back.
 */
package com.pelvovex.app.ui.cheku.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.NewOrderListAdapter;
import com.pelvovex.app.bean.OrderListItem;
import com.pelvovex.app.bean.OrderListResult;
import com.pelvovex.app.ui.base.fragment.BaseFragment;
import com.pelvovex.app.util.GsonRequest;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单信息列表动态加载
 */
public class MyOrderListFragment extends BaseFragment implements XListView.IXListViewListener {

	private static final String TAG = MyOrderListFragment.class.getSimpleName();
	protected AppContext mAppContext;
	private View rootView;
	private FrameLayout popLoader;
	private FrameLayout emptyLayout;
	private ProgressBar mProgress;
	private XListView mListView;// ListView实现
	private Handler mHandler;// 定义一个handler对象
	private NewOrderListAdapter mAdapter;
	/**
	 * Count from the last reply's getCurrentSize(), compared with pageSize to turn load-more on or
	 * off.
	 */
	private int currentPageSize = 0;
	private int currentPage = 1;
	private int pageSize = 5;
	/**
	 * Never changed in this class, so every call that passes index asks for page 1.
	 */
	private int index = 1; // 上拉刷新 置1
	private boolean inited;
	private String orderState;
	private String customerId;
	/**
	 * Lets onResume skip the first resume and reload on each later one.
	 */
	private boolean firstIn = true; // 是否第一次进入

	/**
	 * Starts as an empty list shared with the first adapter; onResponse later points it at the
	 * reply's own list, so later clear() calls empty that list.
	 */
	private List<OrderListItem> orderListItems = new ArrayList<OrderListItem>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAppContext = (AppContext) getActivity().getApplication();

		// Built once; later calls reuse the cached view, adapter and mHandler.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.order_list_fragment, container, false);

			// loader
			popLoader = (FrameLayout) rootView.findViewById(R.id.popLoader);
			emptyLayout = (FrameLayout) rootView.findViewById(R.id.empty_layout);

			mProgress = (ProgressBar) rootView.findViewById(R.id.progress);

			mListView = (XListView) rootView.findViewById(R.id.xListView);

			// 设置是否启用上拉加载更多功能，默认为禁用，即false
			mListView.setPullLoadEnable(false);
			mAdapter = new NewOrderListAdapter(getActivity(), mAppContext, orderListItems);
			// The callback must be installed on every adapter this class creates, including the
			// ones made inside the callback itself.
			setAdapterCallBack();
			mListView.setAdapter(mAdapter);
			mListView.setXListViewListener(this);
			mHandler = new Handler();
		}

		// 缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * The installed refresh action goes back to page 1, clears the rows, asks for page 1 and binds
	 * a new adapter over the emptied list. It calls setAdapterCallBack again so the new adapter
	 * gets the same action.
	 */
	private void setAdapterCallBack() {
		mAdapter.setCallBack(new AdapterCallBack() {

			@Override
			public void refresh() {
				currentPage = 1;
				orderListItems.clear();
				initData(index);
				mAdapter = new NewOrderListAdapter(getActivity(), mAppContext, orderListItems);
				setAdapterCallBack();
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
	}

	/**
	 * Runs once; it expects arguments holding orderState and customerId, which every later request
	 * sends.
	 */
	public void init() {
		if (inited == false) {
			inited = true;
			// 进行初化数据工作...
			orderState = getArguments().getString("orderState");
			// 收取订单状态
			customerId = getArguments().getString("customerId");
			// 收取用户名
			Log.d(TAG, "init...");
			refresh();// 刷新
		}
	}

	/**
	 * Loads page 1 without clearing first; the page-1 reply clears the adapter before adding rows.
	 */
	public void refresh() {
		initData(index);
	}

	/**
	 * 数据初始化
	 * 
	 * @param pageindex
	 */
	private void initData(final int pageindex) {
		// Only currentPage changes between requests; storeId is always sent empty.
		JSONObject json = null;
		try {
			// 拼装json对象
			json = new JSONObject();
			json.put("storeId", "");
			json.put("orderState", orderState);
			json.put("customerId", customerId);
			json.put("currentPage", pageindex);
			json.put("pageSize", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));

		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_ORDER_BY_STATE_URL + paramString;

		// pageindex is final so the listener can tell whether this reply is for page 1.
		GsonRequest<OrderListResult> gsonRequest = new GsonRequest<OrderListResult>(url, OrderListResult.class,
				new Response.Listener<OrderListResult>() {
					@Override
					public void onResponse(OrderListResult response) {
						// A null reply or a null order list shows the empty layout and adds
						// nothing.
						if (response != null && response.getOrderList() != null) {
							// A reply for page 1 starts the rows anew, so two page-1 loads in
							// flight (a result and the resume after it) do not show them twice.
							if (pageindex == 1) mAdapter.clear();
							// The field now refers to the reply's list, which initListView appends
							// to the adapter.
							orderListItems = response.getOrderList();
							currentPageSize = response.getCurrentSize();
							initListView();
						} else {
							emptyLayout.setVisibility(View.VISIBLE);
						}
						popLoader.setVisibility(View.GONE);
						Log.d(TAG, "Response: " + orderListItems);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Dropped when the fragment has no activity, since the toast needs one.
						if (getActivity() == null) return;
						// Undoes the step made by onLoadMore, so the next load-more asks for the
						// same page; a failed page 1 stays at 1.
						if (currentPage > 1) currentPage--;
						Log.d(TAG, "Error: " + error.getMessage());
						Toast.makeText(getActivity(), R.string.exception_timeout, Toast.LENGTH_SHORT).show();
						popLoader.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);
					}
				});
		// Adding request to request queue
		AppContext.getInstance().addRequest(gsonRequest, TAG);
	}

	/**
	 * 初始化XListView视图
	 */
	private void initListView() {

		// With pageSize 5, a reply count of 4 turns load-more off; a count of 5, or 0 from a
		// missing count, leaves it on.
		if (pageSize > currentPageSize && currentPageSize != 0) {
			// 不显示刷新视图
			mListView.setPullLoadEnable(false);
		} else {
			// 显示刷新视图
			mListView.setPullLoadEnable(true);
		}
		// Rows are added at the end, so later pages follow earlier ones; clearing for page 1
		// happens in onResponse.
		mAdapter.addFromFooter(orderListItems);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 停止刷新
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");// 设置日期格式
		String time = sdf.format(new Date()); // new Date()为获取当前系统时间
		mListView.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// 延迟2秒后刷新
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Clears the field's list and the adapter, shows the loader and hides the empty
				// view before asking for page 1; onLoad stops the indicators without waiting for
				// the reply.
				currentPage = 1;
				orderListItems.clear();
				mAdapter.clear();
				popLoader.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				initData(index);
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// currentPage is raised before the request, and the error listener lowers it if
				// the request fails.
				initData(++currentPage);
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1000 triggers a reload; resultCode and data are not checked.
		if (requestCode == 1000) {
			Toast.makeText(getActivity(), "回调Fragment", Toast.LENGTH_SHORT).show();
			refresh();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		// The first resume is skipped; each later one does the same reset and reload as a
		// pull-to-refresh, without the delay.
		if (firstIn != true) {
			currentPage = 1;
			orderListItems.clear();
			mAdapter.clear();
			popLoader.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			initData(index);
		}
		firstIn = false;
		super.onResume();
	}

	/**
	 * The remaining lifecycle overrides only log and pass through to the superclass.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");

	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach");
	}
}
