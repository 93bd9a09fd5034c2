/*
 * Collects a delivery address in a form and either stores it on the server or passes it on to a
 * confirmation screen, together with the car and promotion details received from the caller.
 * onCreate reads the customer id from private preferences and the caller's extras. initControls
 * then wires the region and address rows to picker screens, whose replies come back through
 * onActivityResult under request codes 6 and 2. When flag is "wqzs", initData also fetches the
 * saved addresses on a pool thread, and handler prefills the form from the first one. doSubmit
 * checks the receiver, region, address and phone fields, then either starts
 * CarInfoSecondConfirmActivity or posts an insert through the shared Volley queue under TAG.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpGetThread;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.ui.cheku.common.provinceList;
import com.pelvovex.app.widget.AlertDialog;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a receipt address.
 */
public class AddReceiptAddressActivity extends BaseActivity {

    private static final String mTitleName = "添加收货地址";
    private TextView mConfirmBtn;
    private RelativeLayout received_people_layout;
    private TextView received_people_tv;
    private RelativeLayout address_layout;
    private TextView address_tv;
    private RelativeLayout postal_code_layout;
    private TextView postal_code_tv;
    private RelativeLayout phone_no_layout;
    private TextView phone_no_tv;
    private RelativeLayout telephone_no_layout;
    private TextView telephone_no_tv;
    private RelativeLayout choose_province_layout;
    private TextView choose_province_tv;
    private Resources res;
    private String receiver;
    private String addr;
    private String phoneNo;
    private String telephoneNo;
    private String provincename;
    private String provinceid;
    private String cityname;
    private String cityid;
    private String postal;
    private Session session;
    private String mUsername;
    private String mPassword;
    private String mCustomerId;
    private static final String TAG = "AddReceiptAddressActivity";
    private Dialog mPgDialog;
    /**
     * Starts as an empty string and is only replaced by the caller's "sendMode" extra; a non-blank
     * value relabels the confirm button and is forwarded in the "wqzs" branch of doSubmit.
     */
    private String sendMode = "";
    /**
     * Read with a default of "" so that flag stays non-null when the key is missing, which the
     * flag.equals checks in initControls and doSubmit rely on; "wqzs" switches both prefilling and
     * the submit path.
     */
    private String flag = "";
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
    private String geoId;
    private String telephone;
    private String phone;
    private String address;
    private String signatrue;
    private String postalCode;
    /**
     * Equals Activity.RESULT_CANCELED (0), so onActivityResult ignores any reply whose result is a
     * cancel.
     */
    private static final int NONE = 0;
    /**
     * Shared click handler for the region row and the address row; each opens a screen for a
     * result, and the request code chosen here (6 or 2) is what onActivityResult switches on.
     */
    private OnClickListener OnClick = new OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.choose_province_layout:
                    Intent provinceIntent = new Intent(AddReceiptAddressActivity.this,
                            provinceList.class);
                    // Request code 6 makes onActivityResult read provincename, provinceid,
                    // cityname and cityid from the returned intent.
                    startActivityForResult(provinceIntent, 6);
                    // Build.VERSION.SDK is the API level as a string, so it is parsed before
                    // comparing; the custom slide-in transition is applied only from API level 5
                    // up.
                    if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
                        overridePendingTransition(R.anim.actionsheet_dialog_in,
                                android.R.anim.fade_out);
                    }
                    break;

                case R.id.address_layout:
                    // The current address text is kept in the field and sent as "mimecontent", so
                    // the edit screen opens with what is already entered or prefilled.
                    address = address_tv.getText().toString().trim();
                    Intent intent = new Intent(AddReceiptAddressActivity.this,
                            AddReceiptSpecificInfoActivity.class);
                    Bundle bundle = new Bundle();
                    // The request code 2 used below is also passed in the extras, along with the
                    // title and the value 30 under "num"; the edited text is expected back under
                    // the "result" extra.
                    bundle.putInt("resultcode", 2);
                    bundle.putString("title", "详细地址");
                    bundle.putString("mimecontent", address);
                    bundle.putInt("num", 30);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                    break;
            }

        }
    };

    /**
     * The extras are read before initControls runs, because initControls uses sendMode and flag to
     * set the button label and to decide whether to prefill.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_receipt_address);

        showSupportActionBar(mTitleName, true, false);
        res = getResources();
        session = mAppContext.getSession();
        // The customer id stored under "accountId" is the only value read here that a request
        // sends; both the address query and the insert put it in as "customerId".
        SharedPreferences settings = getSharedPreferences("secrecy", Context.MODE_PRIVATE);
        mUsername = settings.getString("account", null);
        mCustomerId = settings.getString("accountId", null);
        mPassword = settings.getString("password", null);
        // When the activity is started without extras, all the car and promotion fields stay null
        // and sendMode and flag stay "".
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            sendMode = bundle.getString("sendMode");
            flag = bundle.getString("flag", "");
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
        // A non-blank sendMode means this screen is a step within a longer flow, so the button
        // reads as "continue" rather than as a final confirm.
        if (StringUtils.isNotBlank(sendMode)) {
            mConfirmBtn.setText("继续下一步");
        }
        mConfirmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit();
            }
        });

        // Prefilling happens only in the "wqzs" flow; in the other flow the form starts empty.
        if (flag.equals("wqzs")) {
            initData();
        }
    }

    /**
     * Requests the user's saved addresses. The reply arrives as a Message on handler, which fills
     * the form from the first entry.
     */
    private void initData() {
        // The query asks for page 1 with a page size of 5, wrapped as JSON in a single "param"
        // value.
        JSONObject json = null;

        try {
            json = new JSONObject();
            json.put("customerId", mCustomerId);
            json.put("currentPage", 1);
            json.put("pageSize", 5);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        /**
         * 查询用户的收货地址
         */
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("param", json.toString()));
        // URLEncodedUtils.format turns the list into "param=<url-encoded JSON>", which is appended
        // to GET_ADDR_INFO_URL to form a GET URL.
        String paramString = URLEncodedUtils.format(params, "utf-8");

        String url = Model.GET_ADDR_INFO_URL + paramString;
        // HttpGetThread runs on the pool and reports back through handler, so the form is filled
        // on the UI thread when handler receives the message.
        ThreadPoolUtils.execute(new HttpGetThread(handler, url));

    }

    /**
     * Validation checks receiver, region, address and phone in that order and shows one dialog for
     * the first blank field; the landline and postal code may be empty. Only when all four are
     * filled does it go on to forward or insert.
     */
    private void doSubmit() {
        if (StringUtils.isBlank(received_people_tv.getText())) {
            // The dialog button moves focus back to the receiver field; the region and address
            // dialogs only close, since those rows are filled by other screens.
            new AlertDialog(this).builder().setMsg("收货人为必填").setNegativeButton("确定", new OnClickListener() {

                public void onClick(View v) {
                    received_people_tv.requestFocus();
                }
            }).show();
        } else if (StringUtils.isBlank(choose_province_tv.getText())) {
            new AlertDialog(this).builder().setMsg("区域为必填").setNegativeButton("确定", new OnClickListener() {
                public void onClick(View v) {
                }
            }).show();

        } else if (StringUtils.isBlank(address_tv.getText())) {
            new AlertDialog(this).builder().setMsg("地址为必填").setNegativeButton("确定", new OnClickListener() {
                public void onClick(View v) {
                }
            }).show();

        }else if (StringUtils.isBlank(phone_no_tv.getText())) {
            new AlertDialog(this).builder().setMsg("手机为必填").setNegativeButton("确定", new OnClickListener() {

                public void onClick(View v) {
                    phone_no_tv.requestFocus();
                }
            }).show();
        }
        else if (flag.equals("wqzs")) {
            Bundle bundle = new Bundle();
            bundle.putString("flag", flag);
            bundle.putString("sendMode", sendMode);
            bundle.putString("promotionType", promotionType);
            bundle.putString("promotionId", promotionId);
            bundle.putString("promotionProdId", promotionProdId);
            bundle.putString("promotionProdSkuId", promotionProdSkuId);
            bundle.putString("geoId", geoId);
            bundle.putString("receiver", received_people_tv.getText().toString());
            bundle.putString("phoneNo", phone_no_tv.getText().toString());
            bundle.putString("telephoneNo", telephone_no_tv.getText().toString());
            // For municipalities and special regions, onActivityResult has set provincename and
            // provinceid to "", so "" is forwarded here for them.
            bundle.putString("provincename", provincename);
            bundle.putString("provinceid", provinceid);
            bundle.putString("cityid", cityid);
            bundle.putString("cityname", cityname);
            bundle.putString("addr", address_tv.getText().toString());
            bundle.putString("postal", postal_code_tv.getText().toString());
            bundle.putString("carBrandId", carBrandId);
            bundle.putString("carBrandName", carBrandName);
            bundle.putString("carSeriesId", carSeriesId);
            bundle.putString("carSeriesName", carSeriesName);
            bundle.putString("carModelId", carModelId);
            bundle.putString("carModelName", carModelName);
            bundle.putString("carPlateNum", carPlateNum);
            Intent intent = new Intent(this, CarInfoSecondConfirmActivity.class);
            intent.putExtras(bundle);
            // Request code 10001 makes onActivityResult call setResult(RESULT_OK) and finish this
            // screen once the confirmation screen returns a result that is not a cancel.
            startActivityForResult(intent, 10001);
        } else {
            // The dialog is stored in the field so that both Volley listeners can dismiss it when
            // the request ends.
            mPgDialog = createPgDialog();
            mPgDialog.show();
            /**
             * 地址新增接口
             */
            JSONObject json = new JSONObject();
            try {
                // An empty addressId together with the "insert" operation asks the server to
                // create a new address.
                json.put("addressId", "");
                json.put("customerId", mCustomerId);
                json.put("firstName", received_people_tv.getText()
                        .toString());
                // The region is sent as the ids kept from the picker or the prefill, not as the
                // displayed "province city" text.
                json.put("stateProvRegion", provinceid);
                json.put("city", cityid);
                json.put("country", "CN");

                json.put("tokenizedAddress", address_tv.getText()
                        .toString());
                json.put("postalCode", postal_code_tv.getText().toString());
                json.put("primaryPhone", phone_no_tv.getText().toString());
                json.put("secondaryPhone", telephone_no_tv
                        .getText().toString());
                json.put("operation", "insert");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = Model.ADD_ADDR_INFO_URL;

            // The request is a form POST, and getParams below supplies its body. The JSON built
            // above is captured by the anonymous subclass and sent as the single field "param".
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mPgDialog.dismiss();
                    if (response != null) {
                        JSONObject datajson = null;
                        try {
                            datajson = new JSONObject(response);
                            String is_successful = datajson.optString("is_successful");

                            // Only an "is_successful" value of "1" counts as saved; optString
                            // returns "" for a missing key, so a reply without it shows the
                            // failure toast.
                            if (is_successful.equals("1")) {
                                finish();
                                // The toast is still shown after finish().
                                Toast.makeText(AddReceiptAddressActivity.this, "添加地址信息成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AddReceiptAddressActivity.this, "添加地址信息失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The raw reply is logged in every case, including when it fails to parse as
                    // JSON.
                    Log.d(TAG, "response -> " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP error also closes the progress dialog and keeps the form,
                    // so the user can submit again.
                    mPgDialog.dismiss();
                    Toast.makeText(AddReceiptAddressActivity.this, R.string.query_failed, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, error.getMessage(), error);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("param", json.toString());
                    return map;
                }
            };

            // The request is tagged with TAG, which is what cancelPendingRequest(TAG) in the
            // progress dialog's cancel listener matches on.
            AppContext.getInstance().addRequest(stringRequest, TAG);
        }
    }

    /**
     * A new dialog is built on each submit that reaches the insert branch, and cancelling it also
     * stops the queued Volley request.
     */
    private Dialog createPgDialog() {
        Dialog mPgDialog = new DialogFactory().createProgressDialog(AddReceiptAddressActivity.this,
                res.getString(R.string.submitting_and_wait));
        // When the user cancels the progress dialog, aQuery.ajaxCancel is called and the queued
        // insert is cancelled before the dialog is dismissed.
        mPgDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                aQuery.ajaxCancel();
                AppContext.getInstance().cancelPendingRequest(TAG);
                dialog.dismiss();
            }
        });
        return mPgDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getContentResolver();
        // Only replies that are not a cancel are used. The 10001 case is handled before the null
        // check on data, so the confirmation screen may return without an intent.
        if (resultCode != NONE) {
            if (requestCode == 10001) {
                setResult(RESULT_OK);
                finish();
            }

            if (data != null) {
                // The edited address text replaces what was shown; the value stored in addr is not
                // read again later in this class.
                if (requestCode == 2) {
                    addr = data.getStringExtra("result");
                    address_tv.setText(addr);
                }

                // The four region values are kept in fields because both submit paths read them
                // from there rather than from the label.
                if (requestCode == 6) {
                    provincename = data.getStringExtra("provincename");
                    provinceid = data.getStringExtra("provinceid");
                    cityname = data.getStringExtra("cityname");
                    cityid = data.getStringExtra("cityid");
                    // Municipalities and special regions are shown without a province
                    if (cityname.equals("北京市") || cityname.equals("天津市") || cityname.equals("上海市")
                            || cityname.equals("重庆市") || cityname.equals("台湾省")
                            || cityname.equals("香港特别行政区") || cityname.equals("澳门特别行政区")) {
                        choose_province_tv.setText(cityname);
                        provincename = "";
                        provinceid = "";
                    } else {
                        // Ordinary regions are shown as province, then a space, then city; for
                        // example, province P and city C give "P C" on the label, while the ids
                        // stay in their own fields.
                        choose_province_tv.setText(provincename + " " + cityname);
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Handles the reply from HttpGetThread for the saved-address query: what 404 shows a not-found
     * toast, 100 a timeout toast, and 200 carries the body string in obj.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 404) {
                Toast.makeText(AddReceiptAddressActivity.this, R.string.no_found, Toast.LENGTH_SHORT)
                        .show();
            } else if (msg.what == 100) {
                Toast.makeText(AddReceiptAddressActivity.this, R.string.exception_timeout, Toast.LENGTH_SHORT)
                        .show();
            } else if (msg.what == 200) {
                String result = (String) msg.obj;
                if (result != null) {
                    try {
                        // The body is expected to be a JSON array of saved addresses; text that
                        // does not parse is only logged, and the form stays empty.
                        JSONArray jsonArr = new JSONArray(result);
                        int len = jsonArr.length();
                        // With an empty array nothing is filled, so the user starts from a blank
                        // form.
                        if (jsonArr != null && len != 0) {
                            // Only the first saved address is used, although the query asks for up
                            // to five.
                            JSONObject retJson = jsonArr.getJSONObject(0);
                            receiver = retJson.optString("firstName");
                            addr = retJson.optString("tokenizedAddress");
                            postal = retJson.optString("postalCode");
                            phoneNo = retJson.optString("primaryPhone");
                            telephoneNo = retJson.optString("secondaryPhone");
                            cityname = retJson.optString("cityName");
                            // The ids are kept as well as the names, so submitting without
                            // reopening the region picker still sends the prefilled province and
                            // city ids.
                            cityid = retJson.optString("city");
                            provinceid = retJson.optString("stateProvRegion");
                            provincename = retJson.optString("stateProvRegionName");
                            if (provincename == null) {
                                provincename = "";
                            }
                            received_people_tv.setText(receiver);
                            address_tv.setText(addr);
                            postal_code_tv.setText(postal);
                            phone_no_tv.setText(phoneNo);
                            telephone_no_tv.setText(telephoneNo);
                            // The label is built the same way as after a pick; for example, a
                            // province name "P" and a city name "C" give "P C".
                            choose_province_tv.setText(provincename + " " + cityname);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };



}
