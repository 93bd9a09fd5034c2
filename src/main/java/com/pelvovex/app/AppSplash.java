/*
 * Shows the splash screen and does the start-up work in onCreate: it configures the shared image
 * loader, restores the saved account into the session, clears cached menu and mapping tables,
 * initializes sharing and starts the Netty service. A background thread then waits 1.5 seconds and
 * opens either the intro pager or the location screen before finishing the splash. Back presses go
 * through a double-press exit with a 2-second window.
 */
package com.pelvovex.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.androidquery.callback.AjaxCallback;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.pelvovex.app.bean.base.StaffInfo;
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.base.LocationActivity;
import com.pelvovex.app.ui.cheku.common.viewpage.ViewPagerActivity;
import com.pelvovex.chekoo.R;

import org.json.JSONObject;

public class AppSplash extends BaseActivity {
	
	private static final String TAG = AppSplash.class.getSimpleName();
	
	private Context context;
	private Resources res;			//应用程序资源
	private View rootView;			//根视图View
	private long exitTime = 0;		//退出时间

	private ProgressBar progressBar;
	private AjaxCallback<JSONObject> loginCallback;
	private Dialog mPgDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//获取屏幕布局的View
		rootView = View.inflate(this, R.layout.splash, null);
		setContentView(rootView);
		context = this;
		//获取应用程序资源
		res = getResources();
		getSupportActionBar().hide();
		
		// Images are cached in memory and on disc. The loader runs at priority 3 (NORM_PRIORITY 5
		// minus 2), keeps one size per image in memory, names disc files by MD5 and serves the
		// newest request first.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	        .cacheInMemory()
	        .cacheOnDisc()
	        .build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			.defaultDisplayImageOptions(defaultOptions)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.build();
		// ImageLoader is a singleton, so this configuration applies app-wide.
		ImageLoader.getInstance().init(config);
		
		//读取已保存的登录账号
		SharedPreferences sharedPreferences = getSharedPreferences("secrecy",Context.MODE_PRIVATE);
		String userName = sharedPreferences.getString("account", "");
		String customerId = sharedPreferences.getString("accountId", "");
		// Skips the car lookup when no customer id was saved; the empty-string default covers a
		// first launch.
		if(customerId!=null && !customerId.equals("")){
			BaseUIHelper.isHasCar(context, customerId);
		}
		
		// The session always gets a StaffInfo, with an empty name and id when nothing was saved.
		StaffInfo staffInfo = new StaffInfo();
		staffInfo.setStaffName(userName);
		staffInfo.setStaffId(customerId);
		((AppContext) getApplication()).getSession().setStaffInfo(staffInfo);
		clear();
		ShareSDK.initSDK(this);//初始化分享SDK

		//开启Netty服务
		BaseUIHelper.startNetty();
		// Kept in a static field so other classes can read whether this launch came with the
		// daemon extra; it is overwritten on each onCreate and defaults to false.
		startbyDaemon = getIntent().getBooleanExtra("com.ztesoft.daemon",false);
		Log.e("AppSplash", "startbyDaemon:" + startbyDaemon);
		// Holds the splash for 1.5 s off the UI thread, then opens the pager on first install (the
		// key defaults to true) or the location screen otherwise, and leaves the back stack.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				SharedPreferences sp = getSharedPreferences("secrecy", Context.MODE_PRIVATE);
				boolean isFirstInstall = sp.getBoolean("firstInstall", true);
			    if(isFirstInstall){
			    	startActivity(new Intent(AppSplash.this, ViewPagerActivity.class));
			    }else{
			    	Intent intent = new Intent();
			    	intent.setClass(getApplicationContext(),LocationActivity.class);
			    	AppSplash.this.startActivity(intent);
			    }
			    finish();
			}
		}).start(); 
	}
	
	public static boolean startbyDaemon = false;
	
	/**
	 * Empties five ebizDB tables each time the splash is created.
	 */
	private void clear() {
		Log.d(TAG, "Call clear() method");
		//互联互通
		AppContext.ebizDB.deleteAllMenu();
		AppContext.ebizDB.deleteAllMenuCatalog();
		AppContext.ebizDB.deleteAllMenuConfig();
		AppContext.ebizDB.deleteAllStaffMapping();
		AppContext.ebizDB.deleteAllIntegrApp();
	}

	private void redirect(Bundle data){
		Log.d(TAG, "Redirect to MainActivity");
		BaseUIHelper.showMain(this,data);
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// HOME and MENU are left unconsumed, SEARCH is swallowed, and BACK is consumed after
		// running the exit check; every other key gets the default handling.
		switch (keyCode){
			case KeyEvent.KEYCODE_HOME:
				result = false;
				break;
			case KeyEvent.KEYCODE_MENU:
				result = false;
				break;
			case KeyEvent.KEYCODE_SEARCH:
				result = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				exit();
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void exit(){
		// exitTime starts at 0, so the first press always shows the toast. After a press at time
		// t, a second press at t+1.2 s exits, while one at t+2.5 s shows the toast again and
		// restarts the window.
		if((System.currentTimeMillis()-exitTime) > 2000){
			Toast.makeText(getApplicationContext(), "再按一次退出车库", Toast.LENGTH_SHORT).show(); 
            exitTime = System.currentTimeMillis();
        } else {
            AppManager.getAppManager().exit(mAppContext);
        }
	}
}
