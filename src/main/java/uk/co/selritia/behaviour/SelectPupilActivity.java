/*
 * Lets the user pick a pupil from the shared MainActivity.pupils list, in one of two modes. In
 * report mode it returns the pupil's row position with the report code and the date fields as a
 * RESULT_OK intent, showing the date range section only when "withDate" is true. When the intent
 * carries a valid app widget id, it stores the chosen pupil's name under "widget_<id>" in a
 * private preferences file, asks Widget to redraw that widget, and returns the id. The static
 * savePupilName, loadPupilName and deletePupilName methods share that file and key format, so
 * widget code can read or clear the name without this activity running. Crash logging records each
 * step.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.Date;

public class SelectPupilActivity extends FragmentActivity implements
		android.widget.AdapterView.OnItemClickListener {
	/**
	 * Built over the static MainActivity.pupils list itself, so a row position is also the index
	 * into that list.
	 */
	ArrayAdapter<Pupil> pupilAdapter;
	TextView startDateView;
	TextView endDateView;

	int currentReport = 0;
	long startDate = 0;
	long endDate = 0;
	/**
	 * Set only when a valid widget id arrives, and it switches onItemClick from returning a result
	 * to updating a widget.
	 */
	private boolean updatingWidget = false;
	private int appWidgetId = 0;
	private boolean smallWidget = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Crash reporting is started before super.onCreate so that later log lines in this
		// activity are recorded.
		Crashlytics.start(this);
		Crashlytics.log("SelectPupilActivity: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_pupil);

		// Loads pupils when the list is empty, for example when this screen is started for a
		// widget without the main screen having loaded them first.
		if (MainActivity.pupils.size() == 0) {
			MainActivity.loadPupils(this);
		}

		ListView lv = (ListView) this.findViewById(R.id.listPupils);
		pupilAdapter = new PupilAdapter(this,
				R.layout.row_pupil_small, MainActivity.pupils);
		lv.setOnItemClickListener(this);
		lv.setAdapter(pupilAdapter);

		this.currentReport = this.getIntent().getIntExtra("currentReport", 0);
		boolean withDate = this.getIntent().getBooleanExtra("withDate", false);

		if (!withDate) {

			findViewById(R.id.selectPupilDaterangeLayout)
					.setVisibility(View.GONE);
		} else {
			findViewById(R.id.selectPupilDaterangeLayout).setVisibility(
					View.VISIBLE);
		}
		this.startDateView = (TextView) findViewById(R.id.txtStartDate);
		this.startDateView.setVisibility(View.GONE);
		this.endDateView = (TextView) findViewById(R.id.txtEndDate);
		this.endDateView.setVisibility(View.GONE);

		// getExtras() is dereferenced directly, so the starting intent must carry at least one
		// extra; ReportsActivity always adds "currentReport".
		appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			Crashlytics.log("SelectPupilActivity: onCreate(): updating widget");
			this.smallWidget = getIntent().getBooleanExtra("smallwidget", false);
			updatingWidget = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Crashlytics.log("SelectPupilActivity: onResume()");
		// Redraws the rows because the static list may have changed while this screen was in the
		// background.
		pupilAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Crashlytics.log("SelectPupilActivity: onItemClick()");
		// this is for a report - return specs in bundle
		if (!updatingWidget) {
			Crashlytics.log("SelectPupilActivity: onItemClick(): not updating Widget");
			Intent data = new Intent();
			// The returned pupil is the row position, so it stays valid only while
			// MainActivity.pupils keeps the same order.
			data.putExtra("currentPupil", position);
			data.putExtra("currentReport", this.currentReport);
			data.putExtra("startDate", this.startDate);
			data.putExtra("endDate", this.endDate);

			this.setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			// updating an individual widget
			Crashlytics.log("SelectPupilActivity: onItemClick(): updating Widget");
			// The name is saved before the widget update is requested, and commit writes it
			// synchronously, so it is already stored by the time the update call runs.
			savePupilName(SelectPupilActivity.this, appWidgetId,
					MainActivity.pupils.get(position).getName());

			Context context = SelectPupilActivity.this;
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);

			// ask Widget to do actual work
			Crashlytics.log("SelectPupilActivity: calling update: context,"
					+ appWidgetManager.toString() + "," + appWidgetId);
			Widget.updateWidget(context, appWidgetManager,
					appWidgetId);

			Intent resultValue = new Intent();
			// Returns the widget id with RESULT_OK, the result expected when a widget is being set
			// up.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	}

	/**
	 * Keys the name by widget id, for example "widget_42", so each widget instance keeps its own
	 * pupil; a second save for the same id overwrites the first.
	 */
	static void savePupilName(Context context, int appWidgetId,
			String pupilName) {
		Crashlytics.log("SelectPupilActivity: savePupilNamePref(context," + appWidgetId
				+ "," + pupilName + ")");
		SharedPreferences prefs = context.getSharedPreferences(
				"uk.co.selritia.behaviourtracker.Widget", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("widget_" + appWidgetId, pupilName);
		prefsEditor.commit();
	}

	/**
	 * Never returns null: a missing key falls back to the localized widget_unknown string.
	 */
	static String loadPupilName(Context context, int appWidgetId) {
		Crashlytics.log("SelectPupilActivity: loadPupilNamePref(context," + appWidgetId
				+ ",");

		SharedPreferences prefs = context.getSharedPreferences(
				"uk.co.selritia.behaviourtracker.Widget", Context.MODE_PRIVATE);
		String pupilName = prefs.getString("widget_" + appWidgetId, null);
		if (pupilName != null) {
			Crashlytics.log("SelectPupilActivity: loadPupilNamePref: returned "
					+ pupilName);
			return pupilName;
		} else {
			Crashlytics.log("SelectPupilActivity: loadPupilNamePref: cannot find individual");
			return context.getString(R.string.widget_unknown);
		}
	}

	/**
	 * After removal, loadPupilName for the same id returns the widget_unknown fallback.
	 */
	static void deletePupilName(Context context, int appWidgetId) {
		Crashlytics.log("SelectPupilActivity: deletePupilNamePref(context," + appWidgetId
				+ ",");
		SharedPreferences prefs = context.getSharedPreferences(
				"uk.co.selritia.behaviourtracker.Widget", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.remove("widget_" + appWidgetId);
		prefsEditor.commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Crashlytics.log("SelectPupilActivity: onStop");
		// Any stop, including being covered by another screen, ends this activity with a
		// cancellation.
		this.setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Crashlytics.log("SelectPupilActivity: onBackPressed");
		this.setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * Uses the same dialog layout as the end date; the listener is given the activity so it can
	 * update this screen's date fields and labels.
	 */
	public void doStartDate(View caller) {
		Crashlytics.log("SelectPupilActivity: doStartDate");
		final Dialog dialog = new Dialog(this);

		View view = getLayoutInflater().inflate(R.layout.date_time_layout,
				null);
		dialog.setContentView(view);
		dialog.setTitle(R.string.startDate);

		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.timePicker1);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.datePicker1);

		Button okayButton = (Button) view.findViewById(R.id.buttonOkay);
		Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);

		okayButton.setOnClickListener(new SelectPupilFirstConfirmListener(this,
				datePicker, timePicker, dialog));

		cancelButton.setOnClickListener(new SelectPupilFirstCancelListener(this,
				dialog));
		dialog.show();
	}

	/**
	 * Months pass through unchanged, since both APIs count from 0, and the time of day keeps the
	 * current clock time.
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
	 * Identical to doStartDate apart from the title and the second pair of listeners.
	 */
	public void doEndDate(View caller) {
		Crashlytics.log("SelectPupilActivity: doEndDate");
		final Dialog dialog = new Dialog(this);

		View view = getLayoutInflater().inflate(R.layout.date_time_layout,
				null);
		dialog.setContentView(view);
		dialog.setTitle(R.string.endDate);

		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.timePicker1);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.datePicker1);
		Button okayButton = (Button) view.findViewById(R.id.buttonOkay);
		Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);

		okayButton.setOnClickListener(new SelectPupilSecondConfirmListener(this,
				datePicker, timePicker, dialog));

		cancelButton.setOnClickListener(new SelectPupilSecondCancelListener(this,
				dialog));

		dialog.show();
	}
}
