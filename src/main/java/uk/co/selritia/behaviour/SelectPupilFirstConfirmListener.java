/*
 * Confirms the first date dialog on the pupil screen: it builds a timestamp from the picked date
 * and time, shows the date in startDateView, saves it to startDate and closes the dialog.
 */
package uk.co.selritia.behaviour;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

class SelectPupilFirstConfirmListener implements View.OnClickListener {
	
	final SelectPupilActivity activity;
	final DatePicker datePicker;
	final TimePicker timePicker;
	final Dialog dialog;
	
	SelectPupilFirstConfirmListener(SelectPupilActivity selectPupilActivity, DatePicker datePicker, TimePicker timePicker, Dialog dialogBox) {
		this.activity = selectPupilActivity;
		this.datePicker = datePicker;
		this.timePicker = timePicker;
		this.dialog = dialogBox;
	}
	
	@Override
	public void onClick(View v) {
		Calendar calendar = Calendar.getInstance();
		
    	// Setting five fields keeps the seconds and milliseconds of the current time, and the
    	// picker's zero-based month lines up with Calendar's.
    	calendar.set(datePicker.getYear(),
    	datePicker.getMonth(),
    	datePicker.getDayOfMonth(),
    	timePicker.getCurrentHour(),
    	timePicker.getCurrentMinute());
	    	
	    	// Create the system date formatter
	    	java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(activity);

	    activity.startDateView.setVisibility(View.VISIBLE);
	    // The visible date is formatted from getDateFromDatePicker, while startDate also holds the
	    // hour and minute from the time picker.
	    activity.startDateView.setText(df.format(activity.getDateFromDatePicker(datePicker)));
	    
	    activity.startDate = calendar.getTimeInMillis();
	    	
    	dialog.dismiss();
	}
}
