/*
 * Handles confirmation of the second date dialog: it merges the picked date and time, shows the
 * date in the end-date view, stores the timestamp in endDate and closes the dialog.
 */
package uk.co.selritia.behaviour;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

class SelectDateSecondConfirmListener implements View.OnClickListener {
	
	final SelectDateActivity activity;
	final DatePicker datePicker;
	final TimePicker timePicker;
	final Dialog dialog;
	
	SelectDateSecondConfirmListener(SelectDateActivity selectDateActivity, DatePicker datePicker, TimePicker timePicker, Dialog dialogBox) {
		this.activity = selectDateActivity;
		this.datePicker = datePicker;
		this.timePicker = timePicker;
		this.dialog = dialogBox;
	}
	
	@Override
	public void onClick(View v) {
		Calendar calendar = Calendar.getInstance();
		
    	// The five-field set leaves seconds and milliseconds from the current time, and
    	// DatePicker's zero-based month matches Calendar's.
    	calendar.set(datePicker.getYear(),
    	datePicker.getMonth(),
    	datePicker.getDayOfMonth(),
    	timePicker.getCurrentHour(),
    	timePicker.getCurrentMinute());
	    	
	    	// Create the system date formatter
	    	java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(activity);

	    activity.endDateView.setVisibility(View.VISIBLE);
	    // The shown text is built by getDateFromDatePicker from the date picker alone, while
	    // endDate also carries the chosen hour and minute.
	    activity.endDateView.setText(df.format(activity.getDateFromDatePicker(datePicker)));
	    
	    activity.endDate = calendar.getTimeInMillis();
	    	
    	dialog.dismiss();
	}
}
