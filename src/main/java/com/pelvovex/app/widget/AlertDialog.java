/*
 * Wraps a styled Dialog that shows a title, a message and up to two buttons. builder() must run
 * before any setter, because it looks up the views and creates the dialog. The setters only fill
 * in the views and set flags; show() then reads the flags to decide which buttons and which
 * divider appear.
 */
package com.pelvovex.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.pelvovex.chekoo.R;

/**
 * An iOS-style dialog: an optional title, a message, and one or two buttons side by side.
 * Each button runs its listener and closes the dialog. Its views carry the given context, so
 * a listener may cast v.getContext() to the Activity.
 */
public class AlertDialog {
	private Context context;
	private Dialog dialog;
	private TextView txt_title;
	private TextView txt_msg;
	private Button btn_neg;
	private Button btn_pos;
	private View img_line;
	private boolean showPosBtn = false;
	private boolean showNegBtn = false;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public AlertDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		// The title and both buttons are hidden until they are set, so an unused one takes no
		// space.
		txt_title.setVisibility(View.GONE);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		btn_neg = (Button) view.findViewById(R.id.btn_neg);
		btn_neg.setVisibility(View.GONE);
		btn_pos = (Button) view.findViewById(R.id.btn_pos);
		btn_pos.setVisibility(View.GONE);
		img_line = view.findViewById(R.id.img_line);
		img_line.setVisibility(View.GONE);
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(view);
		return this;
	}

	public AlertDialog setTitle(String title) {
		txt_title.setText(title);
		txt_title.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		txt_msg.setText(msg);
		return this;
	}

	public AlertDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public AlertDialog setPositiveButton(String text, final OnClickListener listener) {
		// The flag is read in show(), so a button that was never set stays hidden.
		showPosBtn = true;
		return setButton(btn_pos, text, listener);
	}

	public AlertDialog setNegativeButton(String text, final OnClickListener listener) {
		showNegBtn = true;
		return setButton(btn_neg, text, listener);
	}

	private AlertDialog setButton(Button button, String text, final OnClickListener listener) {
		button.setText(text);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener is allowed; the button then only closes the dialog.
				if (listener != null) {
					listener.onClick(v);
				}
				// The dialog is dismissed after the listener runs, so the listener still sees it
				// open.
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		// With only a positive button set, that button shows and both the negative button and the
		// divider line stay gone.
		btn_pos.setVisibility(showPosBtn ? View.VISIBLE : View.GONE);
		btn_neg.setVisibility(showNegBtn ? View.VISIBLE : View.GONE);
		// The divider between the buttons shows only when both of them are visible.
		img_line.setVisibility(showPosBtn && showNegBtn ? View.VISIBLE : View.GONE);
		dialog.show();
	}
}
