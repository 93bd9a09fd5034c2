/*
 * Shows and edits one vehicle's brand, series, model, plate and purchase time, then saves or
 * deletes the vehicle through HTTP requests queued on the app's request queue. onCreate reads the
 * saved account id from preferences and any existing car values from the intent extras, then
 * initControls wires the views and pre-fills them. Brand, series and model each come from a
 * separate picker activity whose result returns through onActivityResult, keyed by the three
 * request codes, and each higher-level choice clears the lower ones. The plate's province prefix
 * is picked from a grid dialog. doSubmit and doDelete share one progress dialog, tag their
 * requests with TAG, and finish with RESULT_OK when the server's is_successful field is "1".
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
import android.util.Log;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvovex.android.util.StringUtils;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.CarBandList;
import com.pelvovex.app.ui.cheku.common.CarModelList;
import com.pelvovex.app.ui.cheku.common.CarSeriesList;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.widget.AlertDialog;
import com.pelvovex.chekoo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 车辆信息
 * 
 */
public class MyCarDetailActivity extends BaseActivity {
	
	/**
	 * Serves both as the log tag and as the queue tag for the save and delete requests, so the
	 * progress dialog's cancel handler can remove exactly this screen's pending requests.
	 */
	private static final String TAG = "MyCarDetailActivity";

	/**
	 * Request codes for the three picker activities. They only need to be distinct so that
	 * onActivityResult can tell which picker returned.
	 */
	public static final int REQUEST_CAR_BAND_LIST = 201;
	public static final int REQUEST_CAR_SER_LIST = 202;
	public static final int REQUEST_CAR_MODEL_LIST = 203;
	private static final String mTitleName = "车辆信息";

	private Context context;
	private Resources res;
	/**
	 * mPgDialog is built once in onCreate and shared by save and delete. cpDialog is rebuilt on
	 * every province tap and is read by ItemClickListener to close it.
	 */
	private Dialog mPgDialog, cpDialog;

	// query
	private Session session;

	// controls
	private GridView grid;
	private ImageView car_province_btn;
	private TextView car_brand_tv, car_province;
	private TextView car_series_tv;
	private TextView car_model_tv;
	private RelativeLayout car_brand_layout;
	private RelativeLayout car_series_layout;
	private RelativeLayout car_model_layout;
	private TextView buy_car_tv;
	private EditText car_no_tv;

	private TextView mConfirmBtn;
	private TextView mDeleteBtn;

	// parameters
	private String custCmId;
	/**
	 * Read from the preference key accountId. It is sent as customerId on save and passed to
	 * BaseUIHelper.isHasCar after a successful delete.
	 */
	private String mCustomerId; // 客户ID，注册后，系统返回记录
	/**
	 * Starts as the extras value. doSubmit overwrites it with the province text followed by the
	 * number text.
	 */
	private String carPlateNum; // 车牌号码
	private String mUsername;
	private String carBrandName;
	private String carBrandId;
	private String carSeriesName;
	private String carSeriesId;
	private String carModelName;
	private String carModelId;
	private String mPassword;
	/**
	 * Set only from the extras and shown in buy_car_tv. The year returned by the model picker does
	 * not update this field.
	 */
	private String carYear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_my_car);

        showSupportActionBar(mTitleName, true, false);
		
		res = getResources();
		context = this;
		session = mAppContext.getSession();

		// Each value is null when it has not been saved.
		SharedPreferences settings = this.getSharedPreferences("secrecy", Context.MODE_PRIVATE);
		mUsername = settings.getString("account", null);
		mCustomerId = settings.getString("accountId", null);
		mPassword = settings.getString("password", null);

		// Without extras every car field stays null, so no pre-fill happens and the series and
		// model pickers stay blocked until a brand is chosen.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			carBrandName = extras.getString("carBrandName");
			carBrandId = extras.getString("carBrandId");
			carSeriesName = extras.getString("carSeriesName");
			carSeriesId = extras.getString("carSeriesId");
			carModelName = extras.getString("carModelName");
			carModelId = extras.getString("carModelId");
			carPlateNum = extras.getString("carPlateNum");
			custCmId = extras.getString("custCmId");
			carYear = extras.getString("carYear");
		}

		// mPgDialog is assigned after the listeners are attached. This works because the listeners
		// read it only when clicked.
		initControls();

		mPgDialog = createPgDialog();
	}

	/**
	 * Looks up the views, attaches the picker, dialog and button handlers, and finally fills the
	 * views from the extras when a plate number was passed in.
	 */
	private void initControls() {
		car_brand_layout = (RelativeLayout) findViewById(R.id.car_brand_layout);
		car_series_layout = (RelativeLayout) findViewById(R.id.car_series_layout);
		car_model_layout = (RelativeLayout) findViewById(R.id.car_model_layout);
		car_brand_tv = (TextView) findViewById(R.id.car_brand_tv);
		car_series_tv = (TextView) findViewById(R.id.car_series_tv);
		car_model_tv = (TextView) findViewById(R.id.car_model_tv);
		buy_car_tv = (TextView) findViewById(R.id.buy_car_time_tv);

		buy_car_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyCarDetailActivity.this.hideIM(v);

				// The time dialog receives buy_car_tv and today's date formatted as yyyy-MM-dd as
				// its starting value.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String dateTime = sdf.format(new Date());
				new DialogFactory().createTimeSelDialog(MyCarDetailActivity.this, buy_car_tv,
						dateTime).show();
			}
		});

		car_brand_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyCarDetailActivity.this,
						CarBandList.class);
				MyCarDetailActivity.this.startActivityForResult(intent,
						REQUEST_CAR_BAND_LIST);
				// Build.VERSION.SDK holds the API level as a string. It is parsed here so that the
				// slide-in transition is applied only on level 5 and above.
				if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
					MyCarDetailActivity.this.overridePendingTransition(
							R.anim.actionsheet_dialog_in,
							android.R.anim.fade_out);
				}
			}
		});

		car_series_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A series needs a brand first. An empty string counts as unset because
				// onActivityResult resets ids to "".
				if (carBrandId == null || carBrandId.equals("")) {
					new AlertDialog(MyCarDetailActivity.this).builder()
							.setMsg("请先选择您的车辆品牌")
							.setNegativeButton("确定", new View.OnClickListener() {

								@Override
								public void onClick(View v) {
								}
							}).show();
					return;
				} else {
					Bundle bundle = new Bundle();
					Intent intent = new Intent(MyCarDetailActivity.this,
							CarSeriesList.class);
					// These extras keys are spelled carBandName and carBandId, unlike the
					// carBrandName and carBrandId keys this activity receives in its own extras.
					bundle.putString("carBandName", carBrandName);
					bundle.putString("carBandId", carBrandId);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_CAR_SER_LIST);
					if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
						MyCarDetailActivity.this.overridePendingTransition(
								R.anim.actionsheet_dialog_in,
								android.R.anim.fade_out);
					}
				}
			}
		});

		car_model_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The model needs both a brand and a series. Brand is checked first, so the
				// message names the earliest missing step.
				if (carBrandId == null || carBrandId.equals("")) {
					new AlertDialog(MyCarDetailActivity.this).builder()
							.setMsg("请先选择您的车辆品牌")
							.setNegativeButton("确定", new View.OnClickListener() {

								@Override
								public void onClick(View v) {
								}
							}).show();
					return;
				} else if (carSeriesId == null || carSeriesId.equals("")) {
					new AlertDialog(MyCarDetailActivity.this).builder()
							.setMsg("请先选择您的车系")
							.setNegativeButton("确定", new View.OnClickListener() {

								@Override
								public void onClick(View v) {
								}
							}).show();
					return;
				} else {
					Bundle bundle = new Bundle();
					Intent intent = new Intent(MyCarDetailActivity.this,
							CarModelList.class);
					// The model picker receives only the series, not the brand.
					bundle.putString("carSeriesName", carSeriesName);
					bundle.putString("carSeriesId", carSeriesId);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_CAR_MODEL_LIST);
					if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
						MyCarDetailActivity.this.overridePendingTransition(
								R.anim.actionsheet_dialog_in,
								android.R.anim.fade_out);
					}
				}
			}
		});

		//选择车牌号码省份
		car_province_btn = (ImageView) findViewById(R.id.car_province_btn);
		car_province_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The arrow image and the province text both open the same province grid dialog.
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
		mDeleteBtn = (TextView) findViewById(R.id.car_delete_btn);
		mDeleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doDelete();
			}
		});

		// load data
		if (StringUtils.isNotBlank(carPlateNum)) {
			// The first character is the province prefix and the rest is the number. For example,
			// "A12345" becomes "A" and "12345". A one-character plate leaves the number field
			// empty.
			car_province.setText(carPlateNum.substring(0, 1));
			car_no_tv.setText(carPlateNum.substring(1, carPlateNum.length()));

			car_brand_tv.setText(carBrandName);
			// The model name is shown here without a year, unlike onActivityResult, which appends
			// the picker's year.
			car_model_tv.setText(carModelName);
			car_series_tv.setText(carSeriesName);
			buy_car_tv.setText(carYear);
		}
	}

	/**
	 * 自定义一个Dialog
	 */
	private void showProvinceDialog(Context context) {
		// A new dialog is built on every call and replaces the previous one in cpDialog.
		cpDialog = new Dialog(context, R.style.MyDialog);
		LayoutInflater minflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mPopView = minflater.inflate(R.layout.choose_province_dialog, null);

		TextView canle_dialog = (TextView) mPopView
				.findViewById(R.id.canle_dialog);
		canle_dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cpDialog.dismiss();
			}
		});

		// grid must be set before fillProvinceGrid, which sets its adapter.
		grid = (GridView) mPopView.findViewById(R.id.grid);
		// Selected or pressed cells are highlighted in red.
		grid.setSelector(new ColorDrawable(Color.RED));
		grid.setOnItemClickListener(new ItemClickListener());

		// 获取省份缩写
		fillProvinceGrid();

		cpDialog.setContentView(mPopView);

		Window window = cpDialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);

		WindowManager.LayoutParams wl = window.getAttributes();

		wl.x = 0;
		// Sets the window's x offset to 0 and its y offset to the full display height.
		wl.y =  getWindowManager().getDefaultDisplay().getHeight();

		// Applies the changed layout params to the dialog window.
		cpDialog.onWindowAttributesChanged(wl);
		// Tapping outside the dialog closes it and leaves the province text unchanged.
		cpDialog.setCanceledOnTouchOutside(true);
		cpDialog.show();
	}

	/**
	 * 
	 * 获取省份缩写
	 * 
	 */
	private void fillProvinceGrid() {
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
		// Builds one single-key map per abbreviation, so an array of 3 entries yields 3 grid cells
		// in the same order.
		int len = Model.PROVINCE_ABBREVIATION.length;
		for (int i = 0; i < len; i++) {
			HashMap<String, String> hmItem = new HashMap<String, String>();
			hmItem.put("province", Model.PROVINCE_ABBREVIATION[i]);
			listData.add(hmItem);
		}

		// SimpleAdapter binds each map's "province" value to the ItemText view of
		// simple_grid_item.
		SimpleAdapter sim = new SimpleAdapter(this, listData,
				R.layout.simple_grid_item, new String[] { "province" },
				new int[] { R.id.ItemText });
		grid.setAdapter(sim);
	}

	/**
	 * Handles a tap on a grid cell by copying that cell's abbreviation into car_province.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Closes whichever dialog cpDialog currently references, which is the latest one built
			// by showProvinceDialog.
			cpDialog.dismiss();

			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>) parent
					.getItemAtPosition(position);
			String province = item.get("province");// 显示区名称

			car_province.setText(province);

		}
	}

	/**
	 * 
	 * 保存车牌信息
	 * 
	 */
	private void doSubmit() {

		// The checks read the displayed texts, not the id fields, and stop at the first blank one,
		// so only one alert is shown per tap.
		if (StringUtils.isBlank(car_brand_tv.getText())) {
			new AlertDialog(this).builder().setMsg("品牌为必填")
					.setNegativeButton("确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}).show();
			return;
		}

		if (StringUtils.isBlank(car_series_tv.getText())) {
			new AlertDialog(this).builder().setMsg("车系为必填")
					.setNegativeButton("确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}).show();
			return;
		}

		if (StringUtils.isBlank(car_model_tv.getText())) {
			new AlertDialog(this).builder().setMsg("车型为必填")
					.setNegativeButton("确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}).show();
			return;
		}

		// Both the province prefix and the number must be non-blank.
		if (StringUtils.isBlank(car_no_tv.getText())||StringUtils.isBlank(car_province.getText())) {
			new AlertDialog(this).builder().setMsg("车牌号码必填")
					.setNegativeButton("确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}).show();
			return;
		}

		// Rebuilds the plate from the two views. For example, "A" plus "12345" gives "A12345".
		carPlateNum = car_province.getText().toString()
				+ car_no_tv.getText().toString();

		// Shown before the request is queued and dismissed in both the success and the error
		// listener.
		mPgDialog.show();

		JSONObject json = null;
		try {
			// With org.json, put with a null value removes the key. A null custCmId, customerId or
			// carModelId is therefore left out of the sent object.
			json = new JSONObject();
			json.put("custCmId", custCmId);
			json.put("customerId", mCustomerId);
			json.put("carModelId", carModelId);
			json.put("carPlateNum", carPlateNum);
			// state and comments are always sent as empty strings.
			json.put("state", "");
			json.put("comments", "");
			// The year is taken from the displayed text, which the time dialog or the pre-fill may
			// have set, not from the carYear field.
			json.put("carYear", buy_car_tv.getText().toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The whole JSON object travels as one form-encoded query parameter named param, and the
		// request body is null. For example, {"custCmId":"7"} becomes
		// param=%7B%22custCmId%22%3A%227%22%7D.
		params.add(new BasicNameValuePair("param", json.toString()));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		// The encoded parameter string is appended directly to the update URL constant.
		String url = Model.UPDATE_CAR_INFO_URL + paramString;

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.PUT, url, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						mPgDialog.dismiss();
						// optString returns "" when the key is missing, so a reply without
						// is_successful takes the failure branch.
						String is_successful = response.optString("is_successful");
						if (is_successful.equals("1")) {
							Toast.makeText(MyCarDetailActivity.this, "保存车辆信息成功", Toast.LENGTH_SHORT).show();
							// RESULT_OK lets the calling screen know the vehicle changed.
							MyCarDetailActivity.this.setResult(RESULT_OK);
							MyCarDetailActivity.this.finish();
						} else {
							Toast.makeText(MyCarDetailActivity.this, "保存车辆信息失败", Toast.LENGTH_SHORT).show();
						}
				        Log.e(TAG, response.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mPgDialog.dismiss();
						Toast.makeText(MyCarDetailActivity.this,
								"连接失败,请检查网络！", Toast.LENGTH_SHORT).show();
				        Log.e(TAG, error.toString());
					}
				});
		// Queued under TAG so that cancelling the progress dialog can drop it.
		AppContext.getInstance().addRequest(jsonObjectRequest, TAG);
	}

	/**
	 * 删除车辆
	 * 
	 */
	private void doDelete() {

		mPgDialog.show();

		JSONObject json = null;
		try {
			json = new JSONObject();
			// Deletion sends only the record id. If custCmId is null, the object is empty.
			json.put("custCmId", custCmId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.DELETE_CAR_INFO_URL + paramString;

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.DELETE, url, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						mPgDialog.dismiss();
						String is_successful = response.optString("is_successful");
						if (is_successful.equals("1")) {
							// On success, BaseUIHelper.isHasCar is called with the customer id
							// before the screen closes.
							BaseUIHelper.isHasCar(context, mCustomerId);
							Toast.makeText(MyCarDetailActivity.this, "删除车辆信息成功", Toast.LENGTH_SHORT).show();
							MyCarDetailActivity.this.setResult(RESULT_OK);
							MyCarDetailActivity.this.finish();
						} else {
							Toast.makeText(MyCarDetailActivity.this, "删除车辆信息失败", Toast.LENGTH_SHORT).show();
						}
				        Log.e(TAG, response.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mPgDialog.dismiss();
						Toast.makeText(MyCarDetailActivity.this,
								"连接失败,请检查网络！", Toast.LENGTH_SHORT).show();
				        Log.e(TAG, error.toString());
					}
				});
		AppContext.getInstance().addRequest(jsonObjectRequest, TAG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		try {
			// resultCode is not checked. A picker that returns without a data intent leaves every
			// field unchanged.
			super.onActivityResult(requestCode, resultCode, intent);
			if (requestCode == REQUEST_CAR_BAND_LIST) {
				if (intent != null) {
					carBrandName = intent.getStringExtra("carBandName");
					carBrandId = intent.getStringExtra("carBandId");

					car_brand_tv.setText(carBrandName);

					// 重置数据
					carSeriesName = "";
					// Empty strings rather than null, so the series and model guards treat them as
					// unset and force new choices under the new brand.
					carSeriesId = "";
					car_series_tv.setText("");

					carModelName = "";
					carModelId = "";
					car_model_tv.setText("");
				}
			} else if (requestCode == REQUEST_CAR_SER_LIST) {
				if (intent != null) {
					carSeriesName = intent.getStringExtra("carSeriesName");
					carSeriesId = intent.getStringExtra("carSeriesId");

					car_series_tv.setText(carSeriesName);

					// A new series invalidates the previously chosen model.
					carModelName = "";
					carModelId = "";
					car_model_tv.setText("");
				}
			} else if (requestCode == REQUEST_CAR_MODEL_LIST) {
				if (intent != null) {
					carModelName = intent.getStringExtra("carModelName");
					carModelId = intent.getStringExtra("carModelId");
					// This local variable shadows the carYear field, so the year appears only in
					// the model text.
					String carYear = intent.getStringExtra("carYear");

					// For example, model "M" with year "Y" displays "M Y". A missing year extra
					// displays "M null", because string concatenation turns null into "null".
					car_model_tv.setText(carModelName + " " + carYear);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 可取消Dialog */
	private Dialog createPgDialog() {
		// The progress dialog shows the submitting_and_wait message. Cancelling it aborts the
		// pending work, as described in the listener below.
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this,
				res.getString(R.string.submitting_and_wait));
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Cancelling the progress dialog aborts aQuery requests and this screen's queued save or
			// delete, then closes the dialog.
			@Override
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				AppContext.getInstance().cancelPendingRequest(TAG);
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}
}
