package uk.co.selritia.behaviour;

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
class CapturePupilImageListener implements DialogInterface.OnClickListener {

	final ActivityEditPupil activity;

	CapturePupilImageListener(ActivityEditPupil activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		File imageFile = new File(Environment.getExternalStorageDirectory() + "/pupil_picture.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		activity.startActivityForResult(intent, 1);
	}
}
