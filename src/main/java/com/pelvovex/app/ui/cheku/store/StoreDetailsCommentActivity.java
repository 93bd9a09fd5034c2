/*
 * Collects a review for one order (a star rating, up to four reason checkboxes, an anonymity flag
 * and free text) and posts it to the review endpoint. A separate action-bar button shares a fixed
 * promotion to WeChat Moments through ShareSDK. onCreate copies the order and store details from
 * the intent extras into fields, builds the progress dialog, then initControls fills the header
 * views and wires the submit, rating and share listeners. doSubmit gathers the inputs into one
 * JSON object and sends it as the single form field "param" through the app-wide Volley queue. The
 * response either shows a success dialog that closes the screen or a retry toast, and ShareSDK's
 * callbacks each report their outcome with a toast.
 */
package com.pelvovex.app.ui.cheku.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pelvovex.android.util.StringUtils;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.widget.AlertDialog;
import com.pelvovex.chekoo.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailsCommentActivity extends BaseActivity implements Handler.Callback, PlatformActionListener {

	/**
	 * Package name that isInstallWx checks before sharing; the share path runs only when this
	 * package is present.
	 */
	private final String WX_PACKAGE_NAME = "com.tencent.mm";
	
	private static final String TAG = StoreDetailsCommentActivity.class.getSimpleName();

	private static final String mTitleName = "添加评价";
	
	/**
	 * Assigned in onCreate before createPgDialog runs, because that method reads its submitting
	 * text through it.
	 */
	private Resources res;
	/* 提交中，请稍候 */
	private Dialog mPgDialog;
	
	private Session session;
	
	private RatingBar service_ratingbar;
	/**
	 * resultA to resultD map in order to the reason codes R1 to R4 in doSubmit; anonymous_comment
	 * selects the postedAnonymous flag.
	 */
	private CheckBox resultA, resultB, resultC, resultD, anonymous_comment;
	private EditText comment_tv;
	private TextView mSubmit;
	
	private ImageButton shareBtn;
	
	private String storeId;
	
	/**
	 * Order and store details copied from the intent extras; they stay null when the activity
	 * starts without extras, and are shown as they are in the header or sent with the review.
	 */
	private String orderId, 
						orderPrice, 
						storeImgUrl, 
						prodId, 
						storeName, 
						prodName,
						storeAddr, 
						createDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_comment_view);
		showSupportActionBar(mTitleName, true, true);
		// Found inside the action bar's custom view, so this lookup has to come after
		// showSupportActionBar.
		shareBtn = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.right_btn);
		res = getResources();
		session = mAppContext.getSession();
		/* 页面跳转传递的数据 */
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			storeId=bundle.getString("storeId");
			storeName=bundle.getString("storeName");
			storeAddr=bundle.getString("storeAddr");
			prodName=bundle.getString("prodName");
			orderPrice=bundle.getString("orderPrice");
			createDate=bundle.getString("createDate");
			orderId=bundle.getString("orderId");
			prodId=bundle.getString("prodId");
			storeImgUrl=bundle.getString("storeImgUrl");
		}
		// Must follow the res assignment above, since createPgDialog reads its string through res.
		mPgDialog = createPgDialog();
		initControls();
	}

	private void initControls() {
		service_ratingbar = (RatingBar) findViewById(R.id.service_ratingbar);
		resultA = (CheckBox) findViewById(R.id.result_a);
		resultB = (CheckBox) findViewById(R.id.result_b);
		resultC = (CheckBox) findViewById(R.id.result_c);
		resultD = (CheckBox) findViewById(R.id.result_d);
		
		TextView order_price = (TextView) findViewById(R.id.order_price);
		TextView prod_name=(TextView) findViewById(R.id.choose_prod_name);
		TextView create_date=(TextView) findViewById(R.id.create_date);
		TextView store_name=(TextView) findViewById(R.id.store_name);
		TextView store_addr=(TextView) findViewById(R.id.store_address);
		
		ImageView store_image=(ImageView)findViewById(R.id.store_image);
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(1))
				.build();
	
		// Loads the store image with memory and disk caching and a rounded displayer, decoded as
		// RGB_565.
		ImageLoader.getInstance().displayImage(storeImgUrl, store_image, options);
		
		order_price.setText(orderPrice);
		prod_name.setText("所选项目:"+prodName);
		create_date.setText(createDate);
		store_name.setText(storeName);
		store_addr.setText(storeAddr);
		
		anonymous_comment = (CheckBox) findViewById(R.id.anonymous_comment);
		comment_tv = (EditText) findViewById(R.id.comment_tv);
		/* 提交赋值 */
        mSubmit = (TextView) findViewById(R.id.comment_submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSubmit();
			}
        });
        // A finger-down on the rating bar is rewritten into a move event; returning false passes
        // the event on to the RatingBar's own handling, so the bar receives the rewritten action.
        service_ratingbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    event.setAction(MotionEvent.ACTION_MOVE);
                }
                return false;
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
        });
	}
	
	/**
	 * 提交
	 */
	private void doSubmit() {
		
		/* 服务 */
		float service = service_ratingbar.getRating();
		
		/* 评价原因 */
		StringBuffer stringBuffer = new StringBuffer();
		// Each checked box appends its code plus a comma, so ticking A and C builds "R1,R3,".
		if(resultA.isChecked()) {
            stringBuffer.append("R1").append(",");
        }
        if(resultB.isChecked()) {
            stringBuffer.append("R2").append(",");
        }
        if(resultC.isChecked()) {
            stringBuffer.append("R3").append(",");
        }
        if(resultD.isChecked()) {
            stringBuffer.append("R4").append(",");
        }
		
        /* 转换成服务端固定格式 */
        if(stringBuffer.length()>0){
        	// Drops the trailing comma, turning "R1,R3," into "R1,R3"; with no box ticked the
        	// buffer becomes null, and that null is what goes into scoringGrounds.
        	stringBuffer = stringBuffer.deleteCharAt(stringBuffer.length()-1);
        } else {
        	stringBuffer=null;
        }
        
		/* 是否匿名 0:否 1:是 */
		String anonymous;
		if (anonymous_comment.isChecked()) {
			anonymous = "1";
		} else {
			anonymous = "0";
		}
        
        String comment=comment_tv.getText().toString();
        // A blank or whitespace-only entry is replaced by a fixed placeholder text, so
        // productReview always carries some text.
        if(StringUtils.isBlank(comment_tv.getText())){
        	comment="此用户未填写任何评论";
        }
        // The customer id is read from the private "secrecy" preferences and is null when no
        // accountId was stored.
        String mCustomerId = getSharedPreferences("secrecy", MODE_PRIVATE).getString("accountId", null);
        
		// Shown before the request is queued; the success and error listeners both dismiss it.
		mPgDialog.show();
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("storeId", storeId);
		// technicalId is always sent as an empty string from this screen.
		params.put("technicalId", "");
		params.put("prodId", prodId);
		params.put("orderId", orderId);
		params.put("customerId", mCustomerId);
		params.put("postedAnonymous", anonymous);
		// The rating float goes in unchanged; for example 3.5 stars is sent as 3.5.
		params.put("comprehensiveScore", service);
		params.put("scoringGrounds", stringBuffer);
		params.put("productReview", comment);
		String url = Model.SUBMIT_ORDER_REVIEW_URL;
		// Declared final so that the anonymous request subclass below can serialize it in
		// getParams.
		final JSONObject json = new JSONObject(params);
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response!=null) {
							try {
								JSONObject json= new JSONObject(response);
								// Only the string "1" in is_successful counts as success; a
								// missing key gives "" through optString and leads to the failure
								// toast.
								if (json.optString("is_successful").equals("1")) {
									new AlertDialog(StoreDetailsCommentActivity.this).builder()
											.setMsg("提交成功！")
											.setCanceledOnTouchOutside(false)
											.setNegativeButton("确定", new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// Confirming the success dialog also finishes this
													// activity, which ends the review flow.
													finish();
												}
											}).show();
								} else {
									Toast.makeText(StoreDetailsCommentActivity.this, "提交失败，请重试！", Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								// A malformed body is only printed, and the progress dialog is
								// still dismissed below.
								e.printStackTrace();
							}
						}
						// Runs for successful, failed, unparsable and null responses alike.
						mPgDialog.dismiss();
						Log.d(TAG, "response -> " + response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mPgDialog.dismiss();
						Log.e(TAG, error.getMessage(), error);
					}
				}) {
			// Volley sends these entries as the form-encoded POST body, so the server receives one
			// field "param" that holds the whole JSON text.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();  
                params.put("param", json.toString());  
                return params;  
			}
		};
		// Queued in the shared application queue, tagged with this class's TAG.
		AppContext.getInstance().addRequest(stringRequest, TAG);
	}
	
	private void share() {
		
        // Sharing goes ahead only if WeChat is installed; otherwise a notice dialog is shown whose
        // button does nothing beyond closing it.
        if (isInstallWx(WX_PACKAGE_NAME)) {
        	Platform.ShareParams sp = new Platform.ShareParams();     
            // The app icon is decoded and used as the shared image data.
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);     
            sp.setTitle("51车宝活动不间断,注册即赠送微清!");     
            sp.setText("51车宝活动不间断,注册即赠送微清!");     
            sp.setUrl(Model.WX_SHARE_URL);     
            sp.setImageData(thumb);     
            sp.setShareType(4); 
            // The platform is looked up by name, and this activity is set as its listener so that
            // onComplete, onCancel or onError report the result.
            Platform wechatmoments = ShareSDK.getPlatform(this, "WechatMoments");     
            //监听分享     
            wechatmoments.setPlatformActionListener(this);         
            //共享     
            wechatmoments.share(sp);
        } else {
	        new AlertDialog(this).builder().setMsg("请确认是否已安装微信！")
			.setNegativeButton("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	
				}
			}).show();
        }
	}
	
	/**
	 * Returns true when the package manager finds the package; getPackageInfo throws for an
	 * unknown name, and that exception is caught and turned into false.
	 */
	public boolean isInstallWx(String packageName){
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if(packageInfo != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    };
	
	/**
	 * Called by ShareSDK when the user cancels the share; it shows a cancel toast.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
        Message msg =new Message(); 
        msg.what = 0;     
		Toast.makeText(StoreDetailsCommentActivity.this, "取消分享", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a success toast after ShareSDK reports a completed share.
	 */
	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		Message msg = new Message();
        msg.arg1 = 1;     
        msg.arg2 = action;     
        msg.obj = plat;    
        Toast.makeText(StoreDetailsCommentActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a failure toast when ShareSDK reports a share error.
	 */
	@Override
	public void onError(Platform platform, int action, Throwable t) {
        Message msg =new Message(); 
        msg.what = 1;     
		Toast.makeText(StoreDetailsCommentActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the failure toast only when what is 1, and returns false for every message.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what==1) {
			Toast.makeText(StoreDetailsCommentActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
		}
		return false;
    }
	
	private Dialog createPgDialog() {
		/* 提交中，请稍候 */
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this, res.getString(R.string.submitting_and_wait));
        // Cancelling the progress dialog, for example with the back key, calls aQuery.ajaxCancel
        // and then dismisses the dialog.
        mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                        aQuery.ajaxCancel();
                        dialog.dismiss();
                }
        });
        return mPgDialog;
	}

}
