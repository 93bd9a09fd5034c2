/*
 * Collects app-wide constants: HTTP header and encoding strings, storage folder paths, and small
 * groups of status, type and request codes. Each group sits in its own nested type, so callers
 * write names like OptCode.OPT_SUCCESS. Fields of the nested interfaces are implicitly public,
 * static and final. Most groups box their values as Integer, while the sign-in, camera and
 * coordinate groups use int.
 */
package com.pelvovex.app;

import android.os.Environment;

import java.io.Serializable;

public class BaseConstants implements Serializable {
	private static final long serialVersionUID = -7258692665757150449L;
		
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String APPLICATION_JSON_VALUES = "application/json";
	/**
	 * DEFAULT_ENCODING and UTF8_ENCODING both hold UTF-8.
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";
	public static final String UTF8_ENCODING = "UTF-8";
	public static final String GBK_ENCODING = "GBK";
	
	public static final String PRE_CALL_NUMBER = "12345678";
	
	public static final String NA = "N/A"; 
	
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String PARTNER_ID = "YOUR_WECHAT_PARTNER_ID";
	
	public interface BaseFolder{
		/**
		 * Evaluated once, when BaseFolder is first used, from the external storage directory at
		 * that moment. Every path ends in a slash so file names can be appended directly, as
		 * saveErrorLog does with LOGS_FOLDER.
		 */
		static final String ROOT_FOLDER =  
				new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/chekoo/").toString();
		static final String APKS_FOLDER = 
				new StringBuilder(ROOT_FOLDER).append("apks/").toString();
		static final String THUMBNAILS_FOLDER = 
				new StringBuilder(ROOT_FOLDER).append("thumbnails/").toString();
		static final String IMAGES_FOLDER = 
				new StringBuilder(ROOT_FOLDER).append("images/").toString();
		static final String LOGS_FOLDER = 
				new StringBuilder(ROOT_FOLDER).append("logs/").toString();
		static final String CACHES_FOLDER = 
				new StringBuilder(ROOT_FOLDER).append("caches/").toString();
		static final String PHOTOS_FOLDER = 
				new StringBuilder(ROOT_FOLDER).append("photos/").toString();
		/**
		 * This path is two levels deep, so creating it needs mkdirs rather than mkdir.
		 */
		static final String UPLOAD_TMP_FOLDER = 
				new StringBuilder(ROOT_FOLDER).append("uploads/tmp/").toString();
		static final String ARCHIVES_FOLDER = 
				new StringBuilder(ROOT_FOLDER).append("archived/").toString();
	}
	
	public interface OptFlag {
		static final String UPDATE_FLAG = "updateFlag";//在App中传输中是否升级操作标示
	}
	
	public interface SelectType {
		/**
		 * Integer constants are objects: == compares identity, and boxed values outside -128..127,
		 * such as the 1000-range codes in OptCode, need not share one instance, so compare with
		 * equals or unbox. They also can't serve as switch case labels.
		 */
		static final Integer NONE = 0;//都没有
		static final Integer CHECKBOX = 1;//复选框
		static final Integer RADIOBOX = 2;//单选框
		static final Integer VISIBLE = 3;//可见单选框
	}
	public interface YesOrNo {
		static final Integer YES = 1;//是
		static final Integer NO = 0;//否
	}
	
	public interface PhotoMgrStatus {
		static final Integer UNUPLOADED = 0;//未上传
		static final Integer UPLOADED = 1;//已上传
		static final Integer UNCAPTURED = 2;//未采集
		static final Integer CAPTURED = 3;//已采集
	}
	
	public interface PhotoOwnerType {
		static final Integer PERSONAL = 0;//目前只有个人
	}
	
	public interface OptType {
		static final Integer INSERT = 0;//插入
		static final Integer UPDATE = 1;//更新
		static final Integer DELETE = 2;//删除
		static final Integer QUERY  = 3;//查询
	}
	
	public interface AppOsType {
		static final Integer ANDROID = 1;//安卓
		static final Integer IOS = 2;//苹果
		static final Integer WP = 3;//微软
	}
	
	public interface AppMgrStatus {
		static final Integer UNINSTALLED = 0;//未安装
		static final Integer INSTALLED = 1;//已安装
	}
	public interface AppStatus {
		static final Integer INSTALL = 1;//安装
		static final Integer UNINSTALL = 0;//卸载
	}
	public interface AppOptType {
		static final Integer UPDATE = 1;//进行更新
		static final Integer ROLLBACK = 0;//进行回滚
	}
	/**
	 * UpdateFlag uses 2 for rollback, while AppOptType above uses 0 for rollback, so the two
	 * groups can't be mixed.
	 */
	public interface UpdateFlag {
		static final Integer REMAIN_VERSION = 0;//保持当前版本
		static final Integer UPDATE_VERSION = 1;//升级版本
		static final Integer ROLLBACK_VERSION = 2;//回滚旧版本
	}
	
	public interface ActivityCallbackOpt {
		static final Integer MAINTAIN = 0;//保持当前页面
		static final Integer REFRESH = 1;//刷新当前页面
	}
	
	/**
	 * Values are not in declaration order: web is 2 and integration is 1. CONFIG_TYPE_MENU is
	 * deprecated but still holds 3.
	 */
	public interface MenuType {
		static final Integer BUILTIN_TYPE_MENU = 0;//内置类型菜单
		static final Integer WEB_TYPE_MENU = 2;//web类型菜单
		static final Integer INTEGR_TYPE_MENU = 1;//互联互通类型菜单
		@Deprecated
		static final Integer CONFIG_TYPE_MENU = 3;//配置类型菜单(【全景配置】菜单)
	}
	
	public interface MenuTab {
		 static final Integer HOME_TAB = 0;
		 static final Integer SHORTCUT_TAB = 1;
		 static final Integer APPLIST_TAB = 2;
		 static final Integer TOOLBOX_TAB = 3;
		 static final Integer MORE_TAB = 4;
	}
	
	/**
	 * 签到状态
	 */
	public interface SigninStatus {
		/**
		 * Plain int constants are compile-time constants, so unlike the Integer groups they can be
		 * used as switch case labels.
		 */
		static final int NOT_SIGNED = 0; //否（未签到）
		static final int SIGNED = 1; //是(已签到)
		static final int SUSPEND_SIGNIN = 2; //挂起签到
	}
	/**
	 * 签到类型
	 */
	public interface SigninType {
		static final int AUTO_SIGNIN_TYPE = 0; //0自动签到
		static final int MANUAL_SIGNIN_TYPE = 1; //手动签到
	}
	
	public interface CameraRequestCode{
		static final int CAMERA_REQUEST_CODE = 1001;  //拍照
		static final int BARCODE_SCANNER_REQUEST_CODE = 1002;  //条码扫描
		static final int CHOOSE_IMAGE_REQUEST_CODE = 1003;  //选择图片
	}
	public interface OptCode{
		/**
		 * Success and failure codes sit in the 1000 range, and input, server and database errors
		 * in the 2000 range.
		 */
		static final Integer OPT_SUCCESS = 1000; 
		static final Integer OPT_FAILURE = 1001;
		static final Integer USERNAME_NULL = 2001;
		static final Integer PASSWORD_NULL = 2002;
		static final Integer USERNAME_ERROR = 2003;
		static final Integer PASSWORD_ERROR = 2004;
		static final Integer MOBILE_ERROR = 2005;
		static final Integer IMSI_ERROR = 2006;
		static final Integer PARAMETER_ERROR = 2007;
		static final Integer UNKNOWN_ERROR = 2008;
		static final Integer SERVER_INTERNAL_ERROR = 2009;
		static final Integer DATABASE_CONNECTION_ERROR = 2010;
	}
	public interface OptMsg{
		public static final String OPT_SUCCESS = "成功";
		public static final String OPT_FAILURE = "失败";
		public static final String SERVER_INTERNAL_ERROR = "服务器内部错误";
		public static final String PARAMETER_ERROR = "参数错误";
		public static final String TEST_GET_SUCCESS = "GET测试成功";
		public static final String TEST_POST_SUCCESS = "POST测试成功";
	}
	public interface TimeOutUnit{
		/**
		 * Values are milliseconds: 15 * 1000 = 15000, up to 60000, which DEFAULT_TIMEOUT reuses.
		 */
		public static final long IN_15SECOND = 15 * 1000;
		public static final long IN_30SECOND = 30 * 1000;
		public static final long IN_45SECOND = 45 * 1000;
		public static final long IN_60SECOND = 60 * 1000;
		public static final long DEFAULT_TIMEOUT = IN_60SECOND;
	}
	
	/**
	 * This is a static class rather than an interface, but its fields are likewise public static
	 * final strings.
	 */
	public static class ShowMsgActivity {
		public static final String STitle = "showmsg_title";
		public static final String SMessage = "showmsg_message";
		public static final String BAThumbData = "showmsg_thumb_data";
	}
	public interface CoordsType{
		public static final int BD_COORDS_TYPE=1;
		public static final int GG_COORDS_TYPE=2;
	}
}
