/*
 * Shows one store's detail screen: a single Volley GET, keyed by the store id from the launching
 * intent, returns the store, its ratings and a catalog of service products. onCreate shows a
 * progress dialog, builds the list header and its click handlers, then fires the request. The
 * response is kept in shared fields, flattened into serviceList groups for ParentAdapter, and
 * initListView then fills the header and attaches the adapter. The header's click handlers read
 * those shared fields to start the evaluation, introduction, navigation or dialer screens.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.pelvovex.app.widget.ActionSheetDialog;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailActivity extends BaseActivity {

	/**
	 * Request tag used both to queue the detail request and to cancel it when the progress dialog
	 * is cancelled.
	 */
	private static final String TAG = "StoreDetailActivity";
	private String storeId;
	private ListView listView;
	private Dialog mPgDialog;
	/**
	 * storeObj and storeInfo are both assigned the same response object in onResponse, so reads
	 * through either see the same keys.
	 */
	private JSONObject storeObj;
	private JSONObject storeInfo;
	private String storeImageUrl;
	private ImageView storeImg,storeStars;
	private TextView storeState,storeRevieveNum,shopAddress,evaluationNum,beginTime;
	private LinearLayout store_info_layout;
	private String phoneNumber;
	private RelativeLayout loction_layout;
	private LinearLayout evaluation_layout, call_phone_layout, store_detail_layout;
	/**
	 * Static default title, used only when the launching intent carries no extras; when extras
	 * exist it is replaced by the "storeName" extra.
	 */
	private static String mTitleName = "门店";
	private ParentAdapter parentAdapter;
	/**
	 * One map per catalog group, holding the keys child_item_title, secondCataId and parent_lv,
	 * where parent_lv is that group's list of product maps; this nested shape is what
	 * ParentAdapter receives.
	 */
	private ArrayList<HashMap<String, Object>> serviceList = new ArrayList<HashMap<String, Object>>(); 
	private Session session;
	private Resources res;
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_detail_view);
		res = this.getResources();
		context=this;
		session=mAppContext.getSession();
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			mTitleName = bundle.getString("storeName");
			storeId = bundle.getString("storeId");
		}
		showSupportActionBar(mTitleName,true,false);
		// The dialog is shown before the request is queued, and only onResponse, onErrorResponse
		// or a user cancel takes it down.
		mPgDialog = createPgDialog();
		mPgDialog.show();
		initControls();
		initData();
	}

	private void initControls() {
		store_detail_layout = (LinearLayout) findViewById(R.id.store_detail_layout);
		listView = (ListView) findViewById(R.id.store_service_list);
		// The header is inflated with a null parent, so its views are found on headerView itself
		// rather than through the activity's findViewById.
		View headerView = getLayoutInflater().inflate(R.layout.store_detail_topic_head, null); 
		storeImg = (ImageView) headerView.findViewById(R.id.ShopItemImage);
		storeStars=(ImageView)headerView.findViewById(R.id.store_stars); 
		storeState = (TextView) headerView.findViewById(R.id.store_state); 
		storeRevieveNum = (TextView) headerView.findViewById(R.id.StoreRevieveNum);
		shopAddress = (TextView) headerView.findViewById(R.id.ShopItemAddress);
		evaluationNum=(TextView)headerView.findViewById(R.id.evaluation_num);
		beginTime=(TextView)headerView.findViewById(R.id.begin_time);
		evaluation_layout = (LinearLayout) headerView.findViewById(R.id.evaluation_layout);
		loction_layout = (RelativeLayout) headerView.findViewById(R.id.loction_layout);
		call_phone_layout = (LinearLayout) headerView.findViewById(R.id.call_phone_layout);
		store_info_layout = (LinearLayout) headerView.findViewById(R.id.store_info_layout);
		
		evaluation_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// storeObj and storeInfo are set only in onResponse, so this handler and the
				// location handler rely on the response having arrived before the header is
				// tapped.
				bundle.putString("storeId", storeObj.optString("storeId"));
				bundle.putString("technology", storeInfo.optString("technologyLevel"));
				bundle.putString("environment", storeInfo.optString("environmentLevel"));
				bundle.putString("service", storeInfo.optString("serviceLevel"));
				Intent intent = new Intent(StoreDetailActivity.this,StoreEvaluationListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		
		});
		call_phone_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ActionSheetDialog(StoreDetailActivity.this)
				.builder()
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.addSheetItem(phoneNumber, ActionSheetDialog.SheetItemColor.Black,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								// ACTION_DIAL only opens the dialer with the number filled in; the
								// user still places the call.
								Uri uri=Uri.parse("tel:"+phoneNumber);
								Intent call=new Intent();
								call.setAction(Intent.ACTION_DIAL);
								call.setData(uri);
								startActivity(call);
							}
						}).show();
			}
		
		});
		
		store_info_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Passes storeId from the intent extras, not the id echoed in the response as the
				// evaluation handler does.
				bundle.putString("storeId", storeId);
				Intent intent = new Intent(StoreDetailActivity.this,StoreIntroductionActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		
		});
		loction_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("storeName", storeObj.optString("storeName"));
				bundle.putString("storeAddr", storeObj.optString("storeAddr"));
				bundle.putString("storeImgUrl", storeImageUrl);
				bundle.putString("Longitude", storeObj.optString("storeLongitude"));	
				bundle.putString("Latitude", storeObj.optString("storeLatitude"));
				bundle.putString("ComScore",storeInfo.optString("comprehensiveScore"));				
				Intent intent = new Intent(StoreDetailActivity.this,StoreNavigationActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		
		});
		// The header is added here, before initListView calls setAdapter, since older Android
		// releases only accept a header view before an adapter is set.
		listView.addHeaderView(headerView);
		
	}
	
	private void initListView() {
		// Kept in a field because the location handler later passes the same URL to the navigation
		// screen.
		storeImageUrl = storeObj.optString("storeImgUrl");
		String businessStartTime = storeObj.optString("businessStartTime");
		String businessEndTime =storeObj.optString("businessEndTime");
		String compScore=storeObj.optString("comprehensiveScore");
		// The score is matched as an exact string, so only whole values written with one decimal
		// pick their own image: "3.0" gives star3, but "3" or "3.5" fall through to the else
		// branch and show star5.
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
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
    	.cacheInMemory()
        .cacheOnDisc()
        .bitmapConfig(Bitmap.Config.RGB_565)
    	.displayer(new RoundedBitmapDisplayer(1))
        .build();
		ImageLoader.getInstance().displayImage(storeImageUrl, storeImg, options);
		storeRevieveNum.setText("(" + storeInfo.optString("serviceOrderCount")+")单");
		shopAddress.setText(storeObj.optString("storeAddr"));
		evaluationNum.setText("("+storeInfo.optString("reviewCount")+")");
		beginTime.setText(businessStartTime+"-"+businessEndTime);
		// By now onResponse has filled serviceList, so the adapter gets every parsed group at
		// creation.
		parentAdapter=new ParentAdapter(serviceList, this);	
		listView.setAdapter(parentAdapter);
	}
	
	
	/**
	 * Builds the query as a single "param" field holding a JSON object; for storeId "12" the pair
	 * param={"storeId":"12","prodTypeCode":"SERV"} is URL-encoded in UTF-8 and appended directly
	 * to GET_STORE_DETAIL_URL.
	 */
	private void initData() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("storeId", storeId);
			json.put("prodTypeCode", "SERV");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		
		// Passing null as the request body makes this JsonObjectRequest a GET, so all input
		// travels in the URL.
		JsonObjectRequest jsonReq = new JsonObjectRequest(Model.GET_STORE_DETAIL_URL+paramString, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				storeObj=response;
				storeInfo=response;
				// Stored for the dial action sheet, which shows this number as its only item and
				// dials it.
				phoneNumber=storeObj.optString("storePhone");
				try {
					// Each catalog entry becomes a group holding its product list
					JSONArray jServArray = response.getJSONArray("catalogList");
					int servLen = jServArray.length();
					if(jServArray!=null&&servLen!=0){
						for (int i = 0; i < servLen; i++) { 
							ArrayList<HashMap<String, Object>> productList=new ArrayList<HashMap<String, Object>>();
							JSONObject servObj = jServArray.getJSONObject(i);
							// A catalog entry without a "productList" array likewise throws here,
							// leaving earlier groups in serviceList while the rest are not parsed.
							JSONArray globalArray = servObj.getJSONArray("productList");
							int prolen = globalArray.length();
							// An empty product list still produces a group below, so a catalog
							// title can show with no children.
							if(globalArray!=null&&prolen!=0){
								for (int j = 0; j < globalArray.length(); j++) {
									JSONObject globalObj = globalArray.getJSONObject(j);	
									HashMap<String, Object> pMap=new HashMap<String, Object>();
									pMap.put("prodId", globalObj.optString("prodId"));
									pMap.put("prodName", globalObj.optString("prodName"));
									pMap.put("prodTypeCode", globalObj.optString("prodTypeCode"));
									pMap.put("prodSkuId", globalObj.optString("prodSkuId"));
									pMap.put("marketPrice", globalObj.optString("marketPrice"));
									pMap.put("salePrice", globalObj.optString("salePrice"));
									pMap.put("description", globalObj.optString("description"));
									// Each product map repeats the store's id and name so that the
									// adapter gets them with every row.
									pMap.put("storeId", storeObj.optString("storeId"));
									pMap.put("storeName", storeObj.optString("storeName"));											
									productList.add(pMap);
								}
							}
							HashMap<String, Object> sMap=new HashMap<String, Object>();
							sMap.put("child_item_title",servObj.optString("secondCataName"));
							sMap.put("secondCataId", servObj.optString("secondCataId"));
							sMap.put("parent_lv",productList);
							serviceList.add(sMap);
						}
					}
					initListView();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Placed after the try/catch so the dialog is dismissed whether parsing succeeded
				// or failed.
				mPgDialog.dismiss();
				VolleyLog.v("Response:%n %s", response.toString());
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network or server error only the dialog and a toast are shown; the header
				// and list stay empty.
				mPgDialog.dismiss();
				Toast.makeText(StoreDetailActivity.this, R.string.query_failed, Toast.LENGTH_SHORT).show();
				VolleyLog.e("Error: ", error.getMessage());
			}
		});

		AppContext.getInstance().addRequest(jsonReq, TAG);

	}

	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this, res.getString(R.string.loading_and_wait));
		// Cancelling the dialog (for example with the back key) cancels every pending request
		// tagged TAG, so Volley delivers neither listener for them and the screen stays empty.
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				AppContext.getInstance().cancelPendingRequest(TAG);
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
