/*
 * Starts the camera from the pupil picture dialog by reusing
 * CaptureBehaviourImageListener.startCamera, so the edit screen gets its result under request code
 * 1 from the same file.
 */
package uk.co.selritia.behaviour;

import android.content.DialogInterface;

/**
 * Camera choice of the pupil picture dialog: the camera writes pupil_picture.jpg on external
 * storage, which onActivityResult reads for request code 1.
 */
class CapturePupilImageListener implements DialogInterface.OnClickListener {

	final ActivityEditPupil activity;

	CapturePupilImageListener(ActivityEditPupil activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CaptureBehaviourImageListener.startCamera(activity);
	}
}
