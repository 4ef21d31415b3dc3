/*
 * Covers the pupil screens end to end through Robolectric: the main list, adding, editing,
 * viewing, clearing and deleting pupils, pictures from the camera or gallery, and the free-version
 * limit. Each test starts screens with TestSupport helpers. After saving, it usually starts the
 * main screen again, so its checks read MainActivity's static lists as reloaded from storage.
 * entry() is also used by ImportTest.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PupilsTest {
	/**
	 * Milliseconds in a day, so a date such as 2 * DAY falls two days after the epoch.
	 */
	private static final long DAY = 86400000L;
	private final Context app = RuntimeEnvironment.getApplication();

	static Behaviour entry(int score, long time) {
		// Positive scores get the name Helpful and all others get Late, so a test only chooses the
		// score and time.
		return TestSupport.entry(score > 0 ? "Helpful" : "Late", score, new Date(time));
	}

	private static String text(Object screen, int id) {
		// Takes an activity or a view; an activity is searched from its window's decor view.
		View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View row(MainActivity main, int row) {
		return ((ListView) main.findViewById(R.id.listPupils)).getChildAt(row);
	}

	private static Activity openRow(MainActivity main, int row) {
		((ListView) main.findViewById(R.id.listPupils)).performItemClick(row(main, row), row, 0);
		return TestSupport.startNext(main);
	}

	private static ActivityEditPupil editFirst() {
		// Starts a fresh main screen, so the list reflects storage, then opens the first pupil and
		// picks edit from its menu.
		return (ActivityEditPupil) TestSupport.startNext(TestSupport.clickMenu(openRow(TestSupport.startMain(), 0), R.id.editpupil));
	}

	private static ActivityEditPupil save(ActivityEditPupil edit, String name, String notes) {
		((EditText) edit.findViewById(R.id.pupilName)).setText(name);
		((EditText) edit.findViewById(R.id.pupilNotes)).setText(notes);
		// Returns the editor so callers can check isFinishing(): true means the save was taken,
		// false means it was refused.
		return TestSupport.clickMenu(edit, R.id.okay);
	}

	private static void confirm(int button) {
		// Clicks the given button on the latest alert and idles the main looper so its action has
		// run before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunSeedsPresetsAndTheListShowsEachPupilsCounts() {
		assertEquals(0, ((ListView) TestSupport.startMain().findViewById(R.id.listPupils)).getChildCount());
		// A first run seeds one preset for each item of the negative and positive preset arrays.
		assertEquals(app.getResources().getStringArray(R.array.presets_negative).length
				+ app.getResources().getStringArray(R.array.presets_positive).length, MainActivity.behaviourPresets.size());

		Pupil zoe = new Pupil("Zoe", null, null);
		zoe.getBehaviours().addAll(Arrays.asList(entry(1, 3 * DAY), entry(-1, 2 * DAY), entry(-1, DAY)));
		zoe.setImage(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
		MainActivity main = TestSupport.startWith(zoe, new Pupil("Adam", null, null));

		// Adam is row 0 although Zoe was passed first, so the list does not keep the order given.
		assertEquals("Adam", text(row(main, 0), R.id.row_pupil_name));
		// A pupil with no entries has the count hidden and shows the default avatar.
		assertEquals(View.GONE, row(main, 0).findViewById(R.id.row_pupil_behaviours_total).getVisibility());
		assertEquals(R.drawable.pupil_default_avatar,
				shadowOf(((ImageView) row(main, 0).findViewById(R.id.row_pupil_image)).getDrawable()).getCreatedFromResId());
		assertEquals("3 recorded", text(row(main, 1), R.id.row_pupil_behaviours_total));
		assertEquals("Positive: 1", text(row(main, 1), R.id.row_pupil_behaviours_positive));
		assertEquals("Negative: 2", text(row(main, 1), R.id.row_pupil_behaviours_negative));
		// Zoe's three entries give one positive and two negative. The last date shown is 3 * DAY,
		// the newest, in the device's date format.
		assertEquals("Last: " + android.text.format.DateFormat.getDateFormat(app).format(new Date(3 * DAY)),
				text(row(main, 1), R.id.row_pupil_behaviours_lastrecord));
		assertEquals(30, ((BitmapDrawable) ((ImageView) row(main, 1).findViewById(R.id.row_pupil_image)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void addingAPupilSavesIt() {
		ActivityEditPupil edit = (ActivityEditPupil) TestSupport.startNext(TestSupport.clickMenu(TestSupport.startMain(), R.id.addpupil));
		assertEquals(app.getString(R.string.addPupil), edit.getTitle());
		assertTrue(save(edit, "Amy", "Likes maths").isFinishing());

		MainActivity main = TestSupport.startMain();
		assertEquals("Amy", text(row(main, 0), R.id.row_pupil_name));
		assertEquals("Likes maths", MainActivity.pupils.get(0).getNotes());
	}

	@Test
	public void namesMustBeGivenAndNewOnesMustBeUnused() {
		MainActivity main = TestSupport.startWith(new Pupil("Amy", null, "old"));
		ActivityEditPupil add = (ActivityEditPupil) TestSupport.startNext(TestSupport.clickMenu(main, R.id.addpupil));
		// An empty name is refused with a toast and the editor stays open. Reusing Amy's name is
		// refused too, and no pupil is added.
		assertFalse(save(add, "", "").isFinishing());
		assertEquals(app.getString(R.string.editpupil_error_nameEmpty), ShadowToast.getTextOfLatestToast());
		assertFalse(save(add, "Amy", "").isFinishing());
		assertEquals(app.getString(R.string.editpupil_error_nameExists), ShadowToast.getTextOfLatestToast());
		assertEquals(1, MainActivity.pupils.size());

		// A rejected edit, then cancel, leaves the pupil as it was.
		TestSupport.clickMenu(save(editFirst(), "", "changed"), R.id.cancel);
		assertEquals("Amy", MainActivity.pupils.get(0).getName());
		assertEquals("old", MainActivity.pupils.get(0).getNotes());

		// An edit may keep the pupil's own name.
		assertTrue(save(editFirst(), "Amy", "new").isFinishing());
		TestSupport.startMain();
		assertEquals("new", MainActivity.pupils.get(0).getNotes());
	}

	@Test
	public void theFreeVersionAddsAThirdPupilOnlyAfterBuying() {
		MainActivity main = TestSupport.startWith(new Pupil("Amy", null, null), new Pupil("Ben", null, null));
		TestSupport.clickMenu(main, R.id.addpupil);
		// The free version allows two pupils; asking for a third starts the unlock screen instead
		// of the editor.
		assertEquals(UnlockActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		TestSupport.installBilling().setOwned("full_version");
		TestSupport.buyThroughUnlockScreen();
		// After buying, the same menu item opens the editor.
		main = TestSupport.clickMenu(TestSupport.startMain(), R.id.addpupil);
		assertEquals(ActivityEditPupil.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editingAPupilSavesTheNewNameAndNotes() {
		TestSupport.startWith(new Pupil("Amy", "5B", "old"));
		ActivityEditPupil edit = editFirst();
		assertEquals("old", text(edit, R.id.pupilNotes));
		assertTrue(save(edit, "Amelia", "new").isFinishing());

		MainActivity main = TestSupport.startMain();
		assertEquals("Amelia", text(row(main, 0), R.id.row_pupil_name));
		assertEquals("new", MainActivity.pupils.get(0).getNotes());
		// Saving in the editor leaves the class 5B as it was.
		assertEquals("5B", MainActivity.pupils.get(0).getClassName());
	}

	@Test
	public void aPictureFromTheCameraOrGalleryIsStoredScaledAndCanBeRemoved() throws Exception {
		TestSupport.installMediaScan();
		TestSupport.startWith(new Pupil("Amy", null, null));
		ActivityEditPupil edit = editFirst();
		edit.findViewById(R.id.imagePupil).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		File photo = new File(Environment.getExternalStorageDirectory(), "pupil_picture.jpg");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told to write to pupil_picture.jpg in external storage, and the test then
		// fills that file itself.
		assertEquals(Uri.fromFile(photo), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The camera result carries no data, so the picture must come from the file written above.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		save(edit, "Amy", "");
		TestSupport.startMain();
		// A 1200 by 800 shot is stored at 600 by 400, half of each side, keeping its shape.
		assertEquals(600, MainActivity.pupils.get(0).getImage().getWidth());
		assertEquals(400, MainActivity.pupils.get(0).getImage().getHeight());

		edit = editFirst();
		edit.findViewById(R.id.imagePupil).performClick();
		confirm(DialogInterface.BUTTON_NEGATIVE);
		Intent gallery = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		save(edit, "Amy", "");
		TestSupport.startMain();
		// The picture read through the gallery's content URI is expected to be stored with a
		// height of 600.
		assertEquals(600, MainActivity.pupils.get(0).getImage().getHeight());

		edit = editFirst();
		edit.findViewById(R.id.removePicture).performClick();
		save(edit, "Amy", "");
		TestSupport.startMain();
		// Removing the picture and saving leaves the pupil with no image after reload.
		assertFalse(MainActivity.pupils.get(0).hasImage());
	}

	@Test
	public void viewingAPupilShowsTheirTotalsAndEntries() {
		Pupil amy = new Pupil("Amy", null, null);
		amy.getBehaviours().addAll(Arrays.asList(entry(1, 2 * DAY), entry(-1, DAY)));
		MainActivity main = TestSupport.startWith(amy, new Pupil("Ben", null, null));

		Activity view = openRow(main, 0);
		assertEquals("Amy", view.getTitle());
		assertEquals("Behaviours recorded: 2", text(view, R.id.pupil_behaviours_total));
		assertEquals("Positive: 1", text(view, R.id.pupil_behaviours_positive));
		assertEquals("Negative: 1", text(view, R.id.pupil_behaviours_negative));
		// Last recorded shows 2 * DAY, the newer of Amy's two entries.
		assertEquals("Last recorded: " + android.text.format.DateFormat.getDateFormat(app).format(new Date(2 * DAY)),
				text(view, R.id.pupil_behaviour_last));
		assertEquals(2, ((ListView) view.findViewById(R.id.pupilstatsListbehaviours)).getAdapter().getCount());

		view = openRow(main, 1);
		assertEquals(app.getString(R.string.pupilNoBehavioursRecorded, "Ben"), text(view, R.id.pupil_behaviours_total));
		// A pupil without entries gets the no-entries message with their name, and the report
		// button is hidden.
		assertEquals(View.GONE, view.findViewById(R.id.pupil_runReport).getVisibility());
	}

	@Test
	public void clearingEntriesAndDeletingAPupilAreConfirmedAndSaved() {
		Pupil amy = new Pupil("Amy", null, null);
		amy.getBehaviours().add(entry(1, DAY));
		MainActivity main = TestSupport.startWith(amy, new Pupil("Ben", null, null));

		Activity view = TestSupport.clickMenu(openRow(main, 0), R.id.clearallbehaviours);
		confirm(DialogInterface.BUTTON_POSITIVE);
		// Clearing after confirming updates the open pupil screen at once.
		assertEquals(app.getString(R.string.pupilNoBehavioursRecorded, "Amy"), text(view, R.id.pupil_behaviours_total));
		view = TestSupport.clickMenu(openRow(main, 1), R.id.deletepupil);
		confirm(DialogInterface.BUTTON_POSITIVE);
		// Confirming the delete closes the pupil screen.
		assertTrue(view.isFinishing());

		TestSupport.startMain();
		// After reload only Amy remains, with her entries cleared.
		assertEquals(1, MainActivity.pupils.size());
		assertEquals("Amy", MainActivity.pupils.get(0).getName());
		assertEquals(0, MainActivity.pupils.get(0).getBehaviours().size());
	}

	@Test
	public void savingAndLoadingKeepPupilsEntriesPicturesAndPresets() {
		// Loading first gives a preset and a count to compare after the save and reload.
		MainActivity.loadPupils(app);
		BehaviourPreset preset = MainActivity.behaviourPresets.get(0);
		int presets = MainActivity.behaviourPresets.size();
		// A null is added to the presets, yet the reload gives the original count, so nulls are
		// not stored.
		MainActivity.behaviourPresets.add(null);
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// The ampersand and angle brackets must come back from storage unchanged.
		Pupil amy = new Pupil("Amy & <Co>", "5B", "Notes");
		amy.setImage(picture);
		Behaviour entry = entry(-1, 12345L);
		entry.setComment("Shouted");
		// The same bitmap serves as both the pupil's and the entry's picture, and each one's bytes
		// must come back exactly.
		entry.setImage(picture);
		amy.getBehaviours().add(entry);
		MainActivity.pupils.clear();
		MainActivity.pupils.add(amy);

		MainActivity.saveData(app);
		MainActivity.loadPupils(app);

		assertEquals(presets, MainActivity.behaviourPresets.size());
		assertEquals(preset.getName(), MainActivity.behaviourPresets.get(0).getName());
		assertEquals(preset.getScore(), MainActivity.behaviourPresets.get(0).getScore());
		Pupil loaded = MainActivity.pupils.get(0);
		assertEquals("Amy & <Co>", loaded.getName());
		assertEquals("5B", loaded.getClassName());
		assertEquals("Notes", loaded.getNotes());
		assertArrayEquals(amy.getImageBytes(), loaded.getImageBytes());
		Behaviour loadedEntry = loaded.getBehaviours().get(0);
		assertEquals("Late", loadedEntry.getName());
		assertEquals(-1, loadedEntry.getScore());
		assertEquals(12345L, loadedEntry.getDate().getTime());
		assertEquals("Shouted", loadedEntry.getComment());
		assertArrayEquals(entry.getImageBytes(), loadedEntry.getImageBytes());
	}
}
