/*
 * Shows one saved delivery address, lets the user edit the region and detail text, and then saves
 * or deletes the address on the server. Address fields come in through the launching Intent's
 * extras, and the account id comes from the "secrecy" preferences. Tapping the region or address
 * row starts a picker activity (request codes 6 and 2), and onActivityResult writes the picked
 * values back into both the fields and the TextViews. doSubmit checks the required fields and
 * doDelete skips those checks; both build the same JSON body that differs only in "operation", and
 * both POST it through a Volley queue tagged with TAG. The same tag lets the progress dialog's
 * cancel listener drop any pending request.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelvovex.android.util.StringUtils;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.ui.cheku.common.provinceList;
import com.pelvovex.app.widget.AlertDialog;
import com.pelvovex.chekoo.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAddrDetailActivity extends BaseActivity {
	private static final String TAG = "AddReceiptAddressActivity";
	private static final String mTitleName = "我的地址信息";
	private Resources res;
	private Session session;
	private TextView mConfirmBtn;
	private RelativeLayout received_people_layout, address_layout,
			postal_code_layout, phone_no_layout, telephone_no_layout,
			choose_province_layout;
	private TextView received_people_tv, address_tv, postal_code_tv,
			phone_no_tv, telephone_no_tv, choose_province_tv, mDeleteBtn;
	/**
	 * The region ids and names are sent to the server as they stand, so they must stay in step
	 * with what choose_province_tv displays; onActivityResult updates both together.
	 */
	private String receiver, addr, postalCode, phoneNo, telephoneNo, cityid,
			cityname, provinceid, provincename, address, mUsername,
			mCustomerId, mPassword, addressId;
	private Dialog mPgDialog;
	/**
	 * Equals Activity.RESULT_CANCELED (0), so results from a cancelled picker are ignored.
	 */
	private static final int NONE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_address_detail);
		showSupportActionBar(mTitleName, true, false);

		res = getResources();
		session = mAppContext.getSession();
		// Only accountId is sent to the server, as customerId; the account and password values are
		// read here but this class does not use them further.
		SharedPreferences settings = getSharedPreferences("secrecy", MODE_PRIVATE);
		mUsername = settings.getString("account", null);
		mCustomerId = settings.getString("accountId", null);
		mPassword = settings.getString("password", null);

		// Each key missing from the extras leaves its field null. Calling setText(null) later
		// shows an empty view, which then fails the matching required-field check in doSubmit.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			receiver = bundle.getString("firstName");
			addr = bundle.getString("detailAddress");
			postalCode = bundle.getString("postalCode");
			phoneNo = bundle.getString("phoneNo");
			telephoneNo = bundle.getString("telephoneNo");
			cityid = bundle.getString("cityId");
			cityname = bundle.getString("cityName");
			provinceid = bundle.getString("provinceId");
			provincename = bundle.getString("provinceName");
			addressId = bundle.getString("addressId");
		}

		initControls();
	}

	private void initControls() {
		received_people_layout = (RelativeLayout) findViewById(R.id.received_people_layout);
		received_people_tv = (TextView) findViewById(R.id.received_people_tv);

		address_layout = (RelativeLayout) findViewById(R.id.address_layout);
		address_layout.setOnClickListener(OnClick);

		address_tv = (TextView) findViewById(R.id.address_more_tv);
		postal_code_layout = (RelativeLayout) findViewById(R.id.postal_code_layout);
		postal_code_tv = (TextView) findViewById(R.id.postal_code_tv);
		phone_no_layout = (RelativeLayout) findViewById(R.id.phone_no_layout);
		phone_no_tv = (TextView) findViewById(R.id.phone_no_tv);
		telephone_no_layout = (RelativeLayout) findViewById(R.id.telephone_no_layout);
		telephone_no_tv = (TextView) findViewById(R.id.telephone_no_tv);

		choose_province_layout = (RelativeLayout) findViewById(R.id.choose_province_layout);
		choose_province_layout.setOnClickListener(OnClick);

		choose_province_tv = (TextView) findViewById(R.id.choose_province_tv);
		mConfirmBtn = (TextView) findViewById(R.id.received_confirm_btn);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSubmit();
			}
		});

		mDeleteBtn = (TextView) findViewById(R.id.received_delete_btn);
		mDeleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doDelete();
			}
		});
		received_people_tv.setText(receiver);
		address_tv.setText(addr);
		postal_code_tv.setText(postalCode);
		phone_no_tv.setText(phoneNo);
		telephone_no_tv.setText(telephoneNo);
		// When there is no province name, only the city is shown. When there is one, the two names
		// are joined with no separator.
		if (provincename != null && provincename != "") {
			choose_province_tv.setText(provincename + cityname);
		} else {
			choose_province_tv.setText(cityname);
		}
	}

	/**
	 * One listener handles both editable rows and dispatches on view id. The request codes it
	 * passes (6 for region, 2 for detail address) are the ones onActivityResult branches on.
	 */
	private View.OnClickListener OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.choose_province_layout: {
				Intent addAddrIntent = new Intent(MyAddrDetailActivity.this,
						provinceList.class);
				MyAddrDetailActivity.this.startActivityForResult(addAddrIntent, 6);
				// overridePendingTransition first appeared at API level 5, so the slide-in
				// animation is applied only from that level up; Build.VERSION.SDK is the string
				// form of the level.
				if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 5) {
					MyAddrDetailActivity.this.overridePendingTransition(R.anim.actionsheet_dialog_in,
							android.R.anim.fade_out);
				}
				break;
			}
			// The current text is passed to the editor as its starting content, with a
			// 30-character limit ("num") and result code 2. The edited text comes back in the
			// "result" extra.
			case R.id.address_layout: {
				/* 修改详细地址 */
				address = address_tv.getText().toString().trim();
				Intent intent = new Intent(MyAddrDetailActivity.this,
						AddReceiptSpecificInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("resultcode", 2);
				bundle.putString("title", "详细地址");
				bundle.putString("mimecontent", address);
				bundle.putInt("num", 30);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2);
				break;
			}
			}
		}
	};

	// 保存地址信息
	private void doSubmit() {
		/* 必填项校验 */
		if (StringUtils.isBlank(received_people_tv.getText())) {
			// The required fields are checked in a fixed order (receiver, region, detail address,
			// mobile), and only the first blank one gets an alert, so the user fixes fields one at
			// a time. Postal code and landline are optional.
			new AlertDialog(this)
					.builder()
					.setMsg("收货人为必填")
					.setNegativeButton(
							"确定",
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									received_people_tv.requestFocus();

								}
							}).show();
		} else if (StringUtils.isBlank(choose_province_tv.getText())) {
			new AlertDialog(this)
					.builder()
					.setMsg("区域为必填")
					.setNegativeButton(
							"确定",
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {

								}
							}).show();
		} else if (StringUtils.isBlank(address_tv.getText())) {
			new AlertDialog(this)
					.builder()
					.setMsg("地址为必填")
					.setNegativeButton(
							"确定",
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {

								}
							}).show();
		}

		else if (StringUtils.isBlank(phone_no_tv.getText())) {
			new AlertDialog(this)
					.builder()
					.setMsg("手机为必填")
					.setNegativeButton(
							"确定",
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									phone_no_tv.requestFocus();

								}
							}).show();
		} else {
			// The dialog is stored in the field so that the Volley callbacks can dismiss it on
			// success, on a non-JSON body and on error alike.
			mPgDialog = createPgDialog();
			mPgDialog.show();

			// Values come from the TextViews, so they reflect edits from the pickers, while the
			// ids come from fields that onActivityResult updates. A null id is stored with put,
			// which drops the key, so that key is left out of the body.
			JSONObject json = new JSONObject();
			try {

				json.put("addressId", addressId);// String
				json.put("customerId", mCustomerId);// String
				json.put("firstName", received_people_tv.getText().toString());// String
				json.put("stateProvRegion", provinceid);// String
				json.put("city", cityid);// String
				json.put("country", "CN");// String
				json.put("tokenizedAddress", address_tv.getText().toString());// String
				json.put("postalCode", postal_code_tv.getText().toString());// String
				json.put("primaryPhone", phone_no_tv.getText().toString());// String
				json.put("secondaryPhone", telephone_no_tv.getText().toString());// String
				json.put("operation", "update");// String
			} catch (JSONException e) {
				e.printStackTrace();
			}

			final String url = Model.ADD_ADDR_INFO_URL;
			// Save and delete both go to ADD_ADDR_INFO_URL. The server tells them apart only by
			// the "operation" value in the JSON.
			StringRequest strRequest = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							mPgDialog.dismiss();
							// Only "is_successful" equal to "1" counts as success; optString
							// returns "" when the key is missing, so that case takes the failure
							// toast. A body that is not JSON is only logged, and no toast is
							// shown.
							if (response != null) {
								try {
									JSONObject jobj = new JSONObject(response);
									String status = jobj
											.optString("is_successful");
									if (status.equals("1")) {
										// The activity closes before the toast appears; the toast
										// still shows because it is built with the activity
										// context while finishing has only been requested.
										finish();
										Toast.makeText(MyAddrDetailActivity.this,
												"保存地址信息成功", Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(MyAddrDetailActivity.this,
												"保存地址信息失败", Toast.LENGTH_SHORT)
												.show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							Log.d(TAG, "response -> " + response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network and HTTP errors dismiss the dialog first, so that the screen
							// is not left blocked, and then show the generic query-failed message.
							mPgDialog.dismiss();
							Toast.makeText(MyAddrDetailActivity.this,
									R.string.query_failed, Toast.LENGTH_SHORT)
									.show();
							Log.e(TAG, error.getMessage(), error);
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					// Volley sends this map as a form-encoded POST body, so the whole JSON
					// document travels as the value of one field named "param".
					Map<String, String> params = new HashMap<String, String>();
					params.put("param", json.toString());
					return params;
				}

			};
			// Tagging with TAG ties the request to cancelPendingRequest(TAG) in createPgDialog, so
			// cancelling the dialog removes it from the queue.
			AppContext.getInstance().addRequest(strRequest, TAG);
		}
	}

	// 删除地址信息
	private void doDelete() {

		// Delete sends the same payload as save with operation "delete", with no field checks,
		// because the server needs only the ids to identify the record.
		mPgDialog = createPgDialog();
		mPgDialog.show();

		JSONObject json = new JSONObject();
		try {

			json.put("addressId", addressId);// String
			json.put("customerId", mCustomerId);// String
			json.put("firstName", received_people_tv.getText().toString());// String
			json.put("stateProvRegion", provinceid);// String
			json.put("city", cityid);// String
			json.put("country", "CN");// String
			json.put("tokenizedAddress", address_tv.getText().toString());// String
			json.put("postalCode", postal_code_tv.getText().toString());// String
			json.put("primaryPhone", phone_no_tv.getText().toString());// String
			json.put("secondaryPhone", telephone_no_tv.getText().toString());// String
			json.put("operation", "delete");// String
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String url = Model.ADD_ADDR_INFO_URL;
		StringRequest strRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						mPgDialog.dismiss();
						if (response != null) {
							try {
								JSONObject jobj = new JSONObject(response);
								String status = jobj
										.optString("is_successful");
								if (status.equals("1")) {
									finish();
									Toast.makeText(MyAddrDetailActivity.this,
											"删除地址信息成功", Toast.LENGTH_SHORT)
											.show();
								} else {
									Toast.makeText(MyAddrDetailActivity.this,
											"删除地址信息失败", Toast.LENGTH_SHORT)
											.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						Log.d(TAG, "response -> " + response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mPgDialog.dismiss();
						Toast.makeText(MyAddrDetailActivity.this,
								R.string.query_failed, Toast.LENGTH_SHORT)
								.show();
						Log.e(TAG, error.getMessage(), error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("param", json.toString());
				return params;
			}

		};
		AppContext.getInstance().addRequest(strRequest, TAG);
	}

	/**
	 * Each call builds a new dialog, and the caller assigns it to the field, replacing the
	 * previous reference.
	 */
	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this,
				res.getString(R.string.submitting_and_wait));
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				// Both the aQuery call and any queued Volley request tagged TAG are cancelled,
				// which covers either request path.
				AppContext.getInstance().cancelPendingRequest(TAG);
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		getContentResolver();
		// A cancelled picker returns 0 and a missing Intent carries no extras, so both cases leave
		// the screen unchanged.
		if (resultCode == NONE)
			return;

		if (data == null) {
			return;
		}

		// address modify
		if (requestCode == 2) {
			// The detail editor returns its text in "result", and it replaces both the field and
			// the displayed value.
			addr = data.getStringExtra("result");
			address_tv.setText(addr);
		}
		// district chosen
		if (requestCode == 6) {// 选择地区后，更新个人信息上的地区
			// The picker returns province and city ids and names. These overwrite the values that
			// came from the launching Intent, so the next save sends the new region.
			provincename = data.getStringExtra("provincename");
			provinceid = data.getStringExtra("provinceid");
			cityid = data.getStringExtra("cityid");
			cityname = (data.getStringExtra("cityname"));
			// For the four directly governed cities and the three special regions named here, the
			// city name already stands for the whole region. The province id and name are cleared,
			// the city is shown alone, and an empty stateProvRegion is sent. Any other city is
			// shown after its province, separated by a space.
			if(cityname.equals("北京市") || cityname.equals("天津市") || cityname.equals("上海市") || cityname.equals("重庆市") ||
					(cityname.equals("台湾省")) || (cityname.equals("香港特别行政区")) || (cityname.equals("澳门特别行政区"))){
				choose_province_tv.setText(cityname);
				provincename = "";
				provinceid = "";
			}else{
				choose_province_tv.setText(provincename + " " + cityname);
			}
		}
		// The super call comes after this handling and does not change the values already set
		// here.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
