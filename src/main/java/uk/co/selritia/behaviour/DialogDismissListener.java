/*
 * Closes the dialog it was built with when its view is clicked, so any picker values in that
 * dialog are not applied.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * Cancel button of a dialog: closes it and changes nothing.
 */
class DialogDismissListener implements View.OnClickListener {

	final Activity activity;
	final Dialog dialog;

	DialogDismissListener(Activity activity, Dialog dialogBox) {
		this.activity = activity;
		this.dialog = dialogBox;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
