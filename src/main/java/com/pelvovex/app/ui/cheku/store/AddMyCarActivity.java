/*
 * Lets a customer register a car. The brand, series and model are each picked in a separate list
 * screen started for a result. The purchase date comes from a date dialog, and the plate is a
 * province abbreviation picked from a grid dialog at the bottom of the screen, joined to
 * characters the user types. Each pick flows back through onActivityResult into name and id fields
 * and the matching text views, and a new brand or series clears what depends on it, so picks go
 * brand, then series, then model. doSubmit checks the displayed texts, builds a JSON object and
 * posts it with Volley as one form field; a reply with is_successful equal to "1" records in the
 * "secrecy" preferences that the user has a car and closes the screen with RESULT_OK.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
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
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.CarBandList;
import com.pelvovex.app.ui.cheku.common.CarModelList;
import com.pelvovex.app.ui.cheku.common.CarSeriesList;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.widget.AlertDialog;
import com.pelvovex.chekoo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMyCarActivity extends BaseActivity {
    private static final String TAG = "AddMyCarActivity";
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * list screen replied, so each must differ from the others.
     */
    public static final int REQUEST_CAR_BAND_LIST = 201;
    public static final int REQUEST_CAR_SER_LIST = 202;
    public static final int REQUEST_CAR_MODEL_LIST = 203;
    private RelativeLayout car_brand_layout;/**车品牌布局*/
    private TextView car_brand_tv;
    private RelativeLayout buy_car_layout;
    private TextView buy_car_tv;/**购车时间*/
    private RelativeLayout car_series_layout;/**车系布局*/
    private TextView car_series_tv;
    private RelativeLayout car_model_layout;/**车型布局*/
    private TextView car_model_tv;

    /**
     * Name and id pairs for the current selection, filled only from list screen results. The ids
     * gate the series and model pickers, the names are passed on to the next list screen, and
     * carModelId is the value that gets submitted.
     */
    private String carBrandName;
    private String carBrandId;
    private String carSeriesName;
    private String carSeriesId;
    private String carModelName;
    private String carModelId;


    private ImageView car_province_btn;
    private EditText car_no_tv;
    private TextView car_province;
    private Context context;
    private GridView grid;
    private String carPlateNum;

    private static final String mTitleName = "添加车辆";
    /**
     * Recreated on every showProvinceDialog call; the cancel button and ItemClickListener dismiss
     * whichever instance is current.
     */
    private Dialog cpDialog;
    private String mUsername;
    /**
     * Read once in onCreate from the private "secrecy" preferences, and null when nothing is
     * stored under accountId.
     */
    private String mCustomerId;
    private String mPassword;
    /**
     * Progress dialog for the submit in flight, replaced on each submit and dismissed by both
     * Volley listeners.
     */
    private Dialog mPgDialog;
    private Session session;
    private Resources res;
    private TextView mConfirmBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_my_car);
        showSupportActionBar(mTitleName, true, false);
        res = getResources();
        context = this;
        session = mAppContext.getSession();
        // The same preferences file that the success branch of doSubmit writes isHasCar into.
        SharedPreferences settings = getSharedPreferences("secrecy", Context.MODE_PRIVATE);
        mUsername = settings.getString("account", null);
        mCustomerId = settings.getString("accountId", null);
        mPassword = settings.getString("password", null);
        Bundle bundle = this.getIntent().getExtras();
        initControls();
    }
    private void initControls() {
        car_brand_layout = (RelativeLayout) findViewById(R.id.car_brand_layout);
        car_series_layout = (RelativeLayout) findViewById(R.id.car_series_layout);
        car_model_layout = (RelativeLayout) findViewById(R.id.car_model_layout);
        buy_car_layout = (RelativeLayout) findViewById(R.id.buy_cay_time_layout);
        car_brand_tv = (TextView) findViewById(R.id.car_brand_tv);
        car_series_tv = (TextView) findViewById(R.id.car_series_tv);
        car_model_tv = (TextView) findViewById(R.id.car_model_tv);
        buy_car_tv = (TextView) findViewById(R.id.buy_car_time_tv);

        /**车品牌布局*/
        car_brand_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The brand list is opened for a result, and its reply is handled in
                // onActivityResult under REQUEST_CAR_BAND_LIST.
                Intent intent = new Intent(AddMyCarActivity.this, CarBandList.class);
                startActivityForResult(intent, REQUEST_CAR_BAND_LIST);
                // Build.VERSION.SDK holds the API level as a string, parsed here; the slide-in
                // animation is applied only from level 5 upward.
                if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
                    AddMyCarActivity.this.overridePendingTransition(R.anim.actionsheet_dialog_in, android.R.anim.fade_out);
                }
            }
        });
        /**购车时间*/
        buy_car_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideIM(view);
                // Today's date in yyyy-MM-dd form seeds the time dialog, which writes the chosen
                // value into buy_car_tv; doSubmit later sends that text as carYear, and it may
                // still be empty.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String dateTime = sdf.format(new Date()); // 当期日期
                new DialogFactory().createTimeSelDialog(AddMyCarActivity.this, buy_car_tv, dateTime).show();
            }
        });
        /**车系布局*/
        car_series_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The series list is opened with a brand id, so without a brand only an alert is
                // shown and nothing is started.
                if (carBrandId==null || carBrandId.equals("")){
                    new AlertDialog(AddMyCarActivity.this).builder().setMsg("请先选择您的车辆品牌").setNegativeButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }).show();
                }else{
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(AddMyCarActivity.this, CarSeriesList.class);
                    // The keys carBandName and carBandId use the same spelling that
                    // onActivityResult reads back from the brand list.
                    bundle.putString("carBandName", carBrandName);
                    bundle.putString("carBandId", carBrandId);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_CAR_SER_LIST);
                    if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
                        AddMyCarActivity.this.overridePendingTransition(R.anim.actionsheet_dialog_in, android.R.anim.fade_out);
                    }
                }
            }
        });
        /**车型布局*/
        car_model_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both a brand and a series are required. The brand is checked first, so with
                // neither chosen only the brand alert appears.
                if (carBrandId==null || carBrandId.equals("")){
                    new AlertDialog(AddMyCarActivity.this).builder().setMsg("请先选择您的车辆品牌").setNegativeButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }).show();
                }else{
                    if (carSeriesId==null || carSeriesId.equals("")){
                        new AlertDialog(AddMyCarActivity.this).builder().setMsg("请先选择您的车系").setNegativeButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).show();
                    }else{
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(AddMyCarActivity.this, CarModelList.class);
                        // Only the series is passed on; the model list reply is handled under
                        // REQUEST_CAR_MODEL_LIST.
                        bundle.putString("carSeriesName", carSeriesName);
                        bundle.putString("carSeriesId", carSeriesId);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQUEST_CAR_MODEL_LIST);
                        if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
                            AddMyCarActivity.this.overridePendingTransition(R.anim.actionsheet_dialog_in, android.R.anim.fade_out);
                        }
                    }

                }
            }
        });
        //车牌号布局
        car_province_btn = (ImageView) findViewById(R.id.car_province_btn);
        // The arrow image and the province text both open the same province dialog.
        car_province_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showProvinceDialog(context);
            }
        });
        car_no_tv = (EditText) findViewById(R.id.car_no_tv);
        car_province = (TextView) findViewById(R.id.car_province);
        car_province.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProvinceDialog(context);
            }
        });
        //提交布局
        mConfirmBtn = (TextView) findViewById(R.id.car_confirm_btn);
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSubmit();
            }
        });
    }

    private void showProvinceDialog(Context context) {
        // 获取Dialog布局
        cpDialog = new Dialog(context, R.style.MyDialog);
        View mPopView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.choose_province_dialog, null);
        //创建取消按钮
        TextView canle_dialog = (TextView) mPopView.findViewById(R.id.canle_dialog);
        canle_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cpDialog.dismiss();
            }
        });
        grid = (GridView) mPopView.findViewById(R.id.grid);
        // A selected cell is highlighted in red.
        grid.setSelector(new ColorDrawable(Color.RED));
        grid.setOnItemClickListener(new ItemClickListener());
        // grid must be assigned before this call, because fillProvinceGrid sets its adapter directly on
        // grid.
        fillProvinceGrid();
        //对话框显示在屏幕底部
        cpDialog.setContentView(mPopView);
        Window window = cpDialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        cpDialog.onWindowAttributesChanged(wl);
        // Tapping outside closes the dialog and leaves the province text unchanged.
        cpDialog.setCanceledOnTouchOutside(true);
        cpDialog.show();
    }
    /*
    * Fill Gridview data
  */
    private void fillProvinceGrid() {

        // Each abbreviation becomes a one-entry map under the key "province", in array order, and
        // SimpleAdapter binds that key to ItemText in each cell. Grid positions therefore match
        // array indexes, and an empty array gives an empty grid.
        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
        int len = Model.PROVINCE_ABBREVIATION.length;
        for (int i = 0; i < len; i++) {
            HashMap<String, String> hmItem = new HashMap<String, String>();
            hmItem.put("province", Model.PROVINCE_ABBREVIATION[i]);
            listData.add(hmItem);
        }
        SimpleAdapter sim = new SimpleAdapter(this, listData, R.layout.simple_grid_item,
                new String[]{"province"}, new int[]{R.id.ItemText});
        grid.setAdapter(sim);
    }

    /**
     * The adapter items are the HashMaps built in fillProvinceGrid, which makes the unchecked cast
     * hold. The chosen abbreviation becomes the plate prefix.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The dialog closes before the text is set; the clicked position reads back the map
            // built for that index.
            cpDialog.dismiss();
            @SuppressWarnings("unchecked")
            HashMap<String, String> hm = (HashMap<String, String>) parent.getItemAtPosition(position);
            String address = hm.get("province");
            car_province.setText(address);
        }
    };

    private void doSubmit() {
        //非空判断
        if (StringUtils.isBlank(car_brand_tv.getText())) {
            new AlertDialog(this).builder().setMsg("品牌为必填").setNegativeButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            }).show();
            return;
        }
        if (StringUtils.isBlank(car_series_tv.getText())) {
            new AlertDialog(this).builder().setMsg("车系为必填").setNegativeButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            }).show();
            return;
        }
        if (StringUtils.isBlank(car_model_tv.getText())) {
            new AlertDialog(this).builder().setMsg("车型为必填").setNegativeButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            }).show();
            return;
        }
        // Both halves of the plate must be present, so a typed number with no province picked is
        // rejected.
        if (StringUtils.isBlank(car_no_tv.getText()) || StringUtils.isBlank(car_province.getText())) {
            new AlertDialog(this).builder().setMsg("车牌号码必填").setNegativeButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            }).show();
            return;
        }
        // Province text comes first, then the typed number, e.g. "P" and "12345" give "P12345".
        carPlateNum = car_province.getText().toString()+car_no_tv.getText().toString();

        //显示等待对话框
        mPgDialog = createPgDialog();
        mPgDialog.show();
        // custCmId, state and comments are sent as empty strings. If no customer id was stored,
        // put with a null value leaves customerId out of the object.
        JSONObject json = new JSONObject();

        try {
            json.put("custCmId", "");
            json.put("customerId", mCustomerId);
            json.put("carModelId", carModelId);
            json.put("carPlateNum", carPlateNum);
            json.put("state", "");
            json.put("comments", "");
            json.put("carYear",buy_car_tv.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Model.ADD_CAR_INFO_URL;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mPgDialog.dismiss();
                        // A null response skips the toasts and the result and is only logged.
                        if (response != null) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response);
                                // optString returns an empty string when the key is absent, so
                                // only an explicit "1" counts as success; any other value, or a
                                // reply that is not JSON, shows the failure toast and keeps the
                                // screen open.
                                if (jsonObject.optString("is_successful").equals("1")) {
                                    SharedPreferences sharedPreferences = context.getSharedPreferences("secrecy", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // commit writes synchronously, so the flag is stored before
                                    // the screen finishes.
                                    editor.putBoolean("isHasCar", true);
                                    editor.commit();
                                    Toast.makeText(AddMyCarActivity.this, "添加车辆信息成功", Toast.LENGTH_SHORT).show();
                                    // RESULT_OK tells the screen that started this one that a car
                                    // was added.
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    Toast.makeText(AddMyCarActivity.this, "添加车辆信息失败", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(AddMyCarActivity.this, "添加车辆信息失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                        Log.d(TAG, "response -> " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors close the progress dialog and show
                        // query_failed, leaving the form filled for another try.
                        mPgDialog.dismiss();
                        Toast.makeText(AddMyCarActivity.this, R.string.query_failed, Toast.LENGTH_SHORT).show();
                        Log.e(TAG, error.getMessage(), error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("param", json.toString());
                return params;
            }
        };
        // Tagging with TAG lets the progress dialog's cancel listener drop this request through
        // cancelPendingRequest.
        AppContext.getInstance().addRequest(stringRequest, TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every branch ignores a null data intent, so backing out of a list screen keeps the
        // current selection. Any exception thrown while handling a result is caught and only
        // printed.
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_CAR_BAND_LIST) {
                if (data != null) {
                    carBrandName = data.getStringExtra("carBandName");
                    carBrandId = data.getStringExtra("carBandId");
                    car_brand_tv.setText(carBrandName);
                    // A new brand empties the series and the model, as the form starts.
                    carSeriesName = null;
                    carSeriesId = null;
                    car_series_tv.setText("");
                    carModelName = null;
                    carModelId = null;
                    car_model_tv.setText("");
                }
            } else if (requestCode == REQUEST_CAR_SER_LIST) {
                if (data != null) {
                    carSeriesName = data.getStringExtra("carSeriesName");
                    carSeriesId = data.getStringExtra("carSeriesId");
                    car_series_tv.setText(carSeriesName);
                    // A new series empties the model.
                    carModelName = null;
                    carModelId = null;
                    car_model_tv.setText("");
                }
            } else if (requestCode == REQUEST_CAR_MODEL_LIST) {
                if (data != null) {
                    carModelName = data.getStringExtra("carModelName");
                    carModelId = data.getStringExtra("carModelId");
                    String carYear = data.getStringExtra("carYear");
                    // The model row shows the name, a space and the year from the same reply, e.g.
                    // "M" and "2015" give "M 2015"; the year is only displayed, never stored in a
                    // field.
                    car_model_tv.setText(carModelName+" "+carYear);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 【创建等待框】
     *
     */
    private Dialog createPgDialog() {
        // This local shadows the field; doSubmit stores the returned dialog in the field that the
        // Volley listeners dismiss.
        Dialog mPgDialog;
        mPgDialog = new DialogFactory().createProgressDialog(this, res.getString(R.string.submitting_and_wait));
        // Cancelling the progress dialog, for example with back, calls aQuery.ajaxCancel, cancels
        // this screen's queued requests and then dismisses it.
        mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                aQuery.ajaxCancel();
                AppContext.getInstance().cancelPendingRequest(TAG);
                dialog.dismiss();
            }
        });
        return mPgDialog;
    }
}
