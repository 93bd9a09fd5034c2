/*
 * Shows the settings screen, where each row starts another screen or a helper action: feedback,
 * clearing the cache, a version check for the stored account, sharing, about, and logging out.
 * Logging out blanks the stored credentials, broadcasts the login-status change and closes the
 * screen. Sharing goes through ShareSDK to the WechatMoments platform when the package in
 * WX_PACKAGE_NAME is installed; otherwise a notice dialog appears. The share callbacks report the
 * outcome by toast.
 */
package com.pelvovex.app.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.pelvovex.app.Model;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.widget.AlertDialog;
import com.pelvovex.chekoo.R;

import java.util.HashMap;

public class MySettingActivity extends BaseActivity implements Handler.Callback, PlatformActionListener{

	private Context context;
	private static final String TAG = "MySettingActivity";
	private static final String mTitleName = "关于";
	
	private RelativeLayout 
	feedback_layout, 
	clear_cache_layout, 
	update_version_layout,
	share_layout,
	about_layout;
	private LinearLayout exit_layout;

	private String mUsername;
	private Resources res;
	private Session session;

	/**
	 * Package name checked by isInstallWx before any share is attempted.
	 */
	private final String WX_PACKAGE_NAME = "com.tencent.mm";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_setting_view);
		showSupportActionBar(mTitleName, true, false);
		this.res = this.getResources();
		this.context = this;
		this.session = mAppContext.getSession();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		SharedPreferences settings = getSharedPreferences("secrecy", Context.MODE_PRIVATE);
		// Read once here and passed to the version check; a later change to the stored account is
		// not seen until the screen is created again.
		mUsername = settings.getString("account", null);
		initControls();
	}
	
	private void initControls() {
		feedback_layout = (RelativeLayout) findViewById(R.id.feedback_layout);
		clear_cache_layout = (RelativeLayout) findViewById(R.id.clear_cache_layout);
		update_version_layout = (RelativeLayout) findViewById(R.id.update_version_layout);
		share_layout = (RelativeLayout) findViewById(R.id.share_layout);
		about_layout = (RelativeLayout) findViewById(R.id.about_layout);
		exit_layout = (LinearLayout) findViewById(R.id.exit_layout);
		
		feedback_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MySettingActivity.this, FeedbackActivity.class);
				MySettingActivity.this.startActivity(intent);
			}
		});
		
		clear_cache_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseUIHelper.clearAppCache(MySettingActivity.this.context);
			}
		});
		
		update_version_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseUIHelper.showCheckVersion(MySettingActivity.this.context, mUsername);
			}
		});
		
		share_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				share();
			}			
		});
		
		about_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MySettingActivity.this, AboutActivity.class);
				MySettingActivity.this.startActivity(intent);
			}
		});

		exit_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logout writes empty strings rather than removing keys, so code testing for a
				// blank account sees the user as logged out; commit writes synchronously before
				// the broadcast goes out.
				SharedPreferences sharedPreferences = getSharedPreferences("secrecy", Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("account", "");
				editor.putString("accountId", "");
				editor.putString("password", "");
				editor.putBoolean("isHasCar", false);
				editor.commit();
				
				// Components listening for this action learn of the logout through the "loginOut"
				// value under "tag".
				Intent mIntent = new Intent("com.notifications.intent.action.updateLoginStatus");
		    	mIntent.putExtra("tag", "loginOut");
		    	sendBroadcast(mIntent);	
		    	MySettingActivity.this.finish();	
			}
		});
	}
	

	/**
	 * Builds a web-page share with the app icon as thumbnail and Model.WX_SHARE_URL as the link;
	 * the result comes back through this activity's PlatformActionListener methods.
	 */
	private void share() {
		if(isInstallWx(WX_PACKAGE_NAME)){
			Platform.ShareParams sp = new Platform.ShareParams(); 
	    	Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon);
	    	sp.setTitle("51车宝活动不间断,注册即赠送微清!");  
	    	sp.setText("51车宝活动不间断,注册即赠送微清!");
	        sp.setUrl(Model.WX_SHARE_URL); //网友点进链接后，可以看到分享的详情
	        sp.setImageData(thumb);
	        sp.setShareType(4); 

	        Platform wxMoments = ShareSDK.getPlatform(this, "WechatMoments");
	    	wxMoments.setPlatformActionListener(this); //回调信息，可以在这里获取详细的分享列表信息  
	    	wxMoments.share(sp);
		}else{
			new AlertDialog(this).builder().setMsg("请确认是否已安装微信！")
		    .setNegativeButton("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			}).show();
		}
		
	}
	
	/** 检测 是否安装 自身分享需要的应用 */  
	public  boolean  isInstallWx(String packageName){  
	       try  
	         {  
	          // getPackageInfo throws when the package is not installed, and the catch turns that
	          // into false.
	          PackageInfo info = getPackageManager().getPackageInfo( packageName ,PackageManager.GET_ACTIVITIES);  
	          if (info != null) {
	              return   true ;  
	          }
	         }  catch (Exception e) {  
	        e.printStackTrace();  
	      }  
	     return   false ;  
	 }  
	
	/**
	 * Each share callback only shows a toast; cancel, success and failure each have their own
	 * message.
	 */
	@Override  
	public  void  onCancel(Platform platform, int action) {  
		Message msg = new Message();  
       msg.what = 0 ;  
        Toast.makeText(this, "取消分享", Toast.LENGTH_SHORT).show();
  }  
	
	@Override
	public  void  onComplete(Platform plat, int action,  
           HashMap<String, Object> res) {  
       Message msg = new Message();  
       msg.arg1 = 1 ;  
       msg.arg2 = action;  
       msg.obj = plat;  
       Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
	}  
	
	@Override  
   public  void  onError(Platform platform, int action, Throwable t) {  
        Message msg = new Message();  
       msg.what = 1 ;  
        Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
  }  


    /**
     * Only what == 1 shows the failure toast; returning false lets the Handler's own handling of
     * the message go on.
     */
    @Override  
    public  boolean  handleMessage(Message msg) {  
        if (msg.what == 1 ) {
        	Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show(); 
        }
		return false;  
   }
	
	private Dialog mPgDialog;
    /**
     * Creates a progress dialog showing the submitting message; cancelling it cancels pending
     * aQuery requests and dismisses it. Each call returns a new dialog.
     */
    private Dialog createPgDialog() {
		DialogFactory mDialogFactory = new DialogFactory();		
		Dialog mPgDialog = mDialogFactory.createProgressDialog(this, res.getString(R.string.submitting_and_wait));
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
