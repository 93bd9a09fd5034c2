/*
 * Extends the framework AlertDialog with a date picker and a 24-hour time picker, both set from a
 * millisecond time in the default time zone. The positive button calls this class's onClick, which
 * rebuilds the chosen moment and passes it to the listener; the negative button has no listener
 * and only closes the dialog.
 */
package com.pelvovex.app.widget.datedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.pelvovex.chekoo.R;

import java.util.Calendar;

/**
 * 日期时间选择框：选好日期和时间后按“确定”，回调选中的时间（毫秒）。
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnDateTimeSetListener {
		void OnDateTimeSet(AlertDialog dialog, long date);
	}

	private final DatePicker mDatePicker;
	private final TimePicker mTimePicker;
	private OnDateTimeSetListener mListener;

	public DateTimePickerDialog(Context context, long date) {
		super(context);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		View view = LayoutInflater.from(context).inflate(R.layout.date_time_picker, null);
		mDatePicker = (DatePicker) view.findViewById(R.id.date_picker);
		mTimePicker = (TimePicker) view.findViewById(R.id.time_picker);
		// Calendar months count from 0, as DatePicker does, so the value passes straight through.
		mDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		setTitle("请选择预约时间");
		setView(view);
		// This dialog listens to its own positive button, so onClick below serves only that
		// button.
		setButton(BUTTON_POSITIVE, "确定", this);
		setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener set, OK just closes the dialog.
		if (mListener != null) {
			Calendar c = Calendar.getInstance();
			c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
					mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);
			// Seconds and milliseconds are zeroed, so choosing 14:05 gives exactly 14:05:00.000 in
			// local time.
			c.set(Calendar.MILLISECOND, 0);
			mListener.OnDateTimeSet(this, c.getTimeInMillis());
		}
	}
}
