/*
 * Maps the report popup's menu items to report codes 0 to 5 and opens ReportViewActivity for the
 * viewed pupil, passing the code and pupilIndex. The date-range item instead opens
 * SelectDateActivity for a result and uses the code itself as the request code, so the pupil
 * screen's onActivityResult receives 4 once the dates are chosen.
 */
package uk.co.selritia.behaviour;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.crashlytics.android.Crashlytics;

/**
 * Report popup of the pupil screen: opens the chosen report (codes 0-5) for the pupil being
 * viewed. The date range (code 4) first asks for its dates in SelectDateActivity, whose result
 * ViewPupilActivity.onActivityResult opens.
 */
class ReportMenuListener implements PopupMenu.OnMenuItemClickListener {

	final ViewPupilActivity activity;

	ReportMenuListener(ViewPupilActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int report;
		switch (item.getItemId()) {
		case R.id.report_week:
			report = 0;
			break;
		case R.id.report_fortnight:
			report = 1;
			break;
		case R.id.report_month:
			report = 2;
			break;
		case R.id.report_quarter:
			report = 3;
			break;
		case R.id.report_daterange:
			report = 4;
			break;
		case R.id.report_all:
			report = 5;
			break;
		default:
			// Unknown items return false, so the popup's other handling still applies.
			return false;
		}
		Crashlytics.log("ReportMenuListener: report " + report);
		if (report == 4) {
			Intent dateIntent = new Intent(activity, SelectDateActivity.class);
			dateIntent.putExtra("currentReport", report);
			dateIntent.putExtra("currentPupil", activity.pupilIndex);
			activity.startActivityForResult(dateIntent, report);
		} else {
			Intent reportIntent = new Intent(activity, ReportViewActivity.class);
			reportIntent.putExtra("currentReport", report);
			reportIntent.putExtra("currentPupil", activity.pupilIndex);
			activity.startActivity(reportIntent);
		}
		return true;
	}
}
