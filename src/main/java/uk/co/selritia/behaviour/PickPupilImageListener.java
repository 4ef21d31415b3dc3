/*
 * Opens the gallery from the pupil picture dialog through PickBehaviourImageListener.startGallery,
 * so the edit screen gets the picked image under request code 2.
 */
package uk.co.selritia.behaviour;

import android.content.DialogInterface;

/**
 * Gallery choice of the pupil picture dialog: onActivityResult reads the picked image's Uri for
 * request code 2.
 */
class PickPupilImageListener implements DialogInterface.OnClickListener {

	final ActivityEditPupil activity;

	PickPupilImageListener(ActivityEditPupil activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PickBehaviourImageListener.startGallery(activity);
	}
}
