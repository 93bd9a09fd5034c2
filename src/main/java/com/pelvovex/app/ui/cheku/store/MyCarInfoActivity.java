/*
 * Lets the user pick a car brand, series and model and enter a licence plate, then passes those
 * choices, plus the promotion details from the starting intent, on to AddReceiptAddressActivity.
 * onCreate reads account details from private preferences and the intent extras. initControls then
 * wires the views and calls initData, which requests the customer's saved cars over HTTP, and the
 * Handler hand fills the form from the first one. Brand, series and model are each chosen in a
 * list screen started for a result, and onActivityResult clears the later choices whenever an
 * earlier one changes, so the three must be filled in order. The plate is kept as a province
 * abbreviation picked from a grid dialog plus the typed remainder, and the two are joined again on
 * submit.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovex.android.util.StringUtils;
import com.pelvovex.app.Model;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpGetThread;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.CarBandList;
import com.pelvovex.app.ui.cheku.common.CarModelList;
import com.pelvovex.app.ui.cheku.common.CarSeriesList;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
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

public class MyCarInfoActivity extends BaseActivity {
	private static final String mTitleName = "我的车辆";
	private static final String TAG = MyCarInfoActivity.class.getSimpleName();
	private RelativeLayout car_brand_layout, car_series_layout,
			car_model_layout;
	private TextView car_brand_tv, car_series_tv, car_model_tv,
			car_province, mConfirmBtn;
	private EditText car_no_tv;
	private Dialog cpDialog, mPgDialog;
	private String mCustomerId, mUsername, mPassword;
	private Session session;
	private ImageView car_province_btn;
	private Resources res;
	private Context context;
	private GridView grid;
	/**
	 * Current selection. The brand and series ids decide whether the series and model pickers may
	 * open, and all seven values are sent on submit, with carPlateNum rebuilt there from the two
	 * plate views.
	 */
	private String carBrandId, carBrandName, carSeriesId, carSeriesName,
			carModelId, carModelName, carPlateNum;
	
	// 启动activity的码
	public static final int REQUEST_CAR_BAND_LIST = 201;
	public static final int REQUEST_CAR_SER_LIST = 202;
	public static final int REQUEST_CAR_MODEL_LIST = 203;
	
	
	/**
	 * Copied from the intent extras in onCreate and forwarded unchanged to the address screen; all
	 * stay null when the intent carries no extras.
	 */
	private String flag,sendMode,promotionType,promotionId,promotionProdId,promotionProdSkuId,geoId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_car_info);
		showSupportActionBar(mTitleName, true, false);
		res = getResources();
		context = this;
		session = mAppContext.getSession();
		SharedPreferences settings = getSharedPreferences(
				"secrecy", MODE_PRIVATE);
		// Read with a null default; mCustomerId becomes the customerId of the car request in
		// initData.
		mUsername = settings.getString("account", null);
		mCustomerId = settings.getString("accountId", null);
		mPassword = settings.getString("password", null);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			flag = bundle.getString("flag");
			sendMode = bundle.getString("sendMode");
			promotionType = bundle.getString("promotionType");
			promotionId = bundle.getString("promotionId");
			promotionProdId = bundle.getString("promotionProdId");
			promotionProdSkuId = bundle.getString("promotionProdSkuId");
			geoId = bundle.getString("geoId");
		}
		initControls();
	}

	/**
	 * 初始化界面
	 */
	private void initControls() {
		car_brand_layout = (RelativeLayout) findViewById(R.id.car_brand_layout);
		car_series_layout = (RelativeLayout) findViewById(R.id.car_series_layout);
		car_model_layout = (RelativeLayout) findViewById(R.id.car_model_layout);

		car_brand_tv = (TextView) findViewById(R.id.car_brand_tv);
		car_series_tv = (TextView) findViewById(R.id.car_series_tv);
		car_model_tv = (TextView) findViewById(R.id.car_model_tv);

		// The brand picker has no precondition; its result arrives in onActivityResult under
		// REQUEST_CAR_BAND_LIST.
		car_brand_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyCarInfoActivity.this,
						CarBandList.class);
				startActivityForResult(intent, REQUEST_CAR_BAND_LIST);
				// Build.VERSION.SDK is the API level as a string, so it is parsed before the
				// comparison; the enter animation is applied only on level 5 or above.
				if ((Integer.valueOf(Build.VERSION.SDK) >= 5)) {
					// 进入动画
					MyCarInfoActivity.this.overridePendingTransition(R.anim.actionsheet_dialog_in, android.R.anim.fade_out);
				}
			}
		});

		car_series_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The series list needs a brand id to query by, so a null or empty id shows an
				// alert instead of opening it.
				if (carBrandId != null && !carBrandId.equals("")) {
					Bundle bundle = new Bundle();
					Intent intent = new Intent(MyCarInfoActivity.this,
							CarSeriesList.class);
					bundle.putString("carBandName", carBrandName);
					bundle.putString("carBandId", carBrandId);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_CAR_SER_LIST);
					if ((Integer.valueOf(Build.VERSION.SDK) >= 5)) {
						// 进入动画
						MyCarInfoActivity.this.overridePendingTransition(R.anim.actionsheet_dialog_in, android.R.anim.fade_out);
					}
				} else {
					new AlertDialog(MyCarInfoActivity.this).builder()
							.setMsg("请先选择您的车辆品牌")
							.setNegativeButton("确定", new View.OnClickListener() {
								@Override
								public void onClick(View v) {}
							}).show();
				}
			}
		});
		
		car_model_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The model list needs both a brand and a series; the inner check runs only once a
				// brand exists, so the alert names the first missing step.
				if (carBrandId != null && !carBrandId.equals("")) {
					if (carSeriesId != null && !carSeriesId.equals("")) {
						Bundle bundle = new Bundle();
						Intent intent = new Intent(MyCarInfoActivity.this, CarModelList.class);
						bundle.putString("carSeriesName", carSeriesName);
						bundle.putString("carSeriesId", carSeriesId);
						intent.putExtras(bundle);
						startActivityForResult(intent, REQUEST_CAR_MODEL_LIST);
						if ((Integer.valueOf(Build.VERSION.SDK) >= 5)) {
							// 进入动画
							MyCarInfoActivity.this.overridePendingTransition(R.anim.actionsheet_dialog_in, android.R.anim.fade_out);
						}
					} else {
						new AlertDialog(MyCarInfoActivity.this)
								.builder().setMsg("请先选择您的车系")
								.setNegativeButton("确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {}
						}).show();
					}
				} else {
					new AlertDialog(MyCarInfoActivity.this)
							.builder().setMsg("请先选择您的车辆品牌")
							.setNegativeButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {}
					}).show();
				}
			}
		});

		car_province_btn = (ImageView) findViewById(R.id.car_province_btn);
		car_province_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The arrow icon and the province text open the same picker.
				showProvinceDialog(context);
			}
		});
		car_no_tv = (EditText) findViewById(R.id.car_no_tv);
		car_province = (TextView) findViewById(R.id.car_province);
		car_province.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showProvinceDialog(context);
			}
		});

		mConfirmBtn = (TextView) findViewById(R.id.car_confirm_btn);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSubmit();
			}
		});
		
		// Runs last because the reply handler writes into the views found above.
		initData();		
	}

	private void initData(){
		JSONObject json = null;
		try {
			// Asks for page 1 with a page size of 5, although the handler only reads the first
			// entry.
			json = new JSONObject();
			json.put("customerId", mCustomerId);
			json.put("currentPage", 1);
			json.put("pageSize", 5);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));
		// The whole JSON is sent as one URL-encoded query parameter named param, e.g.
		// "param=%7B%22customerId%22..." appended to GET_CAR_INFO_URL.
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_CAR_INFO_URL + paramString;
		// The GET runs on the shared pool and reports back through hand, so the form is filled
		// later on the main thread.
		ThreadPoolUtils.execute(new HttpGetThread(hand, url));
	}
	
	/**
	 * Maps the thread's codes: 404 and 100 show a toast, 200 carries the body string in msg.obj,
	 * and any other code is ignored.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 404) {
				Toast.makeText(MyCarInfoActivity.this, R.string.no_found, Toast.LENGTH_SHORT).show();
			} else if(msg.what == 100){
				Toast.makeText(MyCarInfoActivity.this, R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;
				if (result != null) {
					try {
						JSONArray jsonArr = new JSONArray(result);
						int len = jsonArr.length();
						// An empty array leaves the form blank, so the user fills everything in by
						// hand.
						if (jsonArr != null && len != 0){
							JSONObject retJson = jsonArr.getJSONObject(0);
							carBrandName = retJson.optString("brandName");
							carBrandId = retJson.optString("brandId");
							
							carSeriesName = retJson.optString("seriesName");
							carSeriesId = retJson.optString("seriesId");
							
							// Shown as name, space, year, the same format onActivityResult uses;
							// optString yields an empty string for a missing key, so a missing
							// year leaves a trailing space.
							carModelName = retJson.optString("modelName") + " " +retJson.optString("year");
							carModelId = retJson.optString("carModelId");
							carPlateNum = retJson.optString("carPlateNum");
							
							car_brand_tv.setText(carBrandName);
							car_series_tv.setText(carSeriesName);
							car_model_tv.setText(carModelName);
							// The stored plate is split by position: the first character fills the
							// province view and the rest fills the number field, so a 7-character
							// plate gives 1 + 6. A missing or empty plate leaves both as they are.
							if (StringUtils.isNotBlank(carPlateNum)) {
								car_no_tv.setText(carPlateNum.substring(1, carPlateNum.length()));
								car_province.setText(carPlateNum.substring(0, 1));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * 选择车辆所属省
	 * 
	 * @param context
	 */
	private void showProvinceDialog(Context context) {
		// A new dialog is built on every open; the field keeps the latest so the cancel button and
		// ItemClickListener dismiss the one that is showing.
		cpDialog = new Dialog(context, R.style.MyDialog);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View mPopView = mInflater
				.inflate(R.layout.choose_province_dialog, null);
		TextView canle_dialog = (TextView) mPopView
				.findViewById(R.id.canle_dialog);
		canle_dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cpDialog.dismiss();
			}
		});

		grid = (GridView) mPopView.findViewById(R.id.grid);
		// Highlights the touched abbreviation in red.
		grid.setSelector(new ColorDrawable(Color.RED));
		grid.setOnItemClickListener(new ItemClickListener());

		// Must run after grid is assigned above, because fillProvinceGrid fills the adapter through
		// that field.
		fillProvinceGrid();
		cpDialog.setContentView(mPopView);
		Window window = cpDialog.getWindow();
		// Applies the menu animation style, then sets x to 0 and y to the display height and
		// pushes the changed attributes to the dialog before showing it.
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = getWindowManager().getDefaultDisplay().getHeight();
		cpDialog.onWindowAttributesChanged(wl);
		cpDialog.setCanceledOnTouchOutside(true);
		cpDialog.show();
	}

	// 加载省缩写
	private void fillProvinceGrid() {
		// Each abbreviation becomes a one-entry map under the key "province", which SimpleAdapter
		// binds to ItemText; ItemClickListener reads the same key back, so the two must match.
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < Model.PROVINCE_ABBREVIATION.length; i++) {
			HashMap<String, String> hmItem = new HashMap<String, String>();
			hmItem.put("province", Model.PROVINCE_ABBREVIATION[i]);
			listData.add(hmItem);
		}
		SimpleAdapter sim = new SimpleAdapter(this, listData,
				R.layout.simple_grid_item, new String[] { "province" },
				new int[] { R.id.ItemText });
		grid.setAdapter(sim);
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Closes the dialog first, then writes the chosen abbreviation into the province view,
			// which doSubmit later joins with the typed number.
			cpDialog.dismiss();
			HashMap<String, String> hm = (HashMap<String, String>) parent
					.getItemAtPosition(position);
			String province = hm.get("province");
			car_province.setText(province);
		}

	}

	private void doSubmit() {
		// Checks the shown text, not the ids, so values loaded by initData count as filled; the
		// order is brand, series, model, plate, and only the first gap is reported.
		if (StringUtils.isBlank(car_brand_tv.getText())) {
			new AlertDialog(this)
					.builder().setMsg("品牌为必填")
					.setNegativeButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {}
					}).show();
		} else if (StringUtils.isBlank(car_series_tv.getText())) {
			new AlertDialog(this)
					.builder().setMsg("车系为必填")
					.setNegativeButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {}
					}).show();
		} else if (StringUtils.isBlank(car_model_tv.getText())) {
			new AlertDialog(this)
					.builder().setMsg("车型为必填")
					.setNegativeButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {}
					}).show();
		} else if (StringUtils.isBlank(car_no_tv.getText()) || StringUtils.isBlank(car_province.getText())) {
			new AlertDialog(this)
					.builder().setMsg("车牌号码必填")
					.setNegativeButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {}
					}).show();
		} else {
			// Joins the two parts, e.g. province "X" and number "A12345" give "XA12345", the
			// reverse of the split in the reply handler.
			carPlateNum = car_province.getText().toString() + car_no_tv.getText().toString();//车牌
			Bundle bundle =new Bundle();
			bundle.putString("flag", flag);
			bundle.putString("sendMode", sendMode);
			bundle.putString("promotionType", promotionType);
			bundle.putString("promotionId", promotionId);
			bundle.putString("promotionProdId", promotionProdId);
			bundle.putString("promotionProdSkuId", promotionProdSkuId);
			bundle.putString("geoId", geoId);
			bundle.putString("carBrandId", carBrandId);
			bundle.putString("carBrandName", carBrandName);
			bundle.putString("carSeriesId", carSeriesId);
			bundle.putString("carSeriesName", carSeriesName);
			bundle.putString("carModelId", carModelId);
			bundle.putString("carModelName", carModelName);
			bundle.putString("carPlateNum", carPlateNum);
			//车辆信息界面数据传完跳转
		    Intent intent = new Intent(MyCarInfoActivity.this,AddReceiptAddressActivity.class);
		    intent.putExtras(bundle);
		    // Request code 10001 is matched in onActivityResult to close this screen once the
		    // address screen returns.
		    startActivityForResult(intent, 10001);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// A null intent, as when the picker is left without a choice, keeps the current
			// selection.
			if (requestCode == REQUEST_CAR_BAND_LIST) {// 车品牌选择列表界面返回数据
				if (data != null) {
					carBrandName = data.getStringExtra("carBandName");
					carBrandId = data.getStringExtra("carBandId");
					// Clearing the series and model below makes the series and model pickers
					// require new picks under this brand.
					car_brand_tv.setText(carBrandName);
					// A new brand empties the series and the model, as the form starts.
					carSeriesName = null;
					carSeriesId = null;
					car_series_tv.setText("");
					carModelName = null;
					carModelId = null;
					car_model_tv.setText("");
				}
			} else if (requestCode == REQUEST_CAR_SER_LIST) {
				if (data != null) {
					carSeriesName = data.getStringExtra("carSeriesName");
					carSeriesId = data.getStringExtra("carSeriesId");
					car_series_tv.setText(carSeriesName);
					// A new series empties the model.
					carModelName = null;
					carModelId = null;
					car_model_tv.setText("");
				}
			} else if (requestCode == REQUEST_CAR_MODEL_LIST) {
				if (data != null) {
					carModelName = data.getStringExtra("carModelName");
					carModelId = data.getStringExtra("carModelId");
					String carYear = data.getStringExtra("carYear");
					// The year is appended only to the shown text; carModelName keeps the bare
					// name here, whereas initData stores the name with the year.
					car_model_tv.setText(carModelName + " " + carYear);
				}
			} else if (requestCode == 10001) {
				// Any return from the address screen, whatever its resultCode, ends this screen
				// with RESULT_OK.
				setResult(RESULT_OK);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a progress dialog showing the submitting message; cancelling it calls
	 * aQuery.ajaxCancel() and then dismisses the dialog.
	 */
	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this,
				res.getString(R.string.submitting_and_wait));
		mPgDialog.setOnCancelListener(new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}
}
