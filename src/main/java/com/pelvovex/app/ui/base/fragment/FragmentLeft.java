/*
 * Menu fragment that shows the stored account name and sends its rows to the account, order, car,
 * address, coupon and settings screens. Login state lives in mUsername. It is read from the shared
 * preference file each time the view is built, and it is refreshed by an update broadcast or a
 * login result. While it is blank, most rows open login instead. The activity row broadcasts a
 * click notice and queries a promotion URL through the app's Volley queue. A successful reply
 * stores the promotion fields and opens a dialog whose image leads to a promotion web page.
 */
package com.pelvovex.app.ui.base.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.pelvovex.android.util.StringUtils;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.ui.base.LoginActivity;
import com.pelvovex.app.ui.base.MySettingActivity;
import com.pelvovex.app.ui.cheku.store.CouponManagerActivity;
import com.pelvovex.app.ui.cheku.store.MyAccountActivity;
import com.pelvovex.app.ui.cheku.store.MyAddressManagerActivity;
import com.pelvovex.app.ui.cheku.store.MyCarManagerActivity;
import com.pelvovex.app.ui.cheku.store.MyOrderManagerActivity;
import com.pelvovex.app.ui.cheku.store.PromotionWebViewActivity;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLeft extends Fragment {
	/**
	 * Host kept from onAttach, used as the context for BaseUIHelper.showLogin.
	 */
	private Activity activity;
	private RelativeLayout sign_btn;
	private RelativeLayout my_addr_btn;
	private RelativeLayout car_btn;
	private RelativeLayout my_account_btn;
	private RelativeLayout my_order_btn;
	private RelativeLayout my_coupon_btn;
	private RelativeLayout my_activity_btn;// 我的活动
	private RelativeLayout my_about_btn;
	private Resources res;
	private TextView user_account;

	private View rootView;
	private ImageButton sign_in_btn;
	/**
	 * Blank or null means logged out; every row and both sign-in controls check this value.
	 */
	private String mUsername;
	private String mUserId;
	private String mPassword;
	/**
	 * Request code that onActivityResult matches against to pick up the login result.
	 */
	public static final int REQUEST_LOGIN_CODE = 100;
	private static final String TAG = "FragmentLeft";
	private final String WX_PACKAGE_NAME = "com.tencent.mm";
	private String promotionName;
	private String picUrl;
	private String promotionHref;

	private Dialog cpDialog;

	/**
	 * Action broadcast with extra tag 1 when the activity row is tapped.
	 */
	public static final String ACTION_NAME = "com.notifications.intent.action.Click";
	public static final String INTENT_BUTTONID_TAG = "tag";
	/**
	 * Action heard by mBroadcastReceiver to reload the account after login or logout.
	 */
	public static final String ACTION_NAME_UPDATE = "com.notifications.intent.action.updateLoginStatus";
	/**
	 * JSON for the current promotion, filled by the qryActivity reply before the dialog appears.
	 */
	private JSONObject activityJson;

	@Override
	public void onAttach(Activity activity) {

		this.activity = activity;
		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreations. A later call reuses it and rebinds
		// listeners and preference values on the same views.
		if (rootView == null)
			rootView = inflater.inflate(R.layout.left_drawer_fragment, null);

		// Registered on every view creation; onDestroyView unregisters it, so the two calls stay
		// paired.
		registerBroadcastReceiver();
		initView(rootView);
		setListener();
		return rootView;

	}

	private void setListener() {

	}

	private void initView(View view) {
		// Reads the same preference file and keys as BaseFragment, plus "accountId" for the id
		// sent with the promotion query.
		SharedPreferences settings = getActivity().getSharedPreferences(
				BaseFragment.PREFERENCE_NAME, Context.MODE_PRIVATE);
		mUsername = settings.getString(BaseFragment.SHARED_ACCOUNT, null);
		mUserId = settings.getString("accountId", null);
		mPassword = settings.getString(BaseFragment.SHARED_PWD, null);
		user_account = (TextView) view.findViewById(R.id.user_account);
		sign_btn = (RelativeLayout) view.findViewById(R.id.sign_btn);
		my_addr_btn = (RelativeLayout) view.findViewById(R.id.my_addr_btn);
		car_btn = (RelativeLayout) view.findViewById(R.id.car_btn);
		my_account_btn = (RelativeLayout) view
				.findViewById(R.id.my_account_btn);
		my_order_btn = (RelativeLayout) view.findViewById(R.id.my_order_btn);
		my_coupon_btn = (RelativeLayout) view.findViewById(R.id.my_coupon_btn);
		my_activity_btn = (RelativeLayout) view
				.findViewById(R.id.my_activity_btn);
		sign_in_btn = (ImageButton) view.findViewById(R.id.sign_in_btn);
		my_about_btn = (RelativeLayout) view.findViewById(R.id.my_about_btn);
		// With no stored name the label keeps its layout text.
		if (!StringUtils.isBlank(mUsername)) {
			user_account.setText(mUsername);
		}
		sign_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens login only when no account is stored; the result comes back to this
				// fragment's onActivityResult with REQUEST_LOGIN_CODE.
				if (StringUtils.isBlank(mUsername)) {
					Intent intent = new Intent(v.getContext(),
							LoginActivity.class);
					startActivityForResult(intent,
							REQUEST_LOGIN_CODE);
				}

			}
		});

		sign_in_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same rule as sign_btn, so either control opens login only when logged out.
				if (StringUtils.isBlank(mUsername)) {
					Intent intent = new Intent(v.getContext(),
							LoginActivity.class);
					startActivityForResult(intent,
							REQUEST_LOGIN_CODE);
				}

			}
		});

		my_account_btn.setOnClickListener(optListener);
		my_order_btn.setOnClickListener(optListener);
		my_addr_btn.setOnClickListener(optListener);
		car_btn.setOnClickListener(optListener);
		my_coupon_btn.setOnClickListener(optListener);
		my_activity_btn.setOnClickListener(optListener);
		my_about_btn.setOnClickListener(optListener);
		// This call comes after the optListener line, so this view opens settings directly with no
		// login check.
		my_about_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),
						MySettingActivity.class);
				v.getContext().startActivity(intent);
			}
		});

	}

	/**
	 * Shared handler for the menu rows. A blank name sends the user to login with flag "0".
	 * Otherwise the view id picks the screen, and an id with no case does nothing.
	 */
	private View.OnClickListener optListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (StringUtils.isBlank(mUsername)) {
				Bundle bundle = new Bundle();
				bundle.putString("flag", "0");
				BaseUIHelper.showLogin(activity, bundle);
			} else {
				switch (v.getId()) {
				case R.id.my_account_btn:
					Intent intent1 = new Intent(v.getContext(),
							MyAccountActivity.class);
					v.getContext().startActivity(intent1);
					break;
				case R.id.my_order_btn:
					Intent intent = new Intent(v.getContext(),
							MyOrderManagerActivity.class);
					v.getContext().startActivity(intent);
					break;
				case R.id.car_btn:
					Intent intent3 = new Intent(v.getContext(),
							MyCarManagerActivity.class);
					v.getContext().startActivity(intent3);
					break;
				case R.id.my_addr_btn:
					Intent intent2 = new Intent(v.getContext(),
							MyAddressManagerActivity.class);
					v.getContext().startActivity(intent2);
					break;
				case R.id.my_coupon_btn:
					Intent intent4 = new Intent(v.getContext(),
							CouponManagerActivity.class);
					v.getContext().startActivity(intent4);
					break;
				case R.id.my_activity_btn:
					// The click notice is sent before the promotion query, so listeners hear it
					// whatever the query returns.
					Intent mIntent = new Intent(ACTION_NAME);
					mIntent.putExtra(INTENT_BUTTONID_TAG, 1);
					getActivity().sendBroadcast(mIntent);
					qryActivity();

					break;
				}
			}

		}
	};

	public void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME_UPDATE);
		// Registered on the host activity, so the receiver runs even while this fragment's view is
		// hidden, until onDestroyView.
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/** Pairs the registration in onCreateView, so a menu whose view is gone hears no notice. */
	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(mBroadcastReceiver);
		super.onDestroyView();
	}

	/**
	 * The account name and id are reloaded here. Tag "loginIn" shows the name and "loginOut" resets
	 * the label; any other tag updates them but leaves the label as it is.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String tag = intent.getStringExtra("tag");
			if (action.equals(ACTION_NAME_UPDATE)) {

				// Preferences are re-read here rather than passed in the intent, so the broadcast
				// only signals that the stored values changed.
				SharedPreferences preferences = getActivity()
						.getSharedPreferences(BaseFragment.PREFERENCE_NAME,
								Context.MODE_PRIVATE);
				mUsername = preferences.getString(
						BaseFragment.SHARED_ACCOUNT, null);
				mUserId = preferences.getString("accountId", null);
				if ("loginIn".equals(tag)) {
					user_account.setText(mUsername);
				} else if ("loginOut".equals(tag)) {
					user_account.setText("点击登陆");
				}

			}
		}
	};

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// A cancelled login that returns no intent leaves the label unchanged. The stored
			// mUsername is not updated here; that comes from the update broadcast.
			if (requestCode == REQUEST_LOGIN_CODE && data != null) {
				String username = data.getStringExtra("username");
				user_account.setText(username);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 查询平台活动，有活动时弹出活动对话框
	 */
	private void qryActivity() {
		// With a null mUserId, JSONObject.put removes the key, so the query is sent as an empty
		// object.
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("customerId", mUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));

		// The JSON is sent as one URL-encoded "param" value. For example, customerId "42" becomes
		// param=%7B%22customerId%22%3A%2242%22%7D, which is appended to GET_HOME_ACTIVITY_URL.
		String paramString = URLEncodedUtils.format(params, "utf-8");
		String url = Model.GET_HOME_ACTIVITY_URL + paramString;
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The reply can arrive after the fragment is detached; this returns early
						// instead of using a null activity.
						if (getActivity() == null) return;
						if (response != null) {
							try {
								JSONObject json = new JSONObject(response);
								String is_successful = json
										.optString("is_successful");

								String platformMarketing = json
										.optString("platformMarketing");
								// optString returns an empty string, not null, for a missing key.
								// In that case getJSONObject below throws, the catch logs it, and
								// no dialog opens.
								if (is_successful.equals("1")
										&& platformMarketing != null) {
									// 说明有记置广告

									JSONObject jsonObject = json
											.getJSONObject("platformMarketing");
									// Set before showActivityDialog runs, so activityListener can read it
									// whenever the dialog exists.
									activityJson = jsonObject;
									promotionName = jsonObject
											.optString("promotionName");
									picUrl = jsonObject.optString("picUrl");
									promotionHref = jsonObject.optString("href");

									showActivityDialog(getActivity());
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						VolleyLog.d("TAG", response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Same detach guard as the success path, so no toast is made without an
						// activity.
						if (getActivity() == null) return;
						Toast.makeText(getActivity(), R.string.query_failed,
								Toast.LENGTH_SHORT).show();
						VolleyLog.e("TAG", error.getMessage(), error);
					}
				});
		// The request is tagged "FragmentLeft" in the app-wide queue.
		AppContext.getInstance().addRequest(stringRequest, "FragmentLeft");
	}

	/**
	 * 弹出活动对话框
	 */
	private void showActivityDialog(Context context) {
		// Each call builds a new dialog and replaces cpDialog, which activityListener dismisses.
		cpDialog = new Dialog(context, R.style.MyDialog);

		View mPopView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.xiche_dialog, null);
		ImageView activityImg = (ImageView) mPopView
				.findViewById(R.id.activity_img);
		ImageView closeActivityBtn = (ImageView) mPopView
				.findViewById(R.id.close_activity);

		activityImg.setOnClickListener(activityListener);
		closeActivityBtn.setOnClickListener(activityListener);
		cpDialog.setContentView(mPopView);
		Window window = cpDialog.getWindow();
		window.setWindowAnimations(android.R.style.Animation_Dialog);
		WindowManager.LayoutParams wl = window.getAttributes();
		// Gravity TOP makes wl.y an offset down from the top of the screen, here 300 pixels.
		window.setGravity(Gravity.TOP);

		wl.x = 0;
		wl.y = 300;
		WindowManager m = getActivity().getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		// The size is set as a share of the screen. For example, a 1080 by 1920 display gives a
		// 1152-pixel height and an 810-pixel width.
		wl.height = (int) (d.getHeight() * 0.6); // 高度设置为屏幕的0.6，根据实际情况调整
		wl.width = (int) (d.getWidth() * 0.75); // 宽度设置为屏幕的0.75，根据实际情况调整
		// Pushes the changed attributes to the window before show.
		cpDialog.onWindowAttributesChanged(wl);
		// 设置点击外围不解散
		cpDialog.setCanceledOnTouchOutside(false);
		cpDialog.show();

	}

	/**
	 * Handles the dialog's image and close button, reading the account fresh from preferences
	 * rather than from the fragment fields.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SharedPreferences settings = getActivity().getSharedPreferences(
					BaseFragment.PREFERENCE_NAME, Context.MODE_PRIVATE);
			String username = settings.getString(BaseFragment.SHARED_ACCOUNT,
					"");
			String phoneNumber = settings.getString("phoneNumber", "");
			String customerId = settings.getString("accountId", "");
			switch (v.getId()) {
			case R.id.activity_img:
				// While logged out the image opens login and the dialog stays open, so it can be
				// tapped again after signing in.
				if (StringUtils.isBlank(username)) {
					Bundle bundle = new Bundle();
					bundle.putString("flag", "0");
					BaseUIHelper.showLogin(activity, bundle);
				} else {
					// The bundle mixes fields stored by qryActivity with extra keys read straight
					// from activityJson; missing keys become empty strings through optString.
					Bundle bundle = new Bundle();
					bundle.putString("promotionHref", promotionHref);
					bundle.putString("promotionName", promotionName);
					bundle.putString("customerId", customerId);
					bundle.putString("phoneNumber", phoneNumber);
					bundle.putString("marketingId",
							activityJson.optString("marketingId"));
					bundle.putString("marketingItemId",
							activityJson.optString("marketingItemId"));
					bundle.putString("isPackage",
							activityJson.optString("isPackage"));
					bundle.putString("validDate",
							activityJson.optString("validDate"));
					bundle.putString("itemType",
							activityJson.optString("itemType"));
					bundle.putString("giftName",
							activityJson.optString("giftName"));
					bundle.putString("giftDesc",
							activityJson.optString("giftDesc"));
					bundle.putString("giftValue",
							activityJson.optString("giftValue"));
					bundle.putString("giftDisCharge",
							activityJson.optString("giftDisCharge"));
					bundle.putString("validDate",
							activityJson.optString("validDate"));
					Intent intent = new Intent(getActivity(),
							PromotionWebViewActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					// The dialog closes only after the web page starts, so it stays open while
					// logged out.
					cpDialog.dismiss();
				}
				break;
			case R.id.close_activity:
				cpDialog.dismiss();
				break;
			}

		}
	};

}
