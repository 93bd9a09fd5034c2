/*
 * Holds the app's shared constants: server addresses read from JVM system properties with built-in
 * fallbacks, endpoint strings built from them, and two lookup tables. The properties are read
 * once, when the class initialises, so setting them later changes nothing. Fields are initialised
 * top to bottom, so each derived URL sees HOST, URL_HOST and URL_API_HOST already set. Some
 * endpoint fields carry a full scheme and host, while others hold only a path beginning with a
 * slash. The service-category table has rows of five to seven entries, each starting with its
 * category name followed by the same catch-all entry.
 */
package com.pelvovex.app;

public class Model {
	public static final String HTTP = "http://";
	/*
	 * 公网netty
	 */
	public static final String NETTY_HOST = System.getProperty("chekoo.netty.host", "203.0.113.10");
	/**
	 * Integer.parseInt runs during class initialisation, so a non-numeric chekoo.netty.port value
	 * throws NumberFormatException there and the class fails to load with
	 * ExceptionInInitializerError; with the property unset the port is 8001.
	 */
	public static final int NETTY_PORT = Integer.parseInt(System.getProperty("chekoo.netty.port", "8001"));

	public static final String HOST = System.getProperty("chekoo.host", "203.0.113.10:22080");
	public static final String URL_HOST = "http://"+HOST;
	public static final String API_URI = "/chekoo/AppRest";
	public static final String URL_API_HOST = URL_HOST+API_URI;
	/**
	 * These endpoint fields are public and not final, so any code may reassign them at runtime.
	 * They are computed once, so a later change to HOST's property does not rebuild them. A
	 * trailing question mark lets a query string be appended directly, while entries without one
	 * end at the path.
	 */
	public static String MAP_STORE_URL = URL_API_HOST+"/checkooStoreServer/chekooGetMapStoreLayout?";
	public static String SUBMIT_ORDER_URL = URL_API_HOST+"/checkooOrderServer/createServiceOrder";
	public static String GET_ORDER_BY_STATE_URL = URL_API_HOST+"/checkooOrderServer/chekooGetOrderByState?";
	public static String GET_ORDER_DETAIL_URL = URL_API_HOST+"/checkooOrderServer/chekooGetRunningOrder?";
	public static String SUBMIT_ORDER_REVIEW_URL = URL_API_HOST+"/checkooOrderServer/createNewOrderReview";
	/**
	 * Unlike its neighbours, this field and NEW_LOGIN_URL hold only a path, with no host or API
	 * prefix, and the same holds for the three car lookup paths below.
	 */
	public static String GET_NEW_VERIFY_CODE_URL = "/chekooVipServer/appCreateNewValidationPhone";
	public static String NEW_LOGIN_URL = "/chekooVipServer/appValidationPhoneLogin?";
	public static String CANCEL_ORDER_URL = URL_API_HOST+"/checkooOrderServer/cancelServiceOrder?";
	public static String GET_STORE_REVIEW_URL = URL_API_HOST+"/checkooOrderServer/chekooGetStoreReviewList?";
	public static String GET_STORE_APPERTAIN_URL = URL_API_HOST+"/checkooStoreServer/chekooGetStoreAppertain?";
	public static String GET_STORE_LIST_URL = URL_API_HOST+"/checkooStoreServer/chekooGetStorePropertiesWt?";
	public static String GET_STORE_DETAIL_URL = URL_API_HOST+"/checkooStoreServer/chekooGetStorePropertiesProductList?";
	public static String GET_CONFIRM_ORDER_URL = URL_API_HOST+"/checkooStoreServer/chekooGetSubmitOrderIntroduction?";
	public static String SUBMIT_SIGN_ORDER_INFO_URL = URL_API_HOST+"/paymentServer/alipaySign?";
	public static String SUBMIT_SIGN_WQ_INFO_URL = URL_API_HOST+"/paymentServer/weiqngFreightAlipaySign?";
	public static String GET_WX_PAY_SIGN_URL = URL_API_HOST+"/paymentServer/weChatPaySign?";
	public static String GET_WQ_WX_PAY_SIGN_URL = URL_API_HOST+"/paymentServer/weiqingFreightWeChatPaySign?";
	public static String SUBMIT_WORK_ORDER_URL= URL_API_HOST+"/StoreFlowServer/appFinishProcessTask?";
	public static String CAR_BAND_URL = "/chekooVipServer/appGetCmCarBrandPagination?";
	public static String CAR_SERIES_URL = "/chekooVipServer/appGetCmCarSeriesList?";
	public static String CAR_MODEL_URL = "/chekooVipServer/appGetPxCmCarModelList?";
	public static String ADD_CAR_INFO_URL = URL_API_HOST+"/chekooVipServer/appCreateNewCustCarModel";
	public static String GET_CAR_INFO_URL = URL_API_HOST+"/chekooVipServer/appGetCustCarModel?";
	public static String UPDATE_CAR_INFO_URL = URL_API_HOST+"/chekooVipServer/appUpdateCustCarModel?";
	public static String DELETE_CAR_INFO_URL =  URL_API_HOST+"/chekooVipServer/appDeleteCustCarModel?";
	public static String SUBMIT_FEEDBACK_URL = URL_API_HOST+"/chekooVipServer/appCreateNewFeedback";
	public static String GET_VERSION_URL = URL_API_HOST+"/chekooVipServer/appGetAppVersion?";
	public static String ADD_ADDR_INFO_URL = URL_API_HOST+"/chekooVipServer/appOperationBlcAddress";
	public static String GET_ADDR_INFO_URL = URL_API_HOST+"/chekooVipServer/appGetAddressList?";
	public static String GET_HOME_ACTIVITY_URL = URL_API_HOST+"/platformMarketing/findPageHomeMarketing?";
	public static String GET_COUPONS_URL = URL_API_HOST+"/platformMarketing/findCouponsPackage?";
	public static String GET_FINISH_COUPON_URL = URL_HOST+"/chekoo/marketing/participate-successful.html";
	public static String WX_SHARE_URL = URL_HOST+"/chekoo/marketing/application-share.html";

	/**
	 * This group holds bare paths under other service names. None includes a host, so whatever
	 * uses them must join them to a base address.
	 */
	public static String STORE_NEAR_URL = "/AppPxStoreServer/appGetNearRestStore?";
	public static String STORE_LIST_URL = "/AppPxStoreServer/appGetNearStore?";
	public static String STORE_DETAIL_URL = "/AppPxStoreServer/appGetStoreServicesCata?";
	public static String STORE_INTRODUCTION_URL = "/AppPxStoreServer/appGetStoreAppertain?";
	public static String SUBMIT_SVR_ORDER_URL = "/AppPxSvrOrderServer/appSubmitSvrOrder";
	public static String GET_ORDER_LIST_URL = "/AppPxSvrOrderServer/appGetSvrOrderByOrderState?";
	public static String SUBMIT_COMMENT_URL   = "/AppPxStoreServer/appCreateNewStotreReview";
	public static String QRY_STORE_COMMENT_URL   = "/AppPxStoreServer/appGetStotreReviewPagination?";
	public static String QRY_APPOINT_STATION_URL   = "/AppPxStoreServer/appGetFreeStation?";
	public static String WORK_FLOW_VIEW_URL   = URL_HOST+"/puxsoftAppServer/wrapper/monitor/order_flow.html";
	/**
	 * The image base address is fixed and does not follow HOST or its system property.
	 */
	public static String SHOPLISTIMGURL = "http://img.example/image/";

	public static String GET_HOME_PROMOTION_URL = "/CarPromotionsServer/appGetPromotionsList?";
	public static String GET_STORE_PROMOTION_URL = "/CarPromotionsServer/appGetStorePromotion?";
	public static String GET_PROMOTION_URL = "/CarPromotionsServer/appGetPromotionPage?";
	public static String GET_PRODUCT_LIST_URL = "/CarProductServer/appGetProductList?";
	
	public static String GET_CATALOG_LIST_URL = "/CarProductServer/appCataLogList?";

	public static String GET_RUNNING_ORDER_URL= "/AppPxSvrOrderServer/appGetRunningOrder?";
	
	
	// 服务分类：每行首项为分类名，其后为子项
	public static String[][] SHOPLIST_PLACESTREET=new String[][]{
			{"洗车","全部","到店洗车","漆面处理","汽轮定位"},
			{"美容","全部","车身美容","内部美容","漆面处理","四轮定位","自带材料"},
			{"保养","全部","到店保养","漆面处理","汽轮定位"},
			{"美容装璜","全部","全身美容","内部美容","漆面处理","汽轮定位"},
			{"高端车护养","全部","高端车洗车","高端车美容","高端车保养维修"},
			{"易损更换","全部","雨刮器","刹车片","刹车片"},
			{"改装升级","全部","内饰品升级","安全性升级","车内设备升级"}
	};
	/**
	 * Holds thirty-four single-character region abbreviations. The array is public and not final,
	 * so any code can replace both the reference and its elements.
	 */
	public static String[] PROVINCE_ABBREVIATION = new String[]{"京", "津", "沪", "辽", "吉", "黑", "冀", "鲁", "豫", "晋","陕", "甘",
		"闽", "粤", "桂", "川", "云", "黔", "苏", "浙", "皖", "湘", "鄂", "赣", "琼", "青", "新", "宁", "蒙", "藏", "渝", "港", "澳", "使" };
}
