/*
 * Starts the camera from the assigner's picture dialog. startCamera asks the camera app to write
 * its photo to one fixed file on external storage and starts it with request code 1, so the result
 * arrives in the calling activity's onActivityResult.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Camera choice of the picture dialog: the camera writes pupil_picture.jpg on external storage,
 * which onActivityResult reads for request code 1.
 */
class CaptureBehaviourImageListener implements DialogInterface.OnClickListener {

	final ActivityBehaviourAssigner activity;

	CaptureBehaviourImageListener(ActivityBehaviourAssigner activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		startCamera(activity);
	}

	/** Also used by CapturePupilImageListener: both screens read the same file. */
	static void startCamera(Activity activity) {
		// Because the name is fixed, each new photo overwrites the previous one.
		File imageFile = new File(Environment.getExternalStorageDirectory() + "/pupil_picture.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		activity.startActivityForResult(intent, 1);
	}
}
