/*
 * Shows a paged list of nearby service stores under a two-tab filter bar. onCreateView inflates
 * the layout once, wires the XListView to an adapter over mlist, builds the filter views and
 * requests the first page. initData encodes a JSON query into the store-list URL and runs
 * HttpGetThread on the thread pool, which hands its reply to the hand Handler. hand parses each
 * store into a map, appends it to mlist and turns load-more on or off from the reply's page size.
 * Pull-to-refresh and load-more each wait two seconds through mHandler, then reset or advance
 * currentPage and call initData again.
 */
package com.pelvovex.app.ui.base.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.NearStoreListAdapter;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpGetThread;
import com.pelvovex.app.ui.cheku.common.ViewLeft;
import com.pelvovex.app.ui.cheku.common.ViewMiddle;
import com.pelvovex.app.ui.cheku.common.ViewRight;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.widget.ExpandTabView;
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
 * Registers itself as the XListView listener, so the no-argument onRefresh() and onLoadMore()
 * below answer the pull gestures; the two-argument onRefresh is a separate helper for the filter
 * views.
 */
public class SearchFragment extends BaseFragment implements XListView.IXListViewListener {
	private static final String TAG = SearchFragment.class.getSimpleName();

	/** 上下文 */
	private Activity mActivity;
	/** 根视图 */
	private View rootView;
	/** 资源 */
	private Resources res;

	private ExpandTabView expandTabView;
	private XListView mListView;
	private NearStoreListAdapter mAdapter;
	private ViewLeft viewLeft;
	private ViewMiddle viewMiddle;
	private ViewRight viewRight;
	private ArrayList<String> items = new ArrayList<String>();
	
	// 刷新动画;
	private FrameLayout popLoader;
	private ProgressBar mProgress;
	
	/**
	 * Created in onCreateView and used only to delay the pull callbacks; it is separate from hand,
	 * which receives the HTTP replies.
	 */
	private Handler mHandler;

	/** 当前页面总数 */
	private int currentPageSize = 0;
	/** 当前页 */
	private int currentPage = 1;
	/** 每页的条数 */
	private int pageSize = 5;

	/**
	 * Shared by reference with every NearStoreListAdapter built here, so appends and clears show
	 * up after notifyDataSetChanged; each map is one store row with the keys filled in by hand.
	 */
	List<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();
	
	/**
	 * Tab content views in tab order; a view's index here is the position passed to setTitle.
	 */
	private ArrayList<View> mViewArray = new ArrayList<View>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "call onCreate() method");
		super.onCreate(savedInstanceState);
		mActivity = this.getActivity();
		res = this.getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept for the life of this fragment instance, so the layout, adapter and
		// first request are built only on the first call; later calls reuse the same views and
		// keep the rows already loaded.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.search_fragment, container,
					false);
			// popLoader
			popLoader = (FrameLayout) rootView.findViewById(R.id.popLoader);
			mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
			
			mListView = (XListView) rootView.findViewById(R.id.xListView);
			// Load-more stays off until a page reply arrives; initListView turns it on when the
			// page looks full.
			mListView.setPullLoadEnable(false);
			mAdapter = new NearStoreListAdapter(getActivity(), mAppContext,
					mlist);
			mListView.setAdapter(mAdapter);
			mListView.setXListViewListener(this);

			// Order matters: initView creates the tab views that initValue adds to mViewArray and
			// initListener attaches to, and initData needs popLoader found above.
			initView(rootView);
			initValue();
			initListener();
			initData(currentPage);

			// Only the pull callbacks use this handler, so it need not exist before the first
			// request is sent.
			mHandler = new Handler();
		}

		// A reused rootView may still be attached to the container from an earlier view creation;
		// a View can have only one parent, so adding it again without this detach would throw
		// IllegalStateException.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	/**
	 * 初始化视图
	 * 
	 * @return: void
	 */
	private void initView(View view) {
		expandTabView = (ExpandTabView) view.findViewById(R.id.expandtab_view);

		// The three filter views are built here, but they get their tabs in initValue and their
		// listeners in initListener.
		viewLeft = new ViewLeft(getActivity());
		viewMiddle = new ViewMiddle(getActivity());
		viewRight = new ViewRight(getActivity());
	}

	/**
	 * 初始化数据
	 * 
	 * @return: void
	 */
	private void initValue() {
		// Only viewMiddle and viewRight are tab contents. viewLeft is not in mViewArray, so
		// getPosition returns -1 for it and its selection only shows a toast.
		mViewArray.add(viewMiddle);
		mViewArray.add(viewRight);
		
		ArrayList<String> mTextArray = new ArrayList<String>();
		// These labels are overwritten by the setTitle calls below, so tab 0 (viewMiddle) ends up
		// showing 服务类型 and tab 1 (viewRight) shows 智能排序.
		mTextArray.add("智能排序");
		mTextArray.add("服务类型");
		expandTabView.setValue(mTextArray, mViewArray);
		expandTabView.setTitle("服务类型", 0);
		expandTabView.setTitle("智能排序", 1);
	}

	/**
	 * 初始化监听
	 * 
	 * @return: void
	 */
	private void initListener() {
		// All three listeners drop any distance argument and pass only the shown text to
		// onRefresh(View, String).
		viewLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {

			@Override
			public void getValue(String distance, String showText) {
				onRefresh(viewLeft, showText);
			}
		});
		viewMiddle.setOnSelectListener(new ViewMiddle.OnSelectListener() {
			
			@Override
			public void getValue(String showText) {
				onRefresh(viewMiddle, showText);
			}
		});
		viewRight.setOnSelectListener(new ViewRight.OnSelectListener() {

			@Override
			public void getValue(String distance, String showText) {
				onRefresh(viewRight, showText);
			}
		});

	}

	private void onRefresh(View view, String showText) {
		// Closes the open dropdown first, then renames the matching tab. The title is set only
		// when it differs, and a view that returns -1 skips the rename. Nothing here reloads the
		// list.
		expandTabView.onPressBack();
		int position = getPosition(view);
		if (position >= 0 && !expandTabView.getTitle(position).equals(showText)) {
			expandTabView.setTitle(showText, position);
		}
		Toast.makeText(getActivity(), showText, Toast.LENGTH_SHORT).show();

	}

	private int getPosition(View tView) {
		// Compares by reference, so the caller must pass the same view instance that was added to
		// mViewArray.
		for (int i = 0; i < mViewArray.size(); i++) {
			if (mViewArray.get(i) == tView) {
				return i;
			}
		}
		return -1;
	}

	private void initData(int pageindex) {
		// Shows the loading overlay; hand hides it again on every reply that arrives while the
		// fragment is attached.
		popLoader.setVisibility(View.VISIBLE);
		JSONObject json = null;
		try {
			json = new JSONObject();
			// The search centre, radius and ordering are fixed. Only currentPage changes between
			// calls, and pageSize asks for 5 rows.
			json.put("storeLongitude", 113.232233);
			json.put("storeLatitude", 23.112829);
			json.put("maxDistance", "1000");
			json.put("orderBystr", "GeoId");
			json.put("orderByRule", "desc");
			json.put("productId", "");
			json.put("cataLogId", "");
			json.put("prodTypeCode", "SERV");

			json.put("currentPage", pageindex);
			json.put("pageSize", pageSize);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The whole JSON query travels as one URL-encoded query parameter named param, and that
		// string is appended straight onto STORE_LIST_URL.
		params.add(new BasicNameValuePair("param", json.toString()));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.STORE_LIST_URL + paramString;
		// Runs the GET on the thread pool; HttpGetThread reports back through hand with the what
		// codes 200, 404 or 100 that the handler checks.
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));

	}

	/**
	 * Handles HttpGetThread replies: 404 and 100 step a load-more page back and toast, and 200
	 * parses rows. mlist is only appended to here, and only onRefresh clears it.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Returns early when the fragment is detached, because the toasts need its activity;
			// in that case the overlay is left as it was.
			if (getActivity() == null) return;
			super.handleMessage(msg);
			if (msg.what == 404) {
				if (currentPage > 1) currentPage--;
				Toast.makeText(getActivity(), R.string.no_found,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				if (currentPage > 1) currentPage--;
				Toast.makeText(getActivity(), R.string.exception_timeout,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				// The nested pxpbStore and pxPmProd objects are read with getJSONObject, so a row
				// without them throws JSONException and stops parsing. Rows from the same page
				// that were parsed before it stay appended.
				String result = (String) msg.obj;
				if (result != null) {
					try {
						final JSONObject json = new JSONObject(result);
						Log.e(TAG, "返回json数据=" + json);

						/** 当前页数 */
						currentPageSize = json.optInt("currentSize");

						JSONArray storeArr = json.getJSONArray("objList");
						Log.e(TAG, "返回门店信息=" + storeArr);

						int len = storeArr.length();
						// An empty objList appends nothing and skips initListView, so load-more
						// keeps its previous state.
						if (storeArr != null && len != 0) {
							for (int i = 0; i < len; i++) {
								// 门店基本信息
								JSONObject itemObj = storeArr.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("storeDistance", itemObj.optString("distanceApartStr")); // 门店距离
								map.put("freePlace", itemObj.optString("freeStationCount")); // 车位紧张
								map.put("technology", itemObj.optString("technologyLevel")); // 技术
								map.put("environment", itemObj.optString("environmentLevel")); // 环境
								map.put("service", itemObj.optString("serviceLevel")); // 服务
								map.put("storeRevieveNum", itemObj.optString("serviceOrderCount")); // 评论数

								JSONObject storeJson = itemObj.getJSONObject("pxpbStore");
								map.put("storeName", storeJson.optString("storeName")); // 门店名称
								map.put("storeId", storeJson.optString("storeId")); // 门店ID
								map.put("storeType", storeJson.optString("storeType")); // 门店类型
								map.put("storeAddr", storeJson.optString("storeAddr")); // 地址
								// Opening hours are joined as start-end, so 08:00 and 18:00 give
								// 08:00-18:00; optString gives "" for a missing field, which
								// leaves that side empty.
								map.put("storeBeginTime", storeJson.optString("businessStartTime") + "-" + storeJson.optString("businessEndTime")); // 营业时间

								// 产品基本信息
								JSONObject prodJson = itemObj.getJSONObject("pxPmProd");
								map.put("prodName", prodJson.optString("prodName")); // 产品名称
								
								// 门店productId集合
								JSONArray proPriceArr = prodJson.getJSONArray("pxPmProdSkus");
								int pLen = proPriceArr.length();
								if (proPriceArr != null && pLen != 0) {
									for (int p = 0; p < proPriceArr.length(); p++) {
										JSONObject proPriceObj = proPriceArr.getJSONObject(0);
										map.put("prodSkuId", proPriceObj.optString("prodSkuId")); // 产品ID
										map.put("marketPrice", proPriceObj.optString("marketPrice")); // 市场价
										map.put("salePrice", proPriceObj.optString("salePrice")); // 售卖价
									}
								}

								mlist.add(map);
							}
							initListView();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs after every 200 reply, including one that failed to parse, so the list
				// shows whatever rows were appended.
				mAdapter.notifyDataSetChanged();
			}
			//取消View
			popLoader.setVisibility(View.GONE);
		}
	};
	
	private void initListView(){
		// With pageSize 5, a reply with currentSize 3 is a short last page and turns load-more
		// off, and currentSize 5 turns it on. currentSize 0, which optInt also returns for a
		// missing key, turns it on as well.
		if (pageSize > currentPageSize && currentPageSize != 0) {
			mListView.setPullLoadEnable(false);
		} else {
			mListView.setPullLoadEnable(true);
		}
		// Page 1 builds a new adapter over the same mlist and reattaches it; a later page keeps it,
		// and the notify after this call shows the appended rows where the list was scrolled to.
		if (currentPage == 1) {
			mAdapter = new NearStoreListAdapter(getActivity(), mAppContext, mlist);
			mListView.setAdapter(mAdapter);
		}
	}

	/**
	 * Ends the header and footer animations and stamps the header with the local time as HH:mm:ss.
	 * It runs right after the request is sent, not when the reply arrives.
	 */
	private void onLoad() {
		mListView.stopRefresh(); 
		mListView.stopLoadMore();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String time = sdf.format(new Date());
		mListView.setRefreshTime(time);
	}
	
	/**
     * 该方法是针对滑动到顶部时，下拉刷新的回调方法
     */
    @Override
    public void onRefresh()
    {
    	// After 2000 ms, resets to page 1 and clears mlist, notifying at once so the list empties;
    	// the rows come back when hand receives the new page.
    	mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
            	currentPage = 1;
            	mlist.clear();
            	initData(currentPage);
            	mAdapter.notifyDataSetChanged();
                onLoad();
            }
        }, 2000);
    }

    /**
     * 该方法是针对滑动到底部时，加在更多的回调方法
     */
    @Override
    public void onLoadMore()
    {
    	// After 2000 ms, asks for the next page; hand appends its rows to mlist when the reply
    	// arrives.
    	mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
            	// Pre-increment: from page 1 this requests page 2. A failed reply steps it back.
            	initData(++currentPage);
            	mAdapter.notifyDataSetChanged();
                onLoad();
            }
        }, 2000);
    }

	/**
	 * 显示progress dialog
	 * 
	 * @return: void
	 */
	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(
				getActivity(), res.getString(R.string.loading_and_wait));
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}

	/**
	 * Consumes the back key by returning true and passes any other key on. This is a plain public
	 * method, so it only takes effect if the hosting activity calls it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;// 返回true
		}
		return false;
	}

}
