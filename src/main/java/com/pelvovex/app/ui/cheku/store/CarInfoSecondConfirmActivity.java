/*
 * Final confirmation step. It shows the car and delivery details passed in as extras, then on tap
 * submits them in two chained POSTs. The first sends the car record to Model.ADD_CAR_INFO_URL.
 * Only if that reply has is_successful equal to 1 does the second send the address to
 * Model.ADD_ADDR_INFO_URL. Each request runs on a pool thread and answers through its own handler,
 * hand for the car and handler for the address. Both handlers read the mPgDialog field, and
 * whether it is showing decides if a reply is still wanted.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovex.app.Model;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpPostThread;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.chekoo.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInfoSecondConfirmActivity extends BaseActivity {
	private static final String TAG = "CarInfoSecondConfirmActivity";
	private static final String mTitleName = "信息确认";
	private TextView mConfirmBtn;
	/**
	 * These defaults hold only when the activity starts without extras; an empty sendMode then
	 * takes the last label branch in initControls.
	 */
	private String sendMode = "";
	private String flag = "";
	private Resources res;
	private Dialog mPgDialog;
	private Session session;
	private TextView car_brand_tv;
	private TextView car_series_tv;
	private TextView car_model_tv;
	private TextView car_no_tv;
	private TextView store_install_tv;
	private TextView received_people_tv;
	private TextView phone_no_tv;
	private TextView telephone_no_tv;
	private TextView choose_province_tv;
	private TextView address_more_tv;
	private TextView postal_code_tv;
	
	private String carBrandName;
	private String carBrandId;
	private String carSeriesName;
	private String carSeriesId;
	private String carModelName;
	private String carModelId;
	private String carPlateNum;

	private String promotionType;
	private String promotionId;
	private String promotionProdId;
	private String promotionProdSkuId;
	
	private String mUsername;
	private String mCustomerId;
	private String mPassword;
	
	private String receiver;//收货人的名字
	private String addr;//详细地址
	private String postal;//邮编
	private String phoneNo;//缩短号码
	private String telephoneNo;//电话号码
	private String cityname;
	private String cityid;
	private String provinceid;
	private String provincename;
	
	private String geoId;
	
	private String payMoney;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_info_second_confirm);
		showSupportActionBar(mTitleName, true, false);
		res = getResources();
		session = mAppContext.getSession();
		
		// The stored customer id is sent as customerId in both requests; a missing key leaves it
		// null.
		SharedPreferences settings = getSharedPreferences("secrecy",MODE_PRIVATE);
		mUsername = settings.getString("account", null);
		mCustomerId = settings.getString("accountId", null);
		mPassword = settings.getString("password", null);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			flag = bundle.getString("flag");
			sendMode = bundle.getString("sendMode");
			receiver = bundle.getString("receiver");
			addr = bundle.getString("addr");
			postal = bundle.getString("postal");
			phoneNo = bundle.getString("phoneNo");
			telephoneNo = bundle.getString("telephoneNo");
			cityname = bundle.getString("cityname");
			cityid = bundle.getString("cityid");
			provinceid = bundle.getString("provinceid");
			provincename = bundle.getString("provincename");
			
			carBrandName = bundle.getString("carBrandName");
			carBrandId = bundle.getString("carBrandId");
			carSeriesName = bundle.getString("carSeriesName");
			carSeriesId = bundle.getString("carSeriesId");
			carModelName = bundle.getString("carModelName");
			carModelId = bundle.getString("carModelId");
			carPlateNum = bundle.getString("carPlateNum");
			
			promotionType = bundle.getString("promotionType");
			promotionId = bundle.getString("promotionId");
			promotionProdId = bundle.getString("promotionProdId");
			promotionProdSkuId = bundle.getString("promotionProdSkuId");
			
			geoId = bundle.getString("geoId");
		}
		initControls();
	}

	private void initControls() {
		car_brand_tv     		= (TextView) findViewById(R.id.car_brand_tv);
		car_series_tv    		= (TextView) findViewById(R.id.car_series_tv);
		car_model_tv     		= (TextView) findViewById(R.id.car_model_tv);
		car_no_tv        		= (TextView) findViewById(R.id.car_no_tv);
		store_install_tv 		= (TextView) findViewById(R.id.store_install_tv);
		received_people_tv 		= (TextView) findViewById(R.id.received_people_tv);
		phone_no_tv        		= (TextView) findViewById(R.id.phone_no_tv);
		telephone_no_tv      	= (TextView) findViewById(R.id.telephone_no_tv);
		choose_province_tv 		= (TextView) findViewById(R.id.choose_province_tv);
		address_more_tv 		= (TextView) findViewById(R.id.address_more_tv);
		postal_code_tv          = (TextView) findViewById(R.id.postal_code_tv);
		
		mConfirmBtn             = (TextView) findViewById(R.id.car_confirm_btn);
		// sendMode picks the button text and payMoney. "0" gives a plain confirm with 289 yuan,
		// "1" confirms and pays a 60 yuan installation fee, "2" confirms and pays 20 yuan
		// shipping, and any other value a plain claim with 20 yuan.
		if(sendMode.equals("0")){
			mConfirmBtn.setText("确认");
			payMoney = "289元";
		}else if(sendMode.equals("1")){
			mConfirmBtn.setText("确认领取并支付60元安装费");
			payMoney = "60元";
		}else if(sendMode.equals("2")){
			mConfirmBtn.setText("确认领取并支付20元运费");
			payMoney = "20元";
		}else{
			mConfirmBtn.setText("确认领取");
			payMoney = "20元";
		}
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSubmitCar();
			}
		});
		car_brand_tv.setText(carBrandName);
		car_series_tv.setText(carSeriesName);
		car_model_tv.setText(carModelName);
		car_no_tv.setText(carPlateNum);
		
		received_people_tv.setText(receiver);
		phone_no_tv.setText(phoneNo);
		telephone_no_tv.setText(telephoneNo);
		// Province and city share one line, separated by a space; string concatenation shows an
		// absent extra as the text null.
		choose_province_tv.setText(provincename+" "+cityname);
		address_more_tv.setText(addr);
		postal_code_tv.setText(postal);
	}
	
	/**
	 * The progress dialog shown here stays up across both requests. A failed car step, the address
	 * step's handler, or the user closes it.
	 */
	private void doSubmitCar(){
		// Each tap creates a new dialog and stores it in the field, so both handlers test the
		// dialog of the latest submission.
		mPgDialog = createPgDialog();
		mPgDialog.show();
		JSONObject json = null;
		try {
			json = new JSONObject();
			// The id, state and comments slots are sent empty; only customer, model and plate
			// carry data.
			json.put("custCmId", "");
			json.put("customerId", mCustomerId);
			json.put("carModelId", carModelId);
			json.put("carPlateNum", carPlateNum);
			json.put("state", "");
			json.put("comments", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = Model.ADD_CAR_INFO_URL;
		ThreadPoolUtils.execute(new HttpPostThread(hand, url, json.toString(), ""));
	}
	private void doSubmitAddr() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			// An empty addressId with operation insert asks for a new address. The country is
			// fixed to CN, and province and city are sent as ids, not names.
			json.put("addressId", "");
			json.put("customerId", mCustomerId);
			json.put("firstName", receiver);
			json.put("stateProvRegion", provinceid);
			json.put("city", cityid);
			json.put("country", "CN");
			json.put("tokenizedAddress", addr);
			json.put("postalCode", postal);
			json.put("primaryPhone", phoneNo);
			json.put("secondaryPhone", telephoneNo);
			json.put("operation", "insert");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = Model.ADD_ADDR_INFO_URL;
		// The reply goes to handler, not hand, so the handler that receives a reply tells which
		// step it answers.
		ThreadPoolUtils.execute(new HttpPostThread(handler, url,json.toString(),""));
	}
	
	/**
	 * Reply to the car step. Success chains on to the address step. Every other outcome closes the
	 * progress dialog and shows a toast. A reply after the user cancelled the dialog is dropped.
	 */
	Handler hand = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The cancel listener dismisses the dialog, so a reply that arrives after a cancel
			// finds it hidden and is ignored.
			if (!mPgDialog.isShowing()) return;
			mPgDialog.dismiss();
			if (msg.what == 404) {
				Toast.makeText(CarInfoSecondConfirmActivity.this,R.string.no_found, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(CarInfoSecondConfirmActivity.this,R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;
				if (result != null) {
					try {
						JSONObject retJson = new JSONObject(result);
						if (retJson.optString("is_successful").equals("1")) {
							// The address step is only started after the dialog is shown again, so
							// that handler's isShowing check accepts its reply; otherwise the
							// address result would be dropped.
							mPgDialog.show();
							doSubmitAddr();
						}else{
							Toast.makeText(CarInfoSecondConfirmActivity.this,"添加车辆信息失败",Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}
	};
	/**
	 * Reply to the address step. It closes the dialog for every reply code before checking the
	 * result, and drops a reply that comes after the user cancelled the dialog.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!mPgDialog.isShowing()) return;
			mPgDialog.dismiss();
			if (msg.what == 404) {
				Toast.makeText(CarInfoSecondConfirmActivity.this,R.string.no_found, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(CarInfoSecondConfirmActivity.this,R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;
				if (result != null) {
					try {
						JSONObject retJson = new JSONObject(result);
						if (retJson.optString("is_successful").equals("1")) {
							Toast.makeText(CarInfoSecondConfirmActivity.this,"领取成功，请留意短信",Toast.LENGTH_SHORT).show();
							// RESULT_OK tells the starting activity that the claim went through,
							// before this screen closes.
							CarInfoSecondConfirmActivity.this.setResult(RESULT_OK);
							CarInfoSecondConfirmActivity.this.finish();
						}else{
							Toast.makeText(CarInfoSecondConfirmActivity.this,"添加地址信息失败",Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}
	};
	/**
	 * This local dialog shadows the field, and doSubmitCar stores the one returned. Cancelling
	 * calls aQuery.ajaxCancel and dismisses it, and that dismissal is what both handlers check.
	 */
	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this,
				res.getString(R.string.submitting_and_wait));
		mPgDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						aQuery.ajaxCancel();
						dialog.dismiss();
					}
				});
		return mPgDialog;
	}
}
