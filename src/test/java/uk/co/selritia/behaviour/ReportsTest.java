/*
 * Drives the report screens end to end under Robolectric. save() writes pupils whose entries are
 * dated so many days back. Each test then opens ReportsActivity from MainActivity's menu or a
 * pupil's popup, and follows the intents each screen starts through the pupil and date pickers. It
 * then reads the HTML the report view loaded. AsyncTask work goes to one background thread, so
 * html() can wait for the report task by queueing an empty task behind it and then running the
 * main looper, where the result reaches the WebView.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ActivityChooserModel;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ShareActionProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReportsTest.NoPackageMonitor.class, ReportsTest.PrintRecorder.class})
public class ReportsTest {
	/** Robolectric's package manager lacks registerPackageMonitorCallback (sdk 34+), which the share item's chooser calls. */
	@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
	public static class NoPackageMonitor {
		@Implementation
		protected void register(Context context, UserHandle user, Handler handler) {
		}
	}

	/** Robolectric's PrintManager has no print service: record the job handed to it. */
	@Implements(PrintManager.class)
	public static class PrintRecorder {
		/**
		 * Holds the name from the last print call; it is static because the test reads it from the
		 * shadow class, not from an instance.
		 */
		static String jobName;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			jobName = name;
			// No job is created; the test checks only the name passed in.
			return null;
		}
	}

	// One thread runs tasks in the order they were queued, which html() relies on to know the
	// report task has ended.
	private final ExecutorService background = Executors.newSingleThreadExecutor();

	@Before
	public void runReportTasksOnOneThread() {
		// Report tasks started through AsyncTask run their background work on that thread, while
		// their completion is posted to the main looper and runs only when the test idles it.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopThatThread() {
		// JUnit makes a new instance, and so a new thread, for each test; shutdown ends it once
		// its queued tasks finish.
		background.shutdown();
	}

	/** Saves pupils, each a name then (entry, score, days ago) triples, newest first as the app keeps them. */
	private static void save(Object[]... pupils) {
		// The static list is emptied first so only these pupils exist.
		MainActivity.pupils.clear();
		for (Object[] p : pupils) {
			Pupil pupil = new Pupil((String) p[0], "5B", null);
			// Triples start at index 1, so a pupil given only a name gets no entries; {"Amy",
			// "Helpful", 1, 2} gives one entry scoring 1, dated two days back. A trailing partial
			// triple throws ArrayIndexOutOfBoundsException.
			for (int i = 1; i < p.length; i += 3) {
				Behaviour b = new Behaviour();
				b.setName((String) p[i]);
				b.setScore((Integer) p[i + 1]);
				// Multiplying by a long keeps the offset from overflowing int: 25 days is
				// 2,160,000,000 ms, past int's maximum. Dates are relative to now, so entries keep
				// the same age whenever the test runs.
				b.setDate(new Date(System.currentTimeMillis() - (Integer) p[i + 2] * 86400000L));
				pupil.getBehaviours().add(b);
			}
			MainActivity.pupils.add(pupil);
		}
		// Saved before any screen starts, so screens that load data find these pupils.
		MainActivity.saveData(RuntimeEnvironment.getApplication());
	}

	private static ReportsActivity openReports() {
		// Picks MainActivity's reports menu item and builds the activity that started; the cast
		// fails if anything else opened.
		return (ReportsActivity) TestSupport.startNext(TestSupport.clickMenu(TestSupport.startMain(), R.id.reports));
	}

	private static <T extends Activity> T clickRow(T activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		list.performItemClick(list.getChildAt(position), position, position);
		return activity;
	}

	/** Hands the finished screen's result back to the one that asked, then starts what that opens. */
	private static Activity returnTo(Activity caller, Activity finished) {
		// receiveResult matches the finished screen's intent to the request the caller made for
		// it, and passes the finished screen's result code and data to the caller's
		// onActivityResult; startNext then builds whatever the caller started in answer.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		return TestSupport.startNext(caller);
	}

	private static void clickText(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// Matches views whose text contains the string, ignoring case, so the first match in view
		// order is clicked.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Throws IndexOutOfBoundsException when no view shows that text.
		found.get(0).performClick();
	}

	/** Clicks the button with that text, sets its dialog's date to so many days ago, and confirms. */
	private static void pickDate(Activity activity, int buttonText, int daysAgo) {
		clickText(activity, buttonText);
		// The date dialog is taken as the latest dialog shown, so it must be the one this click
		// opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		// add rolls the month and year over as needed: 7 days before 3 March gives 24 February.
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.findViewById(R.id.buttonOkay).performClick();
	}

	/** Waits for the report task to finish, lets its result reach the WebView, and returns the HTML loaded. */
	private String html(Activity report) throws Exception {
		// The executor has one thread, so this empty task runs only after the report task queued
		// before it, and get() returns once that task's background work is done.
		background.submit(() -> { }).get();
		// Runs the main-thread work the task posted, which loads the HTML into the view.
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the data of the latest loadDataWithBaseURL call on reportView; the cast fails for
		// any screen but ReportViewActivity.
		return shadowOf(((ReportViewActivity) report).reportView).getLastLoadDataWithBaseURL().data;
	}

	/** From the pupils list: the first pupil's screen, its report button and the popup item. */
	private static ViewPupilActivity reportFromPupilScreen(int itemId) {
		ViewPupilActivity pupil = (ViewPupilActivity) TestSupport.startNext(clickRow(TestSupport.startMain(), R.id.listPupils, 0));
		pupil.findViewById(R.id.pupil_runReport).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The item goes straight to the popup's click listener, as no popup view is there to tap;
		// the caller then starts what the item launched.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		return pupil;
	}

	/** The screen the activity started last, after its row was clicked. */
	private static String opens(ReportsActivity reports, int row) {
		// getNextStartedActivity removes the intent it returns, so each call sees only what this
		// click started; null means the row started nothing, as when it shows a dialog.
		Intent next = shadowOf(clickRow(reports, R.id.listReports, row)).getNextStartedActivity();
		// For a class in the app's own package the short name keeps a leading dot, as in
		// ".SelectPupilActivity".
		return next == null ? null : next.getComponent().getShortClassName();
	}

	@Test
	public void freeListAsksForAPupilForTheFirstTwoAndUnlockForTheRest() {
		ReportsActivity reports = openReports();
		// With no pupils saved by this test, the first row starts nothing and shows the no-pupils
		// alert instead.
		assertNull(opens(reports, 0));
		assertEquals(reports.getString(R.string.reportNoPupilsTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Saved after the list opened, yet the next clicks find a pupil.
		save(new Object[]{"Amy"});
		assertEquals(".SelectPupilActivity", opens(reports, 1));
		// In the free list only the first two rows ask for a pupil; the third opens the unlock
		// screen.
		assertEquals(".UnlockActivity", opens(reports, 2));
	}

	@Test
	public void fullListAsksForThePupilOfPupilReportsAndOpensBestAndWorstAtOnce() throws Exception {
		// The item is marked owned before the purchase runs, so the unlock screen's result unlocks
		// the full list.
		TestSupport.installBilling().setOwned("full_version");
		TestSupport.buyThroughUnlockScreen();
		// Amy has Helpful +1 two days back, Late -1 five days back, and Rude -1 ten days back.
		save(new Object[]{"Amy", "Helpful", 1, 2, "Late", -1, 5, "Rude", -1, 10});
		ReportsActivity reports = openReports();
		assertEquals(".SelectPupilActivity", opens(reports, 5));
		// In the full list row 5 asks for a pupil, while row 11 opens the report view at once.
		assertEquals(".ReportViewActivity", opens(reports, 11));

		SelectPupilActivity select = (SelectPupilActivity) TestSupport.startNext(clickRow(reports, R.id.listReports, 4));
		// A window from 7 to 3 days back holds only Late (5 days); Helpful (2 days) falls after it
		// and Rude (10 days) before it.
		pickDate(select, R.string.startDate, 7);
		pickDate(select, R.string.endDate, 3);
		// Picking the pupil finishes the picker with a result, and returnTo hands that result to
		// the reports list, which then starts the report view.
		String html = html(returnTo(reports, clickRow(select, R.id.listPupils, 0)));
		assertTrue(html.contains("<b>Late</b>"));
		assertFalse(html.contains("Helpful"));
		assertFalse(html.contains("Rude"));
	}

	@Test
	public void pupilReportHoldsTheWeeksEntriesByDayAndTheChartData() throws Exception {
		save(new Object[]{"Amy", "Helpful", 1, 2, "Late", -1, 3, "Rude", -1, 10});
		// No billing is bound, so this runs as the free version, row 0.
		ReportsActivity reports = clickRow(openReports(), R.id.listReports, 0);
		SelectPupilActivity select = (SelectPupilActivity) TestSupport.startNext(reports);
		ReportViewActivity view = (ReportViewActivity) returnTo(reports, clickRow(select, R.id.listPupils, 0));
		String html = html(view);

		assertTrue(html.contains("<h1>Pupil: Amy</h1>") && html.contains("src=\"data:image/png;base64,"));
		// The demo banner shows because the full version was never bought in this test.
		assertTrue(html.contains("DEMO VERSION"));
		assertTrue(html.contains("<li class=\"positive\">") && html.contains("<b>Helpful</b>") && html.contains("<b>Late</b>"));
		assertFalse(html.contains("Rude"));
		// Index 1 is Late, three days back. It is formatted with the platform's short date format
		// for the view's locale, as the day headings are.
		String day = android.text.format.DateFormat.getDateFormat(view).format(MainActivity.pupils.get(0).getBehaviours().get(1).getDate());
		// Entries are grouped under one heading per day, so Late's heading is followed at once by
		// a list that starts with its negative item.
		assertTrue(html.contains("<h3>" + day + "</h3><ul><li class=\"negative\">"));
		// Each chart array lists entries with the name as key and y as a quoted string, with
		// Helpful first.
		assertTrue(html.contains("var allBehavioursData = [\n{\nkey: \"Helpful\",\ny: \"1\"\n},\n{\nkey: \"Late\""));
		assertTrue(html.contains("var positiveBehavioursData = [\n{\nkey: \"Helpful\""));
		assertTrue(html.contains("var negativeBehavioursData = [\n{\nkey: \"Late\""));
		assertTrue(html.contains("function drawCharts()"));

		WebView web = view.reportView;
		assertTrue(shadowOf(web).getWebViewClient() instanceof ReportWebViewClient);
		// Signalling that the page finished makes the client run drawCharts in the page, so the
		// charts are drawn only after the HTML has loaded.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		assertEquals("javascript: drawCharts()", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void bestAndWorstRanksPupilsByTheirScoreInTheWindowWithFiveEntriesEach() throws Exception {
		TestSupport.installBilling().setOwned("full_version");
		TestSupport.buyThroughUnlockScreen();
		// In the window Amy scores +1 (Kind), Ben -1 (Noisy) and Cat +1 per entry. The 20- and
		// 21-day entries must fall outside it: counted, they would give Amy -1 and Ben 0, and Amy
		// would come first.
		save(new Object[]{"Amy", "Kind", 1, 1, "Late", -1, 20, "Rude", -1, 21},
				new Object[]{"Ben", "Noisy", -1, 2, "Tidy", 1, 20},
				new Object[]{"Cat", "Good1", 1, 1, "Good2", 1, 1, "Good3", 1, 1, "Good4", 1, 2, "Good5", 1, 2, "Good6", 1, 3});
		ReportsActivity reports = clickRow(openReports(), R.id.listReports, 6);
		String html = html(TestSupport.startNext(reports));

		// Pupils come from the lowest score to the highest: Ben, then Amy, then Cat.
		assertTrue(html.indexOf("<h3>Ben") < html.indexOf("<h3>Amy") && html.indexOf("<h3>Amy") < html.indexOf("<h3>Cat"));
		// Cat has six entries but five are shown; Good6, the oldest, is left out.
		assertTrue(html.contains("<b>Good5</b>"));
		assertFalse(html.contains("Good6"));
		assertFalse(html.contains("DEMO VERSION"));
	}

	@Test
	public void pupilScreenRunsTheDateRangeReportThroughSelectDate() throws Exception {
		TestSupport.installBilling().setOwned("full_version");
		TestSupport.buyThroughUnlockScreen();
		save(new Object[]{"Amy", "Helpful", 1, 2, "Late", -1, 5, "Rude", -1, 10});
		ViewPupilActivity pupil = reportFromPupilScreen(R.id.report_daterange);
		// The date-range item starts SelectDateActivity from the pupil screen instead of opening a
		// report.
		SelectDateActivity dates = (SelectDateActivity) TestSupport.startNext(pupil);
		pickDate(dates, R.string.startDate, 7);
		pickDate(dates, R.string.endDate, 3);
		clickText(dates, R.string.button_done);
		// Done finishes the date screen with its result, which the pupil screen turns into a
		// started report view.
		String html = html(returnTo(pupil, dates));

		assertTrue(html.contains("<b>Late</b>"));
		assertFalse(html.contains("Helpful"));
		assertFalse(html.contains("Rude"));
	}

	@Test
	public void reportMenuSharesTheHtmlFileAndPrintsTheWebView() throws Exception {
		save(new Object[]{"Amy", "Helpful", 1, 2});
		ResolveInfo printApp = new ResolveInfo();
		printApp.activityInfo = new ActivityInfo();
		printApp.activityInfo.packageName = "com.sec.print.mobileprint";
		// An activity is registered for this print action so the report's print item can show; its
		// visibility is checked below.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent("com.sec.print.mobileprint.action.PRINT"), printApp);
		ViewPupilActivity pupil = reportFromPupilScreen(R.id.report_week);
		ReportViewActivity view = (ReportViewActivity) TestSupport.startNext(pupil);
		String html = html(view);
		// The page-finished callback is run by hand, and the looper drained, before the saved file
		// and share intent are checked.
		shadowOf(view.reportView).getWebViewClient().onPageFinished(view.reportView, "file:///android_asset/");
		shadowOf(Looper.getMainLooper()).idle();

		// The report is saved in the external storage root, named from the pupil and the report.
		File file = new File(Environment.getExternalStorageDirectory(), "Amy Last week.html");
		assertEquals(html, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// The share intent set on the menu's ShareActionProvider is read back from its chooser
		// model under the default history file.
		Intent share = ActivityChooserModel.get(view, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/html", share.getType());
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

		assertTrue(shadowOf(view).getOptionsMenu().findItem(R.id.print).isVisible());
		TestSupport.clickMenu(view, R.id.print);
		// PrintRecorder caught the print call, and the job is named after the app.
		assertEquals(view.getString(R.string.app_name), PrintRecorder.jobName);
	}
}
