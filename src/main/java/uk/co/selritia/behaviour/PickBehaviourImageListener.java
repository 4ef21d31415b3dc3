/*
 * Opens the gallery from the assigner's picture dialog. startGallery asks for a pick from external
 * image media under request code 2, which lets the calling activity's onActivityResult tell it
 * apart from the camera's code 1.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Gallery choice of the picture dialog: onActivityResult reads the picked image's Uri for request
 * code 2.
 */
class PickBehaviourImageListener implements DialogInterface.OnClickListener {

	final ActivityBehaviourAssigner activity;

	PickBehaviourImageListener(ActivityBehaviourAssigner activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		startGallery(activity);
	}

	/** Also used by PickPupilImageListener. */
	static void startGallery(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, 2);
	}
}
