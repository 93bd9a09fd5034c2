/*
 * Shows one store's introduction entries in a pull-to-refresh list. onCreate reads the store id
 * from the Intent extras and shows a progress dialog, then initControls binds an adapter and calls
 * initData. initData sends a Volley GET that carries the store id as JSON in a URL-encoded "param"
 * value. A successful reply is a JSON array; each element becomes a map of attributeType,
 * attributePicUrl and attributeContent, and initListView puts that list in a new adapter. Refresh
 * and load-more wait 2 seconds on mHandler, then send the same request again.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.StoreIntroductionAdapter;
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

public class StoreIntroductionActivity extends BaseActivity implements  XListView.IXListViewListener{
	private final static String TAG = "StoreIntroductionActivity";
	private static final String mTitleName = "店铺简介";

	private XListView listView;
	private Handler mHandler;
	private StoreIntroductionAdapter mAdapter;
	private Resources res;
	private Dialog mPgDialog;
	private Session session;
	/**
	 * Rows behind the adapter; the success handler puts a new list here instead of filling this
	 * one, then initListView gives that new list to a new adapter.
	 */
	private List<Map<String,Object>> mList = new ArrayList<Map<String,Object>>();
	private String storeId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_introduction_view);
		showSupportActionBar(mTitleName,true,false);
		res = getResources();
        session = mAppContext.getSession();
        Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			// Bundle.getString returns null when the key is absent, and org.json's put with a null
			// value removes the key, so the request would then carry "{}".
			this.storeId = bundle.getString("storeId");
		}
		// The dialog is shown before initControls starts the request, because the success and
		// error callbacks are what dismiss it.
		mPgDialog = createPgDialog();
		mPgDialog.show();
		
		initControls();
	}

	private void initControls()
	{
		listView = (XListView)findViewById(R.id.xlistview);
		// Pull-up loading is off, so only a pull-down gesture reaches the listener (onRefresh).
		listView.setPullLoadEnable(false);
		
		mAdapter = new StoreIntroductionAdapter(StoreIntroductionActivity.this,mAppContext, mList);
		listView.setAdapter(mAdapter);
		
		listView.setXListViewListener(this);
		// Only the listener callbacks use mHandler, so it can be created after the adapter and
		// listener are set.
		mHandler = new Handler();
		
		initData();
	}
	
	/**
	 * Called from the success handler only after a non-empty array has been parsed; dismissing
	 * here ends the progress dialog for that reply.
	 */
	private void initListView()
	{
		mAdapter = new StoreIntroductionAdapter(StoreIntroductionActivity.this, mAppContext, mList);
		listView.setAdapter(mAdapter);
		mPgDialog.dismiss();
	}
    private void onLoad() {
    	listView.stopRefresh();
        listView.stopLoadMore();
        // "hh" is the 12-hour field with no AM/PM marker, so 14:05:09 is shown as 02:05:09.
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
				// The request is asynchronous, so the adapter set below is bound to this cleared
				// list until the reply arrives and initListView replaces it.
				mList.clear();	
				initData();
				mAdapter = new StoreIntroductionAdapter( mAppContext,mList);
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
				// Sends the same storeId request as a refresh, without clearing mList;
				// notifyDataSetChanged runs before the reply arrives.
				initData();
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}
	
	private void initData()
	{
		JSONObject json = null;
		try
		{
			json = new JSONObject();
			json.put("storeId", this.storeId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param",json.toString()));
		// The result has the form param=<encoded JSON>; for example, {"storeId":"12"} becomes
		// param=%7B%22storeId%22%3A%2212%22%7D.
		String paramString = URLEncodedUtils.format(params, "utf-8");
		// The string is appended as it is, so the URL constant must already end with the query
		// separator.
		String url = Model.GET_STORE_APPERTAIN_URL+paramString;
 
        // The URL-only StringRequest constructor issues a GET, and Volley delivers both callbacks
        // on the main thread.
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    	if (response != null){
							try {
								// A body that is not a JSON array throws JSONException, which is
								// caught; mList and the adapter are left unchanged, and the dialog
								// is still dismissed below.
								JSONArray jsonArray = new JSONArray(response);
								int len = jsonArray.length();
								// An empty array keeps the list shown from the previous load.
								if(jsonArray != null && len !=0 ) {
									mList = new ArrayList<Map<String,Object>>();
									for(int i =0;i<len;i++){
										JSONObject json = jsonArray.getJSONObject(i);
										Map<String,Object> map = new HashMap<String,Object>();
										// optString returns "" for a missing key, so every map
										// holds all three keys.
										map.put("attributeType", json.optString("attributeType"));
										map.put("attributePicUrl", json.optString("attributePicUrl"));
										map.put("attributeContent", json.optString("attributeContent"));
										
										mList.add(map);
									}
									initListView();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
                    	// Runs on every success path, including after initListView has already
                    	// dismissed the dialog.
                    	mPgDialog.dismiss();
                        VolleyLog.d("TAG", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
				Toast.makeText(StoreIntroductionActivity.this, R.string.query_failed, Toast.LENGTH_SHORT).show();
				mPgDialog.dismiss();
                VolleyLog.e("TAG", error.getMessage(), error);
            }
        });
        // add the request object to the queue to be executed
        AppContext.getInstance().addRequest(stringRequest, TAG);
		
	}
	
	/**
	 * 新建网络数据等待进度框
	 */
	private Dialog createPgDialog()
	{
		// Cancelling the dialog, for example with the back key, calls aQuery.ajaxCancel() and
		// closes the dialog.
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

	
	
}
