/*
 * Phone-number and SMS-code login screen. Tapping the send-code text posts the number to the
 * verification-code service and starts a one-second Timer; each tick posts the remaining seconds
 * to a main-thread Handler, which shows a countdown and re-enables the button at zero. The login
 * button validates the inputs, saves the username, and sends phone number plus code as one
 * URL-encoded JSON query parameter on a pooled GET thread. loginHand parses the reply: it stores
 * the account in the "secrecy" preferences, registers push with the customer id, fills the
 * session, returns RESULT_OK with the username and broadcasts a login-status change. onDestroy
 * cancels any running timer.
 */
package com.pelvovex.app.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovex.android.util.StringUtils;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.bean.base.StaffInfo;
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpGetThread;
import com.pelvovex.app.thread.HttpPostThread;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.util.CryptUtils;
import com.pelvovex.app.widget.AlertDialog;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private EditText mUsername;
	private EditText mVerificationCode;
	private CheckBox mKeepUsername;
	private TextView mLoginButton;
	private Resources res;
	private Context context;
	private Dialog mPgDialog;

	/**
	 * Filled from the "flag" extra; the value "wqzs" relabels the login button as "next". The
	 * literal-first equals check keeps a null extra from throwing.
	 */
	private String fromFlag = "";
	private String sendMode = "";
	private TextView sendVerificationCode;
	
	private static final String mTitleName = "登陆";
	private static final String TAG = LoginActivity.class.getSimpleName();

	private Timer timer;
	/**
	 * Seconds left in the resend countdown, shared by the click listener, the timer thread and the
	 * handler; reset to 60 on every tap.
	 */
	int jishi = 60;

	/**
	 * Created on the main thread, so its messages run there; the timer thread only posts, because
	 * it must not touch views. msg.what is the remaining seconds: 45 shows "45秒后重新获取", and 0
	 * restores the red "重新获取" label, re-enables the button and cancels the timer.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				sendVerificationCode.setEnabled(true);
				sendVerificationCode.setTextColor(getResources().getColor(R.color.red));
				sendVerificationCode.setText("重新获取");
				timer.cancel();
			} else {

				sendVerificationCode.setText(msg.what + "秒" + "后重新获取");
				sendVerificationCode.setTextColor(getResources().getColor(R.color.font_gray));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		showSupportActionBar(mTitleName, true, false);
		res = getResources();
		context = this;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			fromFlag = bundle.getString("flag");
			sendMode = bundle.getString("sendMode");
		}
		initControls();
		// This runs after initControls has already read the flag. On a first launch the key is
		// absent, getPrefKeepUsername returns false and focus goes to the phone field; from the
		// next launch on the saved username is restored.
		doPrefKeepUsername(true);
		doPrefKeepLogin(false);
	}

	private void initControls() {
		mPgDialog = new DialogFactory().createProDialog(this,
				res.getString(R.string.login_ing));
		mUsername = (EditText) findViewById(R.id.user_account);
		mVerificationCode = (EditText) findViewById(R.id.verification_code);
		sendVerificationCode = (TextView) findViewById(R.id.send_verification_code);
		sendVerificationCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jishi = 60;
				// Disabled so repeated taps cannot start a second countdown while one is running.
				sendVerificationCode.setEnabled(false);

				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Posts first and then decrements, and the first run has no delay, so the
						// handler sees 60, 59, …, 0.
						handler.sendEmptyMessage(jishi--);
					}
				}, 0, 1000);

				JSONObject json = null;
				try {
					json = new JSONObject();
					// The phone number is sent as typed; unlike doLogin, no format check is made
					// before requesting a code.
					json.put("vldtPhoneNumber", mUsername.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String url = Model.GET_NEW_VERIFY_CODE_URL;
				// The reply is handled by getCodehand.
				ThreadPoolUtils.execute(new HttpPostThread(getCodehand, url,
						json.toString(), null));
			}
		});
		mKeepUsername = (CheckBox) findViewById(R.id.keep_username_cb);
		mLoginButton = (TextView) findViewById(R.id.login_btn);
		if ("wqzs".equals(fromFlag)) {
			mLoginButton.setText(R.string.next);
		}

		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});

		// 判断是否保存用户名
		boolean flag = this.getPrefKeepUsername();
		if (flag) {
			// 取得用户名
			String tUsername = getPrefUsername();
			mUsername.setText(tUsername);
			mVerificationCode.requestFocus();
		} else {
			mUsername.requestFocus();
		}
	}

	/**
	 * Checks run in order (blank phone, malformed phone, blank code); the first failure shows a
	 * dialog and returns before any request is sent.
	 */
	private void doLogin() {
		if (StringUtils.isBlank(mUsername.getText())) {
			new AlertDialog(this).builder().setMsg("请先输入手机号码")
					.setNegativeButton("确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					}).show();

			return;
		}

		if (!isMobileNO(mUsername.getText().toString())) {

			new AlertDialog(this).builder().setMsg("请输入正确的手机号码")
					.setNegativeButton("确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					}).show();

			return;
		}

		if (StringUtils.isBlank(mVerificationCode.getText())) {

			new AlertDialog(this).builder().setMsg("请输入正确的验证码")
					.setNegativeButton("确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					}).show();

			return;
		}

		// The username is stored before the request, so it is restored next time even if the login
		// fails.
		doPrefUsername(mUsername.getText().toString());// 保存用户名

		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("phoneNumber", mUsername.getText().toString());
			json.put("validationCode", mVerificationCode.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 组拼URl传递参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));
		// The whole JSON object travels as the single "param" query value, URL-encoded as UTF-8,
		// and is appended to NEW_LOGIN_URL with no separator added here.
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.NEW_LOGIN_URL + paramString;

		ThreadPoolUtils.execute(new HttpGetThread(loginHand, url));

	}

	/**
	 * Status 404 toasts not found, 100 toasts a timeout, and 200 reads the body from msg.obj. Any
	 * other status, a null body or unparsable JSON gives no toast. The countdown keeps running
	 * whatever the outcome.
	 */
	Handler getCodehand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mPgDialog.dismiss();
			if (msg.what == 404) {
				Toast.makeText(LoginActivity.this, R.string.no_found,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(LoginActivity.this,
						R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;// 服务器返回的JSON
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						// optString yields "" when the key is missing, which counts as failure.
						if (json.optString("is_successful").equals("1")) {
							Toast.makeText(LoginActivity.this,
									"验证码已发送", Toast.LENGTH_SHORT)
									.show();
						} else {

							Toast.makeText(LoginActivity.this,
									"验证码发送失败", Toast.LENGTH_SHORT)
									.show();
						}

					} catch (JSONException e) {
						e.printStackTrace();

					}
				}
			}
		}
	};

	/**
	 * 登陆接口调用
	 */
	// 登录成功，跳转到登录后页面
	Handler loginHand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mPgDialog.dismiss();
			if (msg.what == 404) {
				Toast.makeText(LoginActivity.this, R.string.no_found,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 100) {
				Toast.makeText(LoginActivity.this,
						R.string.exception_timeout, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 200) {
				String result = (String) msg.obj;// 服务器返回的JSON
				if (result != null) {
					try {
						JSONObject retJson = new JSONObject(result);
						// A reply with is_successful "1" but no puxsoftCustomerDTO object makes
						// getJSONObject throw; the catch only logs it, so no toast is shown.
						String returnCode = retJson.optString("is_successful");
						String isThereCarModel = retJson
								.optString("isThereCarModel");// 是否有车辆 车辆型号对应的值为1时，车辆信息已录入，否则没有录入
						if (returnCode.equals("1")) {// 调用成功
							// 获取用户信息
							JSONObject userJson = retJson
									.getJSONObject("puxsoftCustomerDTO");
							if (userJson != null) {
								// commit writes synchronously, so these values are on disk before
								// the activity finishes. The password is stored only in encrypted
								// form.
								SharedPreferences sharedPreferences = getSharedPreferences(
										"secrecy", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("account",
										userJson.optString("userName"));
								editor.putString("accountId",
										userJson.optString("customerId"));
								editor.putString("password",
										CryptUtils.encryptString(userJson.optString("passwrod")));
								editor.putString("phoneNumber",
										userJson.optString("phoneNumber"));
								// Only the exact string "1" counts as having a car; a missing
								// field reads as "" and stores false.
								if (isThereCarModel.equals("1")) {// 有车辆
									editor.putBoolean("isHasCar", true);
								} else {
									editor.putBoolean("isHasCar", false);
								}
								editor.putBoolean("autoLogin", true);
								editor.commit();

								/**
								 * 注册Android推送
								 */
								JSONObject json = new JSONObject();
								try {
									json.put("customerId",
											userJson.optString("customerId"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Push registration is keyed only by the customer id.
								BaseUIHelper.registerNetty(json);

								AppContext.ebizDB.addPassword(userJson
										.optString("userName"),
										CryptUtils.encryptString(userJson
												.optString("passwrod")));

								StaffInfo staffInfo = new StaffInfo();
								staffInfo.setStaffName(userJson
										.optString("userName"));
								// The session keeps the unencrypted password, while the
								// preferences and ebizDB get the CryptUtils form.
								staffInfo.setPassword(userJson
										.optString("passwrod"));
								staffInfo.setStaffId(userJson
										.optString("customerId"));
								AppContext appContext = (AppContext) getApplication();
								appContext.getSession().setStaffInfo(
										staffInfo);
								// 登录成功
								Intent intent = new Intent();
								intent.putExtra("username",
										userJson.optString("userName"));
								setResult(RESULT_OK, intent);
								// finish does not end this method, so the broadcast below and the
								// success toast still run.
								finish();

								Intent mIntent = new Intent(
										"com.notifications.intent.action.updateLoginStatus");
								mIntent.putExtra("tag", "loginIn");
								sendBroadcast(mIntent);
							}
							Toast.makeText(LoginActivity.this, "登陆成功",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(LoginActivity.this, "登陆失败",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {// 调用webservice失败，返回null
					Toast.makeText(LoginActivity.this, "登陆失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	protected void onResume() {
		Log.d(TAG, "调用onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "调用onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "调用onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "LoginActivity 调用onDestroy");
		// Stops further ticks from posting countdown messages to a destroyed screen.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			ret = false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			ret = false;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * 保存用户名
	 * 
	 * @param username
	 */
	private void doPrefUsername(String username) {
		// Written through BaseUIHelper under the preferences_key file, the same file and key that
		// getPrefUsername reads.
		BaseUIHelper.setPreference(this,
				res.getString(R.string.preferences_key),
				res.getString(R.string.preferences_username), username);
	}

	private String getPrefUsername() {
		SharedPreferences settings = getSharedPreferences(
				res.getString(R.string.preferences_key), MODE_PRIVATE);
		// Returns null if no username has ever been saved.
		return settings.getString(
				res.getString(R.string.preferences_username), null);
	}

	private boolean getPrefKeepPassword() {
		SharedPreferences settings = getSharedPreferences(
				res.getString(R.string.preferences_key), MODE_PRIVATE);
		return settings.getBoolean(
				res.getString(R.string.preferences_keep_password), false);
	}

	/**
	 * Stores the keep-password flag, which getPrefKeepPassword reads back with a default of false.
	 */
	private void doPrefKeepPassword(boolean flag) {
		SharedPreferences settings = getSharedPreferences(
				res.getString(R.string.preferences_key), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(res.getString(R.string.preferences_keep_password),
				flag);
		editor.commit();
	}

	private void doPrefKeepUsername(boolean flag) {
		BaseUIHelper.setPreference(this,
				res.getString(R.string.preferences_key),
				res.getString(R.string.preferences_keep_username), flag);
	}

	/**
	 * Called with false in onCreate, so this flag is cleared each time the screen opens.
	 */
	private void doPrefKeepLogin(boolean flag) {
		BaseUIHelper.setPreference(this,
				res.getString(R.string.preferences_key),
				res.getString(R.string.preferences_auto_login), flag);
	}

	private boolean getPrefKeepUsername() {
		SharedPreferences settings = getSharedPreferences(
				res.getString(R.string.preferences_key), MODE_PRIVATE);
		return settings.getBoolean(
				res.getString(R.string.preferences_keep_username), false);
	}

	/**
	 * Accepts exactly eleven digits: a 1, then 3, 5, 7 or 8, then nine more. "13812345678" passes,
	 * while "16012345678" and the ten-digit "1381234567" fail, because matches must cover the
	 * whole string. Null or empty input returns false before the regex runs.
	 */
	public static boolean isMobileNO(String mobiles) {
		String telRegex = "[1][3578]\\d{9}";
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

}
