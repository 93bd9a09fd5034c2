package com.pelvovex.app.ui.cheku.common.deal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.pelvovex.chekoo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The app's waiting and message dialogs. */
public class DialogFactory {

	/** A waiting dialog with a spinner and the message; back cancels it. */
	public Dialog createProgressDialog(Context context, String msg) {
		Dialog dialog = new Dialog(context, R.style.LoadingDialog);
		View view = View.inflate(context, R.layout.dialog_loading, null);
		((TextView) view.findViewById(R.id.tipTextView)).setText(msg);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/** The same waiting dialog, which back does not cancel. */
	public Dialog createProDialog(Context context, String msg) {
		Dialog dialog = createProgressDialog(context, msg);
		dialog.setCancelable(false);
		return dialog;
	}

	/** A message with one button that closes it. */
	public Dialog createAlertDialog(Context context, String title, String msg, String button) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(button, null).create();
	}

	/** A date picker opened on date (yyyy-MM-dd); the chosen date is written into target. */
	public Dialog createTimeSelDialog(Activity activity, final TextView target, String date) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				target.setText(String.format("%04d-%02d-%02d", year, month + 1, day));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
