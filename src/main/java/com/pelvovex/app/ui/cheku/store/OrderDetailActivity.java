/*
 * Shows one order's details and keeps them current. onCreate reads orderId from the intent extras
 * and builds the list with a header and footer. initData then fetches the order, copies its fields
 * into static fields and views, and sets the title and buttons from the order state string. Almost
 * all state is static, so the static pushData can trigger a reload from outside through a
 * main-looper handler. Pull-to-refresh, a successful cancel, pushData and a return from the pay or
 * review screen all clear the track list and rerun initData.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.OrderTrackListAdapter;
import com.pelvovex.app.bean.OrderDetailItem;
import com.pelvovex.app.bean.OrderDetailResult;
import com.pelvovex.app.bean.WorkOrderItem;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.util.GsonRequest;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener so pull-to-refresh and load-more gestures call onRefresh and
 * onLoadMore below.
 */
public class OrderDetailActivity extends BaseActivity implements XListView.IXListViewListener {

	private static final String TAG = "OrderDetailActivity";
	/**
	 * Message what value that pushData sends and the static handler checks before reloading.
	 */
	private static final int COMPLETED = 0;
	private static final String mTitleName = "";
	/**
	 * Set in onCreate. The static initData needs them for its progress dialog and adapter rebuild,
	 * so it must not run before an instance has been created.
	 */
	private static AppContext appContext;
	private static Context context;
	private static Bitmap qrBitmap;

	private static RelativeLayout nListViewlayout;
	private static RelativeLayout noDataLayout;
	private static ProgressBar mProgress;
	private static XListView mListView;
	private static OrderTrackListAdapter mAdapter;
	/**
	 * Shared track list. initData replaces it with a new list object, not by filling it, so any
	 * adapter built on the old object no longer sees it.
	 */
	private static List<WorkOrderItem> workOrderItems = new ArrayList<WorkOrderItem>();
	private Session session;
	private static LinearLayout qrImgLayout;
	private static LinearLayout qrLayout;
	private  static TextView payBtn;   //立即支付按钮
	private  static TextView pingBtn;   //立即评价按钮
	private static TextView orderCancle;  //取消订单
	private static ImageView qrImg;
	private static TextView storeName;
	private static TextView createOrderTime;
	private static ImageView storeImg;
	private static TextView serviceType;
	private static TextView servicePrice;
	private static TextView storeAddr;
	private static TextView storeLoc;   //导航
	private static TextView tvTitle;   //头部title
	private static LinearLayout phoneLayout;
	private Display display;
	private Dialog mPgDialog;
	private Resources res;
	private Dialog qrDialog;
	/**
	 * The static strings from here down hold copies of the last successful detail response. The
	 * footer and header click handlers send them as extras, so they reflect the latest load and
	 * stay null until the first one.
	 */
	private static String servCode;
	private static String storeLatitude;
	private static String storeLongitude;
	private static String orderPrice;
	private static String prodName;
	private static String prodId;
	private static String prodSkuId;
	private static String createDate;
	/**
	 * Read from the "orderId" extra. It is the key for both the detail request and the cancel
	 * request; being static, it keeps its earlier value if the extras lack it.
	 */
	private static String orderId;
	/**
	 * Set from a work order record whose dealState is "1000N"; if no record matches, it keeps its
	 * value from an earlier load.
	 */
	private static String orderFlowId;
	private static String orderState;
	private static String storeNames;
	private static String storeAddress;
	private static String storeId;
	private static String storeImgUrl;
	private static String phoneNumber;
	private static String comScore;
	private Handler mHandler;
	ExecutorService pool = Executors.newCachedThreadPool();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		showSupportActionBar(mTitleName, true, false);	
		context=this;
		appContext=mAppContext;
		// Title view inside the action bar's custom view. initData overwrites it with the label
		// for the current order state.
		tvTitle=(TextView) getSupportActionBar().getCustomView().findViewById(android.R.id.title);
		res = getResources();
		session = mAppContext.getSession();
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			orderId = bundle.getString("orderId");
		}
		// Order matters: initControls finds the views that the response callback writes into, then
		// starts the first load.
		initControls();
	}

	private void initControls() {
		mProgress = (ProgressBar) findViewById(R.id.progress); 
		nListViewlayout=(RelativeLayout) findViewById(R.id.nListview_layout);
		noDataLayout=(RelativeLayout) findViewById(R.id.no_data_layout);
		mListView = (XListView) findViewById(R.id.nListview);
		// Only pull-down refresh is offered; pull-up loading is switched off.
		mListView.setPullLoadEnable(false);
		// This first adapter is bound to the initial list; initData binds a fresh adapter after
		// each load.
		mAdapter=new OrderTrackListAdapter(this, mAppContext, workOrderItems);
		mListView.setAdapter(mAdapter);
		// The header and footer are added before any data arrives, so initData can fill their
		// fields in the response callback.
		addHeadView();
		addFooterView();
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		initData();
	}

	
	/**
	 * Sends the request as a GET whose only query value "param" holds JSON text with an empty
	 * customerId and the orderId, percent-encoded as UTF-8 (for example "{" becomes %7B). This is
	 * appended straight to GET_ORDER_DETAIL_URL.
	 */
	public static void initData() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("customerId", "");
            json.put("orderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("param", json.toString()));
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = Model.GET_ORDER_DETAIL_URL + paramString;
        Class<OrderDetailResult> resultClass = OrderDetailResult.class;
        GsonRequest<OrderDetailResult> gsonRequest;
        // Modal dialog shown on the static context; both the success and error callbacks dismiss
        // it.
        final ProgressDialog progressDialog  = ProgressDialog.show(context, null, "正在加载,请稍后...");
        gsonRequest = new GsonRequest<OrderDetailResult>(url, resultClass, new Response.Listener<OrderDetailResult>() {
            @Override
            public void onResponse(OrderDetailResult response) {
                if (response != null) 
                {
                    OrderDetailItem orderDetailItem = response.getOrderInfo();
                    int returnCode = response.getReturnCode();
                    // Only returnCode 1 fills the screen; any other code hides the list and shows
                    // the no-data layout. A null response skips both branches.
                    if (returnCode == 1) 
                    {
                    	// Falls back to an empty list so the size check and adapter below work
                    	// when the order has no work order records.
                    	workOrderItems = orderDetailItem.getWorkOrderRecord() != null
                    			? orderDetailItem.getWorkOrderRecord() : new ArrayList<WorkOrderItem>();
                    	nListViewlayout.setVisibility(View.VISIBLE);
         				noDataLayout.setVisibility(View.GONE);
         				String optionState=orderDetailItem.getOptionState();
         				orderState=orderDetailItem.getOrderState();
                        storeNames=orderDetailItem.getStoreName();
                        storeAddress=orderDetailItem.getStoreAddr();
                        orderPrice=orderDetailItem.getOrderPrice();
                        prodName=orderDetailItem.getProName();
                        prodId=orderDetailItem.getProdId();
                        prodSkuId=orderDetailItem.getProdSkuId();
                        createDate=orderDetailItem.getCreatedDate();
                        storeLatitude=orderDetailItem.getStoreLatitude();
                        storeLongitude=orderDetailItem.getStoreLongitude();
                        comScore=orderDetailItem.getComScore();
                        storeImgUrl=orderDetailItem.getStoreImageUrl();
                        serviceType.setText(orderDetailItem.getProName());
                        servicePrice.setText(orderDetailItem.getOrderPrice());
                        storeId=orderDetailItem.getStoreId();
                        phoneNumber=orderDetailItem.getStorePhone();
                        servCode=orderDetailItem.getSvrCode();
                        // Renders the service code as a QR image into the footer. A null or empty
                        // code leaves the previous image.
                        createQRImage(servCode);
    					storeName.setText(orderDetailItem.getStoreName());
    					storeAddr.setText(orderDetailItem.getStoreAddr());
    					createOrderTime.setText(orderDetailItem.getCreatedDate());
                        // Caches in memory and on disk and decodes as RGB_565, which takes 2 bytes
                        // per pixel instead of 4. Corners are rounded with radius 1.
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .cacheInMemory()
                                .cacheOnDisc()
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .displayer(new RoundedBitmapDisplayer(1))
                                .build();
                       	ImageLoader.getInstance().displayImage(storeImgUrl,storeImg, options);
                       	
                       	// Picks the title and control visibility from the state code. Each branch
                       	// touches only some views, so views it leaves alone keep whatever
                       	// visibility the layout or an earlier load gave them; 10003, 10005 and
                       	// 10007 change only the title.
                       	if("10001".equals(orderState)){
                       		tvTitle.setText("待接车");
                       		storeLoc.setVisibility(View.VISIBLE);
                       		orderCancle.setVisibility(View.GONE);
                       		qrLayout.setVisibility(View.VISIBLE);
                       		qrImgLayout.setVisibility(View.VISIBLE);
                       	}else if("10002".equals(orderState)){
                       		tvTitle.setText("待确认");
                       		orderCancle.setVisibility(View.VISIBLE);
                       		qrLayout.setVisibility(View.GONE);
                       		qrImgLayout.setVisibility(View.VISIBLE);
                       	}else if("10003".equals(orderState)){
                       		tvTitle.setText("待服务");
                       	}else if("10004".equals(orderState)){
                       		tvTitle.setText("服务中");
                       		qrImgLayout.setVisibility(View.GONE);
                       		// The pay button shows here greyed and not clickable; state 10006
                       		// makes it clickable with the active background.
                       		payBtn.setVisibility(View.VISIBLE);
                       		payBtn.setClickable(false);
                       		payBtn.setBackgroundResource(R.drawable.text_gray_btn_logout);
                       	}else if("10005".equals(orderState)){
                       		tvTitle.setText("待质检");
                       	}else if("10006".equals(orderState)){
                       		tvTitle.setText("待支付");
                       		payBtn.setClickable(true);
                       		payBtn.setBackgroundResource(R.drawable.pay_btn_logout);
                       		payBtn.setVisibility(View.VISIBLE);
                       		pingBtn.setVisibility(View.GONE);
                       		qrImgLayout.setVisibility(View.GONE);
                       	}else if("10007".equals(orderState)){
                            tvTitle.setText("待评价");
                        }else if("10008".equals(orderState)&&!optionState.equals("N")){
                            tvTitle.setText("已完成");
                            payBtn.setVisibility(View.GONE);
                            pingBtn.setVisibility(View.GONE);
                            qrImgLayout.setVisibility(View.GONE);
                        }else if("10008".equals(orderState)&&optionState.equals("N")){
                           tvTitle.setText("待评价");
                           payBtn.setVisibility(View.GONE);
                           pingBtn.setVisibility(View.VISIBLE);
                           qrImgLayout.setVisibility(View.GONE);
                       }else if("10009".equals(orderState)){
                       		tvTitle.setText("已取消");
                       		payBtn.setVisibility(View.GONE);
                       		pingBtn.setVisibility(View.GONE);
                       		qrImgLayout.setVisibility(View.GONE);
                       	}
                        // Scans every record, so if several have dealState "1000N", the last one
                        // sets orderFlowId.
                        int len = workOrderItems.size();
                        if (workOrderItems != null && len != 0) {
                            for (int i = 0; i < workOrderItems.size(); i++) {
                            	WorkOrderItem workOrderItem = workOrderItems.get(i);
                                if(workOrderItem.getDealState().equals("1000N")){
                                	orderFlowId = workOrderItem.getWorkOrderId();
                                }
                            }
                        }
                        // A new adapter is required because workOrderItems now points to a
                        // different list object than the one the previous adapter holds.
                        mAdapter=new OrderTrackListAdapter(context, appContext, workOrderItems);
                        mListView.setAdapter(mAdapter);
                    } else {
                    	nListViewlayout.setVisibility(View.GONE);
         				noDataLayout.setVisibility(View.VISIBLE);
                    }
                }
                // The inline progress bar is hidden on the success path only; the error callback
                // leaves it as is.
                mProgress.setVisibility(View.GONE);
                if (progressDialog.isShowing() && progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.d(TAG, "Response: " + workOrderItems);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.d(TAG, "Error: " + error.getMessage());
            }
        });
        // Queued on the app-wide request queue under this screen's tag.
        AppContext.getInstance().addRequest(gsonRequest ,TAG);
    }
	
	/**
	 * Inflates the order summary header, keeps its views in static fields for initData, and makes
	 * the phone row open the dialer.
	 */
	private void addHeadView(){  
		 View headView=getLayoutInflater().inflate(R.layout.head_order_track_view, null);
		 phoneLayout=(LinearLayout) headView.findViewById(R.id.phone_layout);
		 storeName=(TextView) headView.findViewById(R.id.store_name);
		 createOrderTime=(TextView) headView.findViewById(R.id.create_order_time);
		 storeImg=(ImageView) headView.findViewById(R.id.StoreItemImage);
		 serviceType=(TextView) headView.findViewById(R.id.service_type);
		 servicePrice=(TextView) headView.findViewById(R.id.service_price);
		 storeAddr=(TextView) headView.findViewById(R.id.store_addr);
		 phoneLayout.setOnClickListener(optListener);
		 mListView.addHeaderView(headView);  
	}
	
	/**
	 * Inflates the footer with the QR area and the navigation, cancel, pay and review buttons, all
	 * routed to optListener.
	 */
	private void addFooterView(){  
		 View footerView=getLayoutInflater().inflate(R.layout.footer_order_track_view, null);
		 qrImgLayout=(LinearLayout) footerView.findViewById(R.id.qr_img_layout);
		 qrLayout=(LinearLayout) footerView.findViewById(R.id.qr_layout);
		 storeLoc=(TextView) footerView.findViewById(R.id.store_loc);
		 orderCancle=(TextView) footerView.findViewById(R.id.order_cancle);
		 qrImg=(ImageView) footerView.findViewById(R.id.qr_img);
		 payBtn=(TextView) footerView.findViewById(R.id.pay_btn);
		 pingBtn=(TextView) footerView.findViewById(R.id.pingjia_btn);
		 storeLoc.setOnClickListener(optListener);
		 orderCancle.setOnClickListener(optListener);
		 payBtn.setOnClickListener(optListener);
		 pingBtn.setOnClickListener(optListener);
		 mListView.addFooterView(footerView);  
	}
	
	//下拉刷新更新时间
	private void onLoad() {
		// Ends both refresh animations and stamps the current clock time as HH:mm:ss, for example
		// 14:05:09.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String time = sdf.format(new Date());
		mListView.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// After a 2000 ms delay, empties the list and starts a reload. onLoad runs right after the
		// request is queued, not after its response.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				workOrderItems.clear();
				mAdapter.notifyDataSetChanged();
		    	initData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Also reloads after 2000 ms, but without clearing the list first.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initData();
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}
	
	//生成二维码
	public static void createQRImage(String serviceCode){
		// Encodes the code as a 700x700 QR matrix with a UTF-8 character set hint. Each module
		// maps to one pixel in a row-major array at index y*width+x; for width 700, the module at
		// x=3, y=2 lands at 1403. Set modules become opaque black (0xff000000) and the rest opaque
		// white.
		try{
			if(serviceCode!=null&&!"".equals(serviceCode)&&serviceCode.length()>=1){
				Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
		        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		        BitMatrix bitMatrix = new QRCodeWriter().encode(serviceCode,
		                BarcodeFormat.QR_CODE, 700, 700, hints);
		        int[] pixels = new int[bitMatrix.getWidth() * bitMatrix.getHeight()];  
		        // 下面这里按照二维码的算法，逐个生成二维码的图片，  
		        // 两个for循环是图片横列扫描的结果  
		        for (int y = 0; y < bitMatrix.getHeight(); y++) {  
		            for (int x = 0; x < bitMatrix.getWidth(); x++) {  
		            	if (bitMatrix.get(x, y))  
	                        pixels[y * bitMatrix.getWidth() + x] = 0xff000000;  
	                    else  
	                        pixels[y * bitMatrix.getWidth() + x] = 0xffffffff;  
		            }  
		        }  
		          
		        // 生成二维码图片的格式，使用ARGB_8888  
		        qrBitmap = Bitmap.createBitmap(bitMatrix.getWidth(),  
		        		bitMatrix.getHeight(), Bitmap.Config.ARGB_8888);  
		        // Offset 0 and stride equal to the width copy the array row by row into the
		        // ARGB_8888 bitmap.
		        qrBitmap.setPixels(pixels, 0, bitMatrix.getWidth(), 0, 0,  
		        		bitMatrix.getWidth(), bitMatrix.getHeight());
		               qrImg.setImageBitmap(qrBitmap);  
		    }
	        }catch(WriterException e){
	        	e.printStackTrace();
	        }  
	}
	
	/**
	 * Routes clicks from the phone row and the four footer buttons by view id.
	 */
	private View.OnClickListener optListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.phone_layout: //门店电话
				//门店的contactPhone
				Uri uri = Uri.parse("tel:" + phoneNumber);
				Intent call = new Intent();
				// ACTION_DIAL opens the system dialer with the number filled in and leaves placing
				// the call to the user.
				call.setAction(Intent.ACTION_DIAL);//拨打电话使用系统拨号界面
				call.setData(uri);
				startActivity(call);
				break;
			case R.id.order_cancle: //取消订单
				cancelOrder();
				break;
			case R.id.store_loc: //门店导航
				//跳到门店导航
				Bundle bundle=new Bundle();
				// Sends the store's name, address, coordinates, image and score to the navigation
				// screen.
				bundle.putString("storeName", storeNames);
				bundle.putString("storeAddr", storeAddress);
				bundle.putString("Longitude", storeLongitude);
				bundle.putString("Latitude", storeLatitude);
				bundle.putString("storeImgUrl", storeImgUrl);
				bundle.putString("ComScore", comScore);
				Intent intent=new Intent(v.getContext(),StoreNavigationActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.pay_btn://立即支付
				// Sends the order and product ids, price and orderFlowId to the payment screen.
				// Request code 1000 makes onActivityResult reload the order on return.
				Intent mIntent = new Intent(v.getContext(),PayMethodsActivity.class);
				mIntent.putExtra("storeName", storeNames);
				mIntent.putExtra("storeAddr", storeAddress);
				mIntent.putExtra("prodName", prodName);
				mIntent.putExtra("createDate", createDate);
				mIntent.putExtra("orderPrice", orderPrice);
				mIntent.putExtra("storeId", storeId);
				mIntent.putExtra("orderId", orderId);
				mIntent.putExtra("prodId", prodId);
				mIntent.putExtra("prodSkuId", prodSkuId);
				mIntent.putExtra("orderFlowId", orderFlowId);
				((Activity) v.getContext()).startActivityForResult(mIntent, 1000);
				break;
			case R.id.pingjia_btn://立即评价
				// Sends the same order data, plus the store image and minus orderFlowId, to the
				// review screen, also with request code 1000.
				Intent mIntentPing = new Intent(v.getContext(),StoreDetailsCommentActivity.class);
				mIntentPing.putExtra("storeName", storeNames);
				mIntentPing.putExtra("storeAddr", storeAddress);
				mIntentPing.putExtra("storeImgUrl", storeImgUrl);
				mIntentPing.putExtra("prodName", prodName);
				mIntentPing.putExtra("createDate", createDate);
				mIntentPing.putExtra("orderPrice", orderPrice);
				mIntentPing.putExtra("storeId", storeId);
				mIntentPing.putExtra("orderId", orderId);
				mIntentPing.putExtra("prodId", prodId);
				mIntentPing.putExtra("prodSkuId", prodSkuId);
				((Activity) v.getContext()).startActivityForResult(mIntentPing, 1000);
				break;
			default:
				break;
			}
		}
	};
	
	// 取消订单
	public void cancelOrder() {
		// Issues a PUT with the order id in the "param" query value and no body. On success it
		// clears the list and reruns initData, so the title and buttons show the new state.
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("orderId", orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.CANCEL_ORDER_URL + paramString;
		final ProgressDialog progressDialog = ProgressDialog.show(this, null,
				"正在取消订单...");
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.PUT, url, (JSONObject) null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A response without is_successful throws JSONException. It is caught
							// and logged, and the dialog is still dismissed after.
							if (response.getString("is_successful").equals("1")) {
								workOrderItems.clear();
								mAdapter.notifyDataSetChanged();
								initData();
								Toast.makeText(OrderDetailActivity.this, "订单取消成功！", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(OrderDetailActivity.this, "订单取消失败！", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.e("OrderDetailActivity", response.toString());
						if(progressDialog.isShowing()&&progressDialog!=null){
							progressDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(progressDialog.isShowing()&&progressDialog!=null){
							progressDialog.dismiss();
						}
						Log.e("OrderDetailActivity", error.toString());
					}
				});
		AppContext.getInstance().addRequest(jsonObjectRequest, TAG);
	}
	
	
	@Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume called.");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestory called.");
    }
    
    /**
     * Static entry point for pushed messages. The payload is only logged; the message is posted to
     * a main-looper handler, so the reload runs on the main thread even when called from another
     * thread.
     */
    public static void pushData(Object msg){
		Log.d(TAG, "服务端返回推送msg====="+msg);
		Message msg1=new Message();
		msg1.what = COMPLETED;
		msg1.obj = msg;
		handler.sendMessage(msg1);
    }
    
    /**
     * Bound to the main looper when the class loads. On a COMPLETED message it clears the list,
     * refreshes the adapter and reloads the order.
     */
    public static  Handler handler=new  Handler(Looper.getMainLooper()){
  		@Override
  		public void handleMessage(Message msg) {
  			if(msg.what==COMPLETED){
  				workOrderItems.clear();
  				mAdapter.notifyDataSetChanged();
  				initData();
  			}
  		}
    };
  	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// The pay and review screens both use request code 1000, and any result code from
			// either one triggers a reload.
			if(requestCode == 1000){
				workOrderItems.clear();
				mAdapter.notifyDataSetChanged();
				initData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
