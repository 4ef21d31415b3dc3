/*
 * Clears the viewed pupil's entries in the shared pupils list. It then saves the data, asks the
 * widget to update and refreshes the screen and its adapter, in the same order as a single delete
 * in BehaviourMenuListener.
 */
package uk.co.selritia.behaviour;

import android.content.DialogInterface;

import com.crashlytics.android.Crashlytics;

/**
 * Okay button of the clear-all dialog: removes every entry of the pupil being viewed.
 */
class ClearBehavioursConfirmListener implements DialogInterface.OnClickListener {

	final ViewPupilActivity activity;

	ClearBehavioursConfirmListener(ViewPupilActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Crashlytics.log("ClearBehavioursConfirmListener: clearing pupil " + activity.pupilIndex);
		MainActivity.pupils.get(activity.pupilIndex).getBehaviours().clear();
		MainActivity.saveData(activity);
		Widget.requestUpdate(activity);
		activity.updateInterface();
		activity.behaviourAdapter.notifyDataSetChanged();
	}
}
