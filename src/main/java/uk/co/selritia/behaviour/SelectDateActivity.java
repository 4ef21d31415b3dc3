/*
 * Gathers an optional start and end date for a report and returns them, along with the pupil and
 * report codes it was given, as an activity result. onCreate copies "currentPupil" and
 * "currentReport" from the starting intent and hides both date labels. doStartDate and doEndDate
 * each open a dialog holding a date and time picker and hand the pickers and dialog to listener
 * objects, so the chosen values are read in those listeners. dateSelectionDone packs the four
 * fields into a RESULT_OK intent, while Back or the screen stopping sets RESULT_CANCELED.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SelectDateActivity extends FragmentActivity {
	TextView startDateView;
	TextView endDateView;

	int currentReport = 0;
	int currentPupil = 0;
	/**
	 * Epoch-style longs that stay 0 until a date is set, and 0 is returned as-is if the user never
	 * picks one.
	 */
	long startDate = 0;
	long endDate = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_date);

		this.currentPupil = this.getIntent().getIntExtra("currentPupil", 0);
		this.currentReport = this.getIntent().getIntExtra("currentReport", 0);
		this.startDateView = (TextView) findViewById(R.id.txtStartDate);
		this.startDateView.setVisibility(View.GONE);
		this.endDateView = (TextView) findViewById(R.id.txtEndDate);
		this.endDateView.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Public with a single View parameter so it can be bound as a layout onClick handler; it sends
	 * whatever the fields hold at that moment.
	 */
	public void dateSelectionDone(View caller) {
		Intent data = new Intent();
		data.putExtra("currentPupil", this.currentPupil);
		data.putExtra("currentReport", this.currentReport);
		data.putExtra("startDate", this.startDate);
		data.putExtra("endDate", this.endDate);

		this.setResult(Activity.RESULT_OK, data);
		finish();
	}



	@Override
	protected void onStop() {
		super.onStop();

		// Leaving the screen by any route that stops it, not just Back, ends it with a
		// cancellation result.
		this.setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back marks the selection as cancelled so a caller acting only on RESULT_OK ignores it.
		this.setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * A new Dialog is built on every tap; the layout is inflated with no parent, and the dialog is
	 * passed to the listeners so they can act on it.
	 */
	public void doStartDate(View caller) {
		final Dialog dialog = new Dialog(this);

		View view = getLayoutInflater().inflate(R.layout.date_time_layout, null);
		dialog.setContentView(view);
		dialog.setTitle(R.string.startDate);

		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.timePicker1);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.datePicker1);

		Button okayButton = (Button) view
				.findViewById(R.id.buttonOkay);
		Button cancelButton = (Button) view
				.findViewById(R.id.buttonCancel);

		// The confirm listener gets both pickers, so date and time are read together when OK is
		// pressed.
		okayButton.setOnClickListener(new SelectDateFirstConfirmListener(this,
				datePicker, timePicker, dialog));

		cancelButton.setOnClickListener(new SelectDateFirstCancelListener(this, dialog));
		dialog.show();
	}

	/**
	 * DatePicker and Calendar both use 0-based months, so the value passes through unchanged; for
	 * example, picking 3 March gives getMonth() 2, which Calendar reads as March. The hour,
	 * minute, second and millisecond keep the current clock time, because set(year, month, day)
	 * leaves them untouched.
	 */
	Date getDateFromDatePicker(DatePicker datePicker) {
		int day = datePicker.getDayOfMonth();
		int month = datePicker.getMonth();
		int year = datePicker.getYear();
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);
		return calendar.getTime();
	}


	/**
	 * Same dialog setup as doStartDate, with the end-date title and the second pair of listeners.
	 */
	public void doEndDate(View caller) {
		final Dialog dialog = new Dialog(this);

		View view = getLayoutInflater().inflate(R.layout.date_time_layout, null);
		dialog.setContentView(view);
		dialog.setTitle(R.string.endDate);

		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.timePicker1);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.datePicker1);
		Button okayButton = (Button) view
				.findViewById(R.id.buttonOkay);
		Button cancelButton = (Button) view
				.findViewById(R.id.buttonCancel);


		okayButton.setOnClickListener(new SelectDateSecondConfirmListener(this,
				datePicker, timePicker, dialog));

		cancelButton.setOnClickListener(new SelectDateSecondCancelListener(this, dialog));

		dialog.show();
	}

}
