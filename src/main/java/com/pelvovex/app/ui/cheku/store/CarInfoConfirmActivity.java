/*
 * Shows an information-confirmation screen. When the confirm button is tapped, it forwards the
 * flag and sendMode extras it was started with to AddReceiptAddressActivity.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.chekoo.R;

import org.json.JSONObject;

public class CarInfoConfirmActivity extends BaseActivity{
	private static final String TAG = "CarInfoConfirmActivity";
	private static final String mTitleName = "信息确认";
	private TextView mConfirmBtn;
	private String flag;
	private String sendMode;
	private Resources res;
	private Dialog mPgDialog;
	private Session session;
	private AjaxCallback<JSONObject> terminalCallback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_info_confirm);
		showSupportActionBar(mTitleName,true,false);
		res = getResources();
		session = mAppContext.getSession();
		// Without extras both values stay null and are forwarded as null.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			flag = bundle.getString("flag");
			sendMode =  bundle.getString("sendMode");
		}
		initControls();
	}
	
	private void initControls() {
		mConfirmBtn = (TextView) findViewById(R.id.car_confirm_btn);
		
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The new bundle carries only these two keys, so no other extra from the starting
				// intent is passed on.
				Bundle bundle = new Bundle();
				bundle.putString("flag", flag);
				bundle.putString("sendMode", sendMode);
				startActivity(new Intent(CarInfoConfirmActivity.this,AddReceiptAddressActivity.class).putExtras(bundle));
			}
		});
	}
	private void doSubmit() {
		JSONObject json = new JSONObject();
		
	}
	
	/**
	 * Builds a progress dialog; cancelling it calls aQuery.ajaxCancel and dismisses the dialog.
	 */
	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this,res.getString(R.string.submitting_and_wait));
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}
}
