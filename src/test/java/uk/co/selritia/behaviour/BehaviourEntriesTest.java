/*
 * Drives the behaviour-entry screens through Robolectric as a user would. Each test seeds pupils
 * and presets in MainActivity's static lists, starts screens with TestSupport helpers and fills in
 * the assigner or preset editor. It then checks results through saved(), which reloads from
 * storage, so only persisted changes pass. Screens are chained by taking the intent each one
 * started, so the order of clicks and starts matters. Free-version limits show up as the next
 * started screen being UnlockActivity.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.selritia.behaviour.TestSupport.*;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class BehaviourEntriesTest {

	private static Behaviour entry(String name, int year, boolean picture) {
		// Every entry made here scores -1 and is dated 1 January of the given year, since
		// GregorianCalendar months count from 0.
		Behaviour b = TestSupport.entry(name, -1, new GregorianCalendar(year, 0, 1).getTime());
		if (picture) b.setImageBytes(png());
		return b;
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so quality 100 is ignored. Tests compare stored bytes against a fresh
		// call, so they rely on each call giving the same bytes.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static MainActivity startWithAmy(Behaviour... entries) {
		Pupil amy = new Pupil("Amy", "5B", null);
		amy.getBehaviours().addAll(Arrays.asList(entries));
		return startWith(amy);
	}

	private static ActivityController<ActivityBehaviourAssigner> assigner(Activity from) {
		// Takes the next intent the given screen started, removing it from the queue, and builds
		// the assigner from it; setup() runs create, start and resume.
		return Robolectric.buildActivity(ActivityBehaviourAssigner.class, shadowOf(from).getNextStartedActivity()).setup();
	}

	private static ActivityController<ActivityBehaviourAssigner> assignerFromMenu() {
		return assigner(clickMenu(startMain(), R.id.assignbehaviour));
	}

	/** The result arrives while the screen is stopped, as on a phone. */
	private static Intent picture(ActivityController<ActivityBehaviourAssigner> c, int button, Intent result) {
		// Opens the dialog that asks where the picture comes from; the tests show the positive
		// button leads to the camera and the negative one to the gallery.
		c.get().takePicture(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
		// Stopping before the result and restarting after checks that the screen keeps its fields,
		// such as the date, across a stop.
		c.pause().stop();
		shadowOf(c.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
		c.restart().resume();
		return started.intent;
	}

	private static void clickPopup(int itemId) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the item, then idles the main looper so any
		// work it posts, such as starting a screen, has run.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		shadowOf(getMainLooper()).idle();
	}

	private static void resume(ActivityController<?> c) {
		c.pause().resume();
		shadowOf(getMainLooper()).idle();
	}

	private static int sign(Activity a) {
		// Returns 1 for radioPositive and -1 otherwise, which includes the case where nothing is
		// checked and the id is -1.
		return ((RadioGroup) a.findViewById(R.id.behaviourSelect)).getCheckedRadioButtonId() == R.id.radioPositive ? 1 : -1;
	}

	private static void check(Activity a, int radio) {
		((RadioGroup) a.findViewById(R.id.behaviourSelect)).check(radio);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void date(ActivityBehaviourAssigner a, int year) {
		// Opens the date dialog, sets the picker and confirms. DatePicker months count from 0, so
		// month 2, day 5 is 5 March; for example, 2024 gives 2024-03-05.
		a.selectDate(null);
		Dialog d = ShadowDialog.getLatestDialog();
		((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(year, 2, 5);
		d.findViewById(R.id.buttonOkay).performClick();
	}

	private static ArrayList<Behaviour> saved() {
		// Reloads pupils from storage, replacing the static list, so callers see what was saved
		// rather than the objects the screens changed.
		MainActivity.loadPupils(RuntimeEnvironment.getApplication());
		return MainActivity.pupils.get(0).getBehaviours();
	}

	private static boolean unlocks(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName().equals(UnlockActivity.class.getName());
	}

	@Test
	public void assignsFromThePupilScreen() throws Exception {
		MainActivity main = startWithAmy(entry("Late", 2025, false), entry("Late", 2023, false));
		ViewPupilActivity view = (ViewPupilActivity) startNext(tapRow(main, R.id.listPupils, 0));
		var c = assigner(clickMenu(view, R.id.assignbehaviour));
		// Spinner position 5, set next, is expected to be the positive preset Helpful, as the
		// checks at the end show.
		ActivityBehaviourAssigner a = c.get();
		((Spinner) a.findViewById(R.id.spinbehaviourlist)).setSelection(5);
		type(a, R.id.editNotes, "Tidied up");
		date(a, 2024);
		String date = text(a, R.id.textDate);

		installMediaScan();
		// Writes the file that the camera request names as its output. The camera result carries
		// no data, so the picture can only come from this file.
		FileOutputStream camera = new FileOutputStream(Environment.getExternalStorageDirectory() + "/pupil_picture.jpg");
		camera.write(png());
		camera.close();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, picture(c, BUTTON_POSITIVE, null).getAction());
		assertEquals(VISIBLE, a.findViewById(R.id.removePicture).getVisibility());
		assertEquals(date, text(a, R.id.textDate));
		a.findViewById(R.id.removePicture).performClick();
		assertEquals(GONE, a.findViewById(R.id.removePicture).getVisibility());

		clickMenu(a, R.id.okay);
		assertEquals("Helpful recorded for Amy", getTextOfLatestToast());
		// The new 2024 entry is expected at index 1, between the 2025 and 2023 entries.
		Behaviour b = saved().get(1);
		assertEquals("Helpful", b.getName());
		assertEquals(1, b.getScore());
		assertEquals("Tidied up", b.getComment());
		assertEquals("2024-03-05", String.format("%tF", b.getDate()));
		assertFalse(b.hasImage());
	}

	@Test
	public void editsInPlaceFromPopup() {
		MainActivity main = startWithAmy(entry("Late", 2025, true), entry("Off task", 2023, false));
		ViewPupilActivity view = (ViewPupilActivity) startNext(tapRow(main, R.id.listPupils, 0));
		tapRow(view, R.id.pupilstatsListbehaviours, 0);
		clickPopup(R.id.edit);
		var c = assigner(view);
		ActivityBehaviourAssigner a = c.get();
		assertEquals("Late", text(a, R.id.editBehaviour));
		assertEquals(-1, sign(a));

		type(a, R.id.editBehaviour, "Helped");
		check(a, R.id.radioPositive);
		type(a, R.id.editNotes, "At lunch");
		date(a, 2022);
		Uri picked = Uri.parse("content://media/7");
		shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
		picture(c, BUTTON_NEGATIVE, new Intent().setData(picked));
		clickMenu(a, R.id.okay);

		// The edited entry stays at index 0, although its new 2022 date is older than the 2023
		// entry after it.
		Behaviour b = saved().get(0);
		assertEquals("Helped", b.getName());
		assertEquals(1, b.getScore());
		assertEquals("At lunch", b.getComment());
		assertEquals("2022-03-05", String.format("%tF", b.getDate()));
		// The stored bytes differ from the PNG that was picked, so a picked picture is not stored
		// byte for byte.
		assertFalse(Arrays.equals(png(), b.getImageBytes()));
		assertEquals("Off task", saved().get(1).getName());
	}

	@Test
	public void deletesFromPopupAndUpdatesCounts() {
		MainActivity main = startWithAmy(entry("Late", 2025, false), entry("Off task", 2023, false));
		ViewPupilActivity view = (ViewPupilActivity) startNext(tapRow(main, R.id.listPupils, 0));
		tapRow(view, R.id.pupilstatsListbehaviours, 1);
		clickPopup(R.id.delete);
		// The list and the total change at once, without leaving the screen.
		assertEquals(1, ((ListView) view.findViewById(R.id.pupilstatsListbehaviours)).getCount());
		assertEquals("Behaviours recorded: 1", text(view, R.id.pupil_behaviours_total));
		assertEquals(1, saved().size());
	}

	@Test
	public void longTapListsEntriesAndTapEdits() {
		MainActivity main = startWithAmy(entry("Late", 2025, true), entry("Off task", 2023, false));
		ListView pupils = (ListView) main.findViewById(R.id.listPupils);
		pupils.getOnItemLongClickListener().onItemLongClick(pupils, pupils.getChildAt(0), 0, 0);
		ActivityBehaviourList list = (ActivityBehaviourList) startNext(main);
		ListView rows = (ListView) list.findViewById(R.id.behavourList);
		assertEquals("Off task", ((TextView) rows.getChildAt(1).findViewById(R.id.row_behaviour_name)).getText());

		ActivityBehaviourAssigner a = assigner(tapRow(list, R.id.behavourList, 0)).get();
		type(a, R.id.editNotes, "Ten minutes");
		clickMenu(a, R.id.okay);
		assertEquals("Ten minutes", saved().get(0).getComment());
		// Saving with only the notes changed keeps the existing picture byte for byte.
		assertArrayEquals(png(), saved().get(0).getImageBytes());
	}

	@Test
	public void presetsScreenOrderAndFreeVersionDelete() {
		startWithAmy();
		MainActivity.behaviourPresets.clear();
		// Scores come from i % 2 * -2 + 1: i = 0 gives 1, and i = 1 gives -2 + 1 = -1. So P0 and
		// P2 are positive, P1 and P3 are negative, and they are dated 2020 to 2023.
		for (int i = 0; i < 4; i++) MainActivity.behaviourPresets.add(TestSupport.entry("P" + i, i % 2 * -2 + 1, new GregorianCalendar(2020 + i, 0, 1).getTime()));
		MainActivity.saveData(RuntimeEnvironment.getApplication());
		BehavioursActivity presets = (BehavioursActivity) startNext(clickMenu(startMain(), R.id.behaviours));
		ListView list = (ListView) presets.findViewById(R.id.listBehaviours);
		String shown = "";
		for (int i = 0; i < list.getChildCount(); i++) shown += ((TextView) list.getChildAt(i).findViewById(R.id.row_behaviour_name)).getText() + ";";
		// Negative presets come first, then the header row, then positive ones, each group latest
		// first: P3, P1, header, P2, P0.
		assertEquals("P3;P1;Positive behaviours;P2;P0;", shown);

		tapRow(presets, R.id.listBehaviours, 2);
		assertNull(ShadowPopupMenu.getLatestPopupMenu());
		tapRow(presets, R.id.listBehaviours, 1);
		clickPopup(R.id.edit);
		assertTrue(unlocks(presets));
		assertTrue(unlocks(clickMenu(presets, R.id.addBehaviour)));
		// The latest popup is still the one from row 1, so this deletes P1, which the free version
		// allows.
		clickPopup(R.id.delete);
		assertEquals(4, list.getCount());
		MainActivity.loadPupils(presets);
		// The header is not stored, so three presets load. P3 coming first shows that the stored
		// order follows the screen's order, not the order added.
		assertEquals(3, MainActivity.behaviourPresets.size());
		assertEquals("P3", MainActivity.behaviourPresets.get(0).getName());
	}

	@Test
	public void fullVersionAddsAndEditsPresets() {
		installBilling().setOwned("full_version");
		buyThroughUnlockScreen();
		MainActivity main = startWithAmy();
		var c = assignerFromMenu();
		c.get().addBehaviour(null);
		ActivityEditBehaviour add = (ActivityEditBehaviour) startNext(c.get());
		clickMenu(add, R.id.okay);
		assertEquals(add.getString(R.string.errorbehaviourtitlecannotbeblank), getTextOfLatestToast());
		assertFalse(add.isFinishing());
		type(add, R.id.behaviourName, "Brave");
		check(add, R.id.radioPositive);
		clickMenu(add, R.id.okay);
		resume(c);
		assertEquals("Brave", ((Spinner) c.get().findViewById(R.id.spinbehaviourlist)).getSelectedItem());

		BehavioursActivity presets = (BehavioursActivity) startNext(clickMenu(main, R.id.behaviours));
		// Screen rows match positions in behaviourPresets, null header included, and Brave is
		// expected in the first row after the header.
		int brave = MainActivity.behaviourPresets.indexOf(null) + 1;
		tapRow(presets, R.id.listBehaviours, brave);
		clickPopup(R.id.edit);
		ActivityEditBehaviour edit = (ActivityEditBehaviour) startNext(presets);
		assertEquals("Brave", text(edit, R.id.behaviourName));
		type(edit, R.id.behaviourName, "Timid");
		check(edit, R.id.radioNegative);
		clickMenu(edit, R.id.okay);
		MainActivity.loadPupils(main);
		// The header is not stored, so after reloading Brave sits one place earlier. With the
		// header at 3, Brave is row 4 on screen and index 3 once loaded.
		assertEquals("Timid", MainActivity.behaviourPresets.get(brave - 1).getName());
		assertEquals(-1, MainActivity.behaviourPresets.get(brave - 1).getScore());
	}

	@Test
	public void freeLimitAndNoPresets() {
		Behaviour[] six = new Behaviour[6];
		for (int i = 0; i < 6; i++) six[i] = entry("Late", 2020 + i, false);
		startWithAmy(six);
		ActivityBehaviourAssigner a = assignerFromMenu().get();
		clickMenu(a, R.id.okay);
		// With six entries already, saving a seventh goes to the unlock screen and nothing is
		// added.
		assertTrue(unlocks(a));
		assertEquals(6, saved().size());

		saved().clear();
		MainActivity.behaviourPresets.clear();
		MainActivity.saveData(a);
		a = assignerFromMenu().get();
		clickMenu(a, R.id.okay);
		assertEquals(a.getString(R.string.assignerrornobehaviours), getTextOfLatestToast());
		assertEquals(0, saved().size());
	}

	@Test
	public void presetSpinnerSkipsSeparatorAndKeepsChoice() {
		MainActivity main = startWithAmy();
		startNext(clickMenu(main, R.id.behaviours));
		int separator = MainActivity.behaviourPresets.indexOf(null);
		var c = assigner(clickMenu(main, R.id.assignbehaviour));
		Spinner spinner = (Spinner) c.get().findViewById(R.id.spinbehaviourlist);
		assertEquals(8, spinner.getCount());
		// Tries the separator, the preset just before it and the first preset. Each time,
		// selectedBehaviour must index a real preset whose name the spinner shows and whose score
		// the radios match, so picking the separator never leaves a null choice.
		for (int position : new int[] {separator, separator - 1, 0}) {
			spinner.setSelection(position);
			shadowOf(getMainLooper()).idle();
			BehaviourPreset preset = MainActivity.behaviourPresets.get(c.get().selectedBehaviour);
			assertEquals(spinner.getSelectedItem(), preset.getName());
			assertEquals(preset.getScore(), sign(c.get()));
		}
		resume(c);
		// The last choice was position 0, and it must survive the pause and resume.
		assertEquals(0, spinner.getSelectedItemPosition());
	}

	@Test
	public void addButtonsAndNewPupilSelectedOnReturn() {
		startWithAmy();
		var c = assignerFromMenu();
		ActivityBehaviourAssigner a = c.get();
		a.addBehaviour(null);
		assertTrue(unlocks(a));
		// With one pupil, adding is allowed, and on return the new pupil is selected at index 1,
		// after Amy.
		a.findViewById(R.id.buttonAddPupil).performClick();
		ActivityEditPupil add = (ActivityEditPupil) startNext(a);
		type(add, R.id.pupilName, "Zed");
		clickMenu(add, R.id.okay);
		resume(c);
		assertEquals("Zed", ((Spinner) a.findViewById(R.id.spinpupillist)).getSelectedItem());
		assertEquals(1, a.selectedPupil);
		a.findViewById(R.id.buttonAddPupil).performClick();
		// With two pupils, the free version sends this button to the unlock screen.
		assertTrue(unlocks(a));
	}
}
