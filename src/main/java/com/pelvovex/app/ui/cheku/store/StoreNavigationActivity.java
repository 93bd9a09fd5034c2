/*
 * Shows one store as a draggable marker on a 2D map, using store details passed in the launching
 * Intent's extras, and forwards the activity lifecycle to the MapView. onCreate reads the extras
 * into fields. init then obtains the map once, and setUpMap registers this activity for the
 * marker-click, drag, load and info-window-click callbacks and as the info-window adapter before
 * adding the marker and opening its window. When loading finishes, onMapLoaded centres the camera
 * on the store. Which radio button is checked decides whether getInfoWindow or getInfoContents
 * builds the window. render fills that window with the image, name, address, star rating and a tap
 * area that opens the coordinates in an external map app.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.chekoo.R;

/**
 * 门店导航
 * 
 */
public class StoreNavigationActivity extends BaseActivity implements AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, AMap.OnMarkerDragListener, AMap.OnMapLoadedListener,
		AMap.InfoWindowAdapter {
	private static final String mTitleName = "门店导航";

	private Session session;
	private Dialog mPgDialog;
	private Resources res;
	private MapView mapView;
	private AMap aMap;
	private RadioGroup radioOption;
	/**
	 * Position used for the marker and the camera; it stays at (0, 0) when the activity starts
	 * without extras.
	 */
	public LatLng locationAddr;
	private String storeName;
	private String storeAddr;
	/**
	 * The coordinates stay as the strings received in the extras: they are parsed into
	 * locationAddr and also put unchanged into the navigation geo: URI.
	 */
	private String storeLatitude;
	private String storeLongitude;
	private String storeImgUrl;
	/**
	 * Rating text that render compares against exact strings such as "4.0" to pick a star image.
	 */
	private String comScore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marker_activity);

		showSupportActionBar(mTitleName, true, false);
		
		res = getResources();
		session = mAppContext.getSession();

		// 获取传过来的参数
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// 门店信息
			storeName = extras.getString("storeName");
			storeAddr = extras.getString("storeAddr");
			storeLongitude = extras.getString("Longitude");
			storeLatitude = extras.getString("Latitude");

			comScore = extras.getString("ComScore");
			storeImgUrl = extras.getString("storeImgUrl");

			// LatLng takes latitude first, so Latitude "31.2" and Longitude "121.4" give
			// LatLng(31.2, 121.4); Double.valueOf throws if either string is missing or not a
			// number.
			locationAddr = new LatLng(Double.valueOf(storeLatitude), Double.valueOf(storeLongitude));
		} else {
			locationAddr = new LatLng(0.0, 0.0);
		}

		mapView = (MapView) this.findViewById(R.id.map);
		// The MapView has to receive onCreate with the saved state before init calls getMap; the
		// lifecycle overrides below forward onResume, onPause, onSaveInstanceState and onDestroy
		// in the same way.
		mapView.onCreate(savedInstanceState);// 此方法必须重写

		init();
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		radioOption = (RadioGroup) findViewById(R.id.custom_info_window_options);
		// The null check means setUpMap, and with it the marker, runs only the first time a map is
		// obtained.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		aMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
		aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
		aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
		aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
		aMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式

		// All listeners, including the InfoWindowAdapter, are set before the marker is added, so
		// the window opened in addMarkersToMap is already drawn by this activity's adapter
		// methods.
		addMarkersToMap();// 往地图上添加marker

	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 销毁地图
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * 往地图上添加marker
	 */
	private void addMarkersToMap() {
		// Anchor (0.5, 0.5) centres the icon on the position; the title and snippet carry the
		// store name and address that render later reads back from the marker.
		Marker marker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(locationAddr)
				.title(storeName)
				.snippet(storeAddr)
				.icon(BitmapDescriptorFactory.fromBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.di)))
				.draggable(true).period(50));
		// Opening the window makes the map call getInfoWindow or getInfoContents on this activity.
		marker.showInfoWindow();// 设置默认显示一个infowinfow
	}

	/**
	 * 对marker标注点点击响应事件
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false marks the click as not consumed, so the map still applies its default
		// marker-click behaviour.
		return false;
	}

	/**
	 * 监控拖动marker
	 */
	@Override
	public void onMarkerDrag(Marker marker) {
		String curDes = marker.getTitle() + "拖动时当前位置:(lat,lng)\n("
				+ marker.getPosition().latitude + "," + marker.getPosition().longitude + ")";
	}

	/**
	 * 监控拖动marker结束
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
	}

	/**
	 * 监听拖动marker开始
	 */
	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	/**
	 * 监听amap地图加载成功事件回调
	 */
	@Override
	public void onMapLoaded() {
		// This runs only once loading has completed. The camera first moves to the store, and a
		// separate update then sets zoom level 13 while keeping the new centre.
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(locationAddr));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(13));
	}

	/**
	 * 监听点击infowindow窗口事件回调
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	@Override
	public View getInfoContents(Marker marker) {
		View view = null;
		// For a given radio choice, at most one of the two adapter methods returns a view; null
		// here lets the map fall back to its default contents.
		if (radioOption.getCheckedRadioButtonId() == R.id.custom_info_contents) {
			view = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
			render(marker, view);
			return view;
		}
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View view = null;
		// When custom_info_window is checked, this view replaces the whole window frame; otherwise
		// null passes the work to getInfoContents.
		if (radioOption.getCheckedRadioButtonId() == R.id.custom_info_window) {
			view = getLayoutInflater().inflate(R.layout.custom_info_window, null);
			render(marker, view);
			return view;
		}
		return null;
	}

	/**
	 * Fills an inflated window layout from the marker and the activity's fields; each layout needs
	 * the store_image, store_name, store_addr, stars and navigation_layout ids looked up here.
	 */
	public void render(Marker marker, View view) {
		if (radioOption.getCheckedRadioButtonId() == R.id.custom_info_contents) {
			ImageView imageView = ((ImageView) view.findViewById(R.id.store_image));

			// Both branches load storeImgUrl into the same image id with identical options: memory
			// and disk caching, RGB_565 decoding at two bytes per pixel, and a rounded-corner
			// radius of 1.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory()
					.cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new RoundedBitmapDisplayer(1)).build();

			ImageLoader.getInstance().displayImage(storeImgUrl, imageView, options);
		} else if (radioOption.getCheckedRadioButtonId() == R.id.custom_info_window) {
			ImageView imageView = ((ImageView) view.findViewById(R.id.store_image));

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory()
					.cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new RoundedBitmapDisplayer(1)).build();

			ImageLoader.getInstance().displayImage(storeImgUrl, imageView, options);
		}

		// 设置门店名称
		String title = marker.getTitle();
		TextView titleUi = ((TextView) view.findViewById(R.id.store_name));
		// A null title or snippet is shown as empty text rather than leaving the layout's default.
		if (title != null) {
			SpannableString titleText = new SpannableString(title);
			titleUi.setText(titleText);

		} else {
			titleUi.setText("");
		}

		// 设置门店地址
		String snippet = marker.getSnippet();
		TextView snippetUi = ((TextView) view.findViewById(R.id.store_addr));
		if (snippet != null) {
			SpannableString snippetText = new SpannableString(snippet);
			snippetUi.setText(snippetText);
		} else {
			snippetUi.setText("");
		}

		// 根据评分设置 图片
		ImageView starImg = ((ImageView) view.findViewById(R.id.stars));
		// Only the exact strings "0.0" to "5.0" select their matching image; anything else, such
		// as "4.5" or "4", falls through to star5.
		if (comScore.equals("5.0")) {
			starImg.setImageResource(R.drawable.star5);
		} else if (comScore.equals("4.0")) {
			starImg.setImageResource(R.drawable.star4);
		} else if (comScore.equals("3.0")) {
			starImg.setImageResource(R.drawable.star3);
		} else if (comScore.equals("2.0")) {
			starImg.setImageResource(R.drawable.star2);
		} else if (comScore.equals("1.0")) {
			starImg.setImageResource(R.drawable.star1);
		} else if (comScore.equals("0.0")) {
			starImg.setImageResource(R.drawable.star0);
		} else {
			starImg.setImageResource(R.drawable.star5);
		}

		// 导航区域监听
		LinearLayout navigation_layout = ((LinearLayout) view
				.findViewById(R.id.navigation_layout));
		navigation_layout.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 开启系统自带导航
				Uri uri = Uri.parse("geo:"+storeLatitude+","+storeLongitude);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				// If no app handles the intent, startActivity throws ActivityNotFoundException; it
				// is caught here, logged and shown to the user as a short toast.
				try {
					startActivity(it);
				} catch (Exception e) {
					Log.d("go", "error:" + e.toString());
					Toast.makeText(StoreNavigationActivity.this, "请确认手机是否已安装地图软件！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
