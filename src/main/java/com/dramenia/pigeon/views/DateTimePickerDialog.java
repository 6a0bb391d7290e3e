/*
 * Builds a date picker and a 24-hour time picker set from the initial milliseconds and stacks them
 * in a scrolling layout. On OK it reads both pickers back into a Calendar and passes its
 * millisecond value to the listener, if one is set. Cancel only closes the dialog.
 */
package com.dramenia.pigeon.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Dialog that picks a date and a time of day; OK hands the picked moment, in milliseconds, to the
 * listener.
 */
public class DateTimePickerDialog extends AlertDialog {

	private final DatePicker datePicker;
	private final TimePicker timePicker;
	private OnDateTimeSetListener onDateTimeSetListener;

	public DateTimePickerDialog(Context context, long initialMillis) {
		super(context);
		// The initial value is split into fields in the default time zone, the same one
		// getPickedMillis uses, so an unchanged dialog returns initialMillis cut to the minute.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(initialMillis);

		datePicker = new DatePicker(context);
		// Calendar.MONTH is zero-based just as DatePicker's month is, so the value passes through
		// with no offset.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		// TimePicker.setHour and setMinute exist only from API level 23.
		timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(calendar.get(Calendar.MINUTE));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(layout);
		setView(scrollView);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no listener set, OK just closes the dialog.
				if (onDateTimeSetListener != null) {
					onDateTimeSetListener.OnDateTimeSet(DateTimePickerDialog.this, getPickedMillis());
				}
			}
		});
		// A null click listener makes Cancel dismiss the dialog without any callback.
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	private long getPickedMillis() {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, which set() leaves alone. For example, an
		// initial 10:15:42.500 comes back as 10:15:00.000, not with the current seconds.
		calendar.clear();
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getHour(), timePicker.getMinute());
		return calendar.getTimeInMillis();
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener onDateTimeSetListener) {
		this.onDateTimeSetListener = onDateTimeSetListener;
	}

	public interface OnDateTimeSetListener {
		void OnDateTimeSet(AlertDialog dialog, long date);
	}
}
