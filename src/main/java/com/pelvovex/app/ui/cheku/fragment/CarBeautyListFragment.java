/*
 * Shows a paged, pull-to-refresh list of stores for one catalog id. onCreateView builds the view
 * once and reuses it; init() reads the arguments and asks for page 1, and pull gestures post
 * delayed requests through initData. Each request runs on a pool thread and answers through hand
 * on the UI thread, which flattens objList entries into maps in mlist and rebuilds the adapter.
 * The view must exist before any response arrives, since hand writes to popLoader and mAdapter.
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

public class CarBeautyListFragment extends BaseFragment implements XListView.IXListViewListener{
	
	private static final String TAG = CarBeautyListFragment.class.getSimpleName();
	private View rootView;
	private FrameLayout popLoader;
	private ProgressBar mProgress;

	/**
	 * Set on the first init() call and never cleared, so init() loads at most once per instance.
	 */
	private boolean inited;
	
	private XListView mListView;
	private NearStoreListAdapter mAdapter;
	/**
	 * One flat map per store row; null until the first 200 response, then replaced on page 1 and
	 * appended to on later pages.
	 */
	List<Map<String, Object>> mlist;
	protected AppContext mAppContext;
	
	private Handler mHandler;

	private String cataId;
	private String cataName;
	private int currentPageSize=0;
	private int currentPage=1;
	private int pageSize=5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mAppContext = (AppContext) getActivity().getApplication();

		if (rootView == null) {// 防止重绘
			rootView = inflater.inflate(R.layout.fragment_car_wash_list, container, false);

			popLoader = (FrameLayout) rootView.findViewById(R.id.popLoader);
			mProgress =  (ProgressBar) rootView.findViewById(R.id.progress);
			mListView = (XListView) rootView.findViewById(R.id.xListView);
			mListView.setPullLoadEnable(false);
			mAdapter = new NearStoreListAdapter(getActivity(),mAppContext, mlist);
			mListView.setAdapter(mAdapter);
			mListView.setXListViewListener(this);
			mHandler = new Handler();

		}

		// A cached rootView may still sit in an earlier container; a View can have only one
		// parent, so it is detached before reuse.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null)
			parent.removeView(rootView);
		return rootView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("CarBeautyListFragment", "onActivityCreated...");
	}

	public void init() {
		if (!inited) {
			inited = true;
		}else{
			return;
		}
		// getArguments() must be non-null here; if cataId is null, org.json drops the cataLogId
		// key from every request.
		this.cataId = getArguments().getString("cataId");
		this.cataName = getArguments().getString("cataName");
		Log.d("CarBeautyListFragment", "init...");
		refresh();
	}

	public void refresh() {
		initData(currentPage);
	}

	/**
	 * 获取门店列表信息 
	 */
	private void initData(int pageindex) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			// Coordinates, radius and sort order are constant; only cataId and the page index
			// change between requests.
			json.put("storeLongitude", 113.232233);
			json.put("storeLatitude", 23.112829);
			json.put("maxDistance", "1000");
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
		// The JSON text becomes one encoded query value, e.g. {"pageSize":5} turns into
		// param=%7B%22pageSize%22%3A5%7D, which is appended as-is to STORE_LIST_URL.
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.STORE_LIST_URL + paramString;

		// The result returns as a Message to hand, so nothing here touches the UI.
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));

	}
	/**
	 * Binds to the looper of the thread that builds the fragment, so the toasts and list updates
	 * below run there. 404 and 100 step the page back and toast; any other code besides 200 only
	 * hides the loader.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if (getActivity() == null) return;
			if (msg.what == 404) {
				// Undoes onLoadMore's increment so the failed page is asked for again on the next
				// pull.
				if (currentPage > 1) currentPage--;
				Toast.makeText(getActivity(), R.string.no_found,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				if (currentPage > 1) currentPage--;
				Toast.makeText(getActivity(), R.string.exception_timeout,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;
				if (result != null) {
					// Page 1 starts a fresh list and later pages append: pages 1 and 2 with 5
					// stores each give 10 rows.
					if (mlist == null || currentPage == 1)
						mlist = new ArrayList<Map<String, Object>>();
					try {
						JSONObject json = new JSONObject(result);
						Log.e(TAG,"返回json数据="+json);
						// currentSize reads as 0 when absent; a missing objList throws below, and
						// the catch leaves mlist as it was.
						currentPageSize=json.optInt("currentSize");
						// 返回的为门店列表信息数组
						JSONArray storeArr = json.getJSONArray("objList");
						int len = storeArr.length();
						if (storeArr != null&&len!=0) {
							// The get* calls for pxpbStore, pxPmProd and pxPmProdSkus throw on a
							// missing key, ending the loop; stores added before that point stay.
							for (int i = 0; i < len; i++) {
								// 取得某个门店信息
								JSONObject itemObj = storeArr.getJSONObject(i);
								// 包装后数组
								Map<String, Object> map_ = new HashMap<String, Object>();
								// 封装信息
								map_.put("storeDistance",
										itemObj.optString("distanceApartStr")); // distanceApartStr
								map_.put("freePlace",
										itemObj.optString("freeStationCount")); // freeStationCount
								map_.put("technology",
										itemObj.optString("technologyLevel")); // technologyLevel
								map_.put("environment",
										itemObj.optString("environmentLevel")); // environmentLevel
								map_.put("service",
										itemObj.optString("serviceLevel")); // serviceLevel
								map_.put("storeRevieveNum",
										itemObj.optString("serviceOrderCount")); // serviceOrderCount
								// 取得门店详细信息pxpbStore
								JSONObject storeJson = itemObj
										.getJSONObject("pxpbStore");

								map_.put("storeName",
										storeJson.optString("storeName"));
								map_.put("storeId",
										storeJson.optString("storeId"));
								map_.put("storeType",
										storeJson.optString("storeType"));
								map_.put("storeAddr",
										storeJson.optString("storeAddr"));
								// E.g. "08:00" and "20:00" give "08:00-20:00"; missing times leave
								// just "-".
								map_.put(
										"storeBeginTime",
										storeJson
												.optString("businessStartTime")
												+ "-"
												+ storeJson
														.optString("businessEndTime"));
								
								JSONObject prodJson = itemObj
										.getJSONObject("pxPmProd");
								map_.put("prodName",
										prodJson.optString("prodName"));

								JSONArray proPriceArr = prodJson
										.getJSONArray("pxPmProdSkus");
								int pLen=proPriceArr.length();
								// prodSkuId and both prices come from element 0 of pxPmProdSkus;
								// an empty array leaves those keys out of the map.
								if (proPriceArr != null&&pLen!=0) {
									for (int p = 0; p < proPriceArr.length(); p++) {
										JSONObject proPriceObj = proPriceArr
												.getJSONObject(0);
										map_.put("prodSkuId",
												proPriceObj.optString("prodSkuId"));
										map_.put("marketPrice",
												proPriceObj
														.optString("marketPrice"));
										map_.put("salePrice",
												proPriceObj.optString("salePrice"));
									}
								}
								mlist.add(map_);
							}// 循环，加载到数组中
							// The adapter is rebuilt because mlist may now be a new list object
							// that the old adapter does not hold.
							initListView();
						}//判断数组是否为空	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mAdapter.notifyDataSetChanged();
			}
			popLoader.setVisibility(View.GONE);
		}
	};
	/**
	 * 初始话listview，同时加载更多是否还显示
	 */
	private void initListView() {
		// With pageSize 5, a currentSize of 1 to 4 marks the last page and disables pull-to-load;
		// 5, or 0 when unknown, enables it.
		if (pageSize>currentPageSize&&currentPageSize!=0) {
			mListView.setPullLoadEnable(false);
		}else{
			mListView.setPullLoadEnable(true);
		}
		mAdapter = new NearStoreListAdapter(getActivity(),mAppContext, mlist);
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Stops both pull indicators and stamps the local time as HH:mm:ss, e.g. 14:05:09; callers run
	 * it right after sending, not when the response arrives.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String time = sdf.format(new Date());
		mListView.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// mHandler comes from onCreateView; the reset, request and onLoad all run 2000 ms after
		// the gesture.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				currentPage=1;
				// mlist stays null until the first successful response
				if (mlist != null)
					mlist.clear();
				popLoader.setVisibility(View.VISIBLE);
				initData(currentPage);
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// From page 2 this requests page 3; a 404 or timeout sets currentPage back to 2.
				initData(++currentPage);
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * This and the other lifecycle overrides only call super and log.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("CarBeautyListFragment", "onAttach");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("CarBeautyListFragment", "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("CarBeautyListFragment", "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("CarBeautyListFragment", "onDetach");
	}

}
