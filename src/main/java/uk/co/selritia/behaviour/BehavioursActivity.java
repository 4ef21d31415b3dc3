/*
 * Lists the shared behaviour presets, reordered as negatives, then a null separator row, then
 * positives, with each group newest first. The reordering runs in onCreate and on every resume.
 * The adapter works directly on MainActivity.behaviourPresets, so a row position equals the list
 * index. Tapping a non-null row records its index and opens a popup to delete or edit it. Adding
 * and editing open the edit screen only when the fullversion preference is set, and the unlock
 * screen otherwise.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BehavioursActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Index in MainActivity.behaviourPresets of the last tapped row, read by the popup actions.
	 */
	int selectedPosition = 0;
	/**
	 * Created in onResume, so it exists before any menu item can be chosen.
	 */
	Tracker tracker;

	ArrayAdapter<BehaviourPreset> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_behaviours);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.sortBehaviours();
		
		ListView lv = ((ListView)this.findViewById(R.id.listBehaviours));

		
		adapter = new PresetListAdapter(this,R.layout.row_behaviour,MainActivity.behaviourPresets);

		lv.setOnItemClickListener(this);
		lv.setAdapter(adapter);
	}

	/**
	 * Splits presets on score: 1 or more is positive, while 0 and below is negative. Null entries
	 * are skipped, so the separator from the previous run is dropped and exactly one is added
	 * again each time.
	 */
	private void sortBehaviours() {		
		ArrayList<BehaviourPreset> positives = new ArrayList<BehaviourPreset>();
		ArrayList<BehaviourPreset> negatives = new ArrayList<BehaviourPreset>();
		
		for(BehaviourPreset behaviourPreset:MainActivity.behaviourPresets) {
			if(behaviourPreset!=null) {
				if(behaviourPreset.getScore()>=1) {
					positives.add(behaviourPreset);
				} else {
					negatives.add(behaviourPreset);
				}
			}
		}
		// Comparing rhs to lhs reverses the date order, which puts the newest preset first.
		Collections.sort(positives, new Comparator<BehaviourPreset>() {

			@Override
			public int compare(BehaviourPreset lhs,
					BehaviourPreset rhs) {
				return rhs.getDate().compareTo(lhs.getDate());
			}
			
		});
		Collections.sort(negatives,new Comparator<BehaviourPreset>() {

			@Override
			public int compare(BehaviourPreset lhs,
					BehaviourPreset rhs) {
				return rhs.getDate().compareTo(lhs.getDate());
			}
			
		});
		
		// Clearing and refilling the same list object keeps the adapter bound to it. The adapter
		// is notified afterwards when it exists, which is not yet the case on the first call from
		// onCreate.
		MainActivity.behaviourPresets.clear();
		for(BehaviourPreset behaviourPreset:negatives) {
			MainActivity.behaviourPresets.add(behaviourPreset);
		}
		
		// A null entry separates negative presets from positive ones
		MainActivity.behaviourPresets.add(null);
		
		for(BehaviourPreset behaviourPreset:positives) {
			MainActivity.behaviourPresets.add(behaviourPreset);
		}
		
		if(this.adapter!=null) {
			this.adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		tracker=GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
		sortBehaviours();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		menu.clear();
		getMenuInflater().inflate(R.menu.fragment_behaviours, menu);
		
		
		return true;
	}
	private boolean isFullVersion() {
  		return PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("fullversion",false);
  	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.addBehaviour:
			tracker.send(new HitBuilders.EventBuilder()
			.setCategory("behaviour")
			.setAction("button_press")
			.setLabel("add behaviour")
			.build());
			if(isFullVersion())
				this.startActivity(new Intent(this,ActivityEditBehaviour.class));
			else startActivity(new Intent(this,UnlockActivity.class));
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The null separator row gets no popup.
		if(MainActivity.behaviourPresets.get(position)!=null) {
			this.showPopupMenu(view);
			// The popup listener reads this value only when an item is chosen, which happens after
			// this assignment.
			this.selectedPosition=position;
		}
	}

	private void showPopupMenu(View view) {
		PopupMenu popupmenu = new PopupMenu(this, view);
		popupmenu.getMenuInflater().inflate(R.menu.behaviourpopup, popupmenu.getMenu());
		popupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()) {
				case R.id.delete:
					// Removes by the stored index, then writes the data and refreshes both the
					// list view and the widget.
					MainActivity.behaviourPresets.remove(selectedPosition);
					MainActivity.saveData(BehavioursActivity.this);

					adapter.notifyDataSetChanged();
                    Widget.requestUpdate(BehavioursActivity.this);
					break;
				case R.id.edit:
					if(isFullVersion())
					{
						Intent intent = new Intent(BehavioursActivity.this,ActivityEditBehaviour.class);
						intent.putExtra("editBehaviour", selectedPosition);
						startActivity(intent);
						// The break sits inside the full-version branch. The case ends after the
						// unlock branch anyway, so both paths return false.
						break;
					} else startActivity(new Intent(BehavioursActivity.this,UnlockActivity.class));
				}

				return false;
			}

		});
		popupmenu.show();
	}

}
