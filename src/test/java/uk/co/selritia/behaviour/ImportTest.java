/*
 * Checks importing pupils from a file opened with the app. The import task's background work is
 * held on a paused executor, so each test can see the progress dialog first and then run the work
 * and idle the main looper to finish it. Results are checked on screen and, after the main screen
 * starts again, in storage. Failed imports must show an error and add no pupils.
 */
package uk.co.selritia.behaviour;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/** Runs the import task's background work on a real background thread when the test says. */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void holdBackgroundWork() {
		// Set before each test so the task's background work waits until background.runAll() is
		// called.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	private File file(String name, String text) throws Exception {
		File file = new File(app.getCacheDir(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** Opens the file with the app, as a file manager does, and lets the import finish. */
	private MainActivity openAndImport(File file) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
		// The dialog can only be seen showing here because the background work has not run yet.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		background.runAll();
		// Runs the background work, then idles the main looper so the task's completion runs and
		// dismisses the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		return main;
	}

	@Test
	public void openingAnExportedFileImportsItsPupils() throws Exception {
		Pupil amy = new Pupil("Amy", "5B", "Likes maths");
		amy.setImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		Behaviour entry = PupilsTest.entry(1, 12345L);
		entry.setComment("Tidied up");
		amy.getBehaviours().add(entry);
		// The file wraps, in one root element, the XML of Zoe, who has no class or notes, and of
		// Amy, who has a picture and one entry.
		File export = file("pupils.xml", "<behaviourtracker>\n" + new Pupil("Zoe", null, null).toXml() + amy.toXml() + "</behaviourtracker>\n");

		MainActivity main = openAndImport(export);
		assertEquals(2, ((ListView) main.findViewById(R.id.listPupils)).getChildCount());
		// Amy is listed first although her XML came after Zoe's.
		assertEquals("Amy", MainActivity.pupils.get(0).getName());

		// Starting the main screen again reloads from storage, so the checks below show the import
		// was saved.
		TestSupport.startMain();
		Pupil loaded = MainActivity.pupils.get(0);
		assertEquals("Amy", loaded.getName());
		assertEquals("5B", loaded.getClassName());
		assertEquals("Likes maths", loaded.getNotes());
		assertEquals(40, loaded.getImage().getWidth());
		assertEquals("Tidied up", loaded.getBehaviours().get(0).getComment());
		assertEquals(12345L, loaded.getBehaviours().get(0).getDate().getTime());
		assertEquals("Zoe", MainActivity.pupils.get(1).getName());
	}

	@Test
	public void aMissingOrBrokenFileShowsTheErrorAndAddsNothing() throws Exception {
		// Amy is complete but Ben's score is not a number, and no pupil may be added, so one bad
		// part rejects the whole file.
		File broken = file("broken.xml", "<behaviourtracker><pupil><name>Amy</name></pupil>"
				+ "<pupil><name>Ben</name><behaviour><name>Late</name><score>lots</score></behaviour></pupil></behaviourtracker>");
		for (File file : new File[] {new File(app.getCacheDir(), "missing.xml"), broken}) {
			// Clearing earlier toasts means the check sees only this file's toast.
			ShadowToast.reset();
			openAndImport(file);
			// Only the text before the error detail is compared, by formatting the message with an
			// empty argument.
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.import_error_read, "")));
			assertEquals(0, MainActivity.pupils.size());
		}
	}

	@Test
	public void theHelpScreenSaysHowToImportAndCloses() {
		ImportActivity help = (ImportActivity) TestSupport.startNext(TestSupport.clickMenu(TestSupport.startMain(), R.id.importpupils));
		ViewGroup screen = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.import_help), ((TextView) screen.getChildAt(0)).getText().toString());
		screen.getChildAt(1).performClick();
		assertTrue(help.isFinishing());
	}
}
