/*
 * Runs an account-balance screen with two independent single-choice groups: four recharge options
 * and three payment methods. Each group has one shared click listener that redraws every indicator
 * in the group, so that only the tapped option shows the selected drawable. The listener also
 * records the choice as a string index in rechargeMethod or payMethod. onCreate must call
 * initControls after setContentView, because the view lookups need the inflated layout.
 * createPgDialog builds a progress dialog whose cancellation aborts the pending aQuery request.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.chekoo.R;

public class MyAccountActivity extends BaseActivity {
	private static final String TAG = "MyAccountActivity";
	private static final String mTitleName = "账户余额";
	private Resources res;
	private Dialog mPgDialog;
	private ImageButton bank_card_btn, ali_pay_btn, weixin_pay_btn;
	private ImageView oneImage, twoImage, threeImage, fourImage;
	private LinearLayout bank_card_layout, ali_pay_layout, weixin_pay_layout;
	private Session session;
	private RelativeLayout recharge_one, recharge_two, recharge_three,
			recharge_four;
	/**
	 * Both start as the empty string, which means no option has been chosen yet; after a tap they
	 * hold "0" to "3" (recharge) or "0" to "2" (payment).
	 */
	private String payMethod = "", rechargeMethod = "";
	private TextView mConfirmBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account_view);
		showSupportActionBar(mTitleName, true, false);

		res = getResources();
		session = mAppContext.getSession();

		getIntent().getExtras();
		initControls();
	}

	private void initControls() {
		bank_card_btn = (ImageButton) findViewById(R.id.bank_card_btn);
		ali_pay_btn = (ImageButton) findViewById(R.id.ali_pay_btn);
		weixin_pay_btn = (ImageButton) findViewById(R.id.weixin_pay_btn);

		oneImage = (ImageView) findViewById(R.id.one);
		twoImage = (ImageView) findViewById(R.id.two);
		threeImage = (ImageView) findViewById(R.id.three);
		fourImage = (ImageView) findViewById(R.id.four);

		recharge_one = (RelativeLayout) findViewById(R.id.recharge_one);
		recharge_two = (RelativeLayout) findViewById(R.id.recharge_two);
		recharge_three = (RelativeLayout) findViewById(R.id.recharge_three);
		recharge_four = (RelativeLayout) findViewById(R.id.recharge_four);

		bank_card_layout = (LinearLayout) findViewById(R.id.bank_card_layout);
		ali_pay_layout = (LinearLayout) findViewById(R.id.ali_pay_layout);
		weixin_pay_layout = (LinearLayout) findViewById(R.id.weixin_pay_layout);
		// One listener serves all four recharge rows and tells them apart by view id. All four
		// indicator images are reset on each tap, so only one selection stays visible. For
		// example, tapping recharge_three sets threeImage to singleselected and stores "2".
		View.OnClickListener rechargelistener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == recharge_one.getId()) {

					oneImage.setImageResource(R.drawable.singleselected);
					twoImage.setImageResource(R.drawable.singleselect);
					threeImage.setImageResource(R.drawable.singleselect);
					fourImage.setImageResource(R.drawable.singleselect);
					rechargeMethod = "0";

				} else if (v.getId() == recharge_two.getId()) {
					oneImage.setImageResource(R.drawable.singleselect);
					twoImage.setImageResource(R.drawable.singleselected);
					threeImage.setImageResource(R.drawable.singleselect);
					fourImage.setImageResource(R.drawable.singleselect);
					rechargeMethod = "1";
				} else if (v.getId() == recharge_three.getId()) {
					oneImage.setImageResource(R.drawable.singleselect);
					twoImage.setImageResource(R.drawable.singleselect);
					threeImage.setImageResource(R.drawable.singleselected);
					fourImage.setImageResource(R.drawable.singleselect);
					rechargeMethod = "2";
				} else if (v.getId() == recharge_four.getId()) {
					oneImage.setImageResource(R.drawable.singleselect);
					twoImage.setImageResource(R.drawable.singleselect);
					threeImage.setImageResource(R.drawable.singleselect);
					fourImage.setImageResource(R.drawable.singleselected);
					rechargeMethod = "3";
				}

			}

		};
		recharge_one.setOnClickListener(rechargelistener);
		recharge_two.setOnClickListener(rechargelistener);
		recharge_three.setOnClickListener(rechargelistener);
		recharge_four.setOnClickListener(rechargelistener);

		// The payment rows work the same way, but they paint the button background instead of an
		// image source. For example, tapping ali_pay_layout highlights ali_pay_btn, clears the
		// other two buttons and stores "1".
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == bank_card_layout.getId()) {
					bank_card_btn.setBackgroundResource(R.drawable.singleselected);
					ali_pay_btn.setBackgroundResource(R.drawable.singleselect);
					weixin_pay_btn
							.setBackgroundResource(R.drawable.singleselect);
					payMethod = "0";
				} else if (v.getId() == ali_pay_layout.getId()) {
					bank_card_btn.setBackgroundResource(R.drawable.singleselect);
					ali_pay_btn
							.setBackgroundResource(R.drawable.singleselected);
					weixin_pay_btn
							.setBackgroundResource(R.drawable.singleselect);
					payMethod = "1";
				} else if (v.getId() == weixin_pay_layout.getId()) {
					bank_card_btn.setBackgroundResource(R.drawable.singleselect);
					ali_pay_btn.setBackgroundResource(R.drawable.singleselect);
					weixin_pay_btn
							.setBackgroundResource(R.drawable.singleselected);
					payMethod = "2";
				}
			}

		};
		bank_card_layout.setOnClickListener(listener);
		ali_pay_layout.setOnClickListener(listener);
		weixin_pay_layout.setOnClickListener(listener);
		mConfirmBtn = (TextView) findViewById(R.id.terminal_confirm_btn);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

	}

	/**
	 * The local mPgDialog hides the field of the same name, so the caller must assign the returned
	 * dialog itself if it needs to keep it.
	 */
	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this,
				res.getString(R.string.submitting_and_wait));
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling with back or an outside touch aborts the in-flight aQuery call before
				// the dialog closes, so no late response arrives after the user has given up.
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}

}
