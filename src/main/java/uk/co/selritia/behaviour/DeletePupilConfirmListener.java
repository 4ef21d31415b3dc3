/*
 * Removes the viewed pupil from the shared list by its index, saves, and asks the widget to
 * update. It then finishes the pupil screen, because that index no longer names the pupil the
 * screen was showing.
 */
package uk.co.selritia.behaviour;

import android.content.DialogInterface;

import com.crashlytics.android.Crashlytics;

/**
 * Okay button of the delete dialog: removes the pupil being viewed and closes its screen.
 */
class DeletePupilConfirmListener implements DialogInterface.OnClickListener {

	final ViewPupilActivity activity;

	DeletePupilConfirmListener(ViewPupilActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Crashlytics.log("DeletePupilConfirmListener: deleting pupil " + activity.pupilIndex);
		MainActivity.pupils.remove(activity.pupilIndex);
		MainActivity.saveData(activity);
		Widget.requestUpdate(activity);
		activity.finish();
	}
}
