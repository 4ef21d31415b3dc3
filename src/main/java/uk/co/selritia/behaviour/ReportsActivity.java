/*
 * Shows the list of available reports and routes a tapped report to the screen that needs to run
 * next. Which report names and descriptions are listed, and which positions are allowed, depends
 * on the "fullversion" preference that UnlockActivity sets after a purchase. Reports that need a
 * pupil go through SelectPupilActivity for a result, and onActivityResult forwards the returned
 * extras to ReportViewActivity. Reports past the limited set send an analytics event and open
 * UnlockActivity. The analytics tracker is created in onResume, so a report tap depends on
 * onResume having run first.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class ReportsActivity extends Activity implements
		android.widget.AdapterView.OnItemClickListener {
	/**
	 * Recreated on every onResume and used only for the demo-limit event in onItemClick.
	 */
	Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Names and descriptions are paired by index, so each descriptions array must be at least
		// as long as its names array or the loop throws ArrayIndexOutOfBoundsException.
		if (this.isFullVersion()) {
			String[] rs = getResources().getStringArray(R.array.reports);
			String[] rrs = getResources().getStringArray(
					R.array.reports_descriptions);
			ArrayList<ReportItem> as = new ArrayList<ReportItem>();
			for (int i = 0; i < rs.length; i++) {
				ReportItem item = new ReportItem();
				item.setName(rs[i]);
				item.setDescription(rrs[i]);
				as.add(item);
			}

			ListView lv = (ListView) this.findViewById(R.id.listReports);

			ReportListAdapter adapter = new ReportListAdapter(this,
					R.layout.row_report, as);
			lv.setAdapter(adapter);
			// The activity itself handles row taps, and the row position is later used as the
			// report code.
			lv.setOnItemClickListener(this);
		} else {
			String[] rs = getResources().getStringArray(R.array.reportslimited);
			String[] rrs = getResources().getStringArray(
					R.array.reports_descriptionslimited);
			ArrayList<ReportItem> as = new ArrayList<ReportItem>();
			for (int i = 0; i < rs.length; i++) {
				ReportItem item = new ReportItem();
				item.setName(rs[i]);
				item.setDescription(rrs[i]);
				as.add(item);
			}

			ListView lv = (ListView) this.findViewById(R.id.listReports);

			ReportListAdapter adapter = new ReportListAdapter(this,
					R.layout.row_report, as);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);

		}
	}

	/**
	 * Reads the default shared preferences and treats a missing "fullversion" key as false, so the
	 * limited list and limits apply until UnlockActivity writes true.
	 */
	private boolean isFullVersion() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		return prefs.getBoolean("fullversion", false);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The Up button just closes this screen; super is still called for every item, Up
		// included.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		// With an empty static pupil list, no report can be produced, so a dialog is shown and
		// nothing is launched; the OK button's null listener only dismisses it.
		if (MainActivity.pupils.size() == 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.reportNoPupilsTitle));
			alertDialog.setMessage(getString(R.string.reportNoPupilsText));
			alertDialog.setCancelable(true);
			alertDialog.setButton(
					android.app.AlertDialog.BUTTON_NEUTRAL,
					getString(android.R.string.ok),
					(android.content.DialogInterface.OnClickListener) null);
			alertDialog.show();
		} else {

			// Full version: positions 0 to 5 need a pupil, and any position from 6 upward opens
			// the viewer directly with only the report code.
			if (this.isFullVersion()) {
				// want Pupil for reports 1-6 (codes 0-5)
				if (position < 6) {
					Intent intent = new Intent(this, SelectPupilActivity.class);
					intent.putExtra("currentReport", position);
					// Date only for report 5
					if (position == 4) {
						// Only position 4 asks SelectPupilActivity to show its date range section;
						// every other pupil-based report sends false.
						intent.putExtra("withDate", true);
					} else {
						intent.putExtra("withDate", false);
					}

					// The request code is the position, but onActivityResult ignores it and takes
					// the report code from the returned extras instead.
					startActivityForResult(intent, position);
				} else {
					Intent intent = new Intent(this, ReportViewActivity.class);
					intent.putExtra("currentReport", position);
					startActivity(intent);
				}
			} else {
				// Limited version: only positions 0 and 1 run, and no "withDate" extra is sent, so
				// SelectPupilActivity falls back to false and hides the date range.
				if (position < 2) {
					Intent intent = new Intent(this, SelectPupilActivity.class);
					intent.putExtra("currentReport", position);
					startActivityForResult(intent, position);
				} else {
					// Report 3+ is above demo limit
					HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
					// Logs that the purchase screen was shown because of the report limit, before
					// UnlockActivity is opened.
					tracker.send(eventBuilder.setCategory("purchase").setAction("purchase_shown")
							.setLabel("demo_limit_reached_view_report").build());
					Intent intent = new Intent(this, UnlockActivity.class);
					this.startActivity(intent);
				}

			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled selections are ignored; on RESULT_OK any missing extra defaults to 0, so a
		// report with no chosen dates gets startDate and endDate of 0.
		if (resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent(this, ReportViewActivity.class);
			intent.putExtra("currentReport", data.getIntExtra("currentReport", 0));
			intent.putExtra("currentPupil", data.getIntExtra("currentPupil", 0));
			intent.putExtra("startDate", data.getLongExtra("startDate", 0));
			intent.putExtra("endDate", data.getLongExtra("endDate", 0));
			startActivity(intent);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads an ad into the adContainer view each time the screen returns to the foreground.
		AdManager.loadAd(this,
				(LinearLayout) this.findViewById(R.id.adContainer));
		tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
	}

}
