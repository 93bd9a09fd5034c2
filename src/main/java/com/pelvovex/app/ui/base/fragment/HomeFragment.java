/*
 * Shows a home screen with a header of a slideshow and shortcut panels that open other screens,
 * then a list of nearby stores, plus a left sliding menu and a button that shares a web page to
 * the WeChat timeline. onCreate sets up the WeChat API and the sliding menu, and onCreateView
 * inflates the layout once and starts the first fetch through initData. initData builds a query
 * from the stored location and runs HttpGetThread on the thread pool; the reply comes back through
 * the hand handler, which turns each store into a map in mlist and rebinds the adapter.
 * Pull-to-refresh and load-more repeat the fetch after a two-second delay, and the slideshow plays
 * only between onResume and onPause.
 */
package com.pelvovex.app.ui.base.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.HomeStoreListAdapter;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpGetThread;
import com.pelvovex.app.ui.base.LocationActivity;
import com.pelvovex.app.ui.cheku.common.SlideShowView;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.ui.cheku.store.CarBeautyListActivity;
import com.pelvovex.app.ui.cheku.store.CarMaintenanceListActivity;
import com.pelvovex.app.ui.cheku.store.CarWashListActivity;
import com.pelvovex.app.ui.cheku.store.WeiQinGiftModeActivity;
import com.pelvovex.app.ui.cheku.store.PeccancyQryActivity;
import com.pelvovex.app.widget.AlertDialog;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.app.widget.slidingmenu.SlidingMenu;
import com.pelvovex.chekoo.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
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

public class HomeFragment extends BaseFragment implements XListView.IXListViewListener{
	
	private Activity mActivity;
	private Resources res;
	private static final String TAG = "HomeFragment";
	private View headView;
	private XListView mListView;
	private Handler mHandler;
	
	
	private Session session;
	
	
	private ImageButton free_btn;
	private ImageButton pro_btn;
	
	private View rootView;
	private FrameLayout popLoader;
	private ProgressBar mProgress;
	private HomeStoreListAdapter mAdapter;
	private ImageView login_btn;
	private ImageView share_weixin;
	
	private LinearLayout weizhangQry_layout;
	private LinearLayout wash_layout; 
	private LinearLayout maintenance_layout;
	private LinearLayout baoyang_layout;
	private LinearLayout more_layout;
	private final String WX_PACKAGE_NAME = "com.tencent.mm";
	private IWXAPI api;
	private SlidingMenu menu;
	
	/**
	 * Store rows shared by initData, which replaces this field with a new empty list before each
	 * fetch, and by the handler, which appends one map per store; each adapter wraps whatever list
	 * the field holds when that adapter is built.
	 */
	List<Map<String, Object>> mlist;
	private SlideShowView slideShowView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		res = getResources();
		session = mAppContext.getSession();
		// The app is registered with the same APP_ID the API was created with; the share click
		// later sends its request through this api instance.
		api = WXAPIFactory.createWXAPI(getActivity(), com.pelvovex.app.BaseConstants.APP_ID, true);
		api.registerApp(com.pelvovex.app.BaseConstants.APP_ID);
		
		// configure the SlidingMenu
		menu = new SlidingMenu(mActivity);
		menu.setMode(SlidingMenu.LEFT);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(mActivity, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.sliding_left_menu);
		// Fills the menu container with FragmentLeft; the commit runs after setMenu, so the menu
		// layout is already set when the transaction runs.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new FragmentLeft()).commit();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// rootView outlives view recreation, so the list, header and fetched rows are kept when
		// the user returns to this fragment; only the first call inflates the layout and starts a
		// fetch.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.home_fragment, null);
			popLoader = (FrameLayout) rootView.findViewById(R.id.popLoader);
			mProgress = (ProgressBar)rootView.findViewById(R.id.progress);
			
			mListView = (XListView) rootView.findViewById(R.id.list_shouye);
			mListView.setPullLoadEnable(true);
			
			// This adapter is built before initData creates the list; later adapters are built by
			// initListView and onRefresh over the list that the handler fills.
			mAdapter = new HomeStoreListAdapter(getActivity(), mAppContext, mlist);
			mListView.setAdapter(mAdapter);
			addHeadViewNext(inflater);
			// Pull-up loading is switched off once the header is in place, so the user can start a
			// fetch only by pulling down to refresh.
			mListView.setPullLoadEnable(false);
			mListView.setXListViewListener(this);
			mHandler = new Handler();
			
			initControls(rootView);
			initData();
			onLoad();
		}
		
		// A reused rootView can still be attached to its old container; detaching it first avoids
		// the error Android raises when a view with a parent is added again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
	        parent.removeView(rootView);
	    }
		
		return rootView;
	}

	/**
	 * Resets the slideshow data, shows the loader and sends a new store query; the reply arrives
	 * later in hand, which hides the loader again.
	 */
	private void initData() {
		slideShowView.initData();
		popLoader.setVisibility(View.VISIBLE);
		// A fresh list on each call drops the rows of an earlier fetch; an adapter that is already
		// bound keeps its old list until it is replaced.
		mlist = new ArrayList<Map<String,Object>>();
			
		SharedPreferences usersetting = mActivity.getApplicationContext().getSharedPreferences("uploadlocation", mActivity.MODE_PRIVATE);
		// The last fix kept by AppContext.openLocationTask; before the first fix, the fixed point.
		Double longitude = Double.parseDouble(usersetting.getString("Location_longitude", "113.232233"));
		Double latitude = Double.parseDouble(usersetting.getString("Location_latitude", "23.112829"));
		
		JSONObject json = null;
		try {
			json=new JSONObject();
			json.put("storeLongitude", longitude);//经度
			json.put("storeLatitude", latitude);//纬度
			json.put("maxDistance", "1000");
			json.put("isRecent", "true");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The JSON travels URL-encoded as the single query value "param" appended to
		// STORE_NEAR_URL, so its braces become %7B and %7D and its quotes become %22.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.STORE_NEAR_URL + paramString;
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}
	
	/**
	 * Binds a new adapter over the current mlist; the handler calls this after it has appended the
	 * stores of a reply.
	 */
	private void initListView() {
		mAdapter = new HomeStoreListAdapter(getActivity(), mAppContext, mlist);
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Clears the XListView refresh and load-more states and stamps the refresh time as HH:mm:ss,
	 * for example 14:05:09; callers run it right after sending a request, before the reply
	 * arrives.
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
		// The delay is posted on the main thread through mHandler, and the getActivity check skips
		// the work if the fragment has detached in the meantime.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (getActivity() == null) return;
				initData();
				// The new adapter wraps the empty list that initData just created, so the list
				// stays empty until the handler appends rows and rebinds.
				mAdapter = new HomeStoreListAdapter(getActivity(), mAppContext, mlist);
				mListView.setAdapter(mAdapter);
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// A load-more refetches instead of appending: initData starts a new list, and this
				// notify goes to the adapter that is already bound.
				initData();
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}
	
	/**
	 * 添加违章查询和活动按钮
	 * 
	 * @param inflater
	 */
	private void addHeadView(LayoutInflater inflater) {
		
		View headView = inflater.inflate(R.layout.view_zone_topic_head, null);
		
		weizhangQry_layout = (LinearLayout) headView.findViewById(R.id.weizhangQry_layout);
		pro_btn = (ImageButton) headView.findViewById(R.id.pro_btn);
		free_btn = (ImageButton) headView.findViewById(R.id.free_btn);
		
		free_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),WeiQinGiftModeActivity.class);
				v.getContext().startActivity(intent);
			}
		});
		
		pro_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		weizhangQry_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), PeccancyQryActivity.class);
				v.getContext().startActivity(intent);
			}
		});
		
		mListView.addHeaderView(headView);
	}
	
	/**
	 * 添加动态滚动图片
	 * 
	 * @param inflater
	 */
	private void addHeadViewNext(LayoutInflater inflater) {
		
		// The header holds the slideshow and five shortcut panels; all the panels share
		// optListener, which picks the screen to open by view id.
		headView = inflater.inflate(R.layout.view_topic_viewpager_head, null);
		slideShowView = (SlideShowView) headView.findViewById(R.id.slideshowView);
		weizhangQry_layout = (LinearLayout) headView.findViewById(R.id.weizhangQry_layout);
		wash_layout = (LinearLayout) headView.findViewById(R.id.wash_layout);
		
		maintenance_layout = (LinearLayout) headView.findViewById(R.id.maintenance_layout);
		baoyang_layout = (LinearLayout) headView.findViewById(R.id.baoyang_layout);
		more_layout = (LinearLayout) headView.findViewById(R.id.more_layout);
		
		
		weizhangQry_layout.setOnClickListener(optListener);
		wash_layout.setOnClickListener(optListener);
		
		maintenance_layout.setOnClickListener(optListener);
		baoyang_layout.setOnClickListener(optListener);
		more_layout.setOnClickListener(optListener);
		
		mListView.addHeaderView(headView);
	}
	
	/**
	 * The title-bar buttons come from the root view, not from the header; login_btn toggles the
	 * sliding menu that onCreate builds, so onCreate must run first.
	 */
	private void initControls(View view) {
		login_btn = (ImageView) view.findViewById(R.id.login_btn);
		login_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.toggle();
			}
			
		});
		
		share_weixin = (ImageView) view.findViewById(R.id.share_weixin);
		share_weixin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The share goes out only when the WeChat package is found; otherwise a dialog
				// appears, and its button handler does nothing itself.
				if(isInstallWx(WX_PACKAGE_NAME)){
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = "http://www.carshop.example";
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = "duang~duang~车库新活动，注册即送价值289元微清产品！";
					msg.description = "健康呼吸用微清！用微清空调滤芯，车内持久清新，微清让您远离“霾”伏";
					// The thumbnail is the app icon encoded as PNG bytes, and passing true
					// recycles the decoded bitmap once it has been encoded.
					Bitmap thumb = BitmapFactory.decodeResource(HomeFragment.this.getResources(), R.drawable.app_icon);
					msg.thumbData = bmpToByteArray(thumb, true);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The transaction id is the type with the current milliseconds appended, for
					// example "webpage" and 1234567 give "webpage1234567".
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					// WXSceneTimeline posts to the user's timeline instead of sending to a single
					// chat.
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					api.sendReq(req);
				}else{
					new AlertDialog(HomeFragment.this.getActivity()).builder().setMsg("请确认是否已安装微信！")
					.setNegativeButton("确定", new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {}
					}).show();
				}
				
			}
			
		});
	}
	
	/**
	 * Encodes bmp as PNG, where the quality value of 100 has no effect because PNG is lossless.
	 * Recycling happens after compress has written the bytes to the stream, so the result holds
	 * the full image, but with needRecycle true the caller must not use bmp afterwards.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private String buildTransaction(final String type) {
		// A null type gives the bare timestamp as the id.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent; the catch turns
	 * that, like any other exception, into a false result.
	 */
	public boolean isInstallWx(String packageName) {
		boolean installed = false; 
		try {
			PackageInfo inf = mActivity.getPackageManager().getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
			if (inf != null) {
				installed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return installed;
	}
	
	private View.OnClickListener optListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each panel opens its own activity by view id, and an id that is not listed does
			// nothing.
			switch (v.getId()) {
			// 违章查询
			case R.id.weizhangQry_layout:
				Intent intent1 = new Intent(v.getContext(), PeccancyQryActivity.class);
				v.getContext().startActivity(intent1);
				break;
			case R.id.wash_layout:
				Intent intent2 = new Intent(v.getContext(), CarWashListActivity.class);
				v.getContext().startActivity(intent2);
				break;
			case R.id.maintenance_layout:
				Intent intents = new Intent(v.getContext(), CarBeautyListActivity.class);
				v.getContext().startActivity(intents);
				break;
			case R.id.baoyang_layout:
				Intent intent3 = new Intent(v.getContext(), CarMaintenanceListActivity.class);
				v.getContext().startActivity(intent3);
				break;	
			case R.id.more_layout:
				Intent intent4 = new Intent(v.getContext(), LocationActivity.class);
				v.getContext().startActivity(intent4);
				break;

			default:
				break;
			}
		}
	};
	
	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(
				getActivity(), res.getString(R.string.loading_and_wait));
		// Cancelling the dialog also cancels the aQuery requests in progress before it dismisses
		// itself.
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
	 * Receives the results posted by HttpGetThread: 404 for not found, 100 for a timeout, and 200
	 * with the response body in msg.obj. A message that arrives after the fragment left is dropped;
	 * otherwise the loader is hidden for every message code.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) return;
			super.handleMessage(msg);

			if (msg.what == 404) {
				Toast.makeText(HomeFragment.this.getActivity(),R.string.no_found, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(HomeFragment.this.getActivity(),R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			}else if(msg.what==200){
				String result = (String) msg.obj;
				// 数据判断
				if (result != null) {
					try {
						// The reply must be a JSON array of stores. Each store needs a pxpbStore
						// object and a pxPmProd object, and pxPmProd needs a pxPmProdSkus array,
						// because getJSONObject and getJSONArray throw when a key is missing. That
						// exception ends the loop, keeps the rows already added in mlist and skips
						// initListView.
						JSONArray jsonArr = new JSONArray(result);
						int len = jsonArr.length();
						if(jsonArr!=null&&len!=0){
							for(int i = 0; i < len; i++) 
							{
							// 每个门店一条记录
							Map<String,Object> map =new HashMap<String,Object>();
							JSONObject retJson = jsonArr.getJSONObject(i);
							// optString returns an empty string for a missing key, so absent plain
							// fields show as empty text instead of failing.
							map.put("storeDistance", retJson.optString("distanceApartStr"));
							map.put("freePlace", retJson.optString("freeStationCount"));
							map.put("technology", retJson.optString("technologyLevel"));
							map.put("environment", retJson.optString("environmentLevel"));
							map.put("service", retJson.optString("serviceLevel"));
							map.put("storeRevieveNum", retJson.optString("serviceOrderCount"));
							JSONObject retStore = retJson.getJSONObject("pxpbStore");
							map.put("storeName", retStore.optString("storeName"));
							map.put("storeId", retStore.optString("storeId"));
							map.put("storeType", retStore.optString("storeType"));
							map.put("storeAddr", retStore.optString("storeAddr"));
							// The business hours are joined with a dash, for example "08:00" and
							// "20:00" give "08:00-20:00"; if both are missing the value is "-".
							map.put("storeBeginTime", retStore.optString("businessStartTime")+"-"+retStore.optString("businessEndTime"));
							JSONObject retProd = retJson.getJSONObject("pxPmProd");
							map.put("prodName", retProd.optString("prodName"));
							JSONArray proPrice=retProd.getJSONArray("pxPmProdSkus");
							int plen = proPrice.length();
							if(proPrice!=null&&plen!=0){
								// Each pass reads element 0, so the map holds the ids and prices
								// of the first SKU whatever the array length.
								for(int k = 0; k < proPrice.length(); k++) 
								{
								JSONObject retPrice = proPrice.getJSONObject(0);
								map.put("prodSkuId", retPrice.optString("prodSkuId"));
								map.put("marketPrice", retPrice.optString("marketPrice"));
								map.put("salePrice", retPrice.optString("salePrice"));
								}
							}
							mlist.add(map);
							}
							// The adapter is rebound only when the array has stores; an empty
							// array leaves the current adapter as it is.
							initListView();
							}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// This notify runs for every 200 reply, including a null body or a parse failure.
				mAdapter.notifyDataSetChanged();
			}
			popLoader.setVisibility(View.GONE);
		}
	};
	
	@Override
	public void onResume() {
		// startPlay here pairs with stopPlay in onPause, so the slideshow advances only while the
		// fragment is in the foreground.
		slideShowView.startPlay();
		super.onResume();
		Log.i(TAG, "--MyFragment->>onResume");
	}
	
	@Override
	public void onPause() {
		slideShowView.stopPlay();
		super.onPause();
		Log.i(TAG, "--MyFragment->>onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "--MyFragment->>onStop");
	}


	
}
