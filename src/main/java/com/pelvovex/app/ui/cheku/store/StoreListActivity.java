/*
 * Lists nearby stores page by page in a pull-to-refresh list. initData sends a Volley GET whose
 * "param" query value is JSON holding the saved location, a catalog id, the page number and the
 * page size. The JSONObject reply is passed as a string in a what=200 message to hand. hand turns
 * each objList entry, with its nested store, product and SKU objects, into a map and appends it to
 * mlist. initListView then decides whether pull-up loading stays on and, for page 1, binds a new
 * adapter. currentPage, currentPageSize and mlist are shared by the request callbacks, hand and
 * the delayed refresh and load-more runnables.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.NearStoreListAdapter;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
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
 * 门店列表
 *
 */

public class StoreListActivity extends BaseActivity implements XListView.IXListViewListener {
	private final static String TAG = "StoreListActivity";
    /**
     * Shown at the start of each request and hidden in both Volley callbacks and again at the end
     * of hand.
     */
    private FrameLayout popLoader;// 后台数据加载旋转器
	private static String mTitleName = "门店列表";//标题
	/**
	 * Set from the reply's "currentSize"; it stays 0 before the first reply and when the field is
	 * missing.
	 */
	private int currentPageSize = 0;     //返回数量
	/**
	 * One-based page number; onLoadMore raises it before requesting, and the error callback lowers
	 * it again when it is above 1.
	 */
	private int currentPage = 1;   //当前页码
	/**
	 * Sent with every request and compared with currentPageSize to tell whether a page came back
	 * short.
	 */
	private int pageSize = 5;      //每页数量
	private Resources res;
	private XListView listView;
	private Session session;
	private NearStoreListAdapter mAdapter;
	private Handler mHandler;
	/**
	 * Rows pile up across pages; onRefresh clears them before asking for page 1 again.
	 */
	List<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_list);
		res = getResources();
		session = mAppContext.getSession();
		getIntent().getExtras();
		showSupportActionBar(mTitleName, true, false);

		initControls();
		
	}

	private void initControls(){
		popLoader = (FrameLayout) findViewById(R.id.popLoader);
		
		listView = (XListView)findViewById(R.id.storeListView);
		// Kept off until the first reply, when initListView decides.
		listView.setPullLoadEnable(false);
		
		mAdapter = new NearStoreListAdapter(StoreListActivity.this,mAppContext, mlist);
		
		listView.setAdapter(mAdapter);
		listView.setXListViewListener(this);
		// The request uses only popLoader, listView and mAdapter, all of which are set above;
		// mHandler is needed only by the refresh and load-more runnables.
		initData(currentPage);
		
		mHandler = new Handler();
		
	}
	private void initListView()
	{
		// With pageSize 5, currentSize 3 turns loading off and currentSize 5 turns it on;
		// currentSize 0 also turns it on, because the test needs a nonzero count.
		if(pageSize > currentPageSize && currentPageSize != 0)
		{
			listView.setPullLoadEnable(false);
		}else{
			listView.setPullLoadEnable(true);
		}
		// Later pages show up through the notifyDataSetChanged call in hand, because mlist is the
		// same list the adapter already holds.
		if (currentPage == 1) {
			mAdapter = new NearStoreListAdapter( StoreListActivity.this,mAppContext,mlist);
			listView.setAdapter(mAdapter);
		}
	}
	// 获取门店列表
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A what of 404 or 100 shows a toast only; onResponse sends 200, which carries the
			// reply text as obj.
			if (msg.what == 404) {
				Toast.makeText(StoreListActivity.this, R.string.no_found, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(StoreListActivity.this, R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;//返回重要数据
					if (result != null) {
						try {
							JSONObject json = new JSONObject(result);
							Log.e(TAG,"返回json数据="+ json);
							currentPageSize = json.optInt("currentSize");
							// getJSONArray throws when objList is missing; the exception is
							// caught, and hand still notifies the adapter and hides popLoader.
							JSONArray storeArr = json.getJSONArray("objList");
							Log.e(TAG,"返回门店信息="+storeArr);
							int len = storeArr.length();
							if(storeArr != null && len != 0) {
								for(int i =0;i<len;i++) {
									JSONObject itemObj = storeArr.getJSONObject(i);

									  Map<String ,Object> map_ = new HashMap<String ,Object>();
									  map_.put("storeDistance", itemObj.optString("distanceApartStr"));
									  map_.put("freePlace", itemObj.optString("freeStationCount"));
									  map_.put("technology", itemObj.optString("technologyLevel"));
									  map_.put("environment", itemObj.optString("environmentLevel"));
									  map_.put("service", itemObj.optString("serviceLevel"));
									  map_.put("storeRevieveNum", itemObj.optString("serviceOrderCount"));
									  // A missing pxpbStore or pxPmProd throws and stops the loop;
									  // rows already added stay in mlist, and initListView is not
									  // reached for this reply.
									  JSONObject storeJson = itemObj.getJSONObject("pxpbStore");
									  map_.put("storeName", storeJson.optString("storeName"));
									  map_.put("storeId", storeJson.optString("storeId"));
									  map_.put("storeType", storeJson.optString("storeType"));
									  map_.put("storeAddr", storeJson.optString("storeAddr"));
									  // For example, "08:00" and "18:00" give "08:00-18:00"; if
									  // both are missing, the value is "-".
									  map_.put("storeBeginTime", storeJson.optString("businessStartTime")+"-"+storeJson.optString("businessEndTime"));
									  JSONObject prodJson = itemObj.getJSONObject("pxPmProd");
									  map_.put("prodName", prodJson.optString("prodName"));
									  JSONArray proPriceArr = prodJson.getJSONArray("pxPmProdSkus");
									  int pLen = proPriceArr.length();
									  
									  // The SKU fields are read from the first entry of
									  // pxPmProdSkus; an empty array leaves prodSkuId, marketPrice
									  // and salePrice out of the map.
									  if(proPriceArr != null && pLen !=0){
										  for(int p = 0;p<proPriceArr.length();p++){
											  JSONObject proPriceObj = proPriceArr.getJSONObject(0);
											  map_.put("prodSkuId", proPriceObj.optString("prodSkuId"));
											  map_.put("marketPrice", proPriceObj.optString("marketPrice"));
											  map_.put("salePrice", proPriceObj.optString("salePrice"));
										  }
									  }
									  mlist.add(map_);
								}
								// Runs after all rows are added, so the page-1 adapter built there
								// sees them.
								initListView();

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					
				}
				// Runs for every 200 message, whether or not parsing succeeded.
				mAdapter.notifyDataSetChanged();
			}
			popLoader.setVisibility(View.GONE);
		};
	};
	//从网络获取数据源加载
    private void initData(int pageindex)
    {
        popLoader.setVisibility(View.VISIBLE);
        JSONObject json = null;
		try
		{
			 json = new JSONObject();
			 // The position is the device's last fix, kept under "uploadlocation", or this fixed
			 // point before any fix; the catalog is fixed.
			 SharedPreferences prefLct = getSharedPreferences("uploadlocation", MODE_PRIVATE);
			 // The stored values must be decimal strings, since Double.parseDouble is applied and
			 // only JSONException is caught here.
			 json.put("carLongitude", Double.parseDouble(prefLct.getString("Location_longitude", "113.632319")));//经度
			 json.put("carLatitude", Double.parseDouble(prefLct.getString("Location_latitude", "23.173019")));//纬度
			 json.put("catalogId", 26);
			json.put("currentPage", pageindex);
			json.put("pageSize", pageSize);    
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
        List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param",json.toString()));
		// Encoded the same way as the intro request: param=<URL-encoded JSON>, appended straight
		// onto the URL constant.
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_STORE_LIST_URL+paramString;
        // With a null request body, this JsonObjectRequest is a GET, and a reply that is not a
        // JSON object goes to the error listener.
        JsonObjectRequest jsonReq = new JsonObjectRequest(url,
                null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        
                        popLoader.setVisibility(View.GONE);
                        VolleyLog.v("Response:%n %s", response.toString());
                        // 交给 hand 解析门店列表
                        hand.obtainMessage(200, response.toString()).sendToTarget();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	popLoader.setVisibility(View.GONE);
            	// Undoes onLoadMore's increment; for example, if page 3 fails, currentPage goes
            	// back to 2, so the next load-more asks for page 3 again.
            	if (currentPage > 1) currentPage--;
				Toast.makeText(StoreListActivity.this, R.string.query_failed, Toast.LENGTH_SHORT).show();
                VolleyLog.e("Error: ", error.getMessage());
            }
        });
        // add the request object to the queue to be executed
        AppContext.getInstance().addRequest(jsonReq, TAG);
		
    }
	/**
	 * 新建网络数据等待进度框
	 */
	private Dialog createPgDialog()
	{
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this, res.getString(R.string.loading_and_wait));
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}

	 /**
	  * Ends both pull animations and stamps a 12-hour "hh:mm:ss" time that has no AM/PM marker.
	  */
	 private void onLoad() {
	    	listView.stopRefresh();
	        listView.stopLoadMore();
	        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss"); 
	        String time = sdf.format(new Date());
	        listView.setRefreshTime(time);
	    }
		@Override
		public void onRefresh()
		{
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Resets to page 1 and clears the rows before asking; the adapter set below is
					// replaced again by initListView when the page-1 reply arrives.
					currentPage = 1;
					mlist.clear();	
					initData(currentPage);
					mAdapter = new NearStoreListAdapter( mAppContext,mlist);
					listView.setAdapter(mAdapter);
					onLoad();
				}
			}, 2000);
		}
		@Override
		public void onLoadMore()
		{
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Raised before the request so initData asks for the next page; the error
					// callback rolls it back.
					currentPage ++;
					initData(currentPage);
					// Runs before the asynchronous reply, and hand notifies the adapter again once
					// the new rows are appended.
					mAdapter.notifyDataSetChanged();
					onLoad();
				}
			}, 2000);
		}
		
}
