/*
 * Lists one pupil's stored behaviour entries and opens the clicked entry for editing. The pupil
 * comes from the pupilEntry extra, defaulting to 0, and the adapter gets that pupil's behaviour
 * list from MainActivity.pupils. A click passes the pupil index, with the row position as
 * editingBehaviour, to ActivityBehaviourAssigner and then finishes this screen.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;

public class ActivityBehaviourList extends Activity implements AdapterView.OnItemClickListener 
{
    int pupilIndex=0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Crashlytics.log("ActivityBehaviourList: onCreate()");
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_behaviour_list);
		ListView listBehaviours = (ListView) findViewById(R.id.behavourList);
				
		pupilIndex = getIntent().getIntExtra("pupilEntry", 0);
		
		BehaviourListAdapter mAdapter = new BehaviourListAdapter(this, R.layout.row_behaviour_list, MainActivity.pupils.get(pupilIndex).getBehaviours());
		listBehaviours.setAdapter(mAdapter);
		listBehaviours.setOnItemClickListener(this);		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		Crashlytics.log("ActivityBehaviourList: onItemClick");
		Intent i = new Intent(this, ActivityBehaviourAssigner.class);
		i.putExtra("pupilEntry", pupilIndex);
		i.putExtra("editingBehaviour", position);
		startActivity(i);
		finish();
	}
}
