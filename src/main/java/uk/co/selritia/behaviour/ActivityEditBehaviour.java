/*
 * Creates a behaviour preset, or edits one held in MainActivity.behaviourPresets. An editBehaviour
 * extra of 0 or more loads that preset into the name field and radio buttons. With no extras, the
 * form starts blank and behaviourIndex stays -1. Okay refuses a blank name, sets the score to +1
 * or -1, then appends a new preset or updates the stored one, saves and asks Widget to refresh.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

public class ActivityEditBehaviour extends Activity 
{

	boolean dirty = false;
	int behaviourIndex=-1;
	/**
	 * When editing, this field is the stored preset object itself, taken by reference from the
	 * list, so setting its name and score changes the stored preset directly.
	 */
	BehaviourPreset behaviour = new BehaviourPreset();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Crashlytics.log("ActivityEditBehaviour: onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_behaviour);
		setTitle(getString(R.string.editbehaviourpreset));
		if (getIntent().getExtras() !=null)
		{
		// Bundle.getInt returns 0 for a missing key, so an extras bundle without editBehaviour
		// opens preset 0 for editing.
		if (getIntent().getExtras().getInt("editBehaviour")>=0)
		{
			behaviour = new BehaviourPreset();
			behaviourIndex = getIntent().getExtras().getInt("editBehaviour");
			behaviour = MainActivity.behaviourPresets.get(behaviourIndex);
			((EditText) this.findViewById(R.id.behaviourName)).setText(behaviour.getName());
			RadioGroup posis = (RadioGroup) findViewById(R.id.behaviourSelect);
			// Only a score of exactly 1 checks the positive button; any other value shows
			// negative.
			if (behaviour.getScore() == 1)
			{
				posis.check(R.id.radioPositive);
			}
			else
			{
				posis.check(R.id.radioNegative);
			}
		}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.editbehaviour, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case R.id.cancel:
				Crashlytics.log("ActivityEditBehaviour: cancel");
				Toast.makeText(this,  getText(R.string.notSaved), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case R.id.okay:
				Crashlytics.log("ActivityEditBehaviour: okay");
				//store the behaviour details.
				
				EditText behaviourName = (EditText) this.findViewById(R.id.behaviourName);
				// A blank name is refused and the screen stays open, so the user can enter one and
				// tap okay again.
				if (behaviourName.getText().toString().isEmpty())						
				{
					Toast.makeText(this, getString(R.string.errorbehaviourtitlecannotbeblank), Toast.LENGTH_LONG).show();
				}
				else
				{
					behaviour.setName(behaviourName.getText().toString());				
				
					RadioGroup mygroup = (RadioGroup) findViewById(R.id.behaviourSelect);
					if (mygroup.getCheckedRadioButtonId() == R.id.radioPositive)
					{
						behaviour.setScore(1);					
					}
					else
					{
						behaviour.setScore(-1);					
					}
					Crashlytics.log("ActivityEditBehaviour: editingNumber:" + behaviourIndex);
					if (behaviourIndex == -1)
					{
						MainActivity.behaviourPresets.add(behaviour);
					}
					else
					{
						// The stored preset receives the same name and score already set on
						// behaviour, so its position in the list stays the same.
						MainActivity.behaviourPresets.get(behaviourIndex).setScore(behaviour.getScore());
						MainActivity.behaviourPresets.get(behaviourIndex).setName(behaviour.getName());
					}			
					MainActivity.saveData(this);
					Widget.requestUpdate(ActivityEditBehaviour.this);
					finish();
				}
				break;
			default:
				break;
		}
		// Returns false for every item and does not call the superclass.
		return false;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.adContainer));
	}

}
