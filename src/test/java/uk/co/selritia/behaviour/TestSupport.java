/*
 * Shared helpers that start screens the way the app chains them. startMain builds MainActivity,
 * clickMenu picks an options item and tapRow clicks a list row. startNext takes the intent an
 * activity started last and builds and resumes that activity with it, so a test can follow one
 * screen into the next. installBilling binds a BillingServiceStandIn to the billing bind intent;
 * it must run before a screen that binds starts, and buyThroughUnlockScreen then runs a purchase.
 * startWith and entry build saved data, while MediaScan answers media-store calls.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts screens the way the app joins them, and binds the billing stand-in.
 */
class TestSupport {

	/**
	 * The media store's file scan, which Android asks for the Uri to send when a camera intent of an
	 * app targeting SDK 21 carries a file Uri; this one answers with the file's own Uri.
	 */
	public static class MediaScan extends ContentProvider {
		/**
		 * Returning true marks the provider as loaded.
		 */
		public boolean onCreate() { return true; }
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// Every method name and extras get the same answer: a Bundle whose EXTRA_STREAM is the
			// file Uri of the given path.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		/**
		 * The other provider operations find and change nothing.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	static void installMediaScan() {
		// Registered under the media store's authority, so resolver calls the app makes to that
		// authority reach MediaScan.
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
	}

	/** Binds a new billing stand-in as the Play Store's billing service; nothing is owned. */
	static BillingServiceStandIn installBilling() {
		Application app = RuntimeEnvironment.getApplication();
		BillingServiceStandIn billing = new BillingServiceStandIn(app);
		// The action and package must match the intent the app binds with, or the shadow hands
		// back nothing.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		// Returned so a test can call setOwned; owned items are read when getPurchases is called,
		// so marking one before the purchase is enough.
		return billing;
	}

	/** Opens the unlock screen from MainActivity's menu and buys the full version there. */
	static UnlockActivity buyThroughUnlockScreen() {
		MainActivity main = startMain();
		UnlockActivity unlock = (UnlockActivity) startNext(clickMenu(main, R.id.commonunlock));
		unlock.findViewById(R.id.buttonUnlock).performClick();
		// The purchase screen's return is simulated by calling onActivityResult with request code
		// 1001 and RESULT_OK; whether the unlock succeeds rests on what the billing service
		// reports owned.
		shadowOf(unlock).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
		return unlock;
	}

	/** Saves these pupils with the first-run presets, then starts the app on that data. */
	static MainActivity startWith(Pupil... saved) {
		// Loading first sets up whatever a first run creates; only the pupils list is then
		// replaced and saved.
		MainActivity.loadPupils(RuntimeEnvironment.getApplication());
		MainActivity.pupils.clear();
		Collections.addAll(MainActivity.pupils, saved);
		MainActivity.saveData(RuntimeEnvironment.getApplication());
		return startMain();
	}

	static Behaviour entry(String name, int score, Date date) {
		Behaviour b = new Behaviour();
		b.setName(name);
		b.setScore(score);
		b.setDate(date);
		return b;
	}

	static <T extends Activity> T tapRow(T activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		list.performItemClick(list.getChildAt(position), position, position);
		return activity;
	}

	static MainActivity startMain() {
		// setup runs create, start, post-create and resume, and makes the activity visible.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Picks an options-menu item and returns the activity, for chaining. */
	static <T extends Activity> T clickMenu(T activity, int itemId) {
		activity.onOptionsItemSelected(new RoboMenuItem(itemId));
		return activity;
	}

	/** Creates and resumes the activity that the given one started last, with its intent. */
	@SuppressWarnings("unchecked")
	static Activity startNext(Activity from) {
		// The intent is taken off the queue; when nothing was started it is null and the next line
		// throws NullPointerException.
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			// Built with the started intent, so its extras reach the new activity.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
			// Runs work the new activity posted while starting.
			shadowOf(Looper.getMainLooper()).idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			// Wrapped so callers declare no checked exception; the test fails instead.
			throw new AssertionError(e);
		}
	}
}
