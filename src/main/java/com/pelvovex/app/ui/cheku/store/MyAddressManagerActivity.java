/*
 * Shows the signed-in customer's saved delivery addresses in a pull-to-refresh list, fetched with
 * a Volley request. onCreate reads the customer id from private preferences, shows a progress
 * dialog and sends the request. The response handler parses each address into the shared list and
 * rebinds the adapter. Tapping a row passes its fields to a detail screen, and the add button
 * opens an add screen; both use REQUEST_ADD_ADDR, and any return from either empties the list and
 * fetches it again. Pull-refresh and load-more both rerun the same request after a two-second
 * delay.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.adapter.base.AddrInfoItemAdapter;
import com.pelvovex.app.bean.base.AppMyAddress;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.widget.listview.XListView;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAddressManagerActivity extends BaseActivity implements XListView.IXListViewListener {
	private XListView mAddrListView;
	private AddrInfoItemAdapter mAdapter;
	private Handler mHandler;
	private Resources res;
	private Session session;
	private TextView mConfirmBtn;
	/**
	 * Tag under which the address request is queued in the app-wide request queue.
	 */
	private static final String TAG = "MyAddressManagerActivity";
	private static final String mTitleName = "我的地址";
	private Dialog mPgDialog;
	private String mCustomerId;
	private String mUsername;
	private String mPassword;
	/**
	 * Request code shared by the detail and add screens, so a return from either one triggers a
	 * reload in onActivityResult.
	 */
	public static final int REQUEST_ADD_ADDR = 201;

	/**
	 * Backing data shared by the adapter, the row click handler and every reload; each successful
	 * response appends its parsed addresses here.
	 */
	List<AppMyAddress> list = new ArrayList<AppMyAddress>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_address_manager);
		showSupportActionBar(mTitleName, true, false);
		res = getResources();
		session = mAppContext.getSession();
		// accountId becomes the customerId sent with every address request.
		SharedPreferences settings = getSharedPreferences("secrecy", MODE_PRIVATE);
		mUsername = settings.getString("account", null);
		mCustomerId = settings.getString("accountId", null);
		mPassword =  settings.getString("password", null);
		getIntent().getExtras();
		// Shown before the request starts and dismissed by either the success or the error
		// callback.
		mPgDialog = createPgDialog();
		mPgDialog.show();
		initControls();
		initData();
	}

	private void initControls() {
		mAddrListView = (XListView) findViewById(R.id.addr_list);
		mAddrListView.setPullLoadEnable(true);
		// The later setPullLoadEnable(false) call is the one that holds, so the load-more footer
		// stays off.
		mAddrListView.setPullLoadEnable(false);
		mAdapter = new AddrInfoItemAdapter(this, list);
		mAddrListView.setAdapter(mAdapter);
		mAddrListView.setXListViewListener(this);
		mAddrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is cast to an int and used as the index into list, so it must line up
				// with the order of items in list.
				Bundle bundle = new Bundle();
				// 新增地址ID给修改地址页面
				bundle.putString("addressId", list.get((int) id).getAddressId());
				bundle.putString("firstName", list.get((int) id).getFirstName());
				// Province and city ids are held as ints but passed as strings, because every
				// extra in this bundle is a String.
				bundle.putString("provinceId", String.valueOf(list.get((int) id).getProvinceId()));
				bundle.putString("provinceName", list.get((int) id).getProvinceName());
				bundle.putString("cityId", String.valueOf(list.get((int) id).getCityId()));				
				bundle.putString("cityName", list.get((int) id).getCityName());
				bundle.putString("detailAddress", list.get((int) id).getDetailAddress());
				bundle.putString("postalCode", list.get((int) id).getPostalCode());
				bundle.putString("phoneNo", list.get((int) id).getPhoneNo());
				bundle.putString("telephoneNo", list.get((int) id).getTelephoneNo());

				Intent intent = new Intent(MyAddressManagerActivity.this, MyAddrDetailActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_ADD_ADDR);
			}
		});
		mConfirmBtn = (TextView) findViewById(R.id.add_addr_btn);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent(MyAddressManagerActivity.this, AddReceiptAddressActivity.class);
				startActivityForResult(intent, REQUEST_ADD_ADDR);
			}
		});
		mHandler = new Handler();
	}

	private void initData() {
		// Builds the query param={"customerId":...}, URL-encoded as UTF-8 and appended to
		// GET_ADDR_INFO_URL; for example, customerId "42" yields
		// param=%7B%22customerId%22%3A%2242%22%7D.
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("customerId", mCustomerId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param", json.toString()));

		String paramString = URLEncodedUtils.format(params, "utf-8");
		String requestURL = Model.GET_ADDR_INFO_URL + paramString;
		StringRequest stringRequest = new StringRequest(requestURL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					try {
						JSONObject json = new JSONObject(response);						
						// An is_successful value of "1" marks success; any other value shows the
						// server's result text in a toast.
						String returnCode = json.optString("is_successful");
						String result = json.optString("result");						
						if (returnCode.equals("1")){
							 JSONArray jsonArr = json.getJSONArray("addressList");	
							int len = jsonArr.length();
							if (jsonArr == null || len == 0) {
								Toast.makeText(MyAddressManagerActivity.this, "无更多数据!", Toast.LENGTH_SHORT).show();
							} else {
								for (int i = 0; i < len; i++) {
									JSONObject retJson = jsonArr.getJSONObject(i);
									AppMyAddress myAddr = new AppMyAddress();

									String provinceName = retJson.optString("proName");
									// optString turns a JSON null into the text "null", so that
									// case is replaced with an empty province name.
									if (provinceName.equals("null")) {
										provinceName = "";
									}			
									myAddr.setAddressId(retJson.optString("addressId"));
									myAddr.setFirstName(retJson.optString("name"));
									myAddr.setCityName(retJson.optString("cityName"));
									// optInt yields 0 when city or prov is absent or not numeric.
									myAddr.setCityId(retJson.optInt("city"));
									myAddr.setProvinceName(provinceName);
									myAddr.setProvinceId(retJson.optInt("prov"));
									myAddr.setDetailAddress(retJson.optString("address"));
									myAddr.setPostalCode(retJson.optString("postalCode"));
									myAddr.setPhoneNo(retJson.optString("primaryPhone"));
									myAddr.setTelephoneNo(retJson.optString("secondaryPhone"));
									list.add(myAddr);
								}			
								// The adapter is recreated, not only notified, so the list view is
								// rebound to list once the loop has filled it.
								initListView();
							}
						} else {							
							Toast.makeText(MyAddressManagerActivity.this, result, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached for every non-error reply, including null, unparseable or unsuccessful
				// ones, so the dialog closes once a reply arrives here.
				mPgDialog.dismiss();
				VolleyLog.d("TAG", response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or server errors show a generic failure toast and also close the dialog.
				Toast.makeText(MyAddressManagerActivity.this, R.string.query_failed, Toast.LENGTH_SHORT).show();
				mPgDialog.dismiss();
				VolleyLog.e("TAG", error.getMessage(), error);
			}
		});
		AppContext.getInstance().addRequest(stringRequest, TAG);
	}

	private void initListView() {
		mAdapter = new AddrInfoItemAdapter(this, list);
		mAddrListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Stops the pull header and footer animations and sets the refresh label to a fixed "just now"
	 * text.
	 */
	private void onLoad() {
		mAddrListView.stopRefresh();
		mAddrListView.stopLoadMore();
		mAddrListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// After two seconds the list is cleared and the view notified so stale rows disappear,
		// then a new request is sent; onLoad stops the spinner at once, before the response
		// arrives.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				list.clear();
				mAdapter.notifyDataSetChanged();
				initData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Resends the same request after two seconds; the response handler appends its results to
		// list.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initData();
				mAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}

	private Dialog createPgDialog() {
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this, res.getString(R.string.submitting_and_wait));
		// Cancelling the dialog, for example with the back key, calls aQuery.ajaxCancel and then
		// dismisses the dialog.
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the detail or add screen, whatever its resultCode, empties list and
		// fetches it again; exceptions thrown here are only printed.
		if (requestCode == REQUEST_ADD_ADDR) {
			list.removeAll(list);
			mAdapter.notifyDataSetChanged();
			initData();
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
