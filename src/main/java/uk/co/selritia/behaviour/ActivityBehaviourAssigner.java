/*
 * Lets the user record a behaviour entry for a pupil, or edit a stored one, and writes it into the
 * shared MainActivity.pupils list. onCreate reads the pupil, preset and edit index from the
 * launching intent. onResume fills the form on the first pass and rebuilds both spinners from
 * MainActivity.pupils and MainActivity.behaviourPresets on every resume. Spinner choices, the date
 * dialog and camera or gallery results update selectedPupil, selectedBehaviour, selectedDate and
 * picture. The okay menu item reads those fields to build a Behaviour, saves the data, asks Widget
 * to refresh and closes the screen.
 */
package uk.co.selritia.behaviour;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class ActivityBehaviourAssigner extends FragmentActivity implements
		AdapterView.OnItemSelectedListener  
{
	/**
	 * Made anew in each onResume. The demo-limit paths send purchase events through it, so they
	 * need onResume to have run first.
	 */
	Tracker tracker;
	
	 /**
	  * Null until the first setupSpinners call, and null again after clearAdapters. onResume uses
	  * this null to tell a first fill from a later resume.
	  */
	 ArrayAdapter<String> pupilAdapter = null;
	 /**
	  * Holds the pupil names in the same order as MainActivity.pupils, so a spinner position is
	  * also an index into that list.
	  */
	 ArrayList<String> pupilNames = new ArrayList<String>();
	 ArrayAdapter<String> behaviourAdapter = null;
	 /**
	  * Holds the names of non-null presets only, so a spinner position and a preset index differ
	  * once a null slot comes before them.
	  */
	 ArrayList<String> behaviourNames = new ArrayList<String>();

	/**
	 * Index into MainActivity.pupils of the pupil the entry belongs to.
	 */
	int selectedPupil = 0;
	/**
	 * Index into MainActivity.behaviourPresets, counting null slots, not a spinner position.
	 */
	int selectedBehaviour=0;	
	/**
	 * Index of the edited entry in the pupil's behaviour list, or -1 when creating a new entry.
	 */
	int editingBehaviourIndex = -1;
	int reserved=0;
	/**
	 * Date stamped on the saved entry. onResume sets it to now for a new entry, or to the stored
	 * date when editing.
	 */
	Date selectedDate = new Date();
	/**
	 * Holds the entry's image. After onActivityResult it is scaled so its longer side is 600
	 * pixels. removePicture sets it to null.
	 */
	Bitmap picture = null;
	/**
	 * Set when a picture is taken, picked or removed. Only then does saving pass picture to
	 * setImage. Otherwise an edit copies the stored image bytes.
	 */
	Boolean pictureChanged = false;
	/**
	 * Set by the first menu action so a second tap cannot run a save or close twice. The okay
	 * branch clears it only on the paths that return without saving.
	 */
	boolean busy=false;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log("ActivityBehaviourAssigner: onCreate()");
		setContentView(R.layout.activity_behaviour_assigner);
				
	    // The extras default to pupil 0, preset 0 and -1, so a launch without extras opens a new
	    // entry for the first pupil.
	    selectedPupil = getIntent().getIntExtra("pupilEntry", 0);
		selectedBehaviour = getIntent().getIntExtra("behaviourEntry", 0);
		editingBehaviourIndex = getIntent().getIntExtra("editingBehaviour", -1);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Reads the fullversion flag from the default shared preferences. It is false when never
	 * stored, and it decides every demo limit below.
	 */
	private boolean isFullVersion() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		return prefs.getBoolean("fullversion", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Crashlytics.log("ActivityBehaviourAssigner: onResume()");
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.adContainer));
		// These keys record the open indices, so a crash report shows which pupil and entry were
		// in use.
		Crashlytics.setInt("editingBehaviour", editingBehaviourIndex);
		Crashlytics.setInt("pupilEntry", selectedPupil);		
		Crashlytics.setInt("behaviourEntry", selectedBehaviour);
		
		// New entry: the date starts at the current time and there is no stored picture to remove.
		// Both branches run on the first resume only (no adapters yet), so a date, text or picture
		// chosen before the camera or gallery returns is kept.
		if (editingBehaviourIndex == -1 && pupilAdapter == null)
		{
			Crashlytics.log("ActivityBehaviourAssigner: Creating new entry");
			setTitle(getString(R.string.assignbehaviour));
			findViewById(R.id.editBehaviour).setVisibility(View.GONE);
			selectedDate = new Date();
			DateFormat df = android.text.format.DateFormat.getTimeFormat(this);
			DateFormat dfd = android.text.format.DateFormat.getDateFormat(this);			
			((TextView) findViewById(R.id.textDate)).setText(dfd.format(selectedDate).toString() + " " + df.format(selectedDate).toString());
			((Button) findViewById(R.id.removePicture)).setVisibility(View.GONE);
		}
		else if (editingBehaviourIndex != -1 && pupilAdapter == null)
		{
					
			Crashlytics.log("ActivityBehaviourAssigner: Editing Exiting Entry");
			setTitle(getString(R.string.editbehaviour));
			findViewById(R.id.behaviourpresetchooser).setVisibility(View.GONE);
			findViewById(R.id.spinpupillist).setEnabled(false);
			findViewById(R.id.buttonAddPupil).setVisibility(View.GONE);
			
			// Fills the form from the stored entry. A positive score checks the positive button;
			// zero or a negative score checks the negative one.
			Behaviour b = MainActivity.pupils.get(selectedPupil).getBehaviours().get(editingBehaviourIndex);		
			if (b.getScore() > 0)
			{
				((RadioGroup) findViewById(R.id.behaviourSelect)).check(R.id.radioPositive);
			}
			else
			{
				((RadioGroup) findViewById(R.id.behaviourSelect)).check(R.id.radioNegative);
			}
			selectedDate = b.getDate();			
			((EditText) findViewById(R.id.editNotes)).setText(b.getComment());
			((EditText) findViewById(R.id.editBehaviour)).setText(b.getName());
			DateFormat df = android.text.format.DateFormat.getTimeFormat(this);
			DateFormat dfd = android.text.format.DateFormat.getDateFormat(this);			
			((TextView) findViewById(R.id.textDate)).setText(dfd.format(selectedDate).toString() + " " + df.format(selectedDate).toString());
			// Shows the stored image and offers removal. pictureChanged stays false, so a save
			// without changes copies the stored bytes back.
			if (b.hasImage() == true)
			{
				picture = b.getImage();
				((Button) findViewById(R.id.removePicture)).setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.imageBehaviour)).setImageBitmap(picture);
			}
			else
			{
				((Button) findViewById(R.id.removePicture)).setVisibility(View.GONE);
			}
		}
		// Runs on every resume, so pupils or presets added on another screen appear when the user
		// returns.
		setupSpinners();
		tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
	}

	/**
	 * Refills both name lists from the shared lists and binds them to the spinners. A first call
	 * creates the adapters and applies selectedPupil and selectedBehaviour. Later calls only
	 * notify the existing adapters. When an already filled list changes length, its spinner moves
	 * to the last item. For example, a preset appended by ActivityEditBehaviour becomes the
	 * choice.
	 */
	private void setupSpinners() {		
		Crashlytics.log("ActivityBehaviourAssigner: setupSpinners()");
		boolean pupilReset = false;
		
		// The old count is compared before clearing. An empty list means a first fill, not a
		// change, so the selection is not reset.
		if (pupilNames.size() >0 ) 
		{		
			if (pupilNames.size() != MainActivity.pupils.size())
			{
				pupilReset = true;
			}
		}
		// The list is cleared and refilled in place because the adapter holds this same list
		// object.
		pupilNames.clear();
		for (int i=0; i<MainActivity.pupils.size(); i++)
		{
			pupilNames.add(MainActivity.pupils.get(i).getName());
		}
		
		Spinner pupilSpinner = (Spinner) findViewById(R.id.spinpupillist);
		if (pupilAdapter==null)
		{
			Crashlytics.log("ActivityBehaviourAssigner: setupSpinners(): PupilAdapter is null, setting now");
			pupilAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pupilNames);
			pupilAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			pupilSpinner.setAdapter(pupilAdapter);
			// This selection uses selectedPupil as read from the intent.
			pupilSpinner.setSelection(selectedPupil);
			pupilSpinner.setOnItemSelectedListener(this);
		}
		else
		{
			Crashlytics.log("ActivityBehaviourAssigner: setupSpinners(): PupilAdapter is not null, notifying changes.");
			pupilAdapter.notifyDataSetChanged();
		}
		if (pupilReset)
		{
			Crashlytics.log("ActivityBehaviourAssigner: setupSpinners(): PupilSpinner is being set to last entry.");
			pupilSpinner.setSelection(pupilNames.size() - 1);
		}
		
		boolean behaviourReset = false;
		if (behaviourNames.size() >0 ) 
		{		
			// Only non-null presets are counted, to match what behaviourNames will hold.
			if (behaviourNames.size() != MainActivity.behaviourPresets.size() - Collections.frequency(MainActivity.behaviourPresets, null))
			{
				behaviourReset = true;
			}
		}
		behaviourNames.clear();
		for (int i=0; i < MainActivity.behaviourPresets.size(); i++)
		{
			if (MainActivity.behaviourPresets.get(i) != null)
			{
				behaviourNames.add(MainActivity.behaviourPresets.get(i).getName());
			}
		}
		
		Spinner behaviourSpinner = (Spinner) findViewById(R.id.spinbehaviourlist);
		if (behaviourAdapter==null)
		{
			Crashlytics.log("ActivityBehaviourAssigner: setupSpinners(): BehaviourAdapter is null, setting now");
			behaviourAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, behaviourNames);
			behaviourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			behaviourSpinner.setAdapter(behaviourAdapter);
			// The spinner leaves out null presets, so the nulls before the preset come off its index.
			behaviourSpinner.setSelection(selectedBehaviour - Collections.frequency(MainActivity.behaviourPresets.subList(0, selectedBehaviour), null));
			behaviourSpinner.setOnItemSelectedListener(this);
		}
		else
		{
			Crashlytics.log("ActivityBehaviourAssigner: setupSpinners(): BehaviourAdapter is not null, notifying changes.");
			behaviourAdapter.notifyDataSetChanged();
		}
		if (behaviourReset)
		{
			Crashlytics.log("ActivityBehaviourAssigner: setupSpinners(): BehaviourSpinner is being set to last entry.");
			behaviourSpinner.setSelection(behaviourNames.size() - 1);
		}
	}
	
	/**
	 * Forgets both adapters, so the next setupSpinners builds fresh ones and reapplies
	 * selectedPupil and selectedBehaviour.
	 */
	private void clearAdapters()
	{
		Crashlytics.log("ActivityBehaviourAssigner: Freespinners()");
		pupilAdapter = null;
		behaviourAdapter= null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		Crashlytics.log("ActivityBehaviourAssigner: onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.behaviourassigner, menu);
		return true;
	}

	/**
	 * Handles up, cancel and okay. Up and cancel discard the form. Okay builds a Behaviour from
	 * the radio button, notes and selectedDate. It then replaces the edited entry or appends a new
	 * one named after the chosen preset, saves and finishes. Each click is passed on to the
	 * superclass afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Once a save or close has run, busy stays true, so any later click is ignored.
		if (busy==false)
		{
			busy=true;
			switch (item.getItemId())
			{		
				case android.R.id.home:		
					Crashlytics.log("ActivityBehaviourAssigner: OnOptionsItemsSelected: home");
					Toast.makeText(this,  getText(R.string.notSaved), Toast.LENGTH_SHORT).show();
					finish();
					break;
				case R.id.cancel:
					Crashlytics.log("ActivityBehaviourAssigner: OnOptionsItemsSelected: cancel");
					Toast.makeText(this,  getText(R.string.notSaved), Toast.LENGTH_SHORT).show();
					finish();
					break;
				case R.id.okay:
					Crashlytics.log("ActivityBehaviourAssigner: onOptionsItemSelected: okay");
					Crashlytics.setInt("pupilEntry", selectedPupil);
					Crashlytics.setInt("editingBehaviour", editingBehaviourIndex);
					Crashlytics.setBool("bitmapChanged", pictureChanged);
					Crashlytics.setInt("Pupils.size()", MainActivity.pupils.size());
					
					// The score is always +1 or -1 from the radio button. onItemSelected copies
					// the preset's sign into the button, but the user may change it.
					Behaviour b = new Behaviour();
					if (((RadioGroup) findViewById(R.id.behaviourSelect)).getCheckedRadioButtonId() == R.id.radioPositive)
					{
						b.setScore(1);					
					}
					else
					{
						b.setScore(-1);					
					}
					
					b.setComment(((EditText) findViewById(R.id.editNotes)).getText().toString());					
					b.setDate(selectedDate);
					
					// When editing, a changed picture is set directly. Otherwise the stored
					// entry's bytes are copied so its image survives the replacement.
					if (editingBehaviourIndex != -1)
					{
						if (pictureChanged)
						{
							b.setImage(picture);
						}
						else if (MainActivity.pupils.get(selectedPupil).getBehaviours().get(editingBehaviourIndex).hasImage())
						{
							b.setImageBytes(MainActivity.pupils.get(selectedPupil).getBehaviours().get(editingBehaviourIndex).getImageBytes());
						}
						
						// An edited entry takes its name from the free-text field, not from a
						// preset.
						b.setName(((EditText) this.findViewById(R.id.editBehaviour)).getText().toString());
						// Inserting at the index pushes the old entry to index + 1, which the next
						// line removes. Example: editing index 2 of [a, b, c, d] gives [a, b, new,
						// c, d], and removing index 3 leaves [a, b, new, d].
						MainActivity.pupils.get(selectedPupil).getBehaviours().add(editingBehaviourIndex, b);
						MainActivity.pupils.get(selectedPupil).getBehaviours().remove(editingBehaviourIndex + 1);		// delete the original entry in the list
						Toast t = Toast.makeText(this,  String.format((String) getText(R.string.assignUpdateComplete), b.getName(), MainActivity.pupils.get(selectedPupil).getName()), Toast.LENGTH_LONG);
						t.show();					
					}
					else
					{
						// need a behaviour to assign from spinner
						Spinner behaviourSpinner = (Spinner) findViewById(R.id.spinbehaviourlist);
						// INVALID_POSITION means the spinner has no items, that is, every preset
						// slot is null or the list is empty.
						if (behaviourSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION)
						{
							Toast tbnb = Toast.makeText(this,  getString(R.string.assignerrornobehaviours), Toast.LENGTH_LONG);
							tbnb.show();
							// Clearing busy lets the user try again. The break leaves the switch,
							// so the save and finish below are skipped.
							busy = false;
							break;
						}
						if (MainActivity.pupils.size() == 0)
						{
							Toast tbnp = Toast.makeText(this,  getString(R.string.assignerrornopupil), Toast.LENGTH_LONG);
							tbnp.show();
							busy = false;
							break;
						}
						// Without the full version, a pupil who already has six or more entries
						// gets the unlock screen instead of a new entry. Example: at 5 entries a
						// sixth is still added; at 6 the limit applies. The save and finish below
						// still run on this path.
						if (isFullVersion() == false && MainActivity.pupils.get(selectedPupil).getBehaviours().size()>5) // not full version and over 5 behaviours
						{
							// DEMO
							tracker.send(new HitBuilders.EventBuilder()
										.setCategory("purchase")
										.setAction("purchase_shown")			
										.setLabel("demo_limit_add_more_than_5_behaviours")
										.build());
							Intent i = new Intent(this, UnlockActivity.class);
							startActivity(i);
						}
						else
						{					
							if (pictureChanged)
							{
								b.setImage(picture);
							}										
							if (isFullVersion())
							{
								// The name is read from the adapter at the spinner position. That
								// is the non-null preset the user sees, whatever the null slots in
								// behaviourPresets.
								b.setName(behaviourAdapter.getItem(behaviourSpinner.getSelectedItemPosition()));											
								MainActivity.pupils.get(selectedPupil).getBehaviours().add(b);	
								
								Toast t = Toast.makeText(this,  String.format((String) getText(R.string.assignComplete), b.getName(), MainActivity.pupils.get(selectedPupil).getName()), Toast.LENGTH_LONG);
								t.show();
							}
							else if (MainActivity.pupils.get(selectedPupil).getBehaviours().size()>5) // not full version and over 5 behaviours
							{
								Intent i = new Intent(this, UnlockActivity.class);
								startActivity(i);
							}
							else
							{	
								
								b.setName(behaviourAdapter.getItem(behaviourSpinner.getSelectedItemPosition()));											
								MainActivity.pupils.get(selectedPupil).getBehaviours().add(b);	
								Toast t = Toast.makeText(this,  String.format((String) getText(R.string.assignComplete), b.getName(), MainActivity.pupils.get(selectedPupil).getName()), Toast.LENGTH_LONG);
								t.show();
							}							
							clearAdapters();
							// Only new entries are sorted, with BehaviourTimeComparator, so an
							// entry dated earlier than others moves into place. The edit path
							// keeps its list order.
							Collections.sort(MainActivity.pupils.get(selectedPupil).getBehaviours(), new BehaviourTimeComparator(this));
						}
					}
								
					// Runs for edits, new entries and the demo-limit case alike. It saves pupils
					// and the shared data, clears the dirty flag, asks Widget to refresh and
					// closes the screen.
					MainActivity.savePupils(this);
					MainActivity.setDirty(false);
					MainActivity.saveData(this);
					Widget.requestUpdate(ActivityBehaviourAssigner.this);
					finish();
					break;
				default:
					break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turns a spinner position into a list index. Pupil positions map one to one onto
	 * MainActivity.pupils. Preset positions are shifted past null slots, and the chosen preset's
	 * score then sets the radio buttons.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parentView, View v, int position,
			long id) {
		Crashlytics.log("ActivityBehaviourAssigner: onItemSelected");
		switch (parentView.getId())
		{
			case R.id.spinpupillist:	
				Crashlytics.log("ActivityBehaviourAssigner: onItemSelected: spinpupillist");
				selectedPupil = position;
				Crashlytics.log("ActivityBehaviourAssigner: onItemSelected: spinpupillist: selected " + selectedPupil);
				break;
			case R.id.spinbehaviourlist:
				Crashlytics.log("ActivityBehaviourAssigner: onItemSelected: spinbehaviourlist");
				selectedBehaviour = position;
				// skip over each empty preset slot, as empty slots are left out of the spinner
				for (int i=0; i<=selectedBehaviour; i++)
				{
					// Example: presets [A, null, B] give spinner items [A, B]. Position 1 meets
					// the null at i = 1 and becomes index 2, which is B. Each null met moves the
					// bound on by one, so later nulls are skipped too.
					if (MainActivity.behaviourPresets.get(i)== null)
					{
						selectedBehaviour++;
					}
				}
				Crashlytics.log("ActivityBehaviourAssigner: onItemSelected: spinbehaviourlist: selected " + selectedBehaviour);
				// copying radio button on the positivity of the behaviour.
				if (MainActivity.behaviourPresets.get(selectedBehaviour).getScore() > 0)
				{
					((RadioGroup) findViewById(R.id.behaviourSelect)).check(R.id.radioPositive);
				}
				else
				{
					((RadioGroup) findViewById(R.id.behaviourSelect)).check(R.id.radioNegative);
				}
				break;
		}		
	}	

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Opens a dialog with date and time pickers. When editing, the pickers start at selectedDate;
	 * for a new entry they keep their own defaults. The confirm and dismiss listeners receive this
	 * activity and the dialog, and the confirm listener also gets both pickers.
	 */
	public void selectDate(View v)
	{
		Crashlytics.log("ActivityBehaviourAssigner: selectDate()");
		final Dialog d = new Dialog(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.date_time_layout, null);
        d.setContentView(dialogView);
        
        TimePicker tp = (TimePicker) dialogView.findViewById(R.id.timePicker1);
        DatePicker dp = (DatePicker) dialogView.findViewById(R.id.datePicker1);
        Button okay = (Button) dialogView.findViewById(R.id.buttonOkay);        
        Button cancel = (Button) dialogView.findViewById(R.id.buttonCancel);
        
        if (editingBehaviourIndex > -1)
        {
        	//setup the time and date.
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(selectedDate);
        	// Calendar.MONTH is zero-based, the same as DatePicker.updateDate expects, so no
        	// adjustment is needed.
        	dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        	tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        	tp.setCurrentMinute(cal.get(Calendar.MINUTE));
        }
        
        okay.setOnClickListener(new DateTimeConfirmListener(this, dp, tp, d));        
        cancel.setOnClickListener(new DialogDismissListener(this, d));
               
        d.show();
	}
	
	/**
	 * Asks for an image source. Camera goes to CaptureBehaviourImageListener and gallery to
	 * PickBehaviourImageListener, each given this activity.
	 */
	public void takePicture(View v)
    {
    	Crashlytics.log("ActivityBehaviourAssigner: takePicture()");
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
    	adb.setTitle(R.string.pupilChooseImageSource);
    	adb.setPositiveButton(R.string.pupilChoiceCamera, new CaptureBehaviourImageListener(this));
    	adb.setNegativeButton(R.string.pupilChoiceGallery, new PickBehaviourImageListener(this));
    	adb.create().show();
    }
 
    /**
     * Resets the preview to the camera icon and marks the picture as changed. A later save then
     * passes null to setImage instead of copying the stored bytes.
     */
    public void removePicture(View v)
    {
    	Crashlytics.log("ActivityBehaviourAssigner: removePicture");
    	picture = null;
    	((ImageView) this.findViewById(R.id.imageBehaviour)).setImageResource(R.drawable.camera);
    	((Button) this.findViewById(R.id.removePicture)).setVisibility(View.GONE);
    	pictureChanged=true;
    }
    
    /*
     * requestCode is an associated number used to distinguish where the call originated from 
     * (1 = camera, 2 = gallery).
     */
    @Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
 	{
 		Crashlytics.log("ActivityBehaviourAssigner: onActivityResult()");
 		super.onActivityResult(requestCode, resultCode, intent);
		ImageButton imageBehaviour = (ImageButton) findViewById(R.id.imageBehaviour);
		// A cancelled or failed result leaves picture and pictureChanged as they were.
		if (resultCode == RESULT_OK) {
			// pictureChanged is set before decoding, so a gallery read that throws still counts as
			// a change and keeps the earlier picture value.
			pictureChanged = true;
			switch (requestCode) 
			{
			case 1:
				{
					Crashlytics.log("ActivityBehaviourAssigner: onActivityResult: Camera");
					// The camera result is read from a fixed file on external storage, and that
					// file is deleted once it has been decoded.
					String imagePath = Environment.getExternalStorageDirectory()
							+ "/pupil_picture.jpg";
					File imageFile = new File(imagePath);
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap bitmap = BitmapFactory.decodeFile(
							imageFile.getAbsolutePath(), options);
					picture = scaleBitmap(bitmap);
					imageBehaviour.setImageBitmap(picture);
					// delete file
					imageFile.delete();
					((Button) this.findViewById(R.id.removePicture))
							.setVisibility(View.VISIBLE);				
					break;
				}
				case 2:
				{
					Crashlytics.log("ActivityBehaviourAssigner: onActivityResult: Gallery");
					// The gallery result comes as a content Uri in the intent's data and is read
					// through the content resolver.
					Uri imageUri = intent.getData();	
					try
					{
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
						picture = scaleBitmap(bitmap);
						imageBehaviour.setImageBitmap(picture);
								
						((Button) this.findViewById(R.id.removePicture))
						.setVisibility(View.VISIBLE);
					}
					catch (FileNotFoundException e)
					{
						Toast.makeText(this, R.string.pupilErrorCannotDownloadPictureNotFound, Toast.LENGTH_LONG).show();
					}
					catch (IOException e2)
					{
						Toast.makeText(this,  R.string.pupilErrorCannotDownloadPictureIOError, Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		}
	}

	/**
	 * Scales the image so its longer side becomes 600 pixels, keeping the aspect ratio; the
	 * shorter side is truncated to an int. Example: 1200 by 900 gives scale 2.0 and 600 by 450.
	 * For 1000 by 333, 333 / 1.667 truncates to 199. A square becomes 600 by 600, and smaller
	 * images are scaled up the same way.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap) {
		Crashlytics.log("ActivityBehaviourAssigner: scaleBitmap");
		int height, width;
		height = bitmap.getHeight();
		width = bitmap.getWidth();
		int scaledHeight=0;
		int scaledWidth =0;
		Crashlytics.setInt("ScaleBitmapwidth", width);
		Crashlytics.setInt("ScaleBitmapheight", height);
		float scale;
		if (width > height) 
		{
			scale = (float) width / (float) 600;
			scaledHeight = (int) ((float) height / scale);
			scaledWidth = 600;
		} 
		else if (height > width) 
		{
			scale = (float) height / (float) 600;
			scaledWidth = (int) ((float) width / scale);
			scaledHeight = 600;
		}
		else
		{
			scaledHeight=600;
			scaledWidth=600;
		}

		return Bitmap.createScaledBitmap(bitmap,
				scaledWidth, scaledHeight, true);
	}
	
	/**
	 * Opens ActivityEditPupil. Without the full version, once two pupils exist it sends a purchase
	 * event and opens the unlock screen instead. A new pupil appears here through setupSpinners
	 * when this screen resumes.
	 */
	public void addPupil(View v)
	{
		Crashlytics.log("ActivityBehaviourAssigner: addPupil");
		if (isFullVersion())
		{
			Intent i = new Intent(this, ActivityEditPupil.class);
			startActivity(i);
		}
		else
		{
			if (MainActivity.pupils.size() >= 2)
			{
				// full version only
				// DEMO
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory("purchase")
				.setAction("purchase_shown")			
				.setLabel("demo_limit_add_more_than_2_pupils")
				.build());
				Intent i = new Intent(this, UnlockActivity.class);
				startActivity(i);
			}
			else
			{
				Intent i = new Intent(this, ActivityEditPupil.class);
				startActivity(i);
			}
		}
	}
	
	/**
	 * Creating presets is full-version only. On the demo path it logs a purchase event and opens
	 * the unlock screen.
	 */
	public void addBehaviour(View v)
	{
		Crashlytics.log("ActivityBehaviourAssigner: addBehaviour");
		Intent i;
		if (isFullVersion())
		{
			i = new Intent(this, ActivityEditBehaviour.class);
		}
		else
		{
			// DEMO
			tracker.send(new HitBuilders.EventBuilder()
			.setCategory("purchase")
			.setAction("purchase_shown")			
			.setLabel("demo_limit_behaviour_preset")
			.build());
			i = new Intent(this, UnlockActivity.class);
		}
		startActivity(i);
	}

}
