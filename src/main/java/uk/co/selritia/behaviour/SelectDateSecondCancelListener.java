/*
 * Closes the second date dialog, leaving the activity's endDate and end-date view unchanged.
 */
package uk.co.selritia.behaviour;

import android.app.Dialog;
import android.view.View;

class SelectDateSecondCancelListener implements View.OnClickListener {
	
	final SelectDateActivity activity;
	final Dialog dialog;
	
	SelectDateSecondCancelListener(SelectDateActivity selectDateActivity, Dialog dialogBox) {
		this.activity = selectDateActivity;
		this.dialog = dialogBox;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
