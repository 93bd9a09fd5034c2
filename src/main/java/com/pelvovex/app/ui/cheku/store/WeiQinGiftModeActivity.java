/*
 * Lets the user pick how to receive the gift and then opens the car info screen with flag "wqzs"
 * and the chosen sendMode. All three buttons share one listener that stores the mode in a field. A
 * stored accountId decides whether to go straight on or to log in first. After a successful login
 * onActivityResult rebuilds the intent from the same field.
 */
package com.pelvovex.app.ui.cheku.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvovex.android.util.StringUtils;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.base.LoginActivity;
import com.pelvovex.chekoo.R;

/**
 * 微清赠送：选择领取方式（sendMode 0 购买、1 到店安装、2 快递寄送），
 * 未登录先登录，再以 flag "wqzs" 进入车辆信息。
 */
public class WeiQinGiftModeActivity extends BaseActivity {
	private static final String mTitleName = "微清赠送";
	/**
	 * Request code that marks the login round trip in onActivityResult.
	 */
	public static final int REQUEST_LOGIN = 100;
	private String sendMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weiqin_gift_mode);
		showSupportActionBar(mTitleName, true, false);
		findViewById(R.id.mode_buy_btn).setOnClickListener(OnClick);
		findViewById(R.id.mode_install_btn).setOnClickListener(OnClick);
		findViewById(R.id.mode_send_btn).setOnClickListener(OnClick);
	}

	private View.OnClickListener OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each button sets its mode first, so carInfoIntent always carries the mode of the
			// button just tapped.
			switch (v.getId()) {
			case R.id.mode_buy_btn:
				sendMode = "0";
				break;
			case R.id.mode_install_btn:
				sendMode = "1";
				break;
			case R.id.mode_send_btn:
				sendMode = "2";
				break;
			}
			Intent intent = carInfoIntent();
			// A blank stored accountId means not logged in; the same intent is redirected to
			// LoginActivity, and its flag and sendMode extras go along with it.
			if (StringUtils.isBlank(getSharedPreferences("secrecy", MODE_PRIVATE).getString("accountId", ""))) {
				intent.setClass(WeiQinGiftModeActivity.this, LoginActivity.class);
				startActivityForResult(intent, REQUEST_LOGIN);
			} else {
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 登录成功后继续填写车辆信息
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
			// Continues to car info only on RESULT_OK, using the sendMode still held from the tap.
			startActivity(carInfoIntent());
		}
	}

	private Intent carInfoIntent() {
		Intent intent = new Intent(this, MyCarInfoActivity.class);
		intent.putExtra("flag", "wqzs");
		intent.putExtra("sendMode", sendMode);
		return intent;
	}
}
