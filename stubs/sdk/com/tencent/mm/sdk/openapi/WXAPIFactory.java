/* Stand-in for the WeChat SDK (pay and share): WeChat is installed, and a payment is left unpaid (cancelled). */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
	/** Extras of the intent WeChat starts the app's entry activity with. */
	public static final String EXTRA_TYPE = "wx_resp_type";
	public static final String EXTRA_ERR_CODE = "wx_resp_err_code";
	public static final String EXTRA_PREPAY_ID = "wx_resp_prepay_id";
	public static final int TYPE_PAY = 5;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			// A pay request comes back as WeChat would answer it: the app's
			// <package>.wxapi.WXPayEntryActivity is started with the result, here cancelled (-2).
			public boolean sendReq(BaseReq req) {
				if (req instanceof PayReq) {
					Intent i = new Intent().setClassName(context.getPackageName(),
							context.getPackageName() + ".wxapi.WXPayEntryActivity");
					i.putExtra(EXTRA_TYPE, TYPE_PAY).putExtra(EXTRA_ERR_CODE, -2)
							.putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
					context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
				return true;
			}

			public boolean isWXAppInstalled() {
				return true;
			}

			public boolean isWXAppSupportAPI() {
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_TYPE)) return false;
				handler.onResp(new BaseResp(intent.getIntExtra(EXTRA_TYPE, 0),
						intent.getIntExtra(EXTRA_ERR_CODE, -2)));
				return true;
			}
		};
	}
}
