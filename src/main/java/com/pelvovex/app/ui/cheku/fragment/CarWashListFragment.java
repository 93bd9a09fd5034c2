/*
 * Shows a paged list of stores for one catalog id, fetched from Model.STORE_LIST_URL. init() reads
 * the arguments and asks for page 1. initData builds the query and runs an HttpGetThread on the
 * thread pool, which reports back through the handler hand. hand turns each store in a 200 reply
 * into a map in mlist and rebinds the adapter. Pull-to-refresh and load-more run two seconds later
 * on mHandler; they reset or advance currentPage, which hand steps back on a 404 or 100 reply.
 */
package com.pelvovex.app.ui.cheku.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.NearStoreListAdapter;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpGetThread;
import com.pelvovex.app.ui.base.fragment.BaseFragment;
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

public class CarWashListFragment extends BaseFragment implements XListView.IXListViewListener {
	private static final String TAG = CarWashListFragment.class.getSimpleName();

	protected AppContext mAppContext;
	private View rootView;
	private FrameLayout popLoader;
	private ProgressBar mProgress;
	private XListView mListView;// ListView实现
	private Handler mHandler;// 定义一个handler对象
	private NearStoreListAdapter mAdapter;
	/**
	 * Count reported as currentSize by the last parsed reply; initListView compares it with
	 * pageSize to decide whether load-more stays on.
	 */
	private int currentPageSize = 0;
	/**
	 * Page last requested, starting at 1; onLoadMore raises it before asking, and hand lowers it
	 * again on a failed reply, never below 1.
	 */
	private int currentPage = 1;
	private int pageSize = 5;
	/**
	 * Set by the first init() call so later calls do not reload.
	 */
	private boolean inited;
	private String cataId;
	private String serviceType;

	// 服务项目列表
	List<Map<String, Object>> mlist;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAppContext = (AppContext) getActivity().getApplication();
		// Built only the first time; later calls return the cached rootView, so the list, adapter
		// and mHandler survive the view being recreated.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_car_wash_list, container, false);
			// loader
			popLoader = (FrameLayout) rootView.findViewById(R.id.popLoader);
			mProgress = (ProgressBar) rootView.findViewById(R.id.progress);

			mListView = (XListView) rootView.findViewById(R.id.xListView);

			// 设置是否启用上拉加载更多功能，默认为禁用，即false
			mListView.setPullLoadEnable(false);
			// mlist may still be null here, since only the first 200 reply in hand creates it;
			// initListView later binds a new adapter over the filled list.
			mAdapter = new NearStoreListAdapter(getActivity(), mAppContext, mlist);
			mListView.setAdapter(mAdapter);
			mListView.setXListViewListener(this);
			// mHandler only delays the refresh and load-more work; replies arrive through hand
			// instead.
			mHandler = new Handler();
		}

		// 缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
	}

	/**
	 * Expects arguments with cataId and cataName keys; a missing key leaves the field null.
	 */
	public void init() {
		if (inited == false) {
			inited = true;

			// 进行初化数据工作...
			cataId = getArguments().getString("cataId");
			// 收取cataId
			serviceType = getArguments().getString("cataName");
			// 收取分类名称
			Log.d(TAG, "init...");
			refresh();// 刷新
		}
	}

	/**
	 * Asks for currentPage again without clearing mlist; a page-1 reply replaces mlist anyway.
	 */
	public void refresh() {
		initData(currentPage);
	}

	/**
	 * Handles the reply code in msg.what: 404 and 100 show a toast, and 200 carries the JSON text
	 * in obj. Any other code only hides the loader.
	 */
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The fragment may be detached by the time a reply arrives; with no activity there is
			// no context for toasts, so the message is dropped.
			if (getActivity() == null) return;
			if (msg.what == 404) {
				// Undoes the page step taken by onLoadMore, so the next load-more retries the same
				// page; page 1 stays at 1.
				if (currentPage > 1) currentPage--;
				Toast.makeText(getActivity(), R.string.no_found, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				if (currentPage > 1) currentPage--;
				Toast.makeText(getActivity(), R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;
				if (result != null) {
					// A reply for page 1 starts a new mlist; a later page adds to it.
					if (mlist == null || currentPage == 1)
						mlist = new ArrayList<Map<String, Object>>();
					JSONObject json;
					try {
						json = new JSONObject(result);
						Log.e(TAG, "返回json数据=" + json);

						// optInt gives 0 when currentSize is absent, and initListView treats 0
						// like a full page.
						currentPageSize = json.optInt("currentSize"); // 看返回的总数是不是大于分页大小
						// getJSONArray throws if objList is missing, which jumps to the catch: no
						// rows are added, but the adapter is still notified and the loader hidden.
						JSONArray storeArr = json.getJSONArray("objList");
						Log.e(TAG, "返回门店信息=" + storeArr);
						int len = storeArr.length();
						if (storeArr != null && len != 0) {
							for (int s = 0; s < len; s++) {
								JSONObject itemObj = storeArr.getJSONObject(s);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("storeDistance", itemObj.optString("distanceApartStr"));// 获取距离信息
								map.put("freePlace", itemObj.optString("freeStationCount"));// 空闲工位
								map.put("technology", itemObj.optString("technologyLevel"));// 技术等级
								map.put("environment", itemObj.optString("environmentLevel"));// 环境等级
								map.put("service", itemObj.optString("serviceLevel"));// 服务等级
								map.put("storeRevieveNum", itemObj.optString("serviceOrderCount"));// 服务数量

								// If pxpbStore or pxPmProd is missing, getJSONObject throws and
								// the rest of the array is skipped, while rows already added stay
								// in mlist.
								JSONObject storeJson = itemObj.getJSONObject("pxpbStore");
								// 获取门店信息
								map.put("storeName", storeJson.optString("storeName")); // 名称
								map.put("storeId", storeJson.optString("storeId")); // id
								map.put("storeType", storeJson.optString("storeType")); // 商家类型
								map.put("storeAddr", storeJson.optString("storeAddr")); // 详细地址
								// Start and end are joined with a dash, e.g. 08:00 and 18:00 give
								// 08:00-18:00; missing times become empty strings, leaving just -.
								map.put("storeBeginTime",
										storeJson.optString("businessStartTime")
												+ "-"
												+ storeJson.optString("businessEndTime")); // 营业时间使用-连接补全

								JSONObject prodJson = itemObj.getJSONObject("pxPmProd");
								// 获取产品信息
								map.put("prodName", prodJson.optString("prodName")); // 产品名称

								JSONArray proPriceArr = prodJson.getJSONArray("pxPmProdSkus");
								int plen = proPriceArr.length();
								if (proPriceArr != null && plen != 0) {
									for (int p = 0; p < proPriceArr.length(); p++) {
										JSONObject proPriceObj = proPriceArr.getJSONObject(0);
										map.put("prodSkuId", proPriceObj.optString("prodSkuId")); // 获取产品SkuId
										map.put("marketPrice", proPriceObj.optString("marketPrice")); // 获取市场价格
										map.put("salePrice", proPriceObj.optString("salePrice")); // 获取销售价格
									}
								}
								mlist.add(map);
							}
							// Runs once per non-empty reply; an empty objList leaves the old
							// adapter and the load-more state as they were.
							initListView();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mAdapter.notifyDataSetChanged();
			}
			popLoader.setVisibility(View.GONE);
		};
	};

	/**
	 * 数据初始化
	 * 
	 * @param pageindex
	 */
	private void initData(int pageindex) {
		// Every request sends the same fixed coordinates, a 1000 distance limit, GeoId descending
		// order, SERV products and cataId; only currentPage changes between calls.
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("storeLongitude", 113.232233);//
			json.put("storeLatitude", 23.112829);// 用户经纬度
			json.put("maxDistance", "1000");// 最大距离
			json.put("orderBystr", "GeoId");
			json.put("orderByRule", "desc");
			json.put("productId", "");
			json.put("cataLogId", cataId);
			json.put("prodTypeCode", "SERV");
			json.put("currentPage", pageindex);
			json.put("pageSize", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));

		// The whole JSON is form-encoded into one param value appended to the URL, e.g. {"a":1}
		// becomes param=%7B%22a%22%3A1%7D.
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.STORE_LIST_URL + paramString;
		// The GET runs off this thread and its result comes back to hand, so nothing after this
		// line waits for the reply.
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}

	/**
	 * 初始化XListView视图
	 */
	private void initListView() {
		// Load-more is turned off only when a reply holds fewer rows than a page: with pageSize 5,
		// a currentSize of 3 disables it, while 5 or 0 keeps it on.
		if (pageSize > currentPageSize && currentPageSize != 0) {
			mListView.setPullLoadEnable(false);// 不显示刷新视图
		} else {
			mListView.setPullLoadEnable(true);// 显示刷新视图
		}
		// A new adapter binds the current mlist object, which hand replaces on each page-1 reply.
		mAdapter = new NearStoreListAdapter(getActivity(), mAppContext, mlist);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 停止刷新
	 */
	private void onLoad() {
		// Stops both indicators and stamps the current time as HH:mm:ss, e.g. 14:05:09.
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
				// A pull goes back to page 1 and empties mlist in place, so the list stays blank
				// until hand fills it again.
				currentPage = 1;
				if (mlist != null) {
					mlist.clear();
				}
				popLoader.setVisibility(View.VISIBLE);
				initData(currentPage);
				mAdapter.notifyDataSetChanged();
				// Runs right after the request is sent, so the indicators stop before the reply
				// arrives.
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Pre-increment requests the next page. A failed request steps it back in hand.
				initData(++currentPage);
				// Notifies before any reply exists; new rows appear only when hand handles the
				// reply.
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * The lifecycle overrides from here on only log and pass through to the superclass.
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
