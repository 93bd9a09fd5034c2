/*
 * Lists nearby stores as expandable groups, page by page, using data fetched from a server with
 * Volley. Each group's children are the products of all catalogs in that store. onCreate applies
 * the saved skin theme, reads the catalog id and car coordinates from the Intent, builds the
 * pull-to-refresh list in initControls and requests page 1 through initData. Each response appends
 * to the groupData and childData lists given to StoreNewListAdapter, then initExpandList refreshes
 * the adapter and expands every group. Pulling down resets to page 1 and clears both lists;
 * pulling up asks for the next page, and a failed request steps currentPage back so the same page
 * is asked for again.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.StoreNewListAdapter;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.common.SkinSettingManager;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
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
 * 门店列表
 * 
 */
public class StoreNewListActivity extends ExpandableListActivity {
	private static final String TAG = "StoreListActivity";
	public static int THEME = R.style.Theme_EBiz;

	private int currentPageSize = 0;
	/**
	 * Last requested page number: it starts at 1, is reset to 1 on pull-down, goes up by one on
	 * pull-up and comes back down when that request fails.
	 */
	private int currentPage = 1;
	/**
	 * Number of stores asked for in each request, sent alongside currentPage.
	 */
	private int pageSize = 5;

	/**
	 * Car position from the Intent extras, sent as carLongitude and carLatitude; it stays 0.0 when
	 * no extras arrive, as catalogId stays 0.
	 */
	private double longitude;
	private double latitude;

	private Context context;
	private Session session;
	private Resources res;

	private static final String KEY = "key";
	private int catalogId;

	private Button backBtn;
	private PullToRefreshExpandableListView mPullRefreshListView;
	private StoreNewListAdapter mAdapter;
	private FrameLayout popLoader;

	List<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();
	/**
	 * One map of store fields per store, in response order across all loaded pages. Both lists are
	 * passed to StoreNewListAdapter once in initControls and are afterwards only cleared or
	 * appended to, never reassigned.
	 */
	private List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
	/**
	 * childData.get(i) holds the products of groupData.get(i), so both lists grow together by
	 * exactly one entry per store.
	 */
	private List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the skin would not
        // apply to the inflated views.
        int themes = new SkinSettingManager(StoreNewListActivity.this).getCurrentSkinRes();
        setTheme(themes);
		Log.e(TAG, "Call themes：" + themes);
		getActionBar().hide();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_store_new_list);

		context = this;
		res = getResources();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			catalogId = extras.getInt("catalogId");
			longitude = extras.getDouble("longitude");
			latitude = extras.getDouble("latitude");
		}

		initControls();
		initData(currentPage);
	}

	private void initControls() {
		backBtn = (Button) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StoreNewListActivity.this.finish();
			}
		});

		popLoader = (FrameLayout) findViewById(R.id.popLoader);

		mPullRefreshListView = (PullToRefreshExpandableListView) findViewById(R.id.pull_refresh_expandable_list);
		// BOTH enables pull-down to refresh and pull-up to load more; getLoadingLayoutProxy(false,
		// true) limits the three labels below to the bottom, pull-up layout.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开载入更多");

		// 下拉刷新、上拉加载
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// Clearing before the request leaves the list empty while page 1 loads;
				// notifyDataSetChanged tells the adapter at once so it stops drawing rows for the
				// removed data.
				currentPage = 1;
				groupData.clear();
				childData.clear();
				mAdapter.notifyDataSetChanged();
				initData(currentPage);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// The page number goes up before the request is sent; on failure the error
				// listener or the JSON catch block steps it back.
				currentPage++;
				initData(currentPage);
			}
		});

		// The refresh listener above uses mAdapter, but a pull can only happen after initControls
		// returns, and the first initData call comes after that too.
		mAdapter = new StoreNewListAdapter(context, groupData, childData);
		setListAdapter(mAdapter);
	}

	/**
	 * Refreshes the adapter, then expands every group so each store shows its products without a
	 * tap; with 10 stores loaded it expands indexes 0 to 9.
	 */
	private void initExpandList() {
		mAdapter.notifyDataSetChanged();
		int groupCount = groupData.size();
		for (int i = 0; i < groupCount; i++) {
			mPullRefreshListView.getRefreshableView().expandGroup(i);
		}
	}

	private void initData(int pageindex) {
		// The loader overlay shown here is hidden again in both the success and the error
		// listeners.
		popLoader.setVisibility(View.VISIBLE);

		// 获取门店列表
		JSONObject object = null;
		try {
			// The request JSON, for example
			// {"carLongitude":121.4,"carLatitude":31.2,"catalogId":3,"currentPage":2,"pageSize":5},
			// travels as the single query parameter named param.
			object = new JSONObject();
			object.put("carLongitude", longitude);
			object.put("carLatitude", latitude);
			object.put("catalogId", catalogId);
			object.put("currentPage", pageindex);
			object.put("pageSize", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("param", object.toString()));
		// Percent-encodes the JSON text as UTF-8, giving param=%7B%22carLongitude%22..., which is
		// appended to GET_STORE_LIST_URL unchanged.
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_STORE_LIST_URL + paramString;

		// 获取门店列表信息
		JsonObjectRequest jsonReq = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// getJSONArray throws JSONException when objList is missing or not an
							// array, and that lands in the catch block below.
							JSONArray storeArr = response.getJSONArray("objList"); // 门店对象数组

							int len = storeArr.length();
							// An empty page adds nothing and skips initExpandList, but the refresh
							// is still completed further down.
							if (storeArr != null && len != 0) {
								for (int i = 0; i < len; i++) {
									// 门店信息
									JSONObject storeJson = storeArr.getJSONObject(i);

									Map<String, Object> storeMap = new HashMap<String, Object>();

									// 门店信息
									storeMap.put("storeName", storeJson.optString("storeName"));
									storeMap.put("storeId", storeJson.optString("storeId"));
									storeMap.put("storePhone", storeJson.optString("storePhone"));
									storeMap.put("storeAddr", storeJson.optString("storeAddr"));
									// opt, unlike optString, keeps the raw JSON value, so this
									// entry may be null or a non-string object.
									storeMap.put("storeImgUrl", storeJson.opt("storeImgUrl"));
									// Joins opening and closing times with a dash, so "08:00" and
									// "18:00" become "08:00-18:00"; a missing field contributes an
									// empty string.
									storeMap.put("storeBeginTime", storeJson
											.optString("businessStartTime")
											+ "-"
											+ storeJson.optString("businessEndTime"));

									storeMap.put("storeDistance",
											storeJson.optString("distanceApartString"));

									storeMap.put("comprehensiveScore",
											storeJson.optString("comprehensiveScore"));
									storeMap.put("reviewCount", storeJson.optString("reviewCount"));
									storeMap.put("serviceOrderCount",
											storeJson.optString("serviceOrderCount"));
									// 门店信息
									groupData.add(storeMap);

									// 门店产品
									List<Map<String, Object>> chMapList = new ArrayList<Map<String, Object>>();
									// The child list is added right after its group and filled
									// afterwards, which keeps index i of childData paired with
									// index i of groupData even when a store has no products.
									childData.add(chMapList);

									// Products from all of the store's catalogs are flattened into
									// this one child list, dropping the catalog grouping. A
									// missing catalogList or productList throws after the store's
									// group row was added, and rows parsed up to that point stay
									// in the lists.
									JSONArray cataArr = storeJson.getJSONArray("catalogList"); // 分类数组

									int cLen = cataArr.length();
									if (cataArr != null && cLen != 0) {
										for (int j = 0; j < cLen; j++) {
											JSONObject cataJson = cataArr.getJSONObject(j);

											JSONArray prodArr = cataJson
													.getJSONArray("productList"); // 产品数组

											int pLen = prodArr.length();
											if (prodArr != null && pLen != 0) {
												for (int k = 0; k < pLen; k++) {
													JSONObject prodJson = prodArr.getJSONObject(k);

													Map<String, Object> map = new HashMap<String, Object>();

													// 产品信息
													map.put("prodId", prodJson.optString("prodId"));
													map.put("prodName",
															prodJson.optString("prodName"));
													map.put("prodSkuId",
															prodJson.optString("prodSkuId"));
													map.put("marketPrice",
															prodJson.optString("marketPrice"));
													map.put("costPrice",
															prodJson.optString("costPrice"));
													map.put("salePrice",
															prodJson.optString("salePrice"));
													map.put("description",
															prodJson.optString("description"));
													chMapList.add(map);
												}
											}
										}
									}

								}
								// Runs once per non-empty page, after all of that page's stores
								// have been appended.
								initExpandList();
							}
						} catch (JSONException e) {
							// A parse failure steps the page counter back just as a network error
							// does, so the next pull-up asks for the same page; the counter never
							// drops below 1.
							if (currentPage > 1) currentPage--;
							e.printStackTrace();
						}

						// Reached whether parsing succeeded or failed, so the pull gesture always
						// finishes and the loader always hides.
						mPullRefreshListView.onRefreshComplete();
						popLoader.setVisibility(View.GONE);
						VolleyLog.v("Response:%n %s", response.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mPullRefreshListView.onRefreshComplete();
						popLoader.setVisibility(View.GONE);
						// Steps the page counter back so the failed page is requested again on the
						// next pull-up.
						if (currentPage > 1) currentPage--;
						Toast.makeText(StoreNewListActivity.this, R.string.query_failed,
								Toast.LENGTH_SHORT).show();
						VolleyLog.e("Error: ", error.getMessage());
					}
				});
		// Queues the request through AppContext under TAG; the callbacks run later, so initData
		// returns before any data arrives.
		AppContext.getInstance().addRequest(jsonReq, TAG);
	}

	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this,
				res.getString(R.string.loading_and_wait));

		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}

}
