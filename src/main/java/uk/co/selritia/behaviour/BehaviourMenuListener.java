/*
 * Handles the popup on an entry of the pupil screen, taking the pupil and the entry from the
 * activity's pupilIndex and clickedBehaviourIndex. Editing hands both indices to
 * ActivityBehaviourAssigner. Deleting removes the entry from the shared pupils list, saves, asks
 * the widget to update and then refreshes the screen.
 */
package uk.co.selritia.behaviour;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.crashlytics.android.Crashlytics;

/**
 * Popup of an entry on the pupil screen: edit it in ActivityBehaviourAssigner, or delete it.
 */
class BehaviourMenuListener implements PopupMenu.OnMenuItemClickListener {

	final ViewPupilActivity activity;

	BehaviourMenuListener(ViewPupilActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.edit:
			Crashlytics.log("BehaviourMenuListener: edit " + activity.clickedBehaviourIndex);
			Intent intent = new Intent(activity, ActivityBehaviourAssigner.class);
			intent.putExtra("pupilEntry", activity.pupilIndex);
			intent.putExtra("editingBehaviour", activity.clickedBehaviourIndex);
			activity.startActivity(intent);
			return true;
		case R.id.delete:
			Crashlytics.log("BehaviourMenuListener: delete " + activity.clickedBehaviourIndex);
			MainActivity.pupils.get(activity.pupilIndex).getBehaviours().remove(activity.clickedBehaviourIndex);
			MainActivity.saveData(activity);
			Widget.requestUpdate(activity);
			activity.updateInterface();
			activity.behaviourAdapter.notifyDataSetChanged();
			return true;
		}
		// Any other menu id returns false, leaving the click unhandled.
		return false;
	}
}
