/*
 * Collects feedback text and a type from two EditTexts and posts them to Model.SUBMIT_FEEDBACK_URL
 * with Volley. The confirm button calls doSubmit, which shows the progress dialog built in
 * onCreate and checks the content. It then packs the fields and the stored account name into a
 * JSON object and sends it as one form field. The response or error listener dismisses the dialog
 * and reports the outcome by toast, and a successful answer also closes the screen.
 */
package com.pelvovex.app.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.chekoo.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 * 
 */
public class FeedbackActivity extends BaseActivity {
    private static final String TAG = "FeedbackActivity";
    private EditText mFeedbackContent;
    private EditText mFeedbackType;
    private TextView mConfirmBtn;
    private Dialog mPgDialog;
    private Session session;
    private static String mTitleName = "意见反馈";

    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        res = getResources();
        session = mAppContext.getSession();
        showSupportActionBar(mTitleName, true, false);

        initControls();
        // 创建进度框
        mPgDialog = createPgDialog();
    }

    /**
     * 初始化控件
     * 
     */
    private void initControls() {
        setTitle(R.string.feedback);

        mFeedbackContent = (EditText) findViewById(R.id.feedback_content_et);
        mFeedbackType = (EditText) findViewById(R.id.feedback_type_et);

        mConfirmBtn = (TextView) findViewById(R.id.feedback_confirm_btn);
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit();
            }
        });
    }

    /**
     * 提交反馈
     */
    private void doSubmit() {
        mPgDialog.show();
        // 从Preference读取用户信息
        SharedPreferences mPreference = getSharedPreferences("secrecy", Context.MODE_PRIVATE);
        String mUsername = mPreference.getString("account", null);
        // The dialog is already showing, so the empty-content path dismisses it before the toast
        // and sends nothing.
        if (StringUtils.isBlank(mFeedbackContent.getText())) {
            mPgDialog.dismiss();
            BaseUIHelper.toastMessage(this, R.string.feedback_content_null);
        } else {
            final JSONObject json = new JSONObject();
            try {
                json.put("content", mFeedbackContent.getText().toString());
                json.put("contentType", mFeedbackType.getText().toString());
                json.put("createBy", mUsername);
                json.put("createByname", mUsername);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = Model.SUBMIT_FEEDBACK_URL;
            // POST request whose body comes from getParams below, not from this constructor.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mPgDialog.dismiss();
                    if (response != null) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(response);
                            // Success is only the string "1" in is_successful; a missing key makes
                            // optString return an empty string, which leads to the failure toast.
                            if (jsonObject.optString("is_successful").equals("1")) {
                                Toast.makeText(FeedbackActivity.this, "感谢您的宝贵建议！", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(FeedbackActivity.this, "提交失败！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d(TAG, "response -> " + response);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mPgDialog.dismiss();
                    // Any Volley failure, not just a timeout, shows the timeout message.
                    Toast.makeText(FeedbackActivity.this, R.string.exception_timeout, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, error.getMessage(), error);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("param", json.toString());
                    return params;
                }
            };

            // Queued under the tag "storeDetail" through the application-wide request queue.
            AppContext.getInstance().addRequest(stringRequest, "storeDetail");
        }
    }

    /**
     * 函数功能：创建进度框
     * 
     * @return 进度框
     */
    private Dialog createPgDialog() {
        DialogFactory dialogFactory = new DialogFactory();
        Dialog pgDialog = dialogFactory.createProgressDialog(this, res.getString(R.string.submitting_and_wait));
        // 点击取消按钮
        pgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                aQuery.ajaxCancel();
                dialog.dismiss();
            }
        });

        return pgDialog;
    }
}
