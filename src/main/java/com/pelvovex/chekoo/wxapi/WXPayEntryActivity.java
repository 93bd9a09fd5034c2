/*
 * Receives WeChat SDK callbacks and routes the user according to the payment result code. On
 * creation and on each new intent, the activity hands the intent to the IWXAPI, which then calls
 * onReq or onResp. A successful payment opens one of two screens. If AppContext holds a payment
 * bean, it opens the store comment screen filled from that bean; otherwise it opens a web page.
 * After any payment response, the activity clears that bean, closes itself and shows a result
 * message.
 */
package com.pelvovex.chekoo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pelvovex.app.AppContext;
import com.pelvovex.app.BaseConstants;
import com.pelvovex.app.Model;
import com.pelvovex.app.bean.PaymentBean;
import com.pelvovex.app.ui.base.CommonWebViewActivity;
import com.pelvovex.app.ui.cheku.store.StoreDetailsCommentActivity;
import com.pelvovex.chekoo.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The API must exist before handleIntent, so that the launching intent can be dispatched
		// within this same onCreate call.
		api = WXAPIFactory.createWXAPI(this, BaseConstants.APP_ID);

        api.handleIntent(getIntent(), this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() in step with the newest intent before that intent is
		// dispatched to the callbacks.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, "onPayFinish, errCode = " );
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

		// 5: WeChat pay response
		if (resp.getType() == 5) {
			// i holds the string resource id for the final toast, and each branch below sets it.
			// For example, errCode -2 selects pay_cancle and any code other than 0, -1 or -2
			// selects pay_unknown.
			int  i = 0;
			if(resp.errCode == 0){//支付成功
				i = R.string.pay_success;
				
				PaymentBean paymentBean = AppContext.getInstance().getPaymentBean();
				if(paymentBean != null){
					Intent intent = new Intent(WXPayEntryActivity.this, StoreDetailsCommentActivity.class);
					intent.putExtra("storeName",paymentBean.getStoreName());
					intent.putExtra("storeAddr", paymentBean.getStoreAddr());
					intent.putExtra("prodName",paymentBean.getProdName());
					intent.putExtra("createDate",paymentBean.getCreateDate());
					intent.putExtra("orderPrice",paymentBean.getOrderPrice());
					intent.putExtra("storeId", paymentBean.getStoreId());
					intent.putExtra("orderId", paymentBean.getOrderId());
					intent.putExtra("prodId", paymentBean.getProdId());
					// The comment screen is started before finish() below, so it remains shown
					// after this activity closes.
					startActivityForResult(intent, 1000);
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("url", Model.GET_FINISH_COUPON_URL);
					bundle.putString("titleName", "领取成功");
					Intent intent = new Intent(WXPayEntryActivity.this, CommonWebViewActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				
				Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
			}else if(resp.errCode == -1){
				i = R.string.pay_failed;
			}else if(resp.errCode == -2){
				i = R.string.pay_cancle;
			}else{
				i = R.string.pay_unknown;
			}
			//清空支付交易信息
			AppContext.getInstance().setPaymentBean(null);
			// Clearing the bean just above means a later successful result with no new bean stored
			// takes the web-page branch.
			finish();
			Toast.makeText(this, i, Toast.LENGTH_SHORT).show();
		}
	}
}
