/*
 * Shows a store and its bookable services for one catalog, loaded from the server in a single
 * request. onCreate reads the store id, catalog id and car coordinates from the intent, shows a
 * progress dialog, builds the list header, then sends the request. The response listener turns the
 * catalog list into nested maps in serviceList, fills the header and attaches ParentAdapter.
 * Either the success or the error listener dismisses the dialog.
 */
package com.pelvovex.app.ui.cheku.store;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.ParentAdapter;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmActivity extends BaseActivity {
	private Context context;
	private static final String TAG = "OrderConfirmActivity";
	private static String mTitleName = "确认";
	private ListView listView;
	private JSONObject storeObj;
	private JSONObject storeInfo;
	private ParentAdapter groupAdapter;
	private Resources res;
	/**
	 * Backing list for ParentAdapter: one map per catalog entry, each holding its product maps
	 * under "parent_lv". It is filled only inside the response listener.
	 */
	private ArrayList<HashMap<String, Object>> serviceList = new ArrayList<HashMap<String, Object>>();
	private Dialog mPgDialog;
	private Session session;
	private LinearLayout order_confirm_layout;
	private ImageView storeStars;
	private ImageView storeImg;
	private TextView storeRevieveNum;
	private TextView store_name;
	private TextView enterStore;
	private TextView beginTime;
	private TextView shopAddress;
	private TextView storeDist;
	private String phoneNumber;

	private String storeId;
	private int catalogId;
	private double longitude;
	private double latitude;
	private String storeName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_confirm_activity);

		res = getResources();
		this.context = this;
		session = mAppContext.getSession();

		// Without extras, storeId stays null, catalogId is 0 and both coordinates are 0.0, and
		// these defaults go into the request as they are.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			storeId = b.getString("storeId");
			catalogId = b.getInt("catalogId");
			longitude = b.getDouble("longitude");
			latitude = b.getDouble("latitude");
		}
		
		showSupportActionBar(mTitleName, true, false);
		// res must already be set here, because createPgDialog reads the loading text from it.
		mPgDialog = createPgDialog();
		mPgDialog.show();

		// The header must exist before initData sends the request, because the response listener
		// writes into the header's views.
		initControls();
		initData();

	}

	@SuppressLint("InflateParams")
	private void initControls() {

		order_confirm_layout = (LinearLayout) findViewById(R.id.order_confirm_layout);
		listView = (ListView) findViewById(R.id.service_list);
		
		// 加载ListView头布局
		final View headerView = getLayoutInflater().inflate(R.layout.order_confirm_head, null);
		store_name = (TextView) headerView.findViewById(R.id.store_name);
		storeStars = (ImageView) headerView.findViewById(R.id.store_stars);
		storeRevieveNum = (TextView) headerView.findViewById(R.id.StoreRevieveNum);
		shopAddress = (TextView) headerView.findViewById(R.id.store_address);
		beginTime = (TextView) headerView.findViewById(R.id.begin_time);
		storeDist = (TextView) headerView.findViewById(R.id.store_distance);
		storeImg = (ImageView) headerView.findViewById(R.id.StoreItemImage);
		
		enterStore = (TextView) headerView.findViewById(R.id.enter_store);
		enterStore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// storeName is set only when the response arrives, so a tap before that passes a
				// null store name.
				Intent intent = new Intent(OrderConfirmActivity.this, StoreDetailActivity.class);
				intent.putExtra("storeId", storeId);
				intent.putExtra("storeName", storeName);
				startActivity(intent);
			}
		});
		
		// The header is added here, before initListView calls setAdapter, which older Android
		// versions require for ListView headers.
		listView.addHeaderView(headerView);
	}

	/**
	 * Runs only after a successful parse of the response, when storeObj, storeInfo and serviceList
	 * are already filled.
	 */
	@SuppressWarnings("deprecation")
	private void initListView() {
		String storeImageUrl = storeObj.optString("storeImgUrl");
		String businessStartTime = storeObj.optString("businessStartTime");
		String businessEndTime = storeObj.optString("businessEndTime");
		String compScore = storeObj.optString("comprehensiveScore");
		String distanceStr = storeObj.optString("distanceApartString");
		storeName = storeObj.optString("storeName");
		// The score is matched as exact text, so only whole values from "0.0" to "5.0" pick their
		// own star image. Any other value, such as "4.5" or an empty string, falls through to the
		// five-star image.
		if(compScore.equals("5.0")){
			storeStars.setImageResource(R.drawable.star5);
		}else if(compScore.equals("4.0")){
			storeStars.setImageResource(R.drawable.star4);
		}else if(compScore.equals("3.0")){
			storeStars.setImageResource(R.drawable.star3);
		}else if(compScore.equals("2.0")){
			storeStars.setImageResource(R.drawable.star2);
		}else if(compScore.equals("1.0")){
			storeStars.setImageResource(R.drawable.star1);
		}else if(compScore.equals("0.0")){
			storeStars.setImageResource(R.drawable.star0);
		}else{
			storeStars.setImageResource(R.drawable.star5);
		}
		// Caches the store image in memory and on disk, decodes it as RGB_565 and draws it with a
		// corner radius of 1.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory()
        .cacheOnDisc()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new RoundedBitmapDisplayer(1))
        .build();
		ImageLoader.getInstance().displayImage(storeImageUrl, storeImg, options);
		store_name.setText(storeName);
		// storeInfo points to the same response object as storeObj, so the count comes from the
		// top level of that response.
		storeRevieveNum.setText(storeInfo.optString("serviceOrderCount") + "单");
		shopAddress.setText(storeObj.optString("storeAddr"));
		beginTime.setText(businessStartTime + "-" + businessEndTime);
		storeDist.setText(distanceStr);
		
		groupAdapter = new ParentAdapter(serviceList, this);
		this.listView.setAdapter(groupAdapter);
	}

	private void initData() {

		// A JSONException from put leaves the object partly filled, but it is still sent.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("storeId", storeId);
			jsonObject.put("carLongitude", longitude);
			jsonObject.put("carLatitude", latitude);
			jsonObject.put("catalogId", catalogId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The whole JSON object travels URL-encoded as one query value named "param", appended
		// directly to the base URL.
		params.add(new BasicNameValuePair("param", jsonObject.toString()));

		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_CONFIRM_ORDER_URL + paramString;

		// 创建请求
		JsonObjectRequest jsonReq = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				storeObj = response;
				// Both fields refer to the single response object, and nothing here copies it.
				storeInfo = response;
				phoneNumber = storeObj.optString("storePhone");
				
				//子数据
				JSONArray serviceArr;
				JSONObject serviceObj;
				JSONArray productArr;
				JSONObject proJson;
				try {
					// getJSONArray throws if "catalogList" is missing, which skips the loop and
					// initListView. The dialog is still dismissed below, because the dismiss sits
					// outside the try.
					serviceArr = response.getJSONArray("catalogList");
					int len = serviceArr.length();
					if(serviceArr != null && (len != 0)) {
						for (int i = 0; i < len; i++) {

							//父数据
							ArrayList<HashMap<String, Object>> productList = new ArrayList<HashMap<String, Object>>();
							
							serviceObj = serviceArr.getJSONObject(i);
							//子数据
							productArr = serviceObj.getJSONArray("productList");
							int plen = productArr.length();
							if(productArr != null && (plen != 0)) {
								for (int j = 0; j < productArr.length(); j++) {
									proJson = productArr.getJSONObject(j);
									HashMap<String, Object> pMap = new HashMap<String, Object>();
									pMap.put("prodId", proJson.optString("prodId"));
									pMap.put("prodName",proJson.optString("prodName"));
									pMap.put("prodTypeCode",proJson.optString("prodTypeCode"));
									pMap.put("prodSkuId",proJson.optString("prodSkuId"));
									pMap.put("marketPrice",proJson.optString("marketPrice"));
									pMap.put("salePrice",proJson.optString("salePrice"));
									pMap.put("description",proJson.optString("description"));
									// Each product map also carries the store's id and name from
									// the top-level response, so the adapter can use them without
									// the parent map.
									pMap.put("storeId", storeObj.optString("storeId"));
									pMap.put("storeName", storeObj.optString("storeName"));
									productList.add(pMap);
								}
							}
							
							// The parent row's title comes from "secondCataName", and "parent_lv"
							// holds its products. An entry with an empty product array still
							// yields a row with an empty product list.
							HashMap<String, Object> sMap = new HashMap<String, Object>();
							sMap.put("child_item_title", serviceObj.optString("secondCataName"));
							sMap.put("secondCataId", serviceObj.optString("secondCataId"));
							sMap.put("parent_lv",productList);
							serviceList.add(sMap);
						}
					}

					// An empty catalog list still reaches here, so the header is filled and the
					// adapter is attached with no rows.
					initListView();

				} catch (JSONException e) {
					e.printStackTrace();
				}

				mPgDialog.dismiss();

				VolleyLog.v("Response:%n %s", response.toString());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network or server error, only the dialog and a toast are shown, and the
				// header keeps its layout defaults.
				mPgDialog.dismiss();
				Toast.makeText(OrderConfirmActivity.this, R.string.query_failed, Toast.LENGTH_SHORT).show();
				VolleyLog.e("Error: ", error.getMessage());
			}
		});
		// 添加请求到队列

		AppContext.getInstance().addRequest(jsonReq, TAG);

	}

	/**
	 * 创建进度对话框
	 * @return 返回进度对话框
	 */
	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this, res.getString(R.string.loading_and_wait));
		// Cancelling the dialog, for example with the back key, calls aQuery.ajaxCancel and
		// dismisses the dialog.
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "--MyFragment->>onResume");

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "--MyFragment->>onPause");
	}
}
