/*
 * Hosts the app's main screen as a TabHost whose four tabs each swap a support fragment into the
 * realtabcontent container. onCreate reads the stored credentials, sets up the static notification
 * objects used by pushData, starts location and message registration, and builds the tab
 * indicators in findTabView. It then registers the tab listener before initTab adds the tabs, so
 * the first selection already goes through it. The listener and the attach*Tab methods share one
 * open FragmentTransaction in ft and the freshly looked-up fragment fields, and the listener
 * commits it. Back returns to the first tab, and a second back within two seconds exits the app.
 */
package com.pelvovex.app.ui.base;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.pelvovex.android.util.StringUtils;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.AppManager;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.ui.BaseFragmentActivity;
import com.pelvovex.app.ui.base.fragment.HomeFragment;
import com.pelvovex.app.ui.base.fragment.OrderTrackFragment;
import com.pelvovex.app.ui.base.fragment.PromotionFragment;
import com.pelvovex.app.ui.base.fragment.SearchFragment;
import com.pelvovex.app.util.DummyTabContent;
import com.pelvovex.app.util.SaveActionBar;
import com.pelvovex.chekoo.R;
import com.pelvovex.pn.netty.service.MsgHandleService;
import com.puxsoft.core.dto.Response;

import org.json.JSONObject;

@SuppressLint("ShowToast")
public class MainActivity extends BaseFragmentActivity {
	TabHost tabHost;
	TabWidget tabWidget;
	/**
	 * Open transaction shared with the attach*Tab methods; only valid inside the tab-change
	 * listener, which begins and commits it.
	 */
	FragmentTransaction ft;
	HomeFragment homeFragment;
	SearchFragment searchFragment;
	PromotionFragment promotionFragment;	
	OrderTrackFragment orderTrackFragment;
	RelativeLayout tabIndicator1;
	RelativeLayout tabIndicator2;
	RelativeLayout tabIndicator3;
	RelativeLayout tabIndicator4;
	/**
	 * Extra image in the third tab's indicator (child 2); hidden at start and hidden again
	 * whenever that tab is selected.
	 */
	private ImageView indicateImg3;
	LinearLayout bottom_layout;
	
	private AppContext mAppContext;	
	ActionBar actionBar;
	private TextView tvTitle;
	private ImageButton ibtnBack, ibtnRefresh;
	
	private int netStatus = 99999;
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
	 * the first press always show it.
	 */
	private long exitTime = 0;
	private String mUsername;
	private String mPassword;
	private Resources res;
	/**
	 * Last selected tab as 1 to 4 (home, wall, message, me); stays 0 until a tab is chosen, which
	 * the listener's fallback treats as home.
	 */
	int currentTab = 0;
	private Session session;
	
    /**
     * Set in onCreate and read by the static pushData to build the notification's intent, so
     * pushData relies on onCreate having run first.
     */
    private static Context context;
    public static NotificationCompat.Builder mBuilder;
    public static NotificationManager mNotificationManager;
    /**
     * Fixed id, so each new push notification replaces the previous one rather than stacking.
     */
    public static int notifyId = 100;
	public static final String ACTION_BUTTON = "com.notifications.intent.action.ButtonClick";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mAppContext = (AppContext)getApplication();
		context = MainActivity.this;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Username and password saved under "secrecy"; a blank account later makes the order tab
		// open login instead of switching.
		SharedPreferences settings = getSharedPreferences("secrecy", Context.MODE_PRIVATE);
		mUsername = settings.getString("account", null);
		mPassword = settings.getString("password", null);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		
		JSONObject json = new JSONObject();
		MsgHandleService.doMsgRegister(json);
		initLocationService();
		findTabView();
		// setup() must run before any tab is added, because this TabHost is found by id rather
		// than hosted by a TabActivity.
		tabHost.setup();		
		
		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener(){

               public void onTabChanged(String tabId) {
            	   // Fragments are looked up by tag each time rather than taken from the fields,
            	   // so fragments the fragment manager already holds are reused.
            	   FragmentManager fm = getSupportFragmentManager();
                   homeFragment = (HomeFragment) fm.findFragmentByTag("home");
                   searchFragment = (SearchFragment)fm.findFragmentByTag("wall");
                   orderTrackFragment = (OrderTrackFragment)fm.findFragmentByTag("message");
                   promotionFragment = (PromotionFragment)fm.findFragmentByTag("me");
                   ft = fm.beginTransaction();

                   // Detach every existing tab fragment so that only the one attached below stays
                   // shown in the container.
                   if (homeFragment != null)
                	   ft.detach(homeFragment);
                   if (searchFragment != null)                	  
                	   ft.detach(searchFragment);
                   if (orderTrackFragment != null)
                	   ft.detach(orderTrackFragment);
                   if (promotionFragment != null)
                	   ft.detach(promotionFragment);
                   if(tabId.equalsIgnoreCase("home")){
                       attachHomeTab();
                       currentTab = 1;
                   }else if(tabId.equalsIgnoreCase("wall")){
                	   attachWallTab();
                       currentTab = 2;
                   }else if (tabId.equalsIgnoreCase("message")) {
                	   indicateImg3.setVisibility(View.GONE);
					attachMessageTab();
					   currentTab = 3;
				} else if (tabId.equalsIgnoreCase("me")) {
					attachMeTab();
					currentTab = 4;
				} else{
                	// A tab id that is none of the four tags re-attaches the last selected tab;
                	// while currentTab is still 0 this falls through to home.
                	switch (currentTab) {
						case 1:
							attachHomeTab();
							break;
						case 2:
							attachWallTab();
							break;
	                	case 3:
	                		attachMessageTab();
	                		break;
	                	case 4:
							attachMeTab();
							break;
						default:
							attachHomeTab();
							break;
					}
                }
                // The detaches and the single attach or add are committed together in one
                // transaction.
                ft.commit();
               }
        };
        // Runs while no tab exists yet and before the listener is set, so no fragment is changed
        // here.
        tabHost.setCurrentTab(2);
        // The listener must be in place before initTab adds tabs, so that selecting the first tab
        // attaches the home fragment.
        tabHost.setOnTabChangedListener(tabChangeListener);
        initTab();
		tabHost.setCurrentTab(0);
	}

	/**
	 * Posts a status-bar notification for a pushed message; only Response objects produce one,
	 * anything else is just logged. It uses the static builder, manager and context from onCreate,
	 * so calling it before onCreate would hit null fields. Tapping the notification opens
	 * MainActivity with SINGLE_TOP, reusing an instance already at the top of the stack, and
	 * FLAG_UPDATE_CURRENT updates any existing pending intent for request code 0.
	 */
	public static void pushData(Object msg){
		Log.d("MainActivity", "通知栏信息推送msg====="+msg);
		if (msg instanceof Response) {
			Response response = (Response)msg;
			com.puxsoft.core.dto.Service service = response.getService();
			mBuilder.setAutoCancel(true)//点击后让通知将消失
			.setSmallIcon(R.drawable.app_icon)
	        .setWhen(System.currentTimeMillis())
	        .setDefaults(Notification.DEFAULT_ALL)
	        .setContentTitle("车库")
	        .setContentText("收到推送消息")
	        .setTicker("推送消息");
			
			//点击展现的界面
			Intent resultIntent = new Intent(context, MainActivity.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
			mNotificationManager.notify(notifyId, mBuilder.getNotification());
			}
	}
	
	private void initLocationService() {
		mAppContext.openLocationTask();
	}
	
	/**
	 * Needs ft to be open and homeFragment to hold the listener's tag lookup; the first time it
	 * adds a new fragment under tag "home", later it re-attaches it. The other three attach
	 * methods follow the same pattern with their own tags.
	 */
	public void attachHomeTab() {
		if (homeFragment == null){
				ft.add(R.id.realtabcontent, new HomeFragment(), "home");
		}else{
			ft.attach(homeFragment);
		}
	}
	
	public void attachWallTab() {
		if (searchFragment == null){
				ft.add(R.id.realtabcontent, new SearchFragment(), "wall");
		}else{
			ft.attach(searchFragment);
		}
	}
	
	public void attachMessageTab() {
		if (orderTrackFragment == null){
				ft.add(R.id.realtabcontent, new OrderTrackFragment(), "message");
		}else{
			ft.attach(orderTrackFragment);
		}
	}

	public void attachMeTab() {
		if (promotionFragment == null){
				ft.add(R.id.realtabcontent, new PromotionFragment(), "me");
		}else{
			ft.attach(promotionFragment);
		}
	}

	public void findTabView() {
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		// Relies on the layout putting a LinearLayout first in the TabHost with the TabWidget as
		// its second child; indicators inflate against it with attachToRoot false to get its
		// layout params without being added.
		LinearLayout tabWidgetLinearLayout = (LinearLayout) tabHost.getChildAt(0);
		TabWidget tabWidgetLayout = (TabWidget) tabWidgetLinearLayout.getChildAt(1);
		tabIndicator1 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabWidgetLayout, false);
		// Each indicator inflated from tab_indicator has the icon as child 0 and the label as
		// child 1.
		TextView tvTab1 = (TextView) tabIndicator1.getChildAt(1);
		ImageView indicateImg1 = (ImageView) tabIndicator1.getChildAt(0);
		indicateImg1.setBackgroundResource(R.drawable.selector_mood_home);
		tvTab1.setText("主页");
		
		tabIndicator2 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabWidgetLayout, false);
		TextView tvTab2 = (TextView) tabIndicator2.getChildAt(1);
		ImageView indicateImg2 = (ImageView) tabIndicator2.getChildAt(0);
		indicateImg2.setBackgroundResource(R.drawable.selector_mood_wall);
		tvTab2.setText("附近");

		tabIndicator3 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabWidgetLayout, false);
		TextView tvTab3 = (TextView) tabIndicator3.getChildAt(1);
		// This local indicateImg3 (child 0, the icon) shadows the field, which takes child 2; the
		// background set below goes on the icon.
		ImageView indicateImg3 = (ImageView)tabIndicator3.getChildAt(0);
		this.indicateImg3 = (ImageView)tabIndicator3.getChildAt(2);
		indicateImg3.setBackgroundResource(R.drawable.selector_mood_photograph);
		tvTab3.setText("订单");
		this.indicateImg3.setVisibility(View.GONE);
		
		tabIndicator4 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabWidgetLayout, false);
		TextView tvTab4 = (TextView) tabIndicator4.getChildAt(1);
		ImageView indicateImg4 = (ImageView) tabIndicator4.getChildAt(0);
		indicateImg4.setBackgroundResource(R.drawable.selector_mood_message);
		tvTab4.setText("促销");
	}
	
	public void initTab() {
		// Configures and then hides the action bar before any tab is added.
		showSupportActionBar();
		// These tags must match the ones used in onTabChanged and in the attach*Tab methods.
		TabHost.TabSpec tSpecHome = tabHost.newTabSpec("home");		
		tSpecHome.setIndicator(tabIndicator1);
		// The content is only a placeholder view; the real page is the fragment the listener
		// places in realtabcontent.
		tSpecHome.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecHome);

		TabHost.TabSpec tSpecWall = tabHost.newTabSpec("wall");
		tSpecWall.setIndicator(tabIndicator2);
		tSpecWall.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecWall);
		
		TabHost.TabSpec tSpecMessage = tabHost.newTabSpec("message");
		tSpecMessage.setIndicator(tabIndicator3);
		tSpecMessage.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecMessage);
		if (StringUtils.isBlank(mUsername)) {
			// Set after addTab, this takes the place of the tab widget's own click handling on
			// this indicator: with no stored account, tapping the order tab opens login with flag
			// "0" instead of switching tabs.
			tabIndicator3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("flag", "0");
					BaseUIHelper.showLogin(context, bundle);
				}
			});
		}

		TabHost.TabSpec tSpecMe = tabHost.newTabSpec("me");
		tSpecMe.setIndicator(tabIndicator4);
		tSpecMe.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecMe);
	}


	/**
	 * Builds the custom title bar from action_bar_title, shares the bar through SaveActionBar,
	 * keeps its title, back and refresh views, and then hides the bar. It is visible only while
	 * being configured, so this screen shows none of it.
	 */
	public void showSupportActionBar() {		
		getSupportActionBar().show();
		actionBar = getSupportActionBar();
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(						
		ActionBar.LayoutParams.FILL_PARENT,
		ActionBar.LayoutParams.FILL_PARENT, Gravity.CENTER);
		View viewTitleBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);		
		actionBar.setCustomView(viewTitleBar, lp);

		actionBar.setDisplayShowHomeEnabled(false); 
		actionBar.setDisplayShowTitleEnabled(false); 
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
		SaveActionBar.setActionBar(actionBar);
		
		tvTitle = (TextView) actionBar.getCustomView().findViewById(android.R.id.title);
		ibtnBack = (ImageButton) actionBar.getCustomView().findViewById(R.id.left_btn);
		ibtnRefresh = (ImageButton) actionBar.getCustomView().findViewById(R.id.right_btn);
		getSupportActionBar().hide();		
	}	

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("MainActivity", "onResume called.");
	}	
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean flag = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back on any tab other than the first returns to the first; on the first it goes to
			// the two-press exit check. Back returns false in both cases, while other keys go to
			// the superclass.
			if (tabHost.getCurrentTab() != 0) {
				tabHost.setCurrentTab(0);
			}else{
				exit();
			}
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	 public void exit(){  
		 // Example: a press at 10000 ms shows the hint and stores 10000; a press at 11500 (1500
		 // apart) exits; a press at 12500 instead (2500 apart) shows the hint again.
		 if(System.currentTimeMillis()-exitTime>2000){  
	        Toast.makeText(getApplicationContext(), "再按一次退出车库", Toast.LENGTH_SHORT).show();  
	            exitTime = System.currentTimeMillis();  
	        } else{   
	            AppManager.getAppManager().exit(mAppContext);  
	        }  
	    }

}
