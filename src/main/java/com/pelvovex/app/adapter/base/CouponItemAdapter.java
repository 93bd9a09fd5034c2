/*
 * Binds coupon rows, each a map read under the keys useStatus, couponName, validDate and
 * couponCode, into coupon_list_item views. A status of "1" selects the usable text and drawables,
 * and any other value selects the expired ones. Tapping a row's QR area encodes that row's code
 * into the shared qrBitmap field and then opens a dialog that displays it. Tapping the description
 * area opens a separate dialog that uses no row data and has a close icon. Rows can be added at
 * either end, and each add refreshes the list view.
 */
package com.pelvovex.app.adapter.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class CouponItemAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Starts empty, so with the one-argument constructor getCount returns 0 until rows are added;
	 * the two-argument constructor keeps this empty list when it is given null.
	 */
	private List<HashMap<String, Object>> mList = new ArrayList();
	private Display display;// 屏幕分辨
	private LinearLayout qrLayout;
	private Dialog qrDialog;// 二维码;
	private ImageView qrImage;
	private Bitmap qrBitmap;

	public CouponItemAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * A non-null list becomes the backing store by reference, so the add methods below also change
	 * the caller's list.
	 */
	public CouponItemAdapter(Context mContext, List<HashMap<String, Object>> mList) {
		super();
		this.mContext = mContext;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(null != mList){
			this.mList = mList;
		}
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CarItemViewHolder carItemViewHolder;
		// A row is inflated and its views are looked up only when nothing is recycled; a recycled
		// row gets its holder back through the view tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.coupon_list_item, null);
			carItemViewHolder = new CarItemViewHolder();
			convertView.setTag(carItemViewHolder);

			carItemViewHolder.couponType = (TextView) convertView
					.findViewById(R.id.coupons_type);// 抵用券类型
			carItemViewHolder.couponStatus = (TextView) convertView
					.findViewById(R.id.coupons_status);// 抵用券状态
			carItemViewHolder.couponName = (TextView) convertView
					.findViewById(R.id.coupon_name);// 抵用券名称
			carItemViewHolder.validityPeriod = (TextView) convertView
					.findViewById(R.id.validity_period);// 有效期
			carItemViewHolder.yzCode = (TextView) convertView
					.findViewById(R.id.yanzheng_code);// 验证码
			carItemViewHolder.coupon_layout = (LinearLayout) convertView
					.findViewById(R.id.coupon_layout);// 背景图片
			carItemViewHolder.qrcode_layout = (LinearLayout) convertView
					.findViewById(R.id.qrcode_layout);// 弹出二维码
			carItemViewHolder.desc_layout = (LinearLayout) convertView
					.findViewById(R.id.desc_layout);// 弹出说明
			carItemViewHolder.descImg = (ImageView) convertView
					.findViewById(R.id.desc_img);// 说明图片
		} else {
			carItemViewHolder = (CarItemViewHolder) convertView.getTag();
		}
		//获取数据
		String useStatus = (String) mList.get(position).get("useStatus");// 是否使用（0：已过期,1:可使用）
		final String couponName = (String) mList.get(position).get("couponName");// 抵用券名称
		String validDate = (String) mList.get(position).get("validDate");// 有效期
		// Declared final so the QR listener below can capture it; because every bind installs a
		// fresh listener, a recycled view encodes the code of the row it currently shows.
		final String couponCode = (String) mList.get(position).get("couponCode");// 验证码

		//0过期 1可使用
		if (useStatus.equals("1")) {
			carItemViewHolder.couponStatus.setText("(可使用)");
			carItemViewHolder.coupon_layout
					.setBackgroundResource(R.drawable.cheap_coupons_r);
			carItemViewHolder.descImg
			.setImageResource(R.drawable.coupons_wr);
		} else {
			carItemViewHolder.couponStatus.setText("(已过期)");
			carItemViewHolder.coupon_layout
					.setBackgroundResource(R.drawable.cheap_coupons_w);
			carItemViewHolder.descImg
			.setImageResource(R.drawable.coupons_gr);

		}

		carItemViewHolder.couponName.setText(couponName);
		carItemViewHolder.validityPeriod.setText("有效期至："+validDate);
		carItemViewHolder.yzCode.setText("验证码："+couponCode);

		carItemViewHolder.qrcode_layout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Order matters: createQRImage fills qrBitmap, and showQrDialog reads it. On a
						// null or empty code qrBitmap is null, so the dialog shows no code.
						createQRImage(couponCode);
						showQrDialog(v.getContext());
					}

				});

		// This dialog is identical for every row, so the listener ignores the position.
		carItemViewHolder.desc_layout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						introdDialog(v.getContext());
					}

				});

		return convertView;
	}

	public class CarItemViewHolder {
		TextView couponType;// 抵用券类型
		TextView couponStatus;// 抵用券状态
		TextView couponName;// 抵用券名称
		TextView validityPeriod;// 有效期
		TextView yzCode;// 验证码
		LinearLayout qrcode_layout;// 弹出二维码按钮
		LinearLayout coupon_layout;// 背景图片
		LinearLayout desc_layout;// 弹出说明按钮
		ImageView descImg;// 按钮上的图片
	}

	/**
	 * Head inserts shift every existing position by couponList.size(). For example, 3 rows added to 5
	 * moves old row 0 to position 3.
	 */
	public synchronized void addCouponListFromHeader(List<HashMap<String, Object>> couponList) {
		mList.addAll(0, couponList);
		notifyDataSetChanged();
	}
	/**
	 * Does the same as addCouponListFromHeader.
	 */
	public synchronized void addFromHeader(List<HashMap<String, Object>> couponList) {
		mList.addAll(0, couponList);
		notifyDataSetChanged();
	}
	/**
	 * Appends after the last row, so existing positions keep their numbers.
	 */
	public synchronized void addFromFooter(List<HashMap<String, Object>> couponList) {
		mList.addAll(couponList);
		notifyDataSetChanged();

	}
	/**
	 * Does the same as addFromFooter.
	 */
	public synchronized void addCouponListFromFooter(List<HashMap<String, Object>> list) {
		mList.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * 
	 * 点击二维码展示二维码
	 */
	private void showQrDialog(Context ctx) {

		// Each tap builds a new Dialog and overwrites the field with the reference to the previous
		// one.
		qrDialog = new Dialog(ctx, R.style.AlertDialogStyle);

		// 获取Dialog布局
		// 获取相应的宽、高
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_qr_show,
				null);
		// 定义Dialog布局和参数
		qrLayout = (LinearLayout) view.findViewById(R.id.qr_layout);

		qrImage = (ImageView) view.findViewById(R.id.qr_image);

		// Shows whatever createQRImage left in qrBitmap; when it is null the image view stays
		// empty.
		qrImage.setImageBitmap(qrBitmap);

		qrDialog.setContentView(view);
		// Called after setContentView, so qr_layout's size from the layout file is replaced by
		// FrameLayout wrap-content parameters.
		qrLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		// 定义Dialog布局和参数
		qrDialog.setCanceledOnTouchOutside(true);

		qrDialog.show();

	}

	/**
	 * 点击按钮弹出说明
	 */
	private void introdDialog(Context ctx) {
		final Dialog dialog;
		// Kept local and final so the close icon's listener can dismiss this particular dialog.
		dialog = new Dialog(ctx, R.style.AlertDialogStyle);

		// 获取Dialog布局
		// 获取相应的宽、高
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		View view = LayoutInflater.from(ctx).inflate(
				R.layout.dialog_coupon_introd_show, null);// 获取自定义Dialog布局中的控件

		ImageView cancelImg = (ImageView) view.findViewById(R.id.cancle_img);
		cancelImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}

		});

		// 定义Dialog布局和参数
		LinearLayout introLayout = (LinearLayout) view
				.findViewById(R.id.intro_layout);
		dialog.setContentView(view);
		// Gives intro_layout the same wrap-content treatment as the QR dialog.
		introLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		// 定义Dialog布局和参数
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();

	}

	/**
	 * 根据验证码生成二维码
	 * 
	 * @param serviceCode
	 */
	public void createQRImage(String serviceCode) {
		// The last coupon's code is dropped first; null or empty codes then leave it null.
		qrBitmap = null;
		try {
			// 判断内容合法性
			if (serviceCode == null || "".equals(serviceCode)
					|| serviceCode.length() < 1) {
				return;
			}
			// The UTF-8 hint makes a non-ASCII code be encoded as UTF-8 bytes.
			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// 图像数据转换，使用了矩阵转换
			BitMatrix bitMatrix = new QRCodeWriter().encode(serviceCode,
					BarcodeFormat.QR_CODE, 800, 800, hst);
			// The size is read back from the matrix rather than assumed from the requested 800 by
			// 800.
			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();
			// Pixels are row-major at index y * width + x; with width 800, the module at x=3, y=2
			// lands at index 1603.
			int[] pixels = new int[width * height];
			// 下面这里按照二维码的算法，逐个生成二维码的图片，
			// 两个for循环是图片横列扫描的结果
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (bitMatrix.get(x, y)) {
						// Set modules become opaque black and unset ones opaque white in ARGB.
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}

			// 生成二维码图片的格式，使用ARGB_8888
			qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// A stride of width copies the array row by row into the whole bitmap starting at 0,0.
			qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		} catch (WriterException e) {
			// On an encoding failure qrBitmap stays null.
			e.printStackTrace();
		}
	}

}
