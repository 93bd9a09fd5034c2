/*
 * Collects a car's brand, series, model, plate number and handling area, then posts the car to the
 * server and stores it locally. On start the fields are prefilled from the first car in the local
 * database. Brand, series, model and area are picked in child activities started for a result, and
 * onActivityResult copies the returned ids and names into fields. The plate's province prefix is
 * picked from a grid dialog. Submit checks the shown texts, posts JSON on a pool thread, and the
 * Handler hand gets the reply; on success it saves the car and opens AddReceiptAddressActivity,
 * passing on flag and sendMode.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovex.android.util.StringUtils;
import com.pelvovex.app.AppContext;
import com.pelvovex.app.Model;
import com.pelvovex.app.bean.base.AppMyCar;
import com.pelvovex.app.bean.base.Session;
import com.pelvovex.app.net.ThreadPoolUtils;
import com.pelvovex.app.thread.HttpPostThread;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.CarBandList;
import com.pelvovex.app.ui.cheku.common.CarModelList;
import com.pelvovex.app.ui.cheku.common.CarSeriesList;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.ui.cheku.common.provinceList;
import com.pelvovex.app.util.DateUtils;
import com.pelvovex.app.widget.AlertDialog;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PeccancyQryActivity extends BaseActivity {
	private static final String mTitleName = "违章快查";
	
	private Context context;
	
	private static final String TAG = "MyCarInfoActivity";
	/* 请求识别码 */
	public static final int  REQUEST_CAR_BAND_LIST = 201;
	/**
	 * Together with REQUEST_CAR_BAND_LIST these codes, plus the literal 6 used for the area
	 * picker, are the values onActivityResult switches on to know which picker returned.
	 */
	public static final int  REQUEST_CAR_SER_LIST = 202;
	public static final int  REQUEST_CAR_MODEL_LIST = 203;
	private String mUsername;
	private String mCustomerId; // 用户账号ID

	private TextView car_brand_tv; //品牌
	private TextView car_series_tv; //车系
	private TextView car_model_tv; //车型
	private TextView area_tv;
	
	private RelativeLayout car_brand_layout;
	private RelativeLayout car_series_layout;
	private RelativeLayout car_model_layout;
	private RelativeLayout area_layout;
	private EditText car_no_tv; //输入车牌号


	private String carBrandId; //车品牌id
	private String carSeriesId; //车系id
	private String carBrandName; //车品牌名称
	private String carModelId; //车型id
	private String carModelName; //车型名称
	private String carSeriesName; //车系名称
	
	private String carPlateNum ; //车牌号码
	/**
	 * Read from the launching intent and passed unchanged, with flag, to AddReceiptAddressActivity
	 * after a successful submit.
	 */
	private String sendMode;
	private TextView mConfirmBtn;
	private ImageView car_province_btn;
	private TextView car_province;
	
	private Dialog chejDialog;
	private Display display;
    private LinearLayout chejia_layout;
    private ImageView showImg;
    private ImageView chejia_img;
    private ImageView fadongji_img;
    private GridView grid;
    
    private Dialog cpDialog;
    /**
     * Shared between doSubmit, which creates and shows it, and the Handler, which dismisses it
     * when the reply arrives.
     */
    private Dialog mPgDialog;
    
    private Session session;
    private Resources res;
    
    /**
     * Filled only by the area picker result and used just to build the text of area_tv; neither
     * value goes into the submitted JSON.
     */
    private String cityname;	//城市名称
	private String provincename;	//省名称
    private String flag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peccancy_qry_view);
		showSupportActionBar(mTitleName, true, false);
		res = this.getResources();
		context = PeccancyQryActivity.this;
		session = mAppContext.getSession();
		// getString returns null for a missing key, so mCustomerId is null until an account id has
		// been stored; that value goes out as customerId on submit.
		SharedPreferences settings = this.getSharedPreferences("secrecy", MODE_PRIVATE);
		mUsername = settings.getString("account", null);
		mCustomerId=settings.getString("accountId", null);
		
		// getExtras is null when the activity was started without extras, in which case flag and
		// sendMode stay null.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			flag=bundle.getString("flag");
			sendMode=bundle.getString("sendMode");
		}
		
		// Views must be bound here before the prefill from the database, which writes into them.
		initControls();
	}
	
	private void initControls() {
		//初始化
		car_brand_layout = (RelativeLayout) findViewById(R.id.car_brand_layout);
		car_series_layout = (RelativeLayout) findViewById(R.id.car_series_layout);
		car_model_layout = (RelativeLayout) findViewById(R.id.car_model_layout);
		area_layout = (RelativeLayout) findViewById(R.id.area_layout);

		car_brand_tv = (TextView)findViewById(R.id.car_brand_tv); //品牌
		car_series_tv = (TextView)findViewById(R.id.car_series_tv); //车系
		car_model_tv = (TextView)findViewById(R.id.car_model_tv); //车型
		area_tv = (TextView)findViewById(R.id.area_tv); //办理地点
		chejia_img = (ImageView) findViewById(R.id.chejia_img);
		fadongji_img = (ImageView) findViewById(R.id.fadongji_img);
		
		chejia_img.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				int chejia=1;
				chejiaDialog(context, chejia);
			}});
		
		fadongji_img.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				int fadongji=2;
				chejiaDialog(context, fadongji);
			}});
		
		//品牌点击事件
		car_brand_layout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(PeccancyQryActivity.this, CarBandList.class);
				startActivityForResult(intent, REQUEST_CAR_BAND_LIST); 
				 // Build.VERSION.SDK is a string, so it is parsed before the comparison; the
				 // slide-in animation is only set when the parsed level is 5 or more.
				 if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 5) {
					 PeccancyQryActivity.this.overridePendingTransition(R.anim.actionsheet_dialog_in,
	                            android.R.anim.fade_out);
	                }  		        
			}
		});
		
		//车系点击事件
		car_series_layout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The series list is loaded for a brand, so this picker only opens once a
				// non-empty brand id exists, whether from the prefill or from the brand picker.
				if(carBrandId!=null&&!carBrandId.equals("")){
						Bundle bundle = new Bundle();					
						Intent intent = new Intent(PeccancyQryActivity.this, CarSeriesList.class);
						bundle.putString("carBandName", carBrandName);
						bundle.putString("carBandId", carBrandId);
						intent.putExtras(bundle);		
				        startActivityForResult(intent, REQUEST_CAR_SER_LIST);  
				        if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 5) {
				        	PeccancyQryActivity.this.overridePendingTransition(R.anim.actionsheet_dialog_in,
		                            android.R.anim.fade_out);
		                }       
				}else{
					 new AlertDialog(PeccancyQryActivity.this).builder() .setMsg("请先选择您的车辆品牌").setNegativeButton("确定", new OnClickListener() {
							public void onClick(View v) {

							}
						}).show();
				}			        
			}
		});
		
		//车型点击事件
		car_model_layout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(carBrandId!=null&&!carBrandId.equals("")){
					// Model needs both ids: with no brand the brand message is shown first, and
					// with a brand but no series the series message is shown.
					if(carSeriesId!=null&&!carSeriesId.equals("")){
						Bundle bundle = new Bundle();					
						Intent intent = new Intent(PeccancyQryActivity.this, CarModelList.class);
						bundle.putString("carSeriesName", carSeriesName);
						bundle.putString("carSeriesId", carSeriesId);
						intent.putExtras(bundle);		
						startActivityForResult(intent, REQUEST_CAR_MODEL_LIST); 
						 if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 5) {
							 PeccancyQryActivity.this.overridePendingTransition(R.anim.actionsheet_dialog_in,
			                            android.R.anim.fade_out);
			                }          
					}else{
						 new AlertDialog(PeccancyQryActivity.this).builder() .setMsg("请先选择您的车系").setNegativeButton("确定", new OnClickListener() {
								public void onClick(View v) {

								}
							}).show();
					}
				}else{
					 new AlertDialog(PeccancyQryActivity.this).builder() .setMsg("请先选择您的车辆品牌").setNegativeButton("确定", new OnClickListener() {
							public void onClick(View v) {

							}
						}).show();
				}		
			}
		});
		
		//点击办理地点
				area_layout.setOnClickListener(new OnClickListener(){
					   public void onClick(View v) {
						   Intent intent = new Intent(PeccancyQryActivity.this, provinceList.class);
						   // The area result is matched by this literal 6 in onActivityResult, not
						   // by a named constant.
						   startActivityForResult(intent, 6);  				        
					        if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 5) {
					        	PeccancyQryActivity.this.overridePendingTransition(R.anim.actionsheet_dialog_in,
			                            android.R.anim.fade_out);
			                }   
					   }
				});
		
		//车牌显示
		car_province_btn=(ImageView)findViewById(R.id.car_province_btn);
		car_province_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				showProvinceDialog(context);
			}});
		
		//输入车牌号码、省份
		car_no_tv = (EditText)findViewById(R.id.car_no_tv);
		car_province = (TextView)findViewById(R.id.car_province);
		car_province.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				showProvinceDialog(context);
			}});
		
		//确定提交个人车辆信息
		mConfirmBtn = (TextView)findViewById(R.id.car_confirm_btn);
		mConfirmBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doSubmit();
			}
		});
		
		
		// 获取汽车品牌、车系、车型
		List<AppMyCar> carList = AppContext.ebizDB.getMyCar();
		if(carList!=null&&carList.size()!=0){		
			AppMyCar car = carList.get(0);
				carBrandName = car.getBrandName();
				carBrandId = car.getBrandId();
				// 车系
				carSeriesName = car.getSeriesName();
				carSeriesId = car.getSeriesId();

				// 车型
				carModelName = car.getModelName();
				carModelId = car.getModelId();

				// 车牌号码
				carPlateNum = car.getPlateNum();
				car_brand_tv.setText(carBrandName);
				car_series_tv.setText(carSeriesName);
				car_model_tv.setText(carModelName);
				// The stored plate is split into its first character and the rest, e.g. "粤A12345"
				// shows "粤" in car_province and "A12345" in the edit box; doSubmit joins them
				// again in the same order.
				car_no_tv.setText(carPlateNum.substring(1, carPlateNum.length()));
				car_province.setText(carPlateNum.substring(0, 1));
		}
		
		
	}
		
	/**
	 * Each call builds a new Dialog and keeps it in chejDialog; k is 1 from the chejia image and 2
	 * from the fadongji image.
	 */
	private void chejiaDialog(Context context, int k) {
		chejDialog = new Dialog(context,R.style.AlertDialogStyle);
		WindowManager windowManager = (WindowManager) context  
				.getSystemService(Context.WINDOW_SERVICE); 
		display = windowManager.getDefaultDisplay();
		View view = LayoutInflater.from(context).inflate(
				R.layout.chejia_show_dialog, null);
		chejia_layout= (LinearLayout) view.findViewById(R.id.chejia_layout);
		showImg=(ImageView) view.findViewById(R.id.show_img);
		if (k==1) {
			showImg.setImageResource(R.drawable.csy_xsz);			
		}else{
			showImg.setImageResource(R.drawable.csy_xsz);
		}

		chejDialog.setContentView(view);
		// Params are set after setContentView so the layout spans the full display width while its
		// height wraps its content.
		chejia_layout.setLayoutParams(new FrameLayout.LayoutParams(
				display.getWidth(), LayoutParams.WRAP_CONTENT));
		chejDialog.setCanceledOnTouchOutside(true);
		chejDialog.show();
	}
	
	private void showProvinceDialog(Context context){
		// Each call builds a fresh dialog and grid, so the grid field and cpDialog always point to
		// the latest one, which ItemClickListener uses.
		cpDialog = new Dialog(context,R.style.MyDialog);	  	 
	  	 LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  	 View mPopView = inflater.inflate(R.layout.choose_province_dialog,null);
	  	 TextView canle_dialog = (TextView)mPopView.findViewById(R.id.canle_dialog);
	  	 canle_dialog.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cpDialog.dismiss();
			}
		});
	  	 grid = (GridView) mPopView.findViewById(R.id.grid);
	  	 grid.setSelector(new ColorDrawable(Color.RED));
		 grid.setOnItemClickListener(new ItemClickListener());
	    fillProvinceGrid();//初始化省况对话框   
	    cpDialog.setContentView(mPopView);
        Window window = cpDialog.getWindow();
        window.setWindowAnimations(R.style.ActionSheetDialogAnimation);        
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // The window is given an x offset of 0 and a y offset equal to the display height, then
        // onWindowAttributesChanged applies them before show.
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        cpDialog.onWindowAttributesChanged(wl);
        cpDialog.setCanceledOnTouchOutside(true);
        cpDialog.show();				
	}	
	private void fillProvinceGrid(){
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();	
        
		// One row per entry of Model.PROVINCE_ABBREVIATION, in array order, each a map whose
		// single "province" key the adapter binds to R.id.ItemText.
		for(int i=0;i<Model.PROVINCE_ABBREVIATION.length;i++){
			HashMap<String, String> hmItem = new HashMap<String, String>();
		    hmItem.put("province", Model.PROVINCE_ABBREVIATION[i]);
		    listData.add(hmItem);
		}		
        
		SimpleAdapter sim = new SimpleAdapter(this, listData,
				R.layout.simple_grid_item, new String[] { "province" }, new int[] {
						R.id.ItemText});
		grid.setAdapter(sim);
	}
	
	
	class ItemClickListener implements OnItemClickListener {	
		public void onItemClick(AdapterView<?> av, View v, int position,
				long id) {	
			// The dialog is closed before reading the item; the chosen text replaces any prefix
			// already shown, including one from the prefill.
			cpDialog.dismiss();
        	// Each grid item is the map built in fillProvinceGrid, so "province" is its only key.
        	HashMap<String, String> item = (HashMap<String, String>)av.getItemAtPosition(position);  
        	String province = item.get("province"); 
			car_province.setText(province);
		}	  		
	}

	private void doSubmit() {

		// Checks stop at the first blank field, so only one message is shown per tap and nothing
		// is posted until all five texts are filled.
		if(StringUtils.isBlank(car_brand_tv.getText())){
			 new AlertDialog(this).builder() .setMsg("品牌为必填").setNegativeButton("确定", new OnClickListener() {
					public void onClick(View v) {

					}
				}).show();
		}else if(StringUtils.isBlank(car_series_tv.getText())){
			 new AlertDialog(this).builder() .setMsg("车系为必填").setNegativeButton("确定", new OnClickListener() {
					public void onClick(View v) {

					}
				}).show();
		}else if(StringUtils.isBlank(car_model_tv.getText())){
			 new AlertDialog(this).builder() .setMsg("车型为必填").setNegativeButton("确定", new OnClickListener() {
					public void onClick(View v) {

					}
				}).show();
		} else if(StringUtils.isBlank(car_no_tv.getText()) || StringUtils.isBlank(car_province.getText())){
			 new AlertDialog(this).builder() .setMsg("车牌号码必填").setNegativeButton("确定", new OnClickListener() {
					public void onClick(View v) {

					}
				}).show();
		}else{
			
			/**
			 * 组装车辆信息
			 */
			carPlateNum = car_province.getText().toString()+car_no_tv.getText().toString();// 车牌号码
			// Shown before the post starts; the Handler dismisses it whichever reply code arrives.
			mPgDialog = createPgDialog();
			mPgDialog.show();
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject();
				jsonObj.put("custCmId", "");
				jsonObj.put("customerId", mCustomerId);
				// The model id is whatever the field holds, from the prefill or the latest model
				// pick, not the text of car_model_tv that was validated above.
				jsonObj.put("carModelId", carModelId);
				jsonObj.put("carPlateNum", carPlateNum);
				jsonObj.put("state", "");
				jsonObj.put("comments", "");
				jsonObj.put("operation", "insert");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String url = Model.ADD_CAR_INFO_URL;
			// The post runs on a pool thread; HttpPostThread sends its result to hand, so the
			// reply is handled in handleMessage rather than here.
			ThreadPoolUtils.execute(new HttpPostThread(hand, url, jsonObj.toString(), ""));

		}	
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Any exception in these branches, such as a missing extra, is caught and printed
			// below, so a bad result leaves the fields as they were instead of ending the
			// activity.
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == REQUEST_CAR_BAND_LIST) {
					// A null intent (for example when the picker is closed without a choice)
					// leaves the earlier selection in place.
					if (data != null) {
						this.carBrandName = data.getStringExtra("carBandName");
						this.carBrandId = data.getStringExtra("carBandId");	
						car_brand_tv.setText(carBrandName);
					}
			}else if(requestCode == REQUEST_CAR_SER_LIST){
				if (data != null) {
					this.carSeriesName = data.getStringExtra("carSeriesName");
					this.carSeriesId = data.getStringExtra("carSeriesId");
					car_series_tv.setText(carSeriesName);
				}
	         }else if(requestCode == REQUEST_CAR_MODEL_LIST){
				if (data != null) {
					this.carModelName = data.getStringExtra("carModelName");
					this.carModelId = data.getStringExtra("carModelId");
					String carYear=data.getStringExtra("carYear");
					// The model text shows the name and the returned year joined by a space, while
					// carModelName keeps only the name for the stored car.
					car_model_tv.setText(this.carModelName+" "+carYear);
				}
			}
			//获取省份
			else if (requestCode == 6) {
				if(data!=null){
					provincename=data.getStringExtra("provincename");
					cityname=data.getStringExtra("cityname");
					
					// For these seven names the city alone is shown; for others the province is
					// put in front, e.g. "广东省" and "广州市" show as "广东省 广州市".
					if(cityname.equals("北京市")||cityname.equals("天津市")||cityname.equals("上海市")||cityname.equals("重庆市")||cityname.equals("台湾省")||cityname.equals("香港特别行政区")||cityname.equals("澳门特别行政区")){
						area_tv.setText(cityname);
					}else{
						area_tv.setText(provincename+" "+cityname);
					}
											
				}
	         }
		} catch (Exception e) {
			e.printStackTrace();
		}	 
	}
	
	private Dialog createPgDialog() {
		// Progress dialog with the submitting text; canceling it by the user calls
		// aQuery.ajaxCancel and then closes the dialog.
		Dialog mPgDialog = new DialogFactory().createProgressDialog(this,
				res.getString(R.string.submitting_and_wait));
		mPgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				aQuery.ajaxCancel();
				dialog.dismiss();
			}
		});
		return mPgDialog;
	}
	
	/**
	 * Created with the no-argument constructor while the activity is being built, so it is bound
	 * to that thread's looper and handleMessage runs there, where it may touch views and dialogs.
	 */
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 取消进度条
			mPgDialog.dismiss();

			// msg.what picks the branch: 404 shows the no_found text, 100 the timeout text, 200
			// parses msg.obj, and any other value only closes the progress dialog.
			if (msg.what == 404) {
				Toast.makeText(PeccancyQryActivity.this, R.string.no_found, Toast.LENGTH_SHORT).show();
				return;		
			} else if (msg.what == 100) {
				// 网络异常
		        Toast.makeText(PeccancyQryActivity.this, R.string.exception_timeout, Toast.LENGTH_SHORT).show();
				return;			
			} else if (msg.what == 200) {
				
				// A null body on 200 is ignored without any message to the user.
				String jsonMyCarInfo = (String) msg.obj;
				if (jsonMyCarInfo != null) {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(jsonMyCarInfo);
						// optString gives an empty string when the key is missing, so only an
						// exact "1" counts as success and any other value shows the failure toast.
						String resultVal = jsonObj.optString("is_successful");
						if ("1".equals(resultVal)) { // 添加成功
							
							// The stored car is built from the fields at reply time, so it
							// reflects the selections made before submit together with the plate
							// assembled in doSubmit.
							AppMyCar car = new AppMyCar();
							car.setBrandId(carBrandId);
							car.setBrandName(carBrandName);
							
							car.setSeriesId(carSeriesId);
							car.setSeriesName(carSeriesName);
							
							car.setModelId(carModelId);
							car.setModelName(carModelName);
							car.setPlateNum(carPlateNum);
							// 操作时间
							car.setOptTime(DateUtils.getCurrentDateStr());
							
							// 添加本地数据库
							AppContext.ebizDB.addMyCar(car);
							
								// flag and sendMode go on unchanged to the next screen; this
								// activity is not finished here, so it stays on the back stack.
								Bundle bundle=new Bundle();
								bundle.putString("flag", flag);
								bundle.putString("sendMode", sendMode);
								Intent intent=new Intent(context, AddReceiptAddressActivity.class);
								intent.putExtras(bundle);
								context.startActivity(intent);
						} else {
							Toast.makeText(PeccancyQryActivity.this,"添加车辆信息失败",Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

}
