/*
 * Shows a grid of bookable stations for one store product on one date, and lets a logged-in user
 * book a free station. init reads the fragment arguments once and starts an HTTP GET through
 * initData. The hand handler parses the reply into glist as a header row followed by one row per
 * time slot, then setGridView sizes the grid and attaches the adapter. ItemClickListener stores
 * the chosen station's state, time and id in fields and shows the confirm bar. The confirm button
 * checks the stored login, then doAppoint posts an order and aHand reports the result. init or
 * refresh must run after onCreateView, because the handlers use mProgress and glist, which are
 * created there.
 */
package com.pelvovex.app.ui.cheku.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovex.android.util.StringUtils;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.cheku.AppointStoreAdapter;
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpGetThread;
import com.pelvovex.app.thread.HttpPostThread;
import com.pelvovex.app.widget.AlertDialog;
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

public class StoreAppointFragment extends Fragment{
	
	private GridView gridView;
	protected AppointStoreAdapter adapter;
	protected ArrayList<HashMap<String, String>> glist;
	/**
	 * Guards init so the arguments are read and the first query is sent only once; refresh
	 * bypasses this guard.
	 */
	private boolean inited;
	private String mStationState;
	private ProgressBar mProgress;
	private String mStationTime;
	/**
	 * Number of stations in the most recently parsed time slot; the grid has stationNum + 1
	 * columns, the first one holding the times.
	 */
	private int stationNum;
	private LinearLayout appointLayout;
	/**
	 * Cleared once the header row has been added, so later replies parsed by this instance do not
	 * add the header row again.
	 */
	private boolean first = true;
	private TextView station_name;
	private TextView station_time;
	private String prodId;
	private String mStationId;
	private String storeId;
	private String salePrice;
	private String date;
	private String prodSkuId;
	private String prodName;
	private String prodTypeCode;
	private TextView confirm_appoint_btn;
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_grid_fragment, container,
				false);
		gridView = (GridView) view.findViewById(R.id.grid);
		appointLayout = (LinearLayout) view.findViewById(R.id.appoint_bottom);
		station_name = (TextView) view.findViewById(R.id.station_name);
		station_time = (TextView) view.findViewById(R.id.station_time);
		confirm_appoint_btn = (TextView) view.findViewById(R.id.confirm_appoint_btn);
		confirm_appoint_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Login is judged by the "account" string in the "secrecy" preferences. A null
					// or blank value opens the login screen with flag "0" instead of booking.
					String mUsername = getActivity().getSharedPreferences("secrecy",Context.MODE_PRIVATE).getString("account", null);
					if(StringUtils.isBlank(mUsername)){
						Bundle bundle = new Bundle();
						bundle.putString("flag", "0");
						BaseUIHelper.showLogin(getActivity(),bundle);
					}else{
						doAppoint();
					}
			}
		});
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		// The list is created here, so any query must be started after onCreateView.
		glist = new ArrayList<HashMap<String, String>>();
		mProgress.setVisibility(View.VISIBLE);
		Log.d("工位列表", "onCreateView...");
		return view;
	}

	private void setGridView() {
		glist.size();
		int length = 80;

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		// Width is sized to hold every column side by side at 80 dp plus 4 dp each. For example, 3
		// stations at density 2 give 4 * 84 * 2 = 672 px for the grid and 160 px per item.
		int gridviewWidth = (int) ((stationNum + 1) * (length + 4) * density);
		int itemWidth = (int) (length * density);

		LayoutParams params = new LayoutParams(gridviewWidth, LayoutParams.FILL_PARENT);
		gridView.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键

		gridView.setColumnWidth(itemWidth); // 设置列表项宽
		gridView.setHorizontalSpacing(2); // 设置列表项水平间距
		gridView.setStretchMode(GridView.NO_STRETCH);
		// The column count must match the cell layout built in hand; otherwise the rows and the
		// click arithmetic no longer line up.
		gridView.setNumColumns(stationNum + 1); // 设置列数量=工位数+时间列

		// A new adapter is created on each call and replaces any earlier one.
		adapter = new AppointStoreAdapter(getActivity(), glist);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new ItemClickListener());
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); //透明选择器

	}
	/**
	 * Only valid after a successful load has run setGridView; before that adapter is still null.
	 */
	public void removeAll() {
		glist.clear();
		adapter.notifyDataSetChanged();
	}
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("工位列表", "onActivityCreated...");
	}

	public  void init() {
		if (!inited) {
			inited = true;
			Log.d("工位列表", "init...");
			date = getArguments().getString("date");
			prodId = getArguments().getString("prodId");
			prodName = getArguments().getString("prodName");
			prodSkuId = getArguments().getString("prodSkuId");
			storeId = getArguments().getString("storeId");
			salePrice = getArguments().getString("salePrice");
			prodTypeCode = getArguments().getString("prodTypeCode");
			refresh();
		}
	}

	public void refresh() {
		initData();
	}
	
	private void initData() {
		JSONObject json = null;
		try {
			json = new JSONObject();

			json.put("weekDate", "4");
			// The fields come from init, so they are null if initData runs before init has read
			// the arguments.
			json.put("prodId", prodId);
			json.put("storeId", storeId);
			json.put("subTime", date);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The whole JSON object is sent URL-encoded as a single "param" value and appended to the
		// query URL.
		params.add(new BasicNameValuePair("param", json.toString()));

		String paramString = URLEncodedUtils.format(params, "utf-8");

		// 构造url
		String url = Model.QRY_APPOINT_STATION_URL + paramString;

		// The request runs on the thread pool, and its status code and body come back as a Message
		// to hand on the handler's thread.
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
		
	}
	
	/**
	 * Results from the station query: 404 not found, 100 timeout, 200 a JSON array of time slots.
	 * The progress bar is hidden for every outcome while the fragment is attached.
	 */
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops replies that arrive after the fragment has been detached, since the code below
			// needs the activity.
			if (getActivity() == null) return;
			mProgress.setVisibility(View.GONE);
			if (msg.what == 404) {
				Toast.makeText(getActivity(), R.string.no_found, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(getActivity(), R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;
				JSONArray jsonArr;
				if(result != null){
					try {
						jsonArr = new JSONArray(result);
						// The reply is expected as an array of slots, each with an "object" time
						// string and an "objList" array of stations.
						int len = jsonArr.length();
						
						if(jsonArr != null && len !=0){
							for (int i = 0; i < len; i++) {
								JSONObject stationObj = jsonArr.getJSONObject(i);	//时间对象
								JSONArray stationArr = stationObj.getJSONArray("objList");//工位对象
								String stationTime = stationObj.getString("object");//时间字符串
								int sLen = stationArr.length();
								// Overwritten for every slot, so the last slot's station count
								// sets the column count; the layout assumes every slot has the
								// same number of stations.
								stationNum = sLen;//工位数量
								if(first){
									// Labels for the header row: the first is for the time column,
									// followed by up to sixteen station labels. items[n] is read
									// for n up to stationNum.
									String[] items = { "时间/工位", "工位一", "工位二", "工位三", "工位四", "工位五","工位六",
											"工位七", "工位八", "工位九", "工位十", "工位十一", "工位十二", "工位十三","工位十四",
											 "工位十五", "工位十六"};
									for (int n = 0; n <= stationNum; n++) {
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("ItemText", items[n]);
										glist.add(map);
									}
									first = false;
								}
								
								// The time cell starts each row. It has empty name and id values,
								// and its ItemText is the time rather than a state.
								if(stationTime != null){
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("ItemText", stationTime);
									map.put("stationName", "");
									map.put("stationTime", "");
									map.put("id", "");
									glist.add(map);
								}
								
								if(stationArr != null && sLen !=0){
									for (int j = 0; j < sLen; j++) {
										JSONObject tStationObj = stationArr.getJSONObject(j);	//工位对象
									
									if(tStationObj != null){
										HashMap<String, String> map = new HashMap<String, String>();
										// ItemText holds the station state code, which the click
										// listener tests to decide whether the station can be
										// chosen.
										map.put("ItemText", tStationObj.optString("stationState"));	//状态
										map.put("stationName", tStationObj.optString("stationName"));//工位名称
										map.put("stationTime", stationTime);	//时间
										map.put("id", tStationObj.optString("stationId"));//工位id
										glist.add(map);
										}
									}
								}
							}
							// The grid is built only when the array is non-empty. For example, 2
							// slots with 3 stations give 4 header cells plus 2 rows of 4, so 12
							// cells, with time cells at positions 4 and 8.
							setGridView();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	class ItemClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Ignores the header row (positions up to stationNum) and the time column (multiples
			// of stationNum + 1). With 3 stations, position 5 passes because 5 % 4 = 1, while
			// position 8 is ignored because 8 % 4 = 0.
			if(position>stationNum && (position % (stationNum+1) != 0)){
				HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position); 
				mStationState = (String) item.get("ItemText");
				mStationTime = (String) item.get("stationTime");
				mStationId = (String) item.get("id");
				// Only the "1000F" state can be selected. Clicks on other states still overwrite
				// the three fields above but change nothing on screen.
				if(mStationState.equals("1000F")){	//空闲
					// Highlights the chosen cell, then fills and shows the bottom confirm bar.
					adapter.setSelection(position);	
					adapter.notifyDataSetChanged();
					station_name.setText((String) item.get("stationName"));
					station_time.setText(date + " " +mStationTime);
					
					appointLayout.setVisibility(View.VISIBLE);
				}
		}
	}
	}
	/**
	 * Reads the selection left by ItemClickListener: mStationId, and mStationTime, which it splits
	 * into the start and end times.
	 */
	private void doAppoint() {
		SharedPreferences settings = getActivity().getSharedPreferences("secrecy", Context.MODE_PRIVATE);
		String mUsername = settings.getString("account", null);
		// The customer id is used both as the order creator and as the customer.
		String mCustomerId = settings.getString("accountId", null);
		
		JSONObject json = null;
		try {
			JSONObject orderJson = new JSONObject();
			orderJson.put("storeId", storeId);
			orderJson.put("createBy", mCustomerId);
			orderJson.put("createByName", mUsername);
			orderJson.put("orderSource", "");
			orderJson.put("technicalId", "");
			orderJson.put("customerId", mCustomerId);
			orderJson.put("bookDate", date);
			orderJson.put("orderType", 1);
			orderJson.put("orderClass", "SOO");
			orderJson.put("storeType", "OTO");
			orderJson.put("serviceType", "");
			orderJson.put("orderServiceName", prodName);
			
			JSONArray jsonArray = new JSONArray();
			JSONObject ordItemJson = new JSONObject();
			ordItemJson.put("prodId", prodId);
			ordItemJson.put("prodName", prodName);
			ordItemJson.put("prodSkuId", prodSkuId);
			ordItemJson.put("unitPrice", salePrice);
			// The subtotal equals the unit price because the amount is fixed at "1".
			ordItemJson.put("subTotal", salePrice);
			ordItemJson.put("shipping", "");
			ordItemJson.put("amount", "1");
			ordItemJson.put("state", "");
			ordItemJson.put("prodTypeCode", prodTypeCode);
			jsonArray.put(ordItemJson);
			
			JSONObject appointJson = new JSONObject();
			appointJson.put("storeId", storeId);
			appointJson.put("prodId", prodId);
			appointJson.put("prodSkuId", prodSkuId);
			appointJson.put("sellingTimeId", "");
			appointJson.put("stationId", mStationId);
			appointJson.put("subTime", date);
			// Takes the first five characters of the slot time as the start and the last five as
			// the end, so a slot such as "09:00-10:00" becomes "09:00" and "10:00" after the date.
			appointJson.put("exConTime", date+ " "+mStationTime.substring(0,5));
			appointJson.put("exConendTime", date+ " "+mStationTime.substring(mStationTime.length()-5,mStationTime.length()));
			appointJson.put("comments", "");
			appointJson.put("consumptionTime", "");
			
			
			json = new JSONObject();
			json.put("order", orderJson);
			json.put("orderItems", jsonArray);
			// These two entries are sent as the string "{}", not as JSON objects.
			json.put("ordreCarInfo", "{}");
			json.put("orderContact", "{}");
			json.put("salesNotes", appointJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		String params = json.toString();
		String url = Model.SUBMIT_SVR_ORDER_URL;
		// The reply comes back through aHand with the same status codes as the query.
		ThreadPoolUtils.execute(new HttpPostThread(aHand, url, params,""));
	}
	/**
	 * Results from order submission, with the same codes as the query handler. A reply with
	 * is_successful "1" shows a confirmation that cannot be dismissed by an outside touch. Its
	 * button finishes the host activity. Any other reply shows the failure dialog.
	 */
	Handler aHand = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (getActivity() == null) return;
					if (msg.what == 404) {
						Toast.makeText(getActivity(), R.string.no_found, Toast.LENGTH_SHORT).show();
					} else if (msg.what == 100) {
						Toast.makeText(getActivity(), R.string.exception_timeout, Toast.LENGTH_SHORT).show();
					} else if (msg.what == 200) {
						String result = (String) msg.obj;
						JSONObject json = null;
						Log.e("submit_appoint_order", "提交订单返回json数据="+json);
						if (result != null) {
							try {
								json = new JSONObject(result);
								if("1".equals(json.optString("is_successful"))){
									new AlertDialog(getActivity()).builder().setMsg("预约成功，请按时到店服务！")
									  .setCanceledOnTouchOutside(false) 
									  .setNegativeButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) {
											// Finishing the host activity closes the booking
											// screen after a successful booking.
											getActivity().finish();
										}
									}).show();
								}else{
									new AlertDialog(getActivity()).builder().setMsg("预约失败，请重新选择预约时间段！")
									  .setNegativeButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) { }
									}).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
			}
	};
	
	/**
	 * The remaining lifecycle callbacks only log and then defer to the superclass.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("storeAppointFragment", "onAttach");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("storeAppointFragment", "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("storeAppointFragment", "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("storeAppointFragment", "onDetach");
	}
	
}
