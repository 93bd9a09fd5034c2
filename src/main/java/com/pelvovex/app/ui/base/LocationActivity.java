/*
 * Shows a map centred on the device's fix and pins the nearby stores that offer the chosen service
 * category, using the AMap SDK for map and location and Volley for requests. A one-shot fix from
 * locationSource feeds initData, and the store reply goes to addMarker. Each finished camera move
 * queries again at the new centre, so latLng, catalogId, storeId and lastMarkerList are shared by
 * all these callbacks. The seek bar and sub-category buttons change catalogId and re-query, and a
 * marker's info window leads to order confirmation. onCreate also loads a promotion dialog and
 * sets the static notification objects and broadcast receiver that pushData needs.
 */
package com.pelvovex.app.ui.base;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.pelvovex.android.util.StringUtils;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.AppManager;
import com.pelvovex.app.Model;
import com.pelvovex.app.bean.HomeItem;
import com.pelvovex.app.bean.HomeResult;
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.ui.BaseFragmentActivity;
import com.pelvovex.app.ui.base.fragment.FragmentLeft;
import com.pelvovex.app.ui.cheku.store.MyOrderManagerActivity;
import com.pelvovex.app.ui.cheku.store.OrderConfirmActivity;
import com.pelvovex.app.ui.cheku.store.OrderDetailActivity;
import com.pelvovex.app.ui.cheku.store.PromotionWebViewActivity;
import com.pelvovex.app.ui.cheku.store.StoreNewListActivity;
import com.pelvovex.app.util.AMapUtil;
import com.pelvovex.app.util.GsonRequest;
import com.pelvovex.app.widget.phasedseekbar.PhasedListener;
import com.pelvovex.app.widget.phasedseekbar.PhasedSeekBar;
import com.pelvovex.app.widget.phasedseekbar.SimplePhasedAdapter;
import com.pelvovex.app.widget.slidingmenu.SlidingMenu;
import com.pelvovex.chekoo.R;
import com.puxsoft.core.dto.Service;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends BaseFragmentActivity implements
		AMap.OnMarkerClickListener {

	/**
	 * Map taken from the map fragment in init; setUpMap runs when AMapUtil.checkReady accepts it,
	 * and init keeps an existing map instead of fetching it again.
	 */
	private AMap aMap;

	/*
	 * 检查是否被"退出"
	 */
	private long exitTime = 0L;

	/*
	 * definition context variable
	 */
	private static Context context;

	/**
	 * Log tag and also the Volley request tag for both the promotion and store queries;
	 * onCameraChange passes it to cancelPendingRequest.
	 */
	private static final String TAG = "LocationActivity";

	/**
	 * Device position from the latest fix; addMarker measures the nearest store's distance from
	 * here, not from the camera centre.
	 */
	private LatLng locationLatLng;

	/*
	 * 定位请求
	 */
	private LocationManagerProxy mAMapLocationManager;

	/**
	 * Callback the map hands to the location source; fixes are forwarded to it so the map can draw
	 * the device position. deactivate sets it to null.
	 */
	private LocationSource.OnLocationChangedListener mListener;

	/*
	 * AppContext instance,apply & release resource
	 */
	private AppContext mAppContext;

	/*
	 * the field holds the loading tips, hidden once the location is known
	 */
	private LinearLayout layoutLoading;

	/*
	 * sub-category panels of the service categories
	 */
	private LinearLayout layoutMoreTips;
	private LinearLayout jyLayout;
	private LinearLayout xcLayout;
	private LinearLayout byLayout;
	private LinearLayout mrLayout;

	/*
	 * the field used to display the selected service category
	 */
	private TextView markListenterText;

	/*
	 * labels of the service categories
	 */
	private TextView moreView;
	private TextView jyView;
	private TextView xcView;
	private TextView byView;
	private TextView mrView;

	private TextView moreaBtn;
	private TextView morebBtn;
	private TextView morecBtn;
	private TextView moredBtn;

	private TextView jyaBtn;
	private TextView jybBtn;
	private TextView jycBtn;
	private TextView jydBtn;

	private TextView xcaBtn;
	private TextView xcbBtn;
	private TextView xccBtn;

	private TextView byaBtn;
	private TextView bybBtn;
	private TextView bycBtn;

	private TextView mraBtn;
	private TextView mrbBtn;
	private TextView mrcBtn;

	private LinearLayout distanceLayout;

	/**
	 * Category sent with every store query; it starts at the same value the first car-wash
	 * sub-button sets.
	 */
	private int catalogId = 364;

	/**
	 * Id of the first store in the latest reply, or an empty string when that reply had none; the
	 * info-window click opens order confirmation for this id.
	 */
	private String storeId;

	// rank bar star
	private ImageView stars;

	/*
	 * User define parameters
	 */
	private MarkerOptions markerOption;
	/**
	 * Point the last store query was made for, set from a fix and then from each finished camera
	 * move. While it is null, initData asks for a location instead of querying.
	 */
	private LatLng latLng;
	/**
	 * Pin at the query point that carries the info window; it is non-null once addMarker has run,
	 * and both camera callbacks check it before doing anything.
	 */
	private Marker locationMarker;

	private TextView textViewLocationInfo;
	private TextView storeDistance;
	private Button storeList;
	private Button locBtn;
	private Button orderBtn;
	/**
	 * Markers now on the map (store pins plus the query pin); the next addMarker removes them as a
	 * whole and replaces the list.
	 */
	List<Marker> lastMarkerList = new ArrayList<Marker>();
	private List<HomeItem> storeItems = new ArrayList<HomeItem>();
	private SlidingMenu menu;

	private Dialog cpDialog;

	/**
	 * True until the first seek-bar callback, which hides the car-wash panel once and clears it.
	 */
	private boolean first = true;

	/**
	 * Set in onPause and cleared at the end of the next seek-bar callback, so that one callback
	 * recolours the labels without opening a sub-category panel.
	 */
	private boolean pauseBack = false;

	/*
	 * 通知
	 */
	public static int notifyId = 100;
	public static int msgNums = 1;
	// 通知栏按钮广播
	public ButtonBroadcastReceiver bReceiver;
	public final static String INTENT_BUTTONID_TAG = "tag";
	public final static String ACTION_NAME = "com.notifications.intent.action.Click";
	/**
	 * Static so the static pushData can reach them; onCreate assigns the manager and builder.
	 */
	public static NotificationManager mNotificationManager;
	/**
	 * Order from the most recent push; the receiver reads it when the notification is tapped.
	 */
	public static String orderId;
	public static String userId;

	public static NotificationCompat.Builder mBuilder;

	public static Drawable mapPrintScreen;

	/**
	 * Its handleMessage is empty, so any message sent to it has no effect.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * 子分类点击：切换分类并重新查询门店
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		// Each sub-category button hides the panel it sits in, shows its name, sets catalogId and
		// re-queries around latLng; if latLng is still null, initData requests a fix and the query
		// follows from the location listener.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.more_a_btn:
				layoutMoreTips.setVisibility(View.GONE);
				markListenterText.setText("机修");
				catalogId = 352;
				initData(latLng);
				break;
			case R.id.more_b_btn:
				layoutMoreTips.setVisibility(View.GONE);
				markListenterText.setText("轮胎");
				catalogId = 353;
				initData(latLng);
				break;
			case R.id.more_c_btn:
				layoutMoreTips.setVisibility(View.GONE);
				markListenterText.setText("钣金喷漆");
				catalogId = 354;
				initData(latLng);
				break;
			case R.id.more_d_btn:
				layoutMoreTips.setVisibility(View.GONE);
				markListenterText.setText("汽车电工");
				catalogId = 355;
				initData(latLng);
				break;
			case R.id.jy_a_btn:
				jyLayout.setVisibility(View.GONE);
				markListenterText.setText("电瓶缺电");
				catalogId = 356;
				initData(latLng);
				break;
			case R.id.jy_b_btn:
				jyLayout.setVisibility(View.GONE);
				markListenterText.setText("轮胎故障");
				catalogId = 357;
				initData(latLng);
				break;
			case R.id.jy_c_btn:
				jyLayout.setVisibility(View.GONE);
				markListenterText.setText("无法启动");
				catalogId = 358;
				initData(latLng);
				break;
			case R.id.jy_d_btn:
				jyLayout.setVisibility(View.GONE);
				markListenterText.setText("拖车服务");
				catalogId = 359;
				initData(latLng);
				break;
			case R.id.xc_a_btn:
				xcLayout.setVisibility(View.GONE);
				markListenterText.setText("快洗");
				catalogId = 364;
				initData(latLng);
				break;
			case R.id.xc_b_btn:
				xcLayout.setVisibility(View.GONE);
				markListenterText.setText("精洗");
				catalogId = 363;
				initData(latLng);
				break;
			case R.id.xc_c_btn:
				xcLayout.setVisibility(View.GONE);
				markListenterText.setText("上门洗");
				catalogId = 365;
				initData(latLng);
				break;
			case R.id.by_a_btn:
				byLayout.setVisibility(View.GONE);
				markListenterText.setText("定期保养");
				catalogId = 360;
				initData(latLng);
				break;
			case R.id.by_b_btn:
				byLayout.setVisibility(View.GONE);
				markListenterText.setText("深度保养");
				catalogId = 361;
				initData(latLng);
				break;
			case R.id.by_c_btn:
				byLayout.setVisibility(View.GONE);
				markListenterText.setText("其他");
				catalogId = 362;
				initData(latLng);
				break;
			case R.id.mr_a_btn:
				mrLayout.setVisibility(View.GONE);
				markListenterText.setText("漆面护理");
				catalogId = 30;
				initData(latLng);
				break;
			case R.id.mr_b_btn:
				mrLayout.setVisibility(View.GONE);
				markListenterText.setText("内饰护理");
				catalogId = 29;
				initData(latLng);
				break;
			case R.id.mr_c_btn:
				mrLayout.setVisibility(View.GONE);
				markListenterText.setText("车身美容");
				catalogId = 28;
				initData(latLng);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Order matters: the layout is set before any lookup, userId is read before qryActivity sends
	 * it, and the labels and buttons are found before init attaches listeners that use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_loction);
		// Static context used by the promotion reply and by pushData; it refers to the instance
		// created most recently.
		context = LocationActivity.this;
		mAppContext = (AppContext) getApplication();
		getSupportActionBar().hide();
		SharedPreferences settings = getSharedPreferences("secrecy", Context.MODE_PRIVATE);
		// Null when no account is stored; the promotion query then sends an object without
		// customerId, because Android's JSONObject.put removes a key given null.
		userId = settings.getString("accountId", null);
		qryActivity();

		// 通知广播
		initButtonReceiver();
		// pushData needs both of these before it can post a notification.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(LocationActivity.this);

		/*
		 * 划出抽屉
		 */
		menu = new SlidingMenu(this);
		// TOUCHMODE_NONE turns off opening by swipe; the menu is opened by btn_back or by the
		// notification broadcast with tag 1.
		menu.setMode(SlidingMenu.LEFT);
		// 设置触摸屏幕的模式
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		// 设置滑动菜单视图的宽度
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 设置渐入渐出效果的值
		menu.setFadeDegree(0.35f);
		/**
		 * SLIDING_WINDOW will include the Title/ActionBar in the content
		 * section of the SlidingMenu, while SLIDING_CONTENT does not.
		 */
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// 设置slding menu的外层布局文件
		menu.setMenu(R.layout.sliding_left_menu);
		// The menu body is a FragmentLeft placed in the menu_frame of the sliding-menu layout.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new FragmentLeft()).commit();

		moreView = (TextView) findViewById(R.id.moreView);
		xcView = (TextView) findViewById(R.id.xcView);
		jyView = (TextView) findViewById(R.id.jyView);
		byView = (TextView) findViewById(R.id.byView);
		mrView = (TextView) findViewById(R.id.mrView);

		storeList = (Button) findViewById(R.id.storeList);
		locBtn = (Button) findViewById(R.id.loc_btn);
		orderBtn = (Button) findViewById(R.id.order_btn);

		init();

	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {

		// Inflated once and reused for every info window, so storeDistance and stars inside it are
		// the views that addMarker and onCameraChange update.
		mContents = getLayoutInflater().inflate(R.layout.chekoo_info_contents,
				null);
		storeDistance = (TextView) mContents
				.findViewById(R.id.store_distance_tv);
		stars = (ImageView) mContents.findViewById(R.id.stars);

		distanceLayout = (LinearLayout) mContents
				.findViewById(R.id.distanceLayout);

		layoutLoading = (LinearLayout) findViewById(R.id.layout_loading);
		layoutMoreTips = (LinearLayout) findViewById(R.id.more_tips_layout);
		jyLayout = (LinearLayout) findViewById(R.id.jylayout);
		xcLayout = (LinearLayout) findViewById(R.id.xclayout);
		byLayout = (LinearLayout) findViewById(R.id.bylayout);
		mrLayout = (LinearLayout) findViewById(R.id.mrlayout);

		moreaBtn = (TextView) findViewById(R.id.more_a_btn);
		morebBtn = (TextView) findViewById(R.id.more_b_btn);
		morecBtn = (TextView) findViewById(R.id.more_c_btn);
		moredBtn = (TextView) findViewById(R.id.more_d_btn);

		jyaBtn = (TextView) findViewById(R.id.jy_a_btn);
		jybBtn = (TextView) findViewById(R.id.jy_b_btn);
		jycBtn = (TextView) findViewById(R.id.jy_c_btn);
		jydBtn = (TextView) findViewById(R.id.jy_d_btn);

		xcaBtn = (TextView) findViewById(R.id.xc_a_btn);
		xcbBtn = (TextView) findViewById(R.id.xc_b_btn);
		xccBtn = (TextView) findViewById(R.id.xc_c_btn);

		byaBtn = (TextView) findViewById(R.id.by_a_btn);
		bybBtn = (TextView) findViewById(R.id.by_b_btn);
		bycBtn = (TextView) findViewById(R.id.by_c_btn);

		mraBtn = (TextView) findViewById(R.id.mr_a_btn);
		mrbBtn = (TextView) findViewById(R.id.mr_b_btn);
		mrcBtn = (TextView) findViewById(R.id.mr_c_btn);

		moreaBtn.setOnClickListener(clickListener);
		morebBtn.setOnClickListener(clickListener);
		morecBtn.setOnClickListener(clickListener);
		moredBtn.setOnClickListener(clickListener);

		jyaBtn.setOnClickListener(clickListener);
		jybBtn.setOnClickListener(clickListener);
		jycBtn.setOnClickListener(clickListener);
		jydBtn.setOnClickListener(clickListener);

		xcaBtn.setOnClickListener(clickListener);
		xcbBtn.setOnClickListener(clickListener);
		xccBtn.setOnClickListener(clickListener);

		byaBtn.setOnClickListener(clickListener);
		bybBtn.setOnClickListener(clickListener);
		bycBtn.setOnClickListener(clickListener);

		mraBtn.setOnClickListener(clickListener);
		mrbBtn.setOnClickListener(clickListener);
		mrcBtn.setOnClickListener(clickListener);

		markListenterText = (TextView) findViewById(R.id.mark_listenter_text);

		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();

			if (AMapUtil.checkReady(this, aMap)) {
				setUpMap();
			}
		}
		// Here btn_back toggles the sliding menu instead of closing the activity.
		Button home_btn = (Button) findViewById(R.id.btn_back);
		home_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});
		// Opens the store list for the current query point and category, passing the coordinates
		// as double extras.
		storeList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (latLng == null) {
					return;// 还没有定位到，没有坐标可给门店列表
				}
				Intent intent = new Intent(LocationActivity.this,
						StoreNewListActivity.class);
				intent.putExtra("longitude", latLng.longitude);
				intent.putExtra("latitude", latLng.latitude);
				intent.putExtra("catalogId", catalogId);
				startActivity(intent);
			}
		});

		locBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for a new fix; the location listener then re-queries, recentres the map and
				// stops updates again.
				locationSource.activate(mListener);
			}
		});

		orderBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LocationActivity.this,
						MyOrderManagerActivity.class);
				startActivity(intent);
			}
		});

		// Five phases, one per category label; progress 0 to 4 matches moreView, jyView, xcView,
		// byView and mrView in that order.
		PhasedSeekBar psbHorizontal = (PhasedSeekBar) findViewById(R.id.psb_hor);
		Resources resources = getResources();
		psbHorizontal
				.setAdapter(new SimplePhasedAdapter(
						resources,
						new int[] { R.drawable.btn_service_selector,
								R.drawable.btn_service_selector,
								R.drawable.btn_service_selector,
								R.drawable.btn_service_selector,
								R.drawable.btn_service_selector }));

		psbHorizontal.setListener(new PhasedListener() {

			@Override
			public void onPositionSelected(int progress) {

				// The selected label turns opaque red and the others opaque black; e.g. progress 2
				// colours only xcView red.
				moreView.setTextColor(progress == 0 ? 0xffff0000 : 0xff000000);
				jyView.setTextColor(progress == 1 ? 0xffff0000 : 0xff000000);
				xcView.setTextColor(progress == 2 ? 0xffff0000 : 0xff000000);
				byView.setTextColor(progress == 3 ? 0xffff0000 : 0xff000000);
				mrView.setTextColor(progress == 4 ? 0xffff0000 : 0xff000000);

				// Each phase shows its own sub-category panel, hides the other four and sets the
				// category name; catalogId does not change until a sub-category button is tapped.
				if (progress == 0) {
					if (!pauseBack) {
						layoutMoreTips.setVisibility(View.VISIBLE);
						jyLayout.setVisibility(View.GONE);
						xcLayout.setVisibility(View.GONE);
						byLayout.setVisibility(View.GONE);
						mrLayout.setVisibility(View.GONE);
						markListenterText.setText("维修");
					}

				} else if (progress == 1) {
					if (!pauseBack) {
						layoutMoreTips.setVisibility(View.GONE);
						jyLayout.setVisibility(View.VISIBLE);
						xcLayout.setVisibility(View.GONE);
						byLayout.setVisibility(View.GONE);
						mrLayout.setVisibility(View.GONE);
						markListenterText.setText("救援");
					}
				} else if (progress == 2) {
					if (!pauseBack) {
						layoutMoreTips.setVisibility(View.GONE);
						jyLayout.setVisibility(View.GONE);
						xcLayout.setVisibility(View.VISIBLE);
						byLayout.setVisibility(View.GONE);
						mrLayout.setVisibility(View.GONE);
						markListenterText.setText("洗车");
					}
				} else if (progress == 3) {
					if (!pauseBack) {
						layoutMoreTips.setVisibility(View.GONE);
						jyLayout.setVisibility(View.GONE);
						xcLayout.setVisibility(View.GONE);
						byLayout.setVisibility(View.VISIBLE);
						mrLayout.setVisibility(View.GONE);
						markListenterText.setText("保养");
					}
				} else if (progress == 4) {
					if (!pauseBack) {
						layoutMoreTips.setVisibility(View.GONE);
						jyLayout.setVisibility(View.GONE);
						xcLayout.setVisibility(View.GONE);
						byLayout.setVisibility(View.GONE);
						mrLayout.setVisibility(View.VISIBLE);
						markListenterText.setText("美容");
					}
				}

				// Runs after the branch above, so on the first callback the car-wash panel is
				// hidden even when progress 2 has just shown it.
				if (first == true) {
					xcLayout.setVisibility(View.GONE);
					first = false;
				}

				// Clears the pause flag so later selections open panels again.
				pauseBack = false;

			}
		});
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {

		// The camera listener drives the re-query loop, and infoWindowAdapter supplies the
		// info-window body.
		aMap.setOnCameraChangeListener(cameraChangeListener);
		aMap.setInfoWindowAdapter(infoWindowAdapter);

		// activate reuses this proxy until deactivate destroys it and nulls the field; after that,
		// activate creates a new one.
		mAMapLocationManager = LocationManagerProxy.getInstance(this);
		aMap.setLocationSource(locationSource);
		// The built-in locate button is hidden; locBtn triggers the location source instead.
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		// Turning on my-location makes the map call activate on locationSource with its own
		// listener.
		aMap.setMyLocationEnabled(true);

		aMap.setOnMarkerClickListener(this);// 添加点击marker监听事件
		aMap.setOnInfoWindowClickListener(onInfoWindowClickListener);// onclick
																		// info
																		// listener

		aMap.getUiSettings().setAllGesturesEnabled(true);
		// 不显示自带放大和缩小的按钮
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setScaleControlsEnabled(true);
	}

	/*
	 * request json data
	 */
	private void qryActivity() {
		// Sends {customerId} as a URL-encoded "param" value appended to the activity URL; the
		// reply decides whether the promotion dialog appears.
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("customerId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));
		// Form encoding, e.g. {"customerId":"7"} becomes param=%7B%22customerId%22%3A%227%22%7D.
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_HOME_ACTIVITY_URL + paramString;
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response != null) {
							JSONObject json;
							try {

								json = new JSONObject(response);
								// optString gives an empty string for a missing key, so
								// is_successful must be exactly "1"; getJSONObject throws when
								// platformMarketing is not an object, and the catch below then
								// skips the dialog.
								String is_successful = json
										.optString("is_successful");
								String platformMarketing = json
										.optString("platformMarketing");
								if (is_successful.equals("1")
										&& platformMarketing != null) {
									JSONObject jsonObject = json
											.getJSONObject("platformMarketing");
									// Kept for activityListener, which copies marketing fields
									// from it when the image is tapped.
									activityJson = jsonObject;
									promotionName = jsonObject
											.optString("promotionName");
									picUrl = jsonObject.optString("picUrl");
									promotionHref = jsonObject.optString("href");
									// Uses the static context, which is this activity unless
									// another instance has been created since.
									showActivityDialog(context);
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						VolleyLog.d("TAG", response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed promotion query shows the same toast as a failed store query.
						Toast.makeText(LocationActivity.this,
								R.string.query_failed, Toast.LENGTH_SHORT)
								.show();
						VolleyLog.e("TAG", error.getMessage(), error);
					}
				});

		// Queued under TAG, the same tag onCameraChange passes to cancelPendingRequest.
		AppContext.getInstance().addRequest(stringRequest, TAG);
	}

	/**
	 * 查询指定位置附近的门店，位置为空时先定位
	 */
	private void initData(final LatLng latLng) {

		// Without a point there is nothing to query, so a fix is requested and the location
		// listener calls back here with it.
		if (latLng == null) {
			locationSource.activate(mListener);
		} else {

			JSONObject json = null;
			try {

				json = new JSONObject();
				// Request body is the category plus the query point, e.g. catalogId 364 at 31.2,
				// 121.5 gives {"catalogId":364,"carLatitude":31.2,"carLongitude":121.5}.
				json.put("catalogId", catalogId);
				json.put("carLatitude", latLng.latitude);
				json.put("carLongitude", latLng.longitude);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("param", json.toString()));
			String paramString = URLEncodedUtils.format(params, "utf-8");
			String url = Model.MAP_STORE_URL + paramString;
			// The success path draws markers at the latLng captured by this call, so a reply is
			// pinned at the point it asked about even if the field has moved since.
			GsonRequest<HomeResult> gsonRequest = new GsonRequest<HomeResult>(
					url, HomeResult.class, new Response.Listener<HomeResult>() {
						@Override
						public void onResponse(HomeResult response) {
							storeItems = response.getStoreItems();
							addMarker(latLng, storeItems);
							Log.d(TAG, "Response: " + storeItems);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

							if (lastMarkerList != null
									|| lastMarkerList.size() > 0) {
								for (Marker marker : lastMarkerList) {
									marker.remove();
								}
							}
							// On failure the previous markers are taken off the map and a toast
							// reports the failed query.
							Toast.makeText(LocationActivity.this,
									R.string.query_failed, Toast.LENGTH_SHORT)
									.show();
							Log.d(TAG, "Error: " + error.getMessage());
						}
					});
			// Add the request to the RequestQueue.
			AppContext.getInstance().addRequest(gsonRequest, TAG);
		}

	}

	/**
	 * Draws one marker per store, then the query pin with the nearest-store text, and only then
	 * removes the previous set, so old and new markers overlap briefly instead of leaving the map
	 * empty. Item 0 of the list supplies the id, rating and distance shown in the info window. It
	 * runs from the store reply, after a fix has set locationLatLng.
	 */
	private void addMarker(LatLng latLng, List<HomeItem> homeItems) {
		String nearStore = "";
		String distance = "";
		String star = "";

		int len = 0;
		if (homeItems != null) {
			len = homeItems.size();
		}
		List<Marker> currentMarkerList = new ArrayList<Marker>();
		if (homeItems != null && len != 0) {
			for (int i = 0; i < len; i++) {

				HomeItem homeItem = homeItems.get(i);
				// The 0.5 anchor centres each store pin on its coordinate, and the store name is
				// its title.
				Marker marker = aMap.addMarker(new MarkerOptions()
						.anchor(0.5f, 0.5f)
						.position(
								new LatLng(homeItem.getStoreLatitude(), homeItem
										.getStoreLongitude()))
						.title(homeItem.getStoreName())
						.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
								.decodeResource(getResources(), R.drawable.di)))
						.draggable(true));
				currentMarkerList.add(marker);
			}
			stars.setVisibility(View.VISIBLE);
			// List order is taken as given: item 0 is treated as the nearest store without
			// sorting.
			nearStore = "离 " + homeItems.get(0).getStoreName();

			storeId = homeItems.get(0).getStoreId();
			LatLng storeLng = new LatLng(homeItems.get(0).getStoreLatitude(),
					homeItems.get(0).getStoreLongitude());
			star = homeItems.get(0).getComScore();
			// Straight-line distance in metres from the device fix, so after the map is dragged it
			// is still measured from the device and not from the query point.
			double mdistance = AMapUtils.calculateLineDistance(locationLatLng,
					storeLng);
			distance = trans(mdistance);

		} else {
			// With no stores, the empty id makes the info-window click do nothing, and the stars
			// are hidden.
			storeId = "";
			nearStore = "附近无门店";
			stars.setVisibility(View.GONE);
		}

		// The rating is matched as exact text; a score such as "4.5", or the empty string when
		// there are no stores, falls through to the 4-star image.
		if (star.equals("5.0")) {
			stars.setImageResource(R.drawable.star5);
		} else if (star.equals("4.0")) {
			stars.setImageResource(R.drawable.star4);
		} else if (star.equals("3.0")) {
			stars.setImageResource(R.drawable.star3);
		} else if (star.equals("2.0")) {
			stars.setImageResource(R.drawable.star2);
		} else if (star.equals("1.0")) {
			stars.setImageResource(R.drawable.star1);
		} else if (star.equals("0.0")) {
			stars.setImageResource(R.drawable.star0);
		} else {
			stars.setImageResource(R.drawable.star4);
		}

		// Empty when there are no stores, which clears the previous distance.
		storeDistance.setText(distance);

		MarkerOptions markerOptions = new MarkerOptions();

		markerOptions.position(latLng);
		markerOptions.title(nearStore);
		markerOptions.draggable(true);

		// custom marker image
		markerOptions.icon(BitmapDescriptorFactory
				.fromBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.ub__pin_pickup)));

		// The pin's title, the nearest-store line, is what render shows in the info window
		// alongside the shared distance and star views.
		locationMarker = aMap.addMarker(markerOptions);
		locationMarker.showInfoWindow();
		// The pin joins the new list so the next call removes it together with the store markers.
		currentMarkerList.add(locationMarker);
		// clear map marker
		if (lastMarkerList != null || lastMarkerList.size() > 0) {
			for (Marker marker : lastMarkerList) {
				marker.remove();
			}
		}
		lastMarkerList.clear();
		lastMarkerList = currentMarkerList;
	}

	/**
	 * Formats metres for display: 1000 and above in kilometres with one decimal, below that
	 * rounded to the nearest 100 m. E.g. 1234 gives round(12.34)=12, so "1.2km"; 456 gives
	 * round(4.56)=5, so "500m"; 40 gives "0m".
	 */
	private String trans(double distance) {

		double dis = 0;
		String s = "";
		// 大于等于1000米的转换成公里
		if (distance >= 1000) {

			dis = Math.round(distance / 100) / (double) 10;
			s = Double.toString(dis) + "km";

		} else {
			// 小于1000米的就用米表示

			dis = Math.round(distance / 100) * 100;
			s = String.valueOf((int) dis) + "m";
		}
		return s;
	}

	/**
	 * 绑定位置监听
	 * */
	LocationSource locationSource = new LocationSource() {
		// Stops updates, destroys the proxy and drops the map's listener; the location listener
		// calls it after each fix, which makes locating one-shot, and onPause calls it too.
		@Override
		public void deactivate() {
			mListener = null;
			if (mAMapLocationManager != null) {
				mAMapLocationManager.removeUpdates(aMapLocationListener);
				mAMapLocationManager.destory();
			}
			mAMapLocationManager = null;
		}

		@Override
		public void activate(LocationSource.OnLocationChangedListener listener) {
			// The listener can be null, since locBtn passes mListener after deactivate has cleared
			// it; fixes still reach aMapLocationListener, which then skips the forward.
			mListener = listener;
			if (mAMapLocationManager == null) {
				mAMapLocationManager = LocationManagerProxy
						.getInstance(LocationActivity.this);
			}
			// Requests fixes from the "lbs" source at most every 5000 ms or every 10 m; the
			// listener stops updates after the first usable fix.
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 5000, 10,
					aMapLocationListener);
		}
	};

	/**
	 * 根据自定义InfoContents来输出infoWindow
	 */
	private View mContents;

	/**
	 * InfoWindowAdapter
	 */
	AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the default window frame and asks getInfoContents for the body.
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// Fills the shared mContents with this marker's title and snippet; distance and stars
			// show whatever addMarker or onCameraChange last set.
			render(marker, mContents);
			return mContents;
		}
	};

	/**
	 * InfoWindowClickListener
	 */
	private AMap.OnInfoWindowClickListener onInfoWindowClickListener = new AMap.OnInfoWindowClickListener() {

		// Any marker's window leads to the store in storeId, the first of the last reply, with the
		// query point and category; an empty storeId does nothing.
		@Override
		public void onInfoWindowClick(Marker marker) {
			if(storeId.equals("")||storeId==null){
				
			}
			else{
				Intent intent = new Intent(LocationActivity.this,
						OrderConfirmActivity.class);
				intent.putExtra("storeId", storeId);
				intent.putExtra("longitude", latLng.longitude);
				intent.putExtra("latitude", latLng.latitude);
				intent.putExtra("catalogId", catalogId);
				startActivity(intent);
			}
		}
	};

	/**
	 * AMapLocationListener
	 */
	AMapLocationListener aMapLocationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			// Forwards first so the map draws the position, then uses the fix.
			if (mListener != null) {
				mListener.onLocationChanged(aLocation);
			}
			if (aLocation != null) {
				Double geoLat = aLocation.getLatitude();
				Double geoLng = aLocation.getLongitude();
				locationLatLng = new LatLng(geoLat, geoLng);
				// The query point jumps to the fix, discarding any dragged centre.
				latLng = locationLatLng;

				Bundle locBundle = aLocation.getExtras();
				if (locBundle != null) {
					locBundle.getString("desc");
				}
				// Queries at the fix, moves the camera there at zoom 15 and stops updates, so
				// later movement brings no new fix until locBtn or a null latLng asks again.
				initData(locationLatLng);
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						locationLatLng, 15));
				locationSource.deactivate();
				// The loading overlay is hidden once the first non-null fix arrives.
				layoutLoading.setVisibility(View.GONE);
			}
		}

		// The plain Location overload and the provider callbacks are empty; all work happens in
		// the AMapLocation overload.
		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * CameraChangeListener
	 */
	AMap.OnCameraChangeListener cameraChangeListener = new AMap.OnCameraChangeListener() {

		// Each finished camera move re-queries at the new centre; before the first addMarker there
		// is no pin, and the move is ignored.
		@Override
		public void onCameraChangeFinish(CameraPosition cameraPosition) {
			if (locationMarker != null) {
				latLng = cameraPosition.target;
				initData(latLng);
			}
		}

		// Fires while the map moves: it passes TAG to cancelPendingRequest, and the pin follows
		// the centre with a "Loading..." title, no distance and no stars.
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {

			if (locationMarker != null) {
				AppContext.getInstance().cancelPendingRequest(TAG);
				LatLng latLng = cameraPosition.target;
				locationMarker.setPosition(latLng);
				// Hiding and then showing makes the map ask the adapter again, so the new title
				// and the cleared distance and stars appear.
				locationMarker.hideInfoWindow();
				locationMarker.setTitle("Loading...");
				storeDistance.setText("");
				stars.setVisibility(View.GONE);
				locationMarker.showInfoWindow();
			}

		}
	};

	/**
	 * @方法说明:监听marker点击时间回调
	 * @方法名称:onMarkerClick
	 * @参数:@param marker
	 * @返回值:boolean
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		marker.getId();

		// Returning false leaves the map's default marker-click handling in place; the id read
		// above has no effect.
		return false;
	}

	/**
	 * @方法说明:根据自定义InfoContents来输出infoWindow
	 * @方法名称:render
	 * @返回值:void
	 */
	public void render(Marker marker, View view) {

		// A null title or snippet becomes empty text, so the reused view never keeps the previous
		// marker's values.
		String title = marker.getTitle();
		TextView titleUi = ((TextView) view.findViewById(R.id.title));
		if (title != null) {
			titleUi.setText(title);

		} else {
			titleUi.setText("");
		}

		String snippet = marker.getSnippet();
		TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
		if (snippet != null) {
			snippetUi.setText(snippet);
		} else {
			snippetUi.setText("");
		}

	}

	/**
	 * Drops the marker from 100 pixels above its target with a bounce over 1500 ms. Every 16 ms, t
	 * comes from BounceInterpolator on elapsed/1500, and the position is t·target + (1−t)·start:
	 * t=0 gives the raised start point and t=1 the target. Frames stop once t reaches 1.
	 */
	public void jumpPoint(final Marker marker, final LatLng latLng) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = aMap.getProjection();
		// The offset is made in screen pixels and converted back, so the drop height is the same
		// on screen at any zoom.
		Point startPoint = proj.toScreenLocation(latLng);
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 1500;
		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = interpolator.getInterpolation((float) elapsed
						/ duration);
				double lng = t * latLng.longitude + (1 - t)
						* startLatLng.longitude;
				double lat = t * latLng.latitude + (1 - t)
						* startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				if (t < 1.0) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	/**
	 * Renders a view that has no window: it is measured with no size limit, laid out at that size
	 * and drawn into its drawing cache, which is returned.
	 */
	public static Bitmap getViewBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * Inflates the marker layout, writes the text into marker_text and keeps that view in
	 * textViewLocationInfo.
	 */
	public View getView(String title, String text) {
		View infoWindow = getLayoutInflater()
				.inflate(R.layout.marker, null);
		textViewLocationInfo = (TextView) infoWindow
				.findViewById(R.id.marker_text);
		textViewLocationInfo.setText(text);
		return infoWindow;
	}

	/**
	 * Shows the province chooser as a focusable popup at the bottom of the window that holds
	 * bottom_layout, 5 dp in from the side and 80 px up.
	 */
	public void popUpMyOverflow() {

		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int i = frame.top + getActionBar().getHeight() - 25;
		int offsetX = dp2px(LocationActivity.this, 5);

		// 1.加载布局文件
		View popView = getLayoutInflater().inflate(
				R.layout.choose_province_dialog, null);
		PopupWindow popWind = new PopupWindow(popView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The empty bitmap drawable gives the popup a background, so it receives outside touches
		// and setOutsideTouchable can dismiss it.
		popWind.setBackgroundDrawable(new BitmapDrawable(getResources(),
				(Bitmap) null));
		popWind.setOutsideTouchable(true);
		popWind.setAnimationStyle(android.R.style.Animation_Dialog);
		popWind.showAtLocation(findViewById(R.id.bottom_layout),
				Gravity.BOTTOM, offsetX, 80);

	}

	/**
	 * Builds the promotion dialog from xiche_dialog; both the image and the close button go to
	 * activityListener.
	 */
	private void showActivityDialog(Context context) {
		cpDialog = new Dialog(context, R.style.MyDialog);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mPopView = inflater.inflate(R.layout.xiche_dialog, null);
		ImageView activityImg = (ImageView) mPopView
				.findViewById(R.id.activity_img);
		ImageView closeActivityBtn = (ImageView) mPopView
				.findViewById(R.id.close_activity);
		activityImg.setOnClickListener(activityListener);
		closeActivityBtn.setOnClickListener(activityListener);
		cpDialog.setContentView(mPopView);
		Window window = cpDialog.getWindow();
		window.setWindowAnimations(android.R.style.Animation_Dialog);
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.TOP);
		wl.x = 0;
		wl.y = 300;

		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
		// Sized from the display: on 1080x1920 the window is 810 wide and 1152 high, placed 300 px
		// below the top.
		wl.height = (int) (d.getHeight() * 0.6); // 高度设置为屏幕的0.6
		wl.width = (int) (d.getWidth() * 0.75); // 宽度设置为屏幕的0.75

		// Applies the changed attributes to the window before it is shown.
		cpDialog.onWindowAttributesChanged(wl);
		// 设置点击外围是否可以取消对话框
		cpDialog.setCanceledOnTouchOutside(false);
		// Touching outside does not dismiss it; the close button or a successful image tap does.
		cpDialog.show();

	}

	// 处理点击事件
	View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Account data is read at click time, so a login finished while the dialog is open
			// counts on the next tap.
			SharedPreferences settings = getSharedPreferences("secrecy", Context.MODE_PRIVATE);
			String username = settings.getString("account", "");
			String phoneNumber = settings.getString("phoneNumber", "");
			String customerId = settings.getString("accountId", "");
			switch (v.getId()) {
			case R.id.activity_img:
				// With no account name the login screen opens with flag "0", and the dialog stays
				// up.
				if (StringUtils.isBlank(username)) {
					Bundle bundle = new Bundle();
					bundle.putString("flag", "0");
					BaseUIHelper.showLogin(context, bundle);
				} else {
					// Name and link come from the promotion reply; marketing fields are copied
					// from activityJson with optString, so missing keys arrive as empty strings.
					Bundle bundle = new Bundle();
					bundle.putString("promotionHref", promotionHref);
					bundle.putString("promotionName", promotionName);
					bundle.putString("customerId", customerId);
					bundle.putString("phoneNumber", phoneNumber);
					bundle.putString("marketingId",
							activityJson.optString("marketingId"));
					bundle.putString("marketingItemId",
							activityJson.optString("marketingItemId"));
					bundle.putString("isPackage",
							activityJson.optString("isPackage"));
					bundle.putString("validDate",
							activityJson.optString("validDate"));
					bundle.putString("itemType",
							activityJson.optString("itemType"));
					bundle.putString("giftName",
							activityJson.optString("giftName"));
					bundle.putString("giftDesc",
							activityJson.optString("giftDesc"));
					bundle.putString("giftValue",
							activityJson.optString("giftValue"));
					bundle.putString("giftDisCharge",
							activityJson.optString("giftDisCharge"));
					bundle.putString("validDate",
							activityJson.optString("validDate"));

					Intent intent = new Intent(context,
							PromotionWebViewActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					cpDialog.dismiss();

				}
				break;
			case R.id.close_activity:
				cpDialog.dismiss();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Promotion state filled in by the qryActivity reply and read when the dialog image is tapped.
	 */
	private JSONObject activityJson;
	private String promotionHref;
	private String promotionName;
	private String picUrl;

	/**
	 * Rounds dp × density to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
	 */
	public int dp2px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Makes the next seek-bar callback skip opening panels.
		pauseBack = true;
		// Location updates stop while paused; onResume does not restart them.
		locationSource.deactivate();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call made from onCreate.
		unregisterReceiver(bReceiver);
		super.onDestroy();
	}

	/**
	 * Handles the broadcast sent when a notification is tapped: tag 2 opens the pushed order's
	 * details, tag 1 toggles the left menu, and a missing tag reads as 0 and does nothing.
	 */
	public class ButtonBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_NAME)) {
				int tag = intent.getIntExtra(INTENT_BUTTONID_TAG, 0);

				// 2: 打开订单详情, 1: 切换左侧菜单
				if (tag == 2) {
					Intent realIntent = new Intent(context,
							OrderDetailActivity.class);

					Bundle bundle = new Bundle();
					bundle.putString("orderId", orderId);
					realIntent.putExtras(bundle);
					// NEW_TASK is needed because the receiver's context is not an activity.
					realIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(realIntent);
				} else if (tag == 1) {

					menu.toggle();
				}
			}
		}
	}

	public void initButtonReceiver() {

		bReceiver = new ButtonBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_NAME);
		// Registered from onCreate, so notification taps reach this instance until onDestroy
		// unregisters it.
		registerReceiver(bReceiver, intentFilter);
	}

	/**
	 * Entry point for server push messages. If the order detail screen is in the foreground, the
	 * message goes straight to it; otherwise a Response becomes a notification whose tap
	 * broadcasts ACTION_NAME with tag 2. It depends on the static context, builder and manager
	 * that onCreate sets.
	 */
	public static void pushData(Object msg) {
		// 收到服务器推送信息后传送到监听类
		Log.d(TAG, "推送msg====="+msg);
		// 当前界面 等于 订单界面 并且 前台
		boolean isOrderDetail = BaseUIHelper.isForeground(context,
				"com.pelvovex.app.ui.cheku.store.OrderDetailActivity");
		if (isOrderDetail) {
			OrderDetailActivity.pushData(msg);
		} else {
			Log.d(TAG, "看看到底有没有推送到详情页====="+isOrderDetail);
			if (msg instanceof com.puxsoft.core.dto.Response) {
				com.puxsoft.core.dto.Response response = (com.puxsoft.core.dto.Response) msg;
				Service service = response.getService();
				// Stored statically so the receiver can open this order when the notification is
				// tapped.
				orderId = service.getOrderId();

				mBuilder.setAutoCancel(true).setSmallIcon(R.drawable.app_icon)
						.setWhen(System.currentTimeMillis()).setDefaults(
								Notification.DEFAULT_ALL).setContentTitle(
								service.getCustomer()).setContentText(
								service.getOrderClass() + ":"
										+ service.getCommonMsg()).setTicker(
								service.getCommonMsg());

				Intent resultIntent = new Intent(ACTION_NAME);
				resultIntent.putExtra(INTENT_BUTTONID_TAG, 2);
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
				// its extras.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						context, 0, resultIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pendingIntent);
				// notifyId is 100 for every push, so each new one replaces the previous
				// notification.
				mNotificationManager.notify(notifyId, mBuilder.getNotification());
			}
		}

	}

	/**
	 * Home and Menu return false and are not consumed here; Back goes to exit and is consumed;
	 * Search is consumed with no action; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			flag = false;
			break;

		case KeyEvent.KEYCODE_MENU:
			flag = false;
			break;

		case KeyEvent.KEYCODE_BACK:

			// 退出程序
			exit();
			break;
		case KeyEvent.KEYCODE_SEARCH:

			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;
	}

	/********************** 退出程序 ******************************/

	/**
	 * 双击退出函数
	 */
	public void exit() {
		// 判断2次点击事件时间
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			// Two Back presses within 2000 ms exit. A press at 10000 ms shows the toast and stores
			// 10000; a press at 11500 ms is 1500 apart and exits, while one at 12500 ms shows the
			// toast again. exitTime starts at 0, so the first press shows the toast.
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			// 应用管理器退出应用程序
			AppManager.getAppManager().exit(mAppContext);
		}
	}

	/**
	 * doInBackground returns null and onPostExecute defers to the base class.
	 */
	class GetLocationTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}

}
