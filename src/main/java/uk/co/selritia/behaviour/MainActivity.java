/*
 * Shows the pupils list and owns the app's data in static lists that other screens read and change
 * directly. onCreate loads the file into those lists, onResume sorts them by name when needed, and
 * onPause writes them back when they are marked dirty. Listeners elsewhere also call saveData
 * themselves after each change. Loading, import and saving share one XML layout: presets as preset
 * elements, and pupils as pupil elements with behaviour children, each read through childText
 * lookups.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The pupils list, and the keeper of the app's data: the pupils and the behaviour presets, saved
 * together as XML in the app's private files.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Shared by reference with the other screens and adapters. The pupilEntry and currentPupil
	 * extras pass positions in this list, so reordering it changes which pupil an index names.
	 */
	static ArrayList<Pupil> pupils = new ArrayList<Pupil>();
	/**
	 * May hold a null separator row, put there by BehavioursActivity; saving skips it.
	 */
	static ArrayList<BehaviourPreset> behaviourPresets = new ArrayList<BehaviourPreset>();
	/**
	 * The file in the app's private files directory that holds both the presets and the pupils.
	 */
	static final String DATA_FILE = "pupils.xml";
	/**
	 * Set by other screens through setDirty and cleared only by a successful save; onPause saves
	 * only while it is true.
	 */
	private static boolean dirty = false;
	/**
	 * While this is false, the next onResume sorts the pupils by name.
	 */
	private static boolean pupilsSorted = false;

	PupilAdapter pupilAdapter;
	Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		Crashlytics.log("MainActivity: onCreate()");
		setContentView(R.layout.activity_main);

		// Loading runs before the adapter is built. loadPupils refills the same list object, so
		// the adapter's reference stays valid across later loads.
		loadPupils(this);

		ListView listPupils = (ListView) findViewById(R.id.listPupils);
		pupilAdapter = new PupilAdapter(this, R.layout.row_pupil, pupils);
		listPupils.setAdapter(pupilAdapter);
		listPupils.setOnItemClickListener(this);
		listPupils.setOnItemLongClickListener(this);

		// Opened on a file (see the manifest's VIEW filter): import the pupils it holds.
		Intent intent = getIntent();
		// A null savedInstanceState means a first start, so rotating the screen does not import
		// the same file a second time.
		if (savedInstanceState == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			new ImportPupilsTask(this).execute(intent.getData().getPath());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Crashlytics.log("MainActivity: onResume()");
		tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.adContainer));
		// Loading and the best and worst reports leave the shared list out of name order.
		if (!pupilsSorted) {
			sortPupils();
		}
		// Refreshes the list after other screens may have added, changed or removed pupils in the
		// shared list.
		pupilAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves only when marked dirty; a saveData call made elsewhere has already cleared the
		// flag.
		if (dirty) {
			saveData(this);
		}
	}

	/**
	 * Reads the flag from the default shared preferences, giving false when it was never set.
	 */
	private boolean isFullVersion() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return prefs.getBoolean("fullversion", false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		getMenuInflater().inflate(R.menu.common, menu);
		if (isFullVersion()) {
			// The unlock item is shown only to users without the full version.
			menu.findItem(R.id.commonunlock).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.addpupil:
			// The free version allows two pupils, as the assigner's addPupil does.
			if (isFullVersion() || pupils.size() < 2) {
				startActivity(new Intent(this, ActivityEditPupil.class));
			} else {
				tracker.send(new HitBuilders.EventBuilder().setCategory("purchase").setAction("purchase_shown")
						.setLabel("demo_limit_add_more_than_2_pupils").build());
				startActivity(new Intent(this, UnlockActivity.class));
			}
			break;
		case R.id.assignbehaviour:
			startActivity(new Intent(this, ActivityBehaviourAssigner.class));
			break;
		case R.id.behaviours:
			startActivity(new Intent(this, BehavioursActivity.class));
			break;
		case R.id.reports:
			startActivity(new Intent(this, ReportsActivity.class));
			break;
		case R.id.importpupils:
			startActivity(new Intent(this, ImportActivity.class));
			break;
		case R.id.commonunlock:
			tracker.send(new HitBuilders.EventBuilder().setCategory("purchase").setAction("purchase_shown")
					.setLabel("user_selected").build());
			Intent unlockIntent = new Intent(this, UnlockActivity.class);
			unlockIntent.putExtra("forced", false);
			startActivity(unlockIntent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ViewPupilActivity.class);
		// The position is used as the index into pupils, which holds because the adapter shows
		// that list in order.
		intent.putExtra("pupilEntry", position);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ActivityBehaviourList.class);
		intent.putExtra("pupilEntry", position);
		startActivity(intent);
		return true;
	}

	void onImportStarted() {
		Crashlytics.log("MainActivity: onImportStarted()");
	}

	void onImportFinished() {
		// Sorts the newly added pupils into name order first, so the adapter and the saved file
		// both see the sorted list.
		Crashlytics.log("MainActivity: onImportFinished()");
		sortPupils();
		pupilAdapter.notifyDataSetChanged();
		saveData(this);
		Widget.requestUpdate(this);
	}

	private static void sortPupils() {
		Collections.sort(pupils, new Comparator<Pupil>() {
			@Override
			public int compare(Pupil lhs, Pupil rhs) {
				// Case is ignored, so "alice" sorts before "Bob", whereas a plain compareTo would
				// put it after because uppercase letters come first.
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		pupilsSorted = true;
	}

	static void setDirty(boolean isDirty) {
		dirty = isDirty;
	}

	static void setPupilsSorted(boolean sorted) {
		pupilsSorted = sorted;
	}

	/**
	 * Replaces the pupils and presets with those saved. With nothing saved yet, the presets are
	 * seeded from the default lists, since the free version cannot make presets.
	 */
	static void loadPupils(Context context) {
		// Results go into new lists first, so a failed read leaves the current pupils and presets
		// untouched.
		ArrayList<Pupil> loadedPupils = new ArrayList<Pupil>();
		ArrayList<BehaviourPreset> loadedPresets = new ArrayList<BehaviourPreset>();
		File file = new File(context.getFilesDir(), DATA_FILE);
		if (file.exists()) {
			try {
				readData(file, loadedPupils, loadedPresets);
			} catch (Exception e) {
				Log.e("Behaviour Tracker", "Cannot load " + file + ": " + e);
				// Returning here skips the replacement below, so after a parse error the in-memory
				// lists stay as they were.
				return;
			}
		} else {
			// Negative presets get score -1 and come first; positive ones get +1 and follow them.
			addPresets(loadedPresets, context.getResources().getStringArray(R.array.presets_negative), -1);
			addPresets(loadedPresets, context.getResources().getStringArray(R.array.presets_positive), 1);
		}
		pupils.clear();
		pupils.addAll(loadedPupils);
		behaviourPresets.clear();
		behaviourPresets.addAll(loadedPresets);
		// The loaded order is file order, so the next resume must sort.
		pupilsSorted = false;
	}

	private static void addPresets(ArrayList<BehaviourPreset> presets, String[] names, int score) {
		for (String name : names) {
			BehaviourPreset preset = new BehaviourPreset();
			preset.setName(name);
			preset.setScore(score);
			presets.add(preset);
		}
	}

	/**
	 * Adds the pupils of a file written in the Pupil.toXml format. Returns "" on success, else the
	 * error text; on an error nothing is added.
	 */
	static String importPupilsFromFile(Context context, File file) {
		final ArrayList<Pupil> imported = new ArrayList<Pupil>();
		try {
			// Passing null for presets makes readData skip the file's presets, so an import never
			// changes the user's presets.
			readData(file, imported, null);
		} catch (Exception e) {
			return context.getString(R.string.import_error_read, e.getMessage());
		}
		// The list backs the pupils screen's adapter, so it is changed on the main thread, where
		// the task's onImportFinished runs after it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				pupils.addAll(imported);
			}
		});
		return "";
	}

	/**
	 * Reads the pupils (with their behaviours and pictures) and, when presets is not null, the
	 * presets of a data file.
	 */
	private static void readData(File file, ArrayList<Pupil> pupilsRead, ArrayList<BehaviourPreset> presets) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		// getElementsByTagName searches the whole document, so pupil and preset elements are found
		// at any depth, in document order.
		NodeList pupilNodes = document.getElementsByTagName("pupil");
		for (int i = 0; i < pupilNodes.getLength(); i++) {
			pupilsRead.add(readPupil((Element) pupilNodes.item(i)));
		}
		NodeList presetNodes = document.getElementsByTagName("preset");
		// With presets null the loop condition is false at once, so no preset is read.
		for (int i = 0; presets != null && i < presetNodes.getLength(); i++) {
			BehaviourPreset preset = new BehaviourPreset();
			readPreset((Element) presetNodes.item(i), preset);
			presets.add(preset);
		}
	}

	private static Pupil readPupil(Element element) {
		// A missing name, class or notes element gives a null value.
		Pupil pupil = new Pupil(childText(element, "name"), childText(element, "class"), childText(element, "notes"));
		String image = childText(element, "imagebase64");
		if (image != null) {
			// Whitespace around the Base64 text is trimmed before it is decoded.
			pupil.setImageFromBase64(image.trim());
		}
		// Only direct children are scanned, so behaviour elements must sit straight under the
		// pupil element.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals("behaviour")) {
				Behaviour behaviour = new Behaviour();
				readPreset((Element) node, behaviour);
				behaviour.setComment(childText((Element) node, "comment"));
				String behaviourImage = childText((Element) node, "imagebase64");
				if (behaviourImage != null) {
					// Everything up to and including the first comma is dropped, so for
					// "prefix,DATA" only "DATA" is decoded. With no comma, indexOf gives -1, the
					// substring starts at index 0 and the whole text is decoded.
					behaviour.setImageBytes(Base64.decode(behaviourImage.substring(behaviourImage.indexOf(',') + 1), Base64.DEFAULT));
				}
				pupil.getBehaviours().add(behaviour);
			}
		}
		return pupil;
	}

	private static void readPreset(Element element, BehaviourPreset preset) {
		preset.setName(childText(element, "name"));
		// The score element must be present and hold an integer; otherwise an exception ends
		// readData, and with it the whole load or import.
		preset.setScore(Integer.parseInt(childText(element, "score").trim()));
		String date = childText(element, "date");
		// Without a date element the preset keeps the creation time set by its field initialiser.
		if (date != null) {
			preset.date = new Date(Long.parseLong(date.trim()));
		}
	}

	/**
	 * The text of the element's first child element with that name, or null.
	 */
	private static String childText(Element element, String name) {
		// Only direct children are checked. For example, a behaviour's name element inside a pupil
		// is never taken as the pupil's own name.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals(name)) {
				// getTextContent joins all the text under the node, CDATA sections included, so
				// the CDATA wrappers written on save are not part of the result.
				return node.getTextContent();
			}
		}
		return null;
	}

	/**
	 * Writes the presets and the pupils, with their behaviours and pictures, to the data file.
	 */
	static void savePupils(Context context) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<behaviourtracker>\n");
		for (BehaviourPreset preset : behaviourPresets) {
			// Null entries are separator rows, so they are left out of the file.
			if (preset != null) {
				xml.append("<preset>\n\t<name><![CDATA[").append(preset.getName()).append("]]></name>\n")
						.append("\t<score>").append(preset.getScore()).append("</score>\n")
						.append("\t<date>").append(preset.getDate().getTime()).append("</date>\n</preset>\n");
			}
		}
		// Pupils are written after the presets; readData finds both by tag anywhere, so this order
		// does not matter for loading.
		for (Pupil pupil : pupils) {
			xml.append(pupil.toXml());
		}
		xml.append("</behaviourtracker>\n");
		try {
			// The whole document is built in memory first, then written in one go over the file's
			// previous contents.
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), DATA_FILE)), "UTF-8");
			writer.write(xml.toString());
			writer.close();
			// dirty is cleared only after the writer closes without error, so a failed save keeps
			// it set for the next onPause.
			dirty = false;
		} catch (Exception e) {
			Log.e("Behaviour Tracker", "Cannot save pupils: " + e);
		}
	}

	/**
	 * Saves everything: the presets and the pupils share one file.
	 */
	static void saveData(Context context) {
		savePupils(context);
	}
}
