/*
 * Shows the customer's running order. initData reads the stored account ID, sends it as
 * URL-encoded JSON in a "param" query value to the running-order endpoint on a pooled
 * HttpGetThread, and the hand handler fills the header, the footer buttons and the flow-record
 * list from the reply. The IDs parsed from that reply (storeId, orderId, prodId, prodSkuId,
 * orderFlowId, storeImgUrl) are shared state. The pay and comment buttons later pass them to other
 * screens, so those buttons rely on a successful reply having arrived first. Pull-to-refresh
 * clears the lists and repeats the request after a two-second delay. A QR bitmap can be built from
 * a service code and shown in a dialog.
 */
package com.pelvovex.app.ui.base.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvovex.android.util.StringUtils;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.OrderTrackListAdapter;
import com.pelvovex.app.bean.WorkOrderItem;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpGetThread;
import com.pelvovex.app.ui.cheku.store.PayMethodsActivity;
import com.pelvovex.app.ui.cheku.store.StoreDetailsCommentActivity;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own XListView listener in onCreateView, so pull gestures on the list call
 * onRefresh and onLoadMore here.
 */
public class OrderTrackFragment extends BaseFragment implements XListView.IXListViewListener {
	private static final String TAG = "OrderTrackFragment";	
	private Activity mActivity;
	
	private Display display;
	private Dialog qrDialog = null;
	private LinearLayout qrLayout,qr_img_layout;
	private ImageView qrImage;
	private Bitmap qrBitmap;
	private RelativeLayout store_loc_layout;
	
	private String storeId, orderId, prodId, prodSkuId, orderFlowId, servCode, storeImgUrl;
	
	private TextView storeName,createOrderTime,serviceType,servicePrice,storeAddr,orderState;
	private TextView payBtn,pingBtn;
	
    private RelativeLayout nListViewlayout, noDataLayout;
    private ImageView noDataImg;
    
	private View rootView;
	private ProgressBar mProgress;
	
	/**
	 * Holds one map row for each flow record, built alongside items; the adapter is given items,
	 * not this list.
	 */
	List<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();
	/**
	 * Backing list handed to OrderTrackListAdapter. It is filled in place by hand and cleared by
	 * onRefresh, so the adapter must be notified after each change.
	 */
	List<WorkOrderItem> items = new ArrayList<WorkOrderItem>();
	
	private String mUsername = null;
	private String mPassword = null;	
	private String mCustomerId = null;	
	private XListView mListView;
	private OrderTrackListAdapter mAdapter;
	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "call onCreate() method");
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is cached for the fragment's lifetime, so inflation, list setup and the first
		// request run only once per instance. Later calls only detach the cached view from its old
		// parent before returning it.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_order_track, null);

			orderState = (TextView) rootView.findViewById(R.id.order_state_tv);
			mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
	        nListViewlayout = (RelativeLayout) rootView.findViewById(R.id.nListview_layout);
	        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.no_data_layout);
	        noDataImg = (ImageView) rootView.findViewById(R.id.no_data_image);
	        noDataImg.setOnClickListener(optListener);
			
			mListView = (XListView) rootView.findViewById(R.id.nListview);
			
			mAdapter = new OrderTrackListAdapter(getActivity(), mAppContext, items);
			mListView.setAdapter(mAdapter);
			mListView.setPullLoadEnable(false);
			// addHeadView and addFooterView create the TextViews that initData and the reply
			// handler write into, so they must run before initData below.
			addHeadView(inflater);
			addFooterView(inflater);
			mListView.setXListViewListener(this);
			mHandler = new Handler();
	
			initData();
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	/**
	 * Hides the pay button and shows progress, then builds {"customerId": id, "orderId": ""} and
	 * sends it. The reply comes back to hand. If no account ID is stored, customerId is null, and
	 * JSONObject.put with a null value removes the key instead of adding it.
	 */
	private void initData(){
		payBtn.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		SharedPreferences settings = getActivity().getSharedPreferences("secrecy", Context.MODE_PRIVATE);
		mUsername = settings.getString("account", null); // 获取登录用户名
		mCustomerId = settings.getString("accountId", null); // 获取用户ID
		mPassword = settings.getString("password", null); // 获取登录密码
		
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("customerId", mCustomerId);
			json.put("orderId", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));

		// 对参数编码
		String param = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_RUNNING_ORDER_URL + param;
		
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}
	
	private void addHeadView(LayoutInflater inflater){
		View headView = inflater.inflate(R.layout.head_order_track_view, null);
		storeName = (TextView) headView.findViewById(R.id.store_name);
		createOrderTime = (TextView) headView.findViewById(R.id.create_order_time);
		serviceType = (TextView) headView.findViewById(R.id.service_type);
		servicePrice = (TextView) headView.findViewById(R.id.service_price);
		storeAddr = (TextView) headView.findViewById(R.id.store_addr);
		mListView.addHeaderView(headView);
	}
	
	private void addFooterView(LayoutInflater inflater){
		View footerView = inflater.inflate(R.layout.footer_order_track_view, null);
		payBtn = (TextView) footerView.findViewById(R.id.pay_btn);
		pingBtn = (TextView) footerView.findViewById(R.id.pingjia_btn);
		payBtn.setOnClickListener(optListener);
		pingBtn.setOnClickListener(optListener);
		mListView.addFooterView(footerView);
	}
    
	/**
	 * Stops both the refresh and the load-more animations and stamps the list with the current
	 * time as HH:mm:ss, e.g. 14:05:09.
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
		// The delayed task runs on mHandler's thread, and the activity check skips it if the
		// fragment was detached during the two seconds. Both lists are cleared before the new
		// request, so the reply fills them from empty.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) return;
				mlist.clear();
				items.clear();
				initData();
				// Runs right after the request is queued, not when the reply arrives, so the
				// refresh indicator stops before the new data is shown.
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Pull-load is turned off in onCreateView, so the list starts this only if that setting is
		// changed.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initData();
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}
	
	/**
	 * Shared click handler for the pay button, the comment button and the empty-state image. The
	 * navigation branches read display text from the header TextViews and IDs from the fields set
	 * by hand. They start the target through the hosting activity with request code 1000, so any
	 * result goes to that activity's onActivityResult.
	 */
	private View.OnClickListener optListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.pay_btn:
				Intent intent = new Intent(v.getContext(), PayMethodsActivity.class);
				intent.putExtra("storeName", storeName.getText().toString());
				intent.putExtra("storeAddr", storeAddr.getText().toString());
				intent.putExtra("prodName", serviceType.getText().toString());
				intent.putExtra("createDate", createOrderTime.getText().toString());
				intent.putExtra("orderPrice", servicePrice.getText().toString());
				
				intent.putExtra("storeId", storeId);
				intent.putExtra("orderId", orderId);
				intent.putExtra("prodId", prodId);
				intent.putExtra("prodSkuId", prodSkuId);
				intent.putExtra("orderFlowId", orderFlowId);
				((Activity) v.getContext()).startActivityForResult(intent, 1000);
				break;
			case R.id.pingjia_btn:
				Intent intent2 = new Intent(v.getContext(), StoreDetailsCommentActivity.class);
				intent2.putExtra("storeId", storeId);
				intent2.putExtra("orderId", orderId);
				intent2.putExtra("prodId", prodId);
				intent2.putExtra("prodSkuId", prodSkuId);
				intent2.putExtra("storeName", storeName.getText().toString());
				intent2.putExtra("storeAddr", storeAddr.getText().toString());
				intent2.putExtra("prodName", serviceType.getText().toString());
				intent2.putExtra("orderPrice", servicePrice.getText().toString());
				intent2.putExtra("createDate", createOrderTime.getText().toString());
				intent2.putExtra("storeImgUrl", storeImgUrl);
				((Activity) v.getContext()).startActivityForResult(intent2, 1000);
				break;
			// Tapping the empty-state image hides it and sends the same request again.
			case R.id.no_data_image:
            	noDataLayout.setVisibility(View.GONE);
            	initData();
				break;
			}
		}
	};
	
	/**
	 * Created on the thread that builds the fragment. Codes 404 and 100 only show a toast, while
	 * 200 carries the response body as a String in obj. A message that arrives after the fragment
	 * left is dropped; otherwise the progress bar is hidden for every message.
	 */
	Handler hand = new Handler() {

		public void handleMessage(Message msg) {
			if (getActivity() == null) return;
			super.handleMessage(msg);
			if (msg.what == 404) {
				Toast.makeText(getActivity(), R.string.no_found, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(getActivity(), R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				JSONArray jsonArr;
				String result = (String) msg.obj;
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						
						// optString gives "" for a missing key and the text "null" for a JSON
						// null, so either of those, like an empty ID, counts as no running order.
						orderId = json.optString("orderId");
						StringUtils.isBlank(orderId);
						if(orderId != null && !"".equals(orderId) && !"null".equals(orderId)){
							nListViewlayout.setVisibility(View.VISIBLE);
			            	noDataLayout.setVisibility(View.GONE);
							
			            	String ordState = json.optString("orderState");
			            	// Only these two state codes reveal a footer button; any other value
			            	// changes neither button.
			            	if(ordState.equals("10006")){
			            		payBtn.setVisibility(View.VISIBLE);
			            	}else if(ordState.equals("10007")){
			            		pingBtn.setVisibility(View.VISIBLE);
			            	}
			            	
							storeId = json.optString("storeId");
							storeImgUrl = json.optString("storeImgUrl");
							servCode = json.optString("svrCode");
							storeName.setText(json.optString("storeName"));
							storeAddr.setText(json.optString("storeAddr"));
							createOrderTime.setText(json.optString("createdDate"));
							
							// getJSONObject throws JSONException when the key is missing or not an
							// object, so the parse stops there and the flow list below is not
							// filled.
							JSONObject orderJson = json.getJSONObject("pxQrySvrOrderItem");
							if(orderJson != null){
								JSONObject prodJson = orderJson.getJSONObject("pxQryPmProd");
								JSONObject prodSkuJson = orderJson.getJSONObject("pxQryPmProdSku");
								
								prodId = prodJson.optString("prodId");
								prodSkuId = prodSkuJson.optString("prodSkuId");
								
								serviceType.setText(prodJson.optString("prodName"));
								servicePrice.setText(prodSkuJson.optString("salePrice"));
							}
							
							 // Each flow record becomes one WorkOrderItem and one row map. Records
							 // whose dealState is 1000N also set the status text and orderFlowId,
							 // so when several match, the last one wins.
							 jsonArr = json.getJSONArray("puxsoftFlowRecordList");
							 int len = jsonArr.length();
							 if (jsonArr != null && len != 0) {
									for (int i = 0; i < jsonArr.length(); i++) {
										JSONObject orderObj = jsonArr.getJSONObject(i);
										Map<String, Object> map = new HashMap<String, Object>();
										if(orderObj.optString("dealState").equals("1000N")){
											map.put("dealName", "系统管理员");
											map.put("content", "订单" + orderObj.optString("tacheName"));
											
											orderState.setText(orderObj.optString("tacheName"));
											
											orderFlowId = orderObj.optString("orderFlowId");//订单的结算对象
										}else{
											map.put("dealName", orderObj.optString("partyName"));
											map.put("content", orderObj.optString("dealResult"));
										}
										mlist.add(map);
										// A fresh Gson maps the record's JSON text onto
										// WorkOrderItem fields by matching names.
										items.add(new Gson().fromJson(orderObj.toString(), WorkOrderItem.class));
									}
								}
						}else{
							// With no running order, the status label falls back to a fixed text
							// and the empty-state view replaces the list.
							orderState.setText("订单");
							nListViewlayout.setVisibility(View.GONE);
			            	noDataLayout.setVisibility(View.VISIBLE);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Called even when parsing failed or the result was null, so the list redraws
				// whatever items currently holds.
				mAdapter.notifyDataSetChanged();
			}
			mProgress.setVisibility(View.GONE); 

		}
	};
	
	/**
	 * Shows qrBitmap in a dialog that closes on an outside touch. createQRImage must run first;
	 * otherwise the image view receives a null bitmap and stays blank.
	 */
	private void showQrDialog(Context context) {
		qrDialog = new Dialog(context, R.style.AlertDialogStyle);
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();

		View view = LayoutInflater.from(context).inflate(R.layout.dialog_qr_show, null);
		qrLayout = (LinearLayout) view.findViewById(R.id.qr_layout);
		qrImage = (ImageView) view.findViewById(R.id.qr_image);
		qrImage.setImageBitmap(qrBitmap);
		qrDialog.setContentView(view);

		qrLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		qrDialog.setCanceledOnTouchOutside(true);
		qrDialog.show();
	}
	
	/**
	 * Encodes serviceCode as a UTF-8 QR code on an 800 by 800 request, then copies it into an
	 * ARGB_8888 bitmap stored in qrBitmap. A null or empty code returns without touching qrBitmap,
	 * and an encoding failure is only printed, so any earlier bitmap stays.
	 */
	public void createQRImage(String serviceCode) {
		try {
			// 校验服务码
			if (serviceCode == null || "".equals(serviceCode) || serviceCode.length() < 1) {
				return;
			}
			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			// 字符编码
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// 生成二维矩阵,编码时指定大小
			BitMatrix matrix = new QRCodeWriter().encode(serviceCode, BarcodeFormat.QR_CODE, 800, 800, hst);

			// Width and height are read back from the matrix rather than assumed to equal the
			// requested 800.
			int width = matrix.getWidth();
			int height = matrix.getHeight();

			// 二维矩阵转为一维像素数组
			int[] pixels = new int[width * height];
			// The fill is row-major: module (x, y) goes to index y * width + x, so x = 3, y = 2 on
			// an 800-wide matrix lands at 1603. Set modules become opaque black and all others
			// opaque white.
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}
			qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		
	}
}
