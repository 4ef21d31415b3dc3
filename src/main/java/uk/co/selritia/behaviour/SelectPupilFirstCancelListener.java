/*
 * Dismisses the first date dialog of the pupil screen without changing startDate or its view.
 */
package uk.co.selritia.behaviour;

import android.app.Dialog;
import android.view.View;

class SelectPupilFirstCancelListener implements View.OnClickListener {
	
	final SelectPupilActivity activity;
	final Dialog dialog;
	
	SelectPupilFirstCancelListener(SelectPupilActivity selectPupilActivity, Dialog dialogBox) {
		this.activity = selectPupilActivity;
		this.dialog = dialogBox;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
