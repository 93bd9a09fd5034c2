/*
 * Backs an expandable list in which each group is a store row and each child is one of that
 * store's products. Both levels are read from parallel lists of string-keyed maps, where
 * childs.get(i) holds the products of groups.get(i). Group rows open the store detail screen.
 * Child rows offer two ordering paths: a scheduled booking chosen through a date-time picker, and
 * an immediate order behind a confirmation dialog. Both paths read the signed-in account from the
 * "secrecy" shared preferences, send the user to login or to add a car when needed, and otherwise
 * POST a JSON order through the app-wide request queue while one shared progress dialog is shown.
 */
package com.pelvovex.app.adapter.cheku;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.app.ui.cheku.store.AddMyCarActivity;
import com.pelvovex.app.ui.cheku.store.OrderDetailActivity;
import com.pelvovex.app.ui.cheku.store.StoreDetailActivity;
import com.pelvovex.app.widget.datedialog.DateTimePickerDialog;
import com.pelvovex.chekoo.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分组数据适配器代码
 */
public class StoreNewListAdapter extends BaseExpandableListAdapter {

	/**
	 * Group maps, one per store, whose values are all cast to String: storeId, storeName,
	 * storeAddr, storeImgUrl, storeDistance, reviewCount, storeBeginTime and comprehensiveScore.
	 */
	List<Map<String, Object>> groups;
	/**
	 * Child lists indexed in step with groups, so every group position must have a matching entry
	 * here; each map holds one product's fields read as Strings.
	 */
	List<List<Map<String, Object>>> childs;
	private Context context;
	Handler bookHandler;
	/**
	 * One progress dialog shared by every order request from any child row; because it is a single
	 * instance, each show is paired with a dismiss in that request's success or error callback.
	 */
	private Dialog mPgDialog;
	private boolean mIsLoadingChild;

	public StoreNewListAdapter(Context context,
			List<Map<String, Object>> groups,
			List<List<Map<String, Object>>> childs) {
		this.groups = groups;
		this.childs = childs;
		// Assigned before the progress dialog is built, because createPgDialog reads this field
		// for its resources and the dialog's owner.
		this.context = context;

		// 创建等待滚动条
		mPgDialog = createPgDialog();
	}

	// 取得索引为groupPosition 的孩子 的数据
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childs.get(groupPosition).get(childPosition);
	}

	// 取得索引为groupPosition 的孩子 的id
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child position alone serves as the id, so ids repeat across groups; hasStableIds
		// returns false, so the list does not treat these ids as stable.
		return childPosition;
	}

	// 取得索引为groupPosition 的孩子的View 每个孩子的view，我们都是从xml文件读取的
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused, so the listeners
		// and captured values always belong to this groupPosition and childPosition.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mLinearLayout = (LinearLayout) inflater.inflate(
				R.layout.store_list_child_item, null);
		TextView prodName = (TextView) mLinearLayout
				.findViewById(R.id.prod_name);
		TextView prodDesc = (TextView) mLinearLayout
				.findViewById(R.id.prod_desc);
		TextView marketPrice = (TextView) mLinearLayout
				.findViewById(R.id.market_price);
		TextView salePrice = (TextView) mLinearLayout
				.findViewById(R.id.sale_price);
		TextView appointBtn = (TextView) mLinearLayout
				.findViewById(R.id.appoint_btn);
		TextView confirmBtn = (TextView) mLinearLayout
				.findViewById(R.id.confirm_btn);
		
		// Values captured as final are read later by the click listeners to build the order
		// payload; unitPrice uses the raw salePrice, without the currency sign added for display.
		final String prodNameStr = (String) childs.get(groupPosition)
				.get(childPosition).get("prodName");
		final String prodId = (String) childs.get(groupPosition)
				.get(childPosition).get("prodId");
		final String prodSkuId = (String) childs.get(groupPosition)
				.get(childPosition).get("prodSkuId");
		final String orderPrice = (String) childs.get(groupPosition)
				.get(childPosition).get("salePrice");
		String marketPriceStr = (String) childs.get(groupPosition)
				.get(childPosition).get("marketPrice");
		String salePriceStr = "￥"
				+ (String) childs.get(groupPosition).get(childPosition)
						.get("salePrice");
		String costPrice = (String) childs.get(groupPosition).get(childPosition)
				.get("costPrice");
		String description = (String) childs.get(groupPosition)
				.get(childPosition).get("description");
		// The store id comes from the parent group, which ties each product order to the store
		// whose row it sits under.
		final String storeId = (String) groups.get(groupPosition).get(
				"storeId");
		prodName.setText(prodNameStr);
		marketPrice.setText(marketPriceStr);
		// The strike-through marks the pre-discount price; setFlags replaces all paint flags,
		// which is why anti-alias is set again beside it.
		marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		salePrice.setText(salePriceStr);
		
		prodDesc.setText(description);

		appointBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker starts at the current time, and the booking continues only in its
				// callback once the user has set a date.
				DateTimePickerDialog dialog = new DateTimePickerDialog(
						context, System.currentTimeMillis());
				dialog.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener() {
					@Override
					public void OnDateTimeSet(AlertDialog dialog,
							final long date) {
						
						// Login state is read at click time rather than bind time, so it reflects
						// a login that happened after the row was drawn.
						SharedPreferences settings = context.getSharedPreferences("secrecy",
								Activity.MODE_PRIVATE);
						
						String mUsername = settings.getString("account", null);
						final String mCustomerId = settings.getString("accountId", null);
						Boolean isHasCar = settings.getBoolean("isHasCar", false);
						// The order of checks matters: a blank account goes to login with flag "0"
						// before the car is checked, and only a signed-in user with a car reaches
						// the request.
						if (StringUtils.isBlank(mUsername)){
							final Bundle bundle = new Bundle();
							bundle.putString("flag", "0");
							BaseUIHelper.showLogin(context, bundle);
						} else if (!isHasCar) {
							Intent intent = new Intent(context, AddMyCarActivity.class);
							context.startActivity(intent);
						} else {
							
							mPgDialog.show();
							
							String url = Model.SUBMIT_ORDER_URL;
							
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("storeId", storeId);
							params.put("customerId", mCustomerId);
							// bookDate is the picker's epoch milliseconds formatted as yyyy-MM-dd
							// HH:mm:ss in the device's default time zone.
							params.put("bookDate", getStringDate(date));
							params.put("orderClass", "SOO");
							params.put("storeType", "OTO");
							params.put("orderServiceName", prodNameStr);
							params.put("prodId", prodId);
							params.put("prodSkuId", prodSkuId);
							params.put("unitPrice", orderPrice);
							
							// The map is serialized once here, and the whole order travels as a
							// single form field named param through getParams below.
							JSONObject json = new JSONObject(params);

							StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

								@Override
								public void onResponse(String response) {
									// The dialog is dismissed first, so it closes whatever the
									// response holds, including when parsing throws.
									mPgDialog.dismiss();
									if(response != null) {
										try {
											JSONObject json = new JSONObject(response);
											// Success is signalled only by is_successful equal to
											// "1"; optString returns an empty string when the key
											// is absent, so a missing flag falls through to the
											// failure toast.
											if(json.optString("is_successful").equals("1")){
												Toast.makeText(context, "预约成功！您预约的日期是："
														+ getStringDate(date), Toast.LENGTH_SHORT).show();
											} else {
												Toast.makeText(context,"预约失败,请检查后再试!",Toast.LENGTH_SHORT).show();
											}
										} catch (JSONException e) {
											// A malformed body is only printed, and no toast is
											// shown in that case.
											e.printStackTrace();
										}
									}
									Log.d("orderConfirmActivity", "response -> " + response);
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									// The error path also dismisses the shared dialog, so it does
									// not stay on screen after a network failure.
									mPgDialog.dismiss();
									Toast.makeText(context,"预约失败!",Toast.LENGTH_SHORT).show();
									Log.e("orderConfirmActivity", error.getMessage(), error);
								}
							}) {
								@Override
								protected Map<String, String> getParams() {
									Map<String, String> params = new HashMap<String, String>();
									params.put("param", json.toString());
									return params;
								}
							};
							// Queued under the tag "orderConfirm" through the app-wide AppContext
							// instance; the progress dialog stays up until one of the two
							// callbacks runs.
							AppContext.getInstance().addRequest(stringRequest, "orderConfirm");
						}
					}
				});
				dialog.show();
				
			}
		});
		
		// This is the immediate-order path: unlike booking, it checks login before asking for
		// confirmation, and checks for a car only after the user accepts.
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences settings = context.getSharedPreferences("secrecy",
						Activity.MODE_PRIVATE);
				
				String mUsername = settings.getString("account", null);
				final String mCustomerId = settings.getString("accountId", null);
				// The car flag is read once at click time and captured as final for the confirm
				// button, so a car added while the dialog is open is not seen.
				final Boolean isHasCar = settings.getBoolean("isHasCar", false);
				if (StringUtils.isBlank(mUsername)){
					final Bundle bundle = new Bundle();
					bundle.putString("flag", "0");
					BaseUIHelper.showLogin(context, bundle);
				} else {
					new com.pelvovex.app.widget.AlertDialog(context).builder()
					.setTitle("友情提示")
					.setMsg("下单后需在30分钟内到店服务，确认下单?")
					.setPositiveButton("确认", new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (!isHasCar) {
								Intent intent = new Intent(context, AddMyCarActivity.class);
								context.startActivity(intent);
							} else {
								
								mPgDialog.show();

								String url = Model.SUBMIT_ORDER_URL;

								Map<String, Object> params = new HashMap<String, Object>();
								params.put("storeId", storeId);
								params.put("customerId", mCustomerId);
								// An empty bookDate and a different orderClass code set this
								// immediate order apart from the scheduled booking, which sends
								// the formatted picker date.
								params.put("bookDate", "");
								params.put("orderClass", "ZPO");
								params.put("storeType", "OTO");
								params.put("orderServiceName", prodNameStr);
								params.put("prodId", prodId);
								params.put("prodSkuId", prodSkuId);
								params.put("unitPrice", orderPrice);

								JSONObject json = new JSONObject(params);

								StringRequest stringRequest = new StringRequest(Request.Method.POST,
										url, new Response.Listener<String>() {

											@Override
											public void onResponse(String response) {
												mPgDialog.dismiss();
												if (response != null) {
													try {
														JSONObject json = new JSONObject(
																response);
														if (json.optString(
																"is_successful").equals("1")) {

															// getString throws JSONException when order or
															// orderId is missing; that exception lands in the
															// catch below and no success dialog is shown.
															String orderId = json.getJSONObject("order").getString("orderId");

															// Touching outside does not close this dialog, which
															// keeps the user on the button that opens the order
															// detail.
															new com.pelvovex.app.widget.AlertDialog(context)
																	.builder()
																	.setMsg("您已经下单成功！")
																	.setCanceledOnTouchOutside(
																			false)
																	.setNegativeButton("确定",
																			new View.OnClickListener() {
																				@Override
																				public void onClick(View v) {

																					((Activity) v.getContext()).finish();
																					// finish only marks the host activity to close, so
																					// the same activity can still start
																					// OrderDetailActivity with the new order id and the
																					// product ids.
																					Bundle bundle = new Bundle();
																					bundle.putString("orderId", orderId+ "");
																					bundle.putString("prodId", prodId);
																					bundle.putString("prodSkuId", prodSkuId);
																					Intent intent = new Intent(v.getContext(), OrderDetailActivity.class);
																					intent.putExtras(bundle);
																					((Activity) v.getContext()).startActivity(intent);
																				}
																			})
																	.show();
														} else {

															// A reply that does not report success gets a dialog
															// whose button only closes it.
															new com.pelvovex.app.widget.AlertDialog(context)
																	.builder()
																	.setMsg("下单失败！")
																	.setNegativeButton("确定",
																			new View.OnClickListener() {
																				@Override
																				public void onClick(View v) {
																				}
																			})
																	.show();

														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
												Log.d("storeDetail", "response -> "
														+ response);
											}
										}, new Response.ErrorListener() {

											@Override
											public void onErrorResponse(VolleyError error) {
												// Unlike the booking path, a network error here only
												// dismisses the dialog and logs it; no message is
												// shown to the user.
												mPgDialog.dismiss();
												Log.e("storeDetail", error.getMessage(),
														error);
											}
										}) {
									@Override
									protected Map<String, String> getParams() {
										Map<String, String> params = new HashMap<String, String>();
										params.put("param", json.toString());
										return params;
									}
								};

								// Tagged "storeDetail", which is separate from the booking path's
								// tag.
								AppContext.getInstance().addRequest(stringRequest,
										"storeDetail");

							}
						}
					}).setNegativeButton("取消", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}).show();
				}
			}
		});
		// The fresh row is returned, and its listeners hold the indices and values captured above.
		return mLinearLayout;
	}

	// 取得groupPosition 节点下的子节点总数
	@Override
	public int getChildrenCount(int groupPosition) {
		return childs.get(groupPosition).size();
	}

	// 取得索引为groupPosition 的节点数据
	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	// 取得节点总数
	@Override
	public int getGroupCount() {
		return groups.size();
	}

	// 取得索引为groupPosition 的节点下的id
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	// 取得索引为groupPosition 的节点的view
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// Like child rows, each group row is inflated anew on every call.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mLinearLayout = (LinearLayout) inflater.inflate(
				R.layout.store_list_group_item, null);
		ImageView storeImg = (ImageView) mLinearLayout
				.findViewById(R.id.StoreItemImage);
		TextView storeName = (TextView) mLinearLayout
				.findViewById(R.id.store_name);
		TextView storeAddr = (TextView) mLinearLayout
				.findViewById(R.id.store_address);
		TextView storeDistance = (TextView) mLinearLayout
				.findViewById(R.id.store_distance);
		TextView storeRevieveNum = (TextView) mLinearLayout
				.findViewById(R.id.StoreRevieveNum);
		TextView beginTime = (TextView) mLinearLayout
				.findViewById(R.id.begin_time);
		TextView enterStore = (TextView) mLinearLayout
				.findViewById(R.id.enter_store);
		ImageView storeStars = (ImageView) mLinearLayout
				.findViewById(R.id.store_stars);
		final LinearLayout nearStoreLayout = (LinearLayout) mLinearLayout
				.findViewById(R.id.near_store_layout);

		String groupTitle = (String) groups.get(groupPosition).get("storeName");
		final String storeId = (String) groups.get(groupPosition).get("storeId");
		String storeAddress = (String) groups.get(groupPosition).get("storeAddr");
		String storeImgUrl = (String) groups.get(groupPosition).get("storeImgUrl");
		String storeDist = (String) groups.get(groupPosition).get("storeDistance");
		// The review count gets a suffix, so "12" shows as "12单".
		String reviewCount = (String) groups.get(groupPosition).get("reviewCount") + "单";
		String storeBeginTime = (String) groups.get(groupPosition).get("storeBeginTime");
		// comprehensiveScore must be non-null. Only whole scores from 0 to 5, written as "N" or
		// "N.0", pick a star image, so "4.5" leaves storeStars with its layout default.
		String compScore = (String) groups.get(groupPosition).get("comprehensiveScore");

		// 按综合评分显示星级图片
		if (compScore.equals("5.0") || compScore.equals("5")) {
			storeStars.setImageResource(R.drawable.star5);
		} else if (compScore.equals("4.0") || compScore.equals("4")) {
			storeStars.setImageResource(R.drawable.star4);
		} else if (compScore.equals("3.0") || compScore.equals("3")) {
			storeStars.setImageResource(R.drawable.star3);
		} else if (compScore.equals("2.0") || compScore.equals("2")) {
			storeStars.setImageResource(R.drawable.star2);
		} else if (compScore.equals("1.0") || compScore.equals("1")) {
			storeStars.setImageResource(R.drawable.star1);
		} else if (compScore.equals("0.0") || compScore.equals("0")) {
			storeStars.setImageResource(R.drawable.star0);
		}

		// 显示图片的配置
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(1)).build();
		// 图片加载类
		ImageLoader.getInstance().displayImage(storeImgUrl, storeImg, options);
		storeName.setText(groupTitle);
		storeAddr.setText(storeAddress);

		storeDistance.setText(storeDist);

		storeRevieveNum.setText(reviewCount);
		beginTime.setText(storeBeginTime);
		// The enter-store text and the whole row layout both open StoreDetailActivity with the
		// same store id and name; the cast requires the view's context to be an Activity.
		enterStore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), StoreDetailActivity.class);
				intent.putExtra("storeId", storeId);
				intent.putExtra("storeName", groupTitle);
				((Activity) v.getContext()).startActivity(intent);
			}
		});

		nearStoreLayout
				.setOnClickListener(new LinearLayout.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(),
								StoreDetailActivity.class);
						intent.putExtra("storeId", storeId);
						intent.putExtra("storeName", groupTitle);
						((Activity) v.getContext()).startActivity(intent);
					}
				});
		return mLinearLayout;
	}

	// 识别时候对position 取得的group 和child 会重复利用的时候 重写这个函数这点android 自带的listview
	// 实现机制相同
	@Override
	public boolean hasStableIds() {
		// Returns false because ids here are positions, which do not identify a group or child
		// once the data lists change.
		return false;
	}

	/**
	 * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss. The booking path calls it for both the
	 * request and the success toast, so both show the same string for the same date.
	 */
	public static String getStringDate(Long date) {
		final SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return formatter.format(date);
	}

	// 点击child时触发方法 如果返回 false 则没效果
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child rows be selected by the list.
		return true;
	}
	
	/**
	 * Builds the progress dialog with the submitting text from resources. Cancelling it only
	 * dismisses the dialog; a queued request keeps running, and its callback still calls dismiss.
	 */
	private Dialog createPgDialog(){
		
		DialogFactory dialogFactory = new DialogFactory();
		
		Dialog pgDialog = dialogFactory.createProgressDialog(context, context.getResources().getString(R.string.submitting_and_wait));

		pgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();

			}
		});

		return pgDialog;
	}
}
