/*
 * Shows a store's reviews in a paged list with pull-to-refresh. initData requests one page for the
 * storeId taken from the intent, sending storeId, currentPage and pageSize as a URL-encoded JSON
 * "param" query value. The response appends one map per review to mlist, and initListView then
 * turns load-more off when a short page arrives and either rebinds or refreshes the adapter.
 * Refresh and load-more both wait two seconds on mHandler before they reset or advance the page
 * and request again.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.StoreEvaluationListAdapter;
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

public class StoreEvaluationListActivity extends BaseActivity implements XListView.IXListViewListener {

	private static final String TAG = StoreEvaluationListActivity.class.getSimpleName();

	private static String mTitleName = "门店评价";
	
	private XListView listView;
	
	private Resources res;
	
	private Session session;
	
	/* 加载中，请稍候 */
	private Dialog mPgDialog;
	
	private StoreEvaluationListAdapter mAdapter;
	
	/**
	 * Created on the main thread in initControls and used only to delay the refresh and load-more
	 * work by two seconds.
	 */
	private Handler mHandler;

	/**
	 * 当前页的条数
	 */
	private int currentPageSize = 0;
	
	/**
	 * 当前的第几页
	 */
	private int currentPage = 1;
	/**
	 * 一页多少条
	 */
	private int pageSize = 20;
	
	/* 在外部传递至服务端的数据 */
	private String storeId;
	
	/**
	 * Turns a message into toasts or rows: what 404 and 100 show the not-found and timeout toasts,
	 * and 200 parses msg.obj as a page in the same JSON format initData reads, but without
	 * comprehensiveScore. Every path ends by dismissing the progress dialog.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 404) {
				Toast.makeText(StoreEvaluationListActivity.this, R.string.no_found, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(StoreEvaluationListActivity.this, R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						currentPageSize = json.optInt("currentSize");
						// currentSize is the row count of this page; zero skips parsing, so no
						// rows are added.
						if (currentPageSize > 0) {
							JSONArray reviewArr = json.getJSONArray("objList");
							Log.e(TAG, "返回评论List信息=" + reviewArr);
							int len = reviewArr.length();
							if (reviewArr != null && len != 0) {
								for (int i = 0; i < len; i++) {
									JSONObject itemObj = reviewArr.getJSONObject(i);
									Map<String, Object> map_ = new HashMap<String, Object>();
									// Server field names are mapped to the keys the adapter reads;
									// optString yields "" for a missing field.
									map_.put("technology", itemObj.optString("techScore"));
									map_.put("environment", itemObj.optString("envScore"));
									map_.put("service", itemObj.optString("svrScore"));
									map_.put("evaluDesc", itemObj.optString("productReview"));
									map_.put("serviceType", itemObj.optString("prodName"));
									map_.put("userAccount", itemObj.optString("customerPhone"));
									map_.put("evaluCreateTime", itemObj.optString("postedDateTime"));
									mlist.add(map_);
								}
								initListView();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			mPgDialog.dismiss();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_evaluation_list_view);
		res = getResources();
		session = mAppContext.getSession();
		/* 页面跳转传递的数据 */
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			// Without extras storeId stays null.
			storeId=bundle.getString("storeId");
		}
		showSupportActionBar(mTitleName, true, false);
		mPgDialog = createPgDialog();
		// Shown before the first request is queued from initControls; the response or error
		// listener dismisses it.
		mPgDialog.show();
		initControls();
	}

	private void initControls() {
		listView = (XListView)findViewById(R.id.evaluation_list);
		// Load-more stays enabled until a page shorter than pageSize arrives; a refresh turns it
		// on again.
		listView.setPullLoadEnable(true);
		// Built over mlist, which is declared further down but initialized as an instance field
		// before onCreate runs, so it is not null here.
		mAdapter = new StoreEvaluationListAdapter(StoreEvaluationListActivity.this,mAppContext,mlist);
		listView.setAdapter(mAdapter);
		listView.setXListViewListener(this);
		initData();
		// Created after initData has queued its request; only the delayed refresh and load-more
		// callbacks use it.
		mHandler = new Handler();
	}
	
	private void initListView() {
		// A page shorter than pageSize means no further pages: with pageSize 20 and a currentSize
		// of 7, load-more is switched off. A zero count never gets here, because the callers only
		// call this when rows were added.
		if(pageSize>currentPageSize&&currentPageSize!=0) {
			listView.setPullLoadEnable(false);
		}
		// On page 1 a new adapter is bound over mlist; later pages only notify the existing
		// adapter.
		if (currentPage == 1) {
			mAdapter = new StoreEvaluationListAdapter(StoreEvaluationListActivity.this,mAppContext,mlist);
			listView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	List<Map<String, Object>> mlist = new ArrayList<Map<String,Object>>();
	private void initData() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			// JSONObject.put with a null value removes the key, so with no storeId the request
			// carries only the paging values.
			json.put("storeId", storeId);
			json.put("currentPage", currentPage);
			json.put("pageSize", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("param", json.toString()));

    	// The JSON text is URL-encoded as param=... and appended straight onto
    	// GET_STORE_REVIEW_URL, with no separator added here.
    	String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_STORE_REVIEW_URL + paramString;
        // With a null request body, this Volley request is sent as a GET.
        JsonObjectRequest jsonReq = new JsonObjectRequest(url,
        		null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                		
                		try {
                			// Same parsing as the handler above, plus the comprehensiveScore
                			// field; any exception is swallowed, so the dialog dismissal below
                			// still runs.
                			currentPageSize = response.optInt("currentSize");
							if (currentPageSize > 0) {
								JSONArray reviewArr = response.getJSONArray("objList");
								Log.e(TAG, "返回评论List信息=" + reviewArr);
								int len = reviewArr.length();
								if (reviewArr != null && len != 0) {
									for (int i = 0; i < len; i++) {
										JSONObject itemObj = reviewArr.getJSONObject(i);
										Map<String, Object> map_ = new HashMap<String, Object>();
										map_.put("comprehensiveScore", itemObj.optString("comprehensiveScore"));
										map_.put("technology", itemObj.optString("techScore"));
										map_.put("environment", itemObj.optString("envScore"));
										map_.put("service", itemObj.optString("svrScore"));
										map_.put("evaluDesc", itemObj.optString("productReview"));
										map_.put("serviceType", itemObj.optString("prodName"));
										map_.put("userAccount", itemObj.optString("customerPhone"));
										map_.put("evaluCreateTime", itemObj.optString("postedDateTime"));
										mlist.add(map_);
									}
									initListView();
								}
							}
						} catch (Exception e) {
						}
                		
        				mPgDialog.dismiss();
                        VolleyLog.v("Response:%n %s", response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
    					mPgDialog.dismiss();
    					// Steps back the page that onLoadMore advanced, so after a failure on page
    					// 3 the counter returns to 2 and the next load-more asks for page 3 again.
    					if (currentPage > 1) currentPage--;
    					Toast.makeText(StoreEvaluationListActivity.this, R.string.query_failed, Toast.LENGTH_SHORT).show();
                        VolleyLog.e("Error: ", error.getMessage());
                    }
                });
		AppContext.getInstance().addRequest(jsonReq, TAG);
	}
	
	/**
	 * 加载中，请稍候
	 * @return
	 */
	private Dialog createPgDialog() {
		// Cancelling this dialog, for example with the back key, calls aQuery.ajaxCancel and then
		// dismisses it.
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this,res.getString(R.string.loading_and_wait));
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
     * Ends both pull indicators and stamps the refresh time in 12-hour "hh:mm:ss" form, without AM
     * or PM.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
        String time = sdf.format(new Date()); 
        listView.setRefreshTime(time);
    }
    
	@Override
	public void onRefresh() {
        mHandler.postDelayed(new Runnable() {
             
            @Override
            public void run() {
            	// Clearing the list and resetting to page 1 before initData means that the page-1
            	// branch of initListView rebinds a fresh adapter when the response arrives.
            	mlist.clear();
            	currentPage = 1;
            	listView.setPullLoadEnable(true);
            	initData();
        		// This adapter, built with the two-argument constructor, is bound right away over
        		// the now-empty list; it is replaced when the page-1 response arrives.
        		mAdapter = new StoreEvaluationListAdapter(mAppContext,mlist);
                listView.setAdapter(mAdapter);
                onLoad();
            }
        }, 2000);
	}

	@Override
	public void onLoadMore() {
        // Waits two seconds on the main-thread handler before advancing the page.
        mHandler.postDelayed(new Runnable() {
             
            @Override
            public void run() {
            	// The page number advances before the request; a failed request steps it back.
            	currentPage++;
            	initData();
                // This runs before the response arrives. New rows appear when initListView
                // notifies the adapter.
                mAdapter.notifyDataSetChanged();
                onLoad();
            }
        }, 2000);	
	}
}
