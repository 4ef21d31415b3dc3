/*
 * Shows one pupil from the shared MainActivity.pupils list. The pupil is chosen by the pupilEntry
 * index from the intent or saved state, or by name when the home-screen widget starts the
 * activity. onCreate resolves the index, reloading the list when needed, and attaches a
 * BehaviourListAdapter over that pupil's behaviour list. onResume fills the statistics and photo
 * through updateInterface and refreshes the adapter. Menu actions open the assigner, editor,
 * unlock or report screens, or confirm clearing behaviours and deleting the pupil through listener
 * classes given this activity. A widget launch finishes as soon as it is paused.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Activity to show a pupil's details, give them a behaviour, edit, and delete
 */
public class ViewPupilActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * -1 marks a missing extra; onCreate then finishes instead of showing a pupil.
	 */
	int pupilIndex = 0; // The index of the pupil being viewed
	/**
	 * Set just before the behaviour popup is shown, so it records which row the popup was opened
	 * for.
	 */
	int clickedBehaviourIndex = 0; // Index of last selected behaviour in the list
	/**
	 * When true, the pupil is looked up by name and the activity finishes in onPause.
	 */
	private boolean fromWidget = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Crashlytics.log("ViewPupilActivity: onCreate()");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_view_pupil);
		
		getActionBar().setDisplayHomeAsUpEnabled (true);

        String pupilName = "";
		
		// Saved state is read first, so a recreated activity keeps the pupil it was showing rather
		// than reading the intent again.
		if (null != savedInstanceState)  
		{
		    pupilIndex = savedInstanceState.getInt("pupilEntry",-1);
            fromWidget = savedInstanceState.getBoolean("fromWidget",false);

            if(fromWidget){
                pupilName = savedInstanceState.getString("pupilName","");
            }
		}
		else
		{
			// getExtras returns null for an intent without extras, so every caller must attach at
			// least one extra.
			pupilIndex = getIntent().getExtras().getInt("pupilEntry",-1);
            fromWidget = getIntent().getExtras().getBoolean("fromWidget",false);

            if(fromWidget) {
                pupilName = getIntent().getExtras().getString("pupilName", "");
            }
		}
		
		// The list is reloaded when it is empty, as after a widget tap that starts the app, or when
		// its size is strictly below the index; an index equal to the size does not trigger a reload.
		if(MainActivity.pupils.size() == 0 || MainActivity.pupils.size() < pupilIndex){
			MainActivity.loadPupils(this);
		}

        // A widget passes a name rather than an index, so the tap still finds the pupil if the
        // list order has changed. The first exact name match wins; with no match, the intent's
        // index, -1 by default, stays.
        if(fromWidget && !pupilName.isEmpty()){

            // work out if this is the new index
            for (int i=0; i<MainActivity.pupils.size(); i++){
                if(MainActivity.pupils.get(i).getName().equals(pupilName)){
                    // Found the new index
                    pupilIndex = i;
                    break;
                }
            }
        }

		// Both bounds are checked because an index from saved state or an intent can point past
		// the end of a reloaded list.
		if(pupilIndex != -1 && pupilIndex < MainActivity.pupils.size()){
			ListView pupilStatsBehaviourList = (ListView) findViewById(R.id.pupilstatsListbehaviours);
			
			// The adapter wraps the pupil's own behaviour list, so changes made to that list show
			// once notifyDataSetChanged runs in onResume.
			behaviourAdapter = new BehaviourListAdapter(this, R.layout.row_behaviour_list, MainActivity.pupils.get(pupilIndex).getBehaviours());
			
			pupilStatsBehaviourList.setAdapter(behaviourAdapter);
			
			pupilStatsBehaviourList.setOnItemClickListener(this);
		}else{
            if(fromWidget) {
                // Try and give feedback why it didn't work
                Toast.makeText(this, R.string.viewpupil_error_cannotfind_fromwidget, Toast.LENGTH_LONG).show();
            }
            // Finishing inside onCreate skips onResume, so updateInterface and the unset
            // behaviourAdapter are never reached on this path.
            finish();
        }
	}
	
	// Get if this is the full version
	/**
	 * Get whether this is the full version or not
	 * @return boolean: whether this is the full version or not
	 */
	final boolean isFullVersion(){
		// The preference is read on each call, so an unlock recorded elsewhere counts from the
		// next call on.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return preferences.getBoolean("fullversion", false);
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		 // Only the index is saved; fromWidget and pupilName are not written, so on restore they
		 // read as false and empty.
		 outState.putInt("pupilEntry", pupilIndex);
	}
	
	/**
	 * Update the interface's statistics
	 */
	void updateInterface(){
		Crashlytics.log("ViewPupilActivity: updateInterface()");
		
		// Relies on the index checked in onCreate still pointing at a pupil in the shared list.
		setTitle(MainActivity.pupils.get(pupilIndex).getName());
        int scoreNegative = 0;
        int scorePositive = 0;

        for (int k = 0; MainActivity.pupils.get(pupilIndex).getBehaviours().size() > k; k++) {
            int behaviourScore = MainActivity.pupils.get(pupilIndex).getBehaviours().get(k).getScore();
            // The same rule as the list rows: only a score of 1 is positive. For example, scores
            // 1, 1 and 0 give 2 positive and 1 negative.
            if (behaviourScore == 1) {
                scorePositive = scorePositive + 1;
            } else {
                scoreNegative = scoreNegative + 1;
            }

        }
		// With no behaviours, the stat lines and report button are hidden, and the total line
		// shows a message naming the pupil instead.
		if(MainActivity.pupils.get(pupilIndex).getBehaviours().size() == 0){
            findViewById(R.id.pupil_behaviours_negative).setVisibility(View.GONE);
            findViewById(R.id.pupil_behaviours_positive).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.pupil_behaviours_total)).setText(String.format(getString(R.string.pupilNoBehavioursRecorded), MainActivity.pupils.get(pupilIndex).getName()));
            findViewById(R.id.pupil_behaviour_last).setVisibility(View.GONE);
			findViewById(R.id.pupil_runReport).setVisibility(View.GONE);
		} else {
            // Generate various stats to fill the interface with
            findViewById(R.id.pupil_behaviours_negative).setVisibility(View.VISIBLE);
            findViewById(R.id.pupil_behaviours_positive).setVisibility(View.VISIBLE);
            findViewById(R.id.pupil_behaviour_last).setVisibility(View.VISIBLE);
			findViewById(R.id.pupil_runReport).setVisibility(View.VISIBLE);


            // Uses the device's date format; the last-record line shows the date of the list's
            // first entry.
            DateFormat formatter = android.text.format.DateFormat.getDateFormat(this);
			
            ((TextView) findViewById(R.id.pupil_behaviours_total)).setText(String.format(getString(R.string.pupilBehavioursRecorded),MainActivity.pupils.get(pupilIndex).getBehaviours().size()));
            ((TextView) findViewById(R.id.pupil_behaviours_negative)).setText(String.format(getString(R.string.pupilBehavioursRecordedNegative),scoreNegative));
            ((TextView) findViewById(R.id.pupil_behaviours_positive)).setText(String.format(getString(R.string.pupilBehavioursRecordedPositive),scorePositive));
            ((TextView) findViewById(R.id.pupil_behaviour_last)).setText(String.format(getString(R.string.pupilBehavioursRecordedLast),formatter.format(MainActivity.pupils.get(pupilIndex).getBehaviours().get(0).getDate())));

		}
		
        String[] statTimes=this.getResources().getStringArray(R.array.statslength);
        ArrayList<String> items = new ArrayList<String>();
        for(int i=0; i < statTimes.length; i++){
        	items.add(statTimes[i]);
        }
        
        if (MainActivity.pupils.get(pupilIndex).hasImage()) {
            ((ImageView) findViewById(R.id.pupil_picture)).setImageBitmap(MainActivity.pupils.get(pupilIndex).getImage());
        } else {
        	((ImageView) findViewById(R.id.pupil_picture)).setImageResource(R.drawable.pupil_default_avatar);
        }
	}
	
	/**
	 * Handle pressing the home (up) button
	 */
	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item){
		// Up finishes with the shared-element return transition on Lollipop and later, and with a
		// plain finish before that; the event is still passed to the superclass.
		if (item.getItemId() == android.R.id.home) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAfterTransition();
			} else {
				finish();
			}
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	Tracker analyticsTracker;
	
	@Override
	protected void onResume(){
		super.onResume();
		
		Crashlytics.log("ViewPupilActivity: onResume()");
		
		// The ad and the analytics tracker are set up on every resume, before the stats are
		// filled.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.adContainer));

		analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
		
		// Refreshing on each resume shows changes made to the pupil's list while another screen
		// was on top.
		updateInterface();
		behaviourAdapter.notifyDataSetChanged();
	}
	
	ArrayAdapter<Behaviour> behaviourAdapter;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.fragment_pupil_view, menu);
	    getMenuInflater().inflate(R.menu.common, menu);
		// The unlock entry is hidden when the fullversion preference is true.
		if(isFullVersion()){
			MenuItem unlockItem = menu.findItem(R.id.commonunlock);
			unlockItem.setVisible(false);
		}
	    return true;
	}
	
	/**
	 * Handle selection of action bar menu & menu options
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.assignbehaviour:
			Crashlytics.log("ViewPupilActivity: onOptionsItemSelected: assignbehaviour");

			if(isFullVersion()){
				Crashlytics.log("ViewPupilActivity: Got full version");

				Intent selectBehaviour = new Intent(this, ActivityBehaviourAssigner.class);
				selectBehaviour.putExtra("pupilEntry", pupilIndex);
				startActivity(selectBehaviour);
			}else if(MainActivity.pupils.get(pupilIndex).getBehaviours().size() > 9){
				Crashlytics.log("ViewPupilActivity: Not got full version, and has hit limit");

				Intent unlockIntent = new Intent(this, UnlockActivity.class);
				startActivity(unlockIntent);
			}else{
				Crashlytics.log("ViewPupilActivity: Not got full version, within limit");

				Intent selectBehaviour = new Intent(this, ActivityBehaviourAssigner.class);
				selectBehaviour.putExtra("pupilEntry", pupilIndex);
				startActivity(selectBehaviour);
			}
			break;
		case R.id.commonunlock:
			Crashlytics.log("ViewPupilActivity: onOptionsItemSelected: Unlock");
			Intent unlockIntent = new Intent(this, UnlockActivity.class);
			unlockIntent.putExtra("forced", false);
			// analyticsTracker is created in onResume, so it exists by the time a menu item can be
			// chosen.
			analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("purchase").setAction("purchase_shown").setLabel("user_selected").build());
			startActivity(unlockIntent);
			break;
		case R.id.clearallbehaviours:
			Crashlytics.log("ViewPupilActivity: onOptionsItemSelected: Clear all behaviours");

			// OK hands off to ClearBehavioursConfirmListener, which is built with this activity;
			// cancel only closes the dialog.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle(getText(R.string.clearallbehavioursTitle))
			.setMessage(String.format((String) getText(R.string.clearallbehavioursBody), MainActivity.pupils.get(pupilIndex).getName()))
			.setPositiveButton(getText(android.R.string.ok), new ClearBehavioursConfirmListener(this))
			.setNegativeButton(getText(android.R.string.cancel), null)
			.setCancelable(true);
			dialog.show();
			break;
		case R.id.editpupil:
			Crashlytics.log("ViewPupilActivity: onOptionsItemSelected: Edit pupil");

			Intent editPupilIntent = new Intent(this, ActivityEditPupil.class);
			// The editor receives the index under the key editPupil, not pupilEntry.
			editPupilIntent.putExtra("editPupil", pupilIndex);
			
			View imageview = findViewById(R.id.pupil_picture);
			Log.d("Behaviour Tracker", "SDK:" + Build.VERSION.SDK_INT);
			// On Lollipop and later, the photo view is shared under the name pupilImage for the
			// scene transition.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				startActivity(editPupilIntent,ActivityOptions.makeSceneTransitionAnimation(this, imageview, "pupilImage").toBundle());
			}else{
				startActivity(editPupilIntent);
			}
			
			break;
			
		case R.id.deletepupil:
			Crashlytics.log("ViewPupilActivity: onOptionsItemSelected: Delete pupil");

			// OK hands off to DeletePupilConfirmListener with this activity; cancel or a back
			// press only closes the dialog.
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
			.setTitle(getText(R.string.deletePupilTitle))
			.setMessage(String.format((String) getText(R.string.deletePupilBody), MainActivity.pupils.get(pupilIndex).getName()))
			.setPositiveButton(getText(android.R.string.ok), new DeletePupilConfirmListener(this))
			.setNegativeButton(getText(android.R.string.cancel), null)
			.setCancelable(true);
			deleteDialog.show();
			break;
		}
		// Every case falls through to the superclass result rather than returning true itself.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View theView, int position, long id) {
		// Stored before the popup opens, so the menu choice can be matched to this row afterwards.
		clickedBehaviourIndex = position;
		showPopupMenu(theView);
	}
	
	/**
	 * Shows the popup menu for an item
	 * @param v The view that's acting as the anchor
	 */
	private void showPopupMenu(View v) {
		Crashlytics.log("ViewPupilActivity: showPopupMenu");
		PopupMenu popup = new PopupMenu(this, v);
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(R.menu.behaviour_entry_popup, popup.getMenu());
	    // The listener gets this activity rather than a position; the tapped row is kept in
	    // clickedBehaviourIndex.
	    popup.setOnMenuItemClickListener(new BehaviourMenuListener(this));
	    popup.show();
	}

    /**
     * The View argument anchors the popup, and the free version gets the reduced demo report menu.
     */
    public void runReport(View view) {
    	Crashlytics.log("ViewPupilActivity: runReport()");

    	PopupMenu popup = new PopupMenu(this, view);
	    MenuInflater inflater = popup.getMenuInflater();
        if(isFullVersion()) {
            inflater.inflate(R.menu.viewpupil_selectreport_popup, popup.getMenu());
        }else{
        	inflater.inflate(R.menu.viewpupil_selectreport_popup_demo, popup.getMenu());
        }
	    popup.setOnMenuItemClickListener(new ReportMenuListener(this));
	    popup.show();
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		Crashlytics.log("ViewPupilActivity: onActivityResult");

        // A successful result carries the chosen report, pupil and date range, which are copied
        // into a new ReportViewActivity intent; any missing value defaults to 0. Other result
        // codes do nothing.
        if (resultCode == RESULT_OK) {
        	Intent reportIntent = new Intent(this, ReportViewActivity.class);
        	reportIntent.putExtra("currentReport", data.getIntExtra("currentReport",0));
        	reportIntent.putExtra("currentPupil", data.getIntExtra("currentPupil", 0));
        	reportIntent.putExtra("startDate", data.getLongExtra("startDate", 0));
        	reportIntent.putExtra("endDate", data.getLongExtra("endDate", 0));
			startActivity(reportIntent);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        Crashlytics.log("ViewPupilActivity: onPause() fromWidget: "+fromWidget);

		// A widget launch is not kept on the back stack: any pause, even a brief one, finishes it.
		if(fromWidget){
			this.finish();
		}
	}
}
