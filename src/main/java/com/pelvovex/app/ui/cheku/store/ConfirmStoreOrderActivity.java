/*
 * Shows a store's name and address from the launching intent and lets the user place an immediate
 * order, book a visit time or open the store's detail screen. onCreate shows a progress dialog and
 * sends a GET request whose JSON parameter is URL-encoded into the query string; either callback
 * of that request dismisses the dialog. Both confirm buttons lead through the same confirmation
 * dialog to doSubmit, which POSTs the order and, on success, opens the order detail screen. Both
 * booking buttons open a date-time picker that closes the activity once a time is chosen. Every
 * request goes onto the application-wide queue with TAG as its tag.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.widget.AlertDialog;
import com.pelvovex.app.widget.datedialog.DateTimePickerDialog;
import com.pelvovex.chekoo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmStoreOrderActivity extends BaseActivity {

	/**
	 * Passed as the tag of every request queued through AppContext and used as the Log tag in
	 * doSubmit.
	 */
	private static final String TAG = "ConfirmStoreOrderActivity";

	private static final String mTitleName = "确 认"; // 确认下单

	/**
	 * Created and shown in onCreate before initData runs, and dismissed by whichever callback of
	 * initData's request fires.
	 */
	private Dialog mPgDialog;

	private Resources res;

	private Session session;

	private TextView mStoreName, mStoreAddr; // 店铺名称,地址

	private TextView mConfirmBtn, mAppointBtn, mAppointBtn1, mConfirmBtn1,enterStore;// 确认上门,预约上门

	/**
	 * Read from the extras "storeName" and "storeAddr"; they stay null when the activity is
	 * started without extras.
	 */
	private String storeName, storeAddr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);
		showSupportActionBar(mTitleName, true, false);

		// res must be assigned before createPgDialog, which reads the dialog text from it.
		res = getResources();
		session = mAppContext.getSession();
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {

			storeName = bundle.getString("storeName");
			storeAddr = bundle.getString("storeAddr");

		}

		mPgDialog = createPgDialog();
		mPgDialog.show();

		initControls();
		initData();

	}

	private void initControls() {
		mStoreName = (TextView) findViewById(R.id.store_name);
		mStoreAddr = (TextView) findViewById(R.id.store_address);

		mStoreName.setText(storeName);// 店铺名称
		mStoreAddr.setText(storeAddr);// 地址

		mConfirmBtn = (TextView) findViewById(R.id.confirm_btn); // 确认上门
		mConfirmBtn.setOnClickListener(listener);

		mAppointBtn = (TextView) findViewById(R.id.appoint_btn);
		mAppointBtn1 = (TextView) findViewById(R.id.appoint_btn1); // 预约上门
		mAppointBtn.setOnClickListener(listener);
		mAppointBtn1.setOnClickListener(listener);

		mConfirmBtn1 = (TextView) findViewById(R.id.confirm_btn1);
		mConfirmBtn1.setOnClickListener(listener);
		
		enterStore = (TextView) findViewById(R.id.enter_store); // 进入店铺
		enterStore.setOnClickListener(listener);

	}
	
	/**
	 * One listener serves all five buttons and dispatches on the clicked view's id; ids it does
	 * not know fall through to default and do nothing.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			/**
			 * 进入店铺
			 */
			case R.id.enter_store:

				// The detail screen receives the fixed storeId "2" along with the store name shown
				// here.
				Intent intent = new Intent(ConfirmStoreOrderActivity.this, StoreDetailActivity.class);
				intent.putExtra("storeId", "2");
				intent.putExtra("storeName", storeName);
				startActivity(intent);
				
				break;
				/**
				 * 预约上门
				 */
			case R.id.appoint_btn:
				showDialog();
				break;
			case R.id.confirm_btn:
				// Only the positive button submits the order; the negative button's handler does
				// nothing of its own.
				new AlertDialog(ConfirmStoreOrderActivity.this).builder()
						.setTitle("友情提示")
						.setMsg("下单后需在30分钟内到店服务，确认下单?")
						.setPositiveButton("确认", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								doSubmit();
							}
						}).setNegativeButton("取消", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
				break;
			case R.id.appoint_btn1:
				showDialog();
				break;
			case R.id.confirm_btn1:
				new AlertDialog(ConfirmStoreOrderActivity.this).builder()
						.setTitle("友情提示")
						.setMsg("下单后需在30分钟内到店服务，确认下单?")
						.setPositiveButton("确认", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								doSubmit();
							}
						}).setNegativeButton("取消", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();

				break;

			default:
				break;
			}
		}
	};
 
	/**
	 * Builds a JSON object of fixed values, wraps it as the single form field "param" and
	 * URL-encodes it in UTF-8 before appending it to GET_CONFIRM_ORDER_URL. For example,
	 * {"storeId":"2"} would become param=%7B%22storeId%22%3A%222%22%7D.
	 */
	private void initData() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("storeId", "2");
			json.put("carLongitude", 113.632319);
			json.put("carLatitude", 23.173019);
			json.put("catalogId", 26);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));

		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_CONFIRM_ORDER_URL + paramString;

		JsonObjectRequest jsonReq = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@SuppressWarnings("unused")
					@Override
					public void onResponse(JSONObject response) {

						// getJSONArray throws JSONException when "catalogList" or "productList" is
						// absent, and the catch below takes that path; optString turns a missing
						// product field into an empty string instead.
						try {
							JSONArray serviceArr = response.getJSONArray("catalogList");
							int len = serviceArr.length();

							if (serviceArr != null && len != 0) {
								for (int i = 0; i < len; i++) {
									JSONObject serviceObj = serviceArr.getJSONObject(i);
									JSONArray productArr = serviceObj.getJSONArray("productList");
									int plen = productArr.length();
									if (productArr != null && plen != 0) {
										for (int j = 0; j < productArr.length(); j++) {
											JSONObject proJson = productArr.getJSONObject(j);
											HashMap<String, Object> pMap = new HashMap<String, Object>();

											pMap.put("prodId", proJson.optString("prodId"));
											pMap.put("prodName", proJson.optString("prodName"));
											pMap.put("prodTypeCode", proJson.optString("prodTypeCode"));
											pMap.put("prodSkuId", proJson.optString("prodSkuId"));
											pMap.put("marketPrice", proJson.optString("marketPrice"));
											// The map's "salePrice" entry is filled from the
											// response's "costPrice" field.
											pMap.put("salePrice", proJson.optString("costPrice"));
											pMap.put("description", proJson.optString("description"));

										}
									}
									HashMap<String, Object> sMap = new HashMap<String, Object>();
									sMap.put("child_item_title", serviceObj.optString("secondCataName"));
									sMap.put("secondCataId", serviceObj.optString("secondCataId"));
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Placed after the try/catch so the progress dialog closes even when
						// parsing throws.
						mPgDialog.dismiss();
						VolleyLog.v("Response:%n %s", response.toString());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// hide the progress dialog
						mPgDialog.dismiss();
						Toast.makeText(ConfirmStoreOrderActivity.this, R.string.query_failed, Toast.LENGTH_SHORT)
								.show();
						VolleyLog.e("Error: ", error.getMessage());
					}
				});

		// add the request object to the queue to be executed
		AppContext.getInstance().addRequest(jsonReq, TAG);
	}

	/**
	 * 预约上门
	 */
	public void showDialog() {
		// The picker opens at the current time. When a time is chosen, the only result is a toast
		// showing it through getStringDate, after which the activity finishes.
		DateTimePickerDialog dialog = new DateTimePickerDialog(this, System.currentTimeMillis());
		dialog.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener() {
			@Override
			public void OnDateTimeSet(android.app.AlertDialog dialog, long date) {
				Toast.makeText(ConfirmStoreOrderActivity.this, "预约成功！您预约的日期是：" + getStringDate(date),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Formats epoch milliseconds in the default time zone and locale. For example, 0 under UTC
	 * gives "1970-01-01 00:00:00".
	 */
	public static String getStringDate(Long date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(date);
	}

	/**
	 * 确认下单
	 */
	private void doSubmit() {
		// The customer id comes from the private "secrecy" preferences under "accountId" and is
		// null if nothing was stored there.
		String mCustomerId = getSharedPreferences("secrecy", Activity.MODE_PRIVATE).getString("accountId", null);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("storeId", "2");
		params.put("customerId", mCustomerId);
		params.put("bookDate", "");
		params.put("orderClass", "ZPO");
		params.put("storeType", "OTO");
		params.put("orderServiceName", "普洗");
		params.put("prodId", "10018");
		params.put("prodSkuId", "10017");
		params.put("unitPrice", "25");

		String url = Model.SUBMIT_ORDER_URL;
		// Declared final so the anonymous request's getParams can capture it; its text becomes the
		// POST form field "param".
		final JSONObject json = new JSONObject(params);
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					try {
						String orderId = "";
						JSONObject json = new JSONObject(response);
						// optString returns an empty string when "is_successful" is missing, so
						// that case falls through to the failure dialog rather than throwing.
						String isSuccess = json.optString("is_successful");
						if (isSuccess.equals("1")){
							// getJSONObject or getString throws when "order" or "orderId" is
							// missing; the catch below then only prints the trace, and no dialog
							// is shown.
							orderId =json.getJSONObject("order").getString("orderId");

							// A final copy is needed because the button's anonymous listener can
							// capture only final locals.
							final String finalOrderId = orderId;
							new AlertDialog(ConfirmStoreOrderActivity.this).builder()
									.setMsg("您已经下单成功！")
									.setCanceledOnTouchOutside(false)
									.setNegativeButton("确定", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// finish only schedules this activity to close, so the detail
									// screen can still be started from the view's context
									// afterwards. The cast requires that context to be an
									// Activity.
									finish();
										Bundle bundle = new Bundle();
										bundle.putString("orderId", finalOrderId);
										bundle.putString("prodId", "10018");
										bundle.putString("prodSkuId", "10017");
										Intent intent = new Intent(v.getContext(), OrderDetailActivity.class);
										intent.putExtras(bundle);
										((Activity) v.getContext()).startActivity(intent);
									}
							}).show();
						}else {
							new AlertDialog(ConfirmStoreOrderActivity.this).builder().setMsg("下单失败！")
									.setNegativeButton("确定", new View.OnClickListener() {
										@Override
										public void onClick(View v) {

										}
									}).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Logs the raw response whether or not it parsed.
				Log.d(TAG, "response -> " + response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network error tells the user the order was not placed.
				Toast.makeText(ConfirmStoreOrderActivity.this, "下单失败！", Toast.LENGTH_SHORT).show();
				Log.e(TAG, error.getMessage(), error);
			}
		}) {

			// Volley reads getParams for the POST body, so the order travels as a single
			// form-encoded field "param" holding the JSON text.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("param", json.toString());
				return params;
			}
		};

		AppContext.getInstance().addRequest(stringRequest, TAG);
	}
	
	/**
	 * Builds the progress dialog with the "submitting" text. Cancelling it calls aQuery.ajaxCancel
	 * and then dismisses it.
	 */
	private Dialog createPgDialog() {
		final Dialog mPgDialog = new DialogFactory().createProgressDialog(this, res.getString(R.string.submitting_and_wait));

		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}


}
