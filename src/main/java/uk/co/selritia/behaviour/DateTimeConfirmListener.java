/*
 * Combines the dialog's date picker and time picker into one Date, stores it in the assigner's
 * selectedDate and shows it in the device's date and time formats before closing the dialog.
 */
package uk.co.selritia.behaviour;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Confirm button of the assigner's date and time dialog: stores the picked date and time in
 * selectedDate and shows them in textDate.
 */
class DateTimeConfirmListener implements View.OnClickListener {

	final ActivityBehaviourAssigner activity;
	final DatePicker datePicker;
	final TimePicker timePicker;
	final Dialog dialog;

	DateTimeConfirmListener(ActivityBehaviourAssigner assigner, DatePicker datePicker, TimePicker timePicker, Dialog dialogBox) {
		this.activity = assigner;
		this.datePicker = datePicker;
		this.timePicker = timePicker;
		this.dialog = dialogBox;
	}

	@Override
	public void onClick(View v) {
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, just as DatePicker.getMonth returns them, so they pass
		// straight through. Seconds and milliseconds are not zeroed: they keep the values they had
		// at getInstance.
		calendar.set(datePicker.getYear(),
				datePicker.getMonth(),
				datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());
		activity.selectedDate = calendar.getTime();

		DateFormat df = android.text.format.DateFormat.getTimeFormat(activity);
		DateFormat dfd = android.text.format.DateFormat.getDateFormat(activity);
		((TextView) activity.findViewById(R.id.textDate)).setText(dfd.format(activity.selectedDate) + " " + df.format(activity.selectedDate));

		dialog.dismiss();
	}
}
