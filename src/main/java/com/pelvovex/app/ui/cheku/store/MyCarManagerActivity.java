/*
 * Lists the signed-in customer's cars from the server and opens the add or edit screen for them.
 * onCreate reads the account from the "secrecy" preferences, shows a progress dialog and wires the
 * list and button in initControls. It then calls initData, which queues one Volley request whose
 * callbacks fill the shared list, rebuild the adapter and dismiss the dialog. Pull-to-refresh and
 * a return from either child screen clear the list and call initData again. ShareSDK callbacks
 * report the outcome of a WechatMoments share with toasts.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.base.CarInfoItemAdapter;
import com.pelvovex.app.bean.base.AppMyCar;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.widget.listview.XListView;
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

/**
 * 我的车辆管理
 */
public class MyCarManagerActivity extends BaseActivity implements XListView.IXListViewListener,Handler.Callback,PlatformActionListener{
	private static final String TAG = "MyCarManagerActivity";
	/**
	 * Both the add screen and the edit screen are started with this code, and onActivityResult
	 * reloads the list when it comes back.
	 */
	public static final int REQUEST_ADD_CAR = 201; 

	/** 标题名称 */
	private static final String mTitleName = "我的车辆";
	/** 车辆信息Listview */
	private XListView mCarListView;
	private CarInfoItemAdapter mAdapter;
	private Resources res;

	private List<AppMyCar> list = new ArrayList<AppMyCar>();

	/** 顾客id */
	private String mCustomerId;
	private String mUsername;
	private String mPassword;

	private Session session;
	/** 添加新车 */
	private TextView mConfirmBtn;
	private Handler mHandler;
	private Dialog mPgDialog;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_car_manager);
		showSupportActionBar(mTitleName, true, false);
		res = getResources();
		
		session = mAppContext.getSession();
		// Each value is null when its key is missing; mCustomerId goes into the request JSON built
		// in initData.
		SharedPreferences settings = getSharedPreferences("secrecy",
				MODE_PRIVATE);
		mUsername = settings.getString("account", null);
		mCustomerId = settings.getString("accountId", null);
		mPassword = settings.getString("password", null);

		getIntent().getExtras();
		// res is assigned above because createPgDialog reads its message string from it; the
		// dialog is shown before any request and both response paths of initData dismiss it.
		mPgDialog = createPgDialog();// 等待界面
		mPgDialog.show();
		// initControls must run first: initData's callbacks use mCarListView and the list, and
		// onRefresh needs mHandler.
		initControls();
		initData();
	}

	private void initControls() {
		mCarListView = (XListView) findViewById(R.id.car_list);
		mCarListView.setPullLoadEnable(true);
		mCarListView.setPullLoadEnable(false);
		mAdapter = new CarInfoItemAdapter(this, list);
		mCarListView.setAdapter(mAdapter);
		mCarListView.setXListViewListener(this);
		//单击某项进入“修改车辆信息”页面
		mCarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
						// The row id is cast to an index into list, so it has to line up with list
						// positions; the bundle copies that car's fields for MyCarDetailActivity.
						Bundle bundle = new Bundle();
						bundle.putString("carBrandName", list.get((int) id).getBrandName());
						bundle.putString("carBrandId", list.get((int) id).getBrandId());
						bundle.putString("carSeriesName", list.get((int) id).getSeriesName());
						bundle.putString("carSeriesId", list.get((int) id).getSeriesId());
						bundle.putString("carModelName", list.get((int) id).getModelName());
						bundle.putString("carModelId", list.get((int) id).getModelId());
						bundle.putString("carPlateNum", list.get((int) id).getPlateNum());
						//修改车辆需要
						bundle.putString("custCmId", list.get((int) id).getCustCmId());
						bundle.putString("carYear", list.get((int) id).getCarYear()); 
						Intent intent = new Intent(MyCarManagerActivity.this,
								MyCarDetailActivity.class);
						intent.putExtras(bundle);
						// Uses the same request code as the add screen, so onActivityResult
						// reloads after either screen returns.
						startActivityForResult(intent, REQUEST_ADD_CAR);
			}
		});
		mConfirmBtn = (TextView) findViewById(R.id.add_car_btn);
		
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {	//添加车辆信息
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				Intent intent = new Intent(MyCarManagerActivity.this,
						AddMyCarActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_ADD_CAR);
			}
		});
		// Created on the UI thread, so the delayed refresh runnables run there too.
		mHandler = new Handler();
	}

	/**
	 * Builds one GET URL: the JSON {customerId, currentPage 1, pageSize 20} becomes the single
	 * "param" query value, URL-encoded as UTF-8 and appended to GET_CAR_INFO_URL, so only page 1
	 * with size 20 is requested.
	 */
	private void initData() {		
			// 构建url
			JSONObject json = null;
			try {
				json = new JSONObject();
				// If mCustomerId is null, JSONObject.put removes the key, so the request goes out
				// without customerId.
				json.put("customerId", mCustomerId);
				json.put("currentPage", 1);
				json.put("pageSize", 20);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("param", json.toString()));

			String paramString = URLEncodedUtils.format(params, "utf-8");

			String url = Model.GET_CAR_INFO_URL + paramString;
			
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						public void onResponse(String response) {
							if (response != null) {

								JSONArray jsonArr;
								try {
									// The response must be a JSON array of car objects; an empty
									// array leaves the list and adapter untouched, and a parse
									// error is only logged; in both cases the dialog below still
									// closes.
									jsonArr = new JSONArray(response);
									int len = jsonArr.length();
									if (jsonArr != null && len != 0) {
										for (int i = 0; i < len; i++) {
											JSONObject retJson = jsonArr
													.getJSONObject(i);
											AppMyCar myCar = new AppMyCar();
											// Server keys differ from the bean names in places:
											// carModelId fills modelId and carPlateNum fills
											// plateNum; optString gives "" for a missing key.
											myCar.setCustCmId(retJson.optString("custCmId"));
											myCar.setBrandId(retJson.optString("brandId"));
											myCar.setBrandName(retJson.optString("brandName"));
											myCar.setSeriesId(retJson.optString("seriesId"));
											myCar.setSeriesName(retJson.optString("seriesName"));
											myCar.setModelId(retJson.optString("carModelId"));
											// 车型名称 + 年份
											myCar.setModelName(retJson.optString("modelName") + " "
											 +retJson.optString("year"));
											myCar.setPlateNum(retJson.optString("carPlateNum"));										
											myCar.setCarYear(retJson.optString("carYear"));
											list.add(myCar);
										}

										// Rows are appended here, so onRefresh and
										// onActivityResult clear the list before calling initData.
										initListView();
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
							mPgDialog.dismiss();
							VolleyLog.d("TAG", response);
						}
					}, new Response.ErrorListener() {
						public void onErrorResponse(final VolleyError error) {
							Toast.makeText(MyCarManagerActivity.this,
									R.string.query_failed, Toast.LENGTH_SHORT)
									.show();
							mPgDialog.dismiss();
							VolleyLog.e("TAG", error.getMessage(), error);
						}
					});
			// The request is queued through AppContext and tagged with TAG.
			AppContext.getInstance().addRequest(stringRequest, TAG);
	}

	/**
	 * Each time data arrives, a new adapter over the same list object is set on the view.
	 */
	private void initListView() {
		mAdapter = new CarInfoItemAdapter(this, list);
		mCarListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	private void onLoad() {
		// 结束刷新和加载
		mCarListView.stopRefresh();
		mCarListView.stopLoadMore();
		// This text is shown as the last-refresh label.
		mCarListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Runs 2 s later on mHandler; initData only queues the request, so onLoad ends the refresh
		// animation before the new rows arrive.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 先清除数据，再重新从服务器获取
				list.clear();
				mAdapter.notifyDataSetChanged();
				initData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Pull-to-load is switched off by the second setPullLoadEnable call in initControls, so
		// this runs only if it is enabled again.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initData();
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}
	
	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this,
				res.getString(R.string.loading_and_wait));// 数据加载中，请稍后...
		// Cancelling the dialog calls aQuery.ajaxCancel from the base class and then closes the
		// dialog.
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				dialog.dismiss();
			}

		});
		return mPgDialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			// resultCode is not checked, so leaving the child screen with back also triggers a
			// reload.
			if (requestCode == REQUEST_ADD_CAR) {
				//用户修改或添加过车辆信息后，需要反映到此页面。
				//故需要先清除数据，再重新从服务器获取数据
				list.removeAll(list);
				mAdapter.notifyDataSetChanged();
				initData();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds a web-page share with a fixed title, text, link and image and hands it to ShareSDK's
	 * WechatMoments platform; the outcome comes back to this activity through onCancel, onComplete
	 * or onError.
	 */
	@SuppressWarnings("deprecation")
	private void share(){
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle("测试");
		sp.setText("测试");
		sp.setUrl("www.autoshare.example");
		sp.setImageUrl("http://203.0.113.10/resources/front/images/dst/10011/20150702103722share.jpg");
		sp.setShareType(4); // 网页分享
		
		Platform wechatmoments = ShareSDK.getPlatform(this, "WechatMoments");
		
		wechatmoments.setPlatformActionListener(this);
		wechatmoments.share(sp);
	}


	@Override
	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		msg.what = 0;
		Toast.makeText(MyCarManagerActivity.this, "取消分享", Toast.LENGTH_SHORT).show();
		
	}


	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = plat;
		Toast.makeText(MyCarManagerActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		Message msg = new Message();
		msg.what = 1;
		Toast.makeText(MyCarManagerActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
		
	}


	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what == 1){
			Toast.makeText(MyCarManagerActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
		}
		return false;
	}
}
