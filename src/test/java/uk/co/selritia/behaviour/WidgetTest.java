/*
 * Tests the home-screen widget. Before each test, Amy (a picture, two entries today and one from a
 * past year) and Ben (no entries) are saved and MainActivity starts. place() asks the
 * widget-manager shadow for a widget and runs SelectPupilActivity as its configure screen, tapping
 * a pupil row. shown() reads text from the view the shadow renders for a widget id. The tests
 * check the stored pupil, the "N today" count, the picture and the tap intent. They also check
 * that data changes redraw every widget and that deleting a widget forgets its pupil.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.selritia.behaviour.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private MainActivity main;
	/**
	 * Creates widgets and renders each one's current view by id.
	 */
	private ShadowAppWidgetManager home;
	/**
	 * The configure screen from the last place() call, kept for its result.
	 */
	private Activity select;

	/** Amy has a picture, two entries today and one older; Ben has none. */
	@Before
	public void startWithAmyAndBen() {
		Pupil amy = new Pupil("Amy", "5B", null);
		// The 30-pixel width is checked on the widget's picture.
		amy.setImage(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888));
		amy.getBehaviours().add(entry("Late", -1, new Date()));
		amy.getBehaviours().add(entry("Kind", 1, new Date()));
		// Not today, so Amy's widget counts 2, not 3.
		amy.getBehaviours().add(entry("Late", -1, new GregorianCalendar(2023, 0, 1).getTime()));
		// startWith saves both pupils before MainActivity starts.
		main = startWith(amy, new Pupil("Ben", "5B", null));
		home = shadowOf(AppWidgetManager.getInstance(main));
	}

	/** Places a widget and picks a pupil in its configure screen. */
	private int place(int row) {
		// Returns a new widget id backed by the Widget provider and its layout.
		int id = home.createWidget(Widget.class, R.layout.widget);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// Tapping a row picks that pupil for the widget id in the intent.
		select = tapRow(Robolectric.buildActivity(SelectPupilActivity.class, intent).setup().get(), R.id.listPupils, row);
		return id;
	}

	private String shown(int id, int viewId) {
		return ((TextView) home.getViewFor(id).findViewById(viewId)).getText().toString();
	}

	@Test
	public void configureScreenStoresThePupil() throws Exception {
		// Skips parser events up to the appwidget-provider start tag, whose configure attribute
		// names the configure screen.
		XmlResourceParser xml = main.getResources().getXml(R.xml.widget_info);
		while (!"appwidget-provider".equals(xml.getName())) xml.next();
		assertEquals(SelectPupilActivity.class.getName(), xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
		int id = place(1);
		// Android keeps a newly placed widget only when its configure screen returns RESULT_OK
		// with the widget id.
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(id, shadowOf(select).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("Ben", SelectPupilActivity.loadPupilName(main, id));
		assertEquals("Ben", shown(id, R.id.widget_name));
		// Ben has no entries, so his widget counts none.
		assertEquals("0 today", shown(id, R.id.widget_behaviourcount));
	}

	@Test
	public void showsCountAndPictureAndTapOpensPupil() {
		int id = place(0);
		assertEquals("Amy", shown(id, R.id.widget_name));
		assertEquals("2 today", shown(id, R.id.widget_behaviourcount));
		ImageView picture = home.getViewFor(id).findViewById(R.id.widget_picture);
		assertEquals(30, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		// A tap on the widget's root starts ViewPupilActivity from the application, marked
		// fromWidget.
		home.getViewFor(id).findViewById(R.id.widget_root).performClick();
		Intent open = shadowOf(main.getApplication()).getNextStartedActivity();
		assertTrue(open.getBooleanExtra("fromWidget", false));
		ViewPupilActivity view = Robolectric.buildActivity(ViewPupilActivity.class, open).setup().get();
		assertEquals("Amy", view.getTitle());

		// Tapped again after the app's process has ended, and after the widget was given Ben.
		MainActivity.pupils.clear();
		// With the in-memory list emptied, the screen still names Amy, so it does not depend on
		// pupils already loaded.
		assertEquals("Amy", Robolectric.buildActivity(ViewPupilActivity.class, open).setup().get().getTitle());
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// Reconfiguring the same id to row 1 gives the widget Ben.
		tapRow(Robolectric.buildActivity(SelectPupilActivity.class, configure).setup().get(), R.id.listPupils, 1);
		home.getViewFor(id).findViewById(R.id.widget_root).performClick();
		// The next tap carries Ben's name, so reconfiguring also replaces the tap intent.
		assertEquals("Ben", shadowOf(main.getApplication()).getNextStartedActivity().getStringExtra("pupilName"));
	}

	@Test
	public void changesRefreshEveryWidget() {
		int amy = place(0);
		int ben = place(1);
		// Index 1 is Ben; one entry today is added in memory.
		MainActivity.pupils.get(1).getBehaviours().add(entry("Kind", 1, new Date()));
		ViewPupilActivity view = (ViewPupilActivity) startNext(tapRow(main, R.id.listPupils, 0));
		clickMenu(view, R.id.clearallbehaviours);
		// Confirms clearing Amy's entries from her pupil screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("0 today", shown(amy, R.id.widget_behaviourcount));
		// Ben's count rises to 1 though only Amy's screen was used, so every widget is redrawn,
		// not only Amy's.
		assertEquals("1 today", shown(ben, R.id.widget_behaviourcount));
		List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
		// The last broadcast sent is addressed to the Widget provider.
		assertEquals(Widget.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
	}

	@Test
	public void unknownPupilLeavesWidgetAndRemovalForgets() {
		int id = place(0);
		ViewPupilActivity view = (ViewPupilActivity) startNext(tapRow(main, R.id.listPupils, 0));
		clickMenu(view, R.id.deletepupil);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(1, MainActivity.pupils.size());
		// Amy is deleted, yet the widget keeps her name and count: a pupil it cannot find leaves
		// it as drawn.
		assertEquals("Amy", shown(id, R.id.widget_name));
		assertEquals("2 today", shown(id, R.id.widget_behaviourcount));

		// The broadcast the system sends when a widget is removed, aimed at the provider.
		main.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(main, Widget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(getMainLooper()).idle();
		// Once deleted, the stored name is gone and the lookup gives the unknown-pupil text.
		assertEquals(main.getString(R.string.widget_unknown), SelectPupilActivity.loadPupilName(main, id));
	}
}
