/*
 * Builds a bottom sheet of text rows inside a Dialog. builder() must be called first, because it
 * creates the dialog and lLayout_content; setCancelable, setCanceledOnTouchOutside, addSheetItem
 * and show all use them. Rows appear in the order they are added, and each one reports its own
 * 1-based index to its listener.
 */
package com.pelvovex.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovex.chekoo.R;

/**
 * 底部弹出的选项菜单：每项一行，最下面是“取消”。
 */
public class ActionSheetDialog {

	public enum SheetItemColor {
		Black("#000000");

		private final String color;

		SheetItemColor(String color) {
			this.color = color;
		}

		public String getColor() {
			return color;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private final Context context;
	private Dialog dialog;
	private LinearLayout lLayout_content;

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		// The minimum width is set to the screen width so the sheet spans the whole screen.
		view.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
		view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel row only closes the dialog and calls no item listener.
				dialog.dismiss();
			}
		});
		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		// Pins the dialog window to the bottom-left corner instead of centring it.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/** 添加一项，which 从 1 开始 */
	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color,
			final OnSheetItemClickListener listener) {
		// The index is one more than the number of rows already in the container, so if the layout
		// starts empty the third row added reports 3.
		final int which = lLayout_content.getChildCount() + 1;
		TextView textView = new TextView(context);
		textView.setText(strItem);
		textView.setTextSize(18);
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundResource(R.drawable.actionsheet_item_selector);
		// A null color falls back to black.
		textView.setTextColor(Color.parseColor((color == null ? SheetItemColor.Black : color).getColor()));
		// Each row is 48 dp tall, converted to pixels; at density 2 that is 96 px.
		int height = (int) (48 * context.getResources().getDisplayMetrics().density);
		textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called without a null check, so it must be given; the dialog
				// closes after it returns.
				listener.onClick(which);
				dialog.dismiss();
			}
		});
		lLayout_content.addView(textView);
		return this;
	}

	public void show() {
		dialog.show();
	}
}
