/*
 * Closes the first date dialog, leaving the activity's startDate and start-date view unchanged.
 */
package uk.co.selritia.behaviour;

import android.app.Dialog;
import android.view.View;

class SelectDateFirstCancelListener implements View.OnClickListener {
	
	final SelectDateActivity activity;
	final Dialog dialog;
	
	SelectDateFirstCancelListener(SelectDateActivity selectDateActivity, Dialog dialogBox) {
		this.activity = selectDateActivity;
		this.dialog = dialogBox;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
