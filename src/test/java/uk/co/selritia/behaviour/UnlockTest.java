/*
 * Checks the full-version purchase against BillingServiceStandIn. With nothing owned, the unlock
 * screen stays open, shows the failure toast and leaves the "fullversion" preference unset, so the
 * reports list keeps 3 rows. With full_version owned, it finishes and sets the preference; the
 * list then shows 12 rows and the behaviours screen can open the editor. Opened directly, the
 * screen shows its forced-limit panel, and with no billing bound it reports billing unavailable.
 */
package uk.co.selritia.behaviour;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

	private static int reportRows() {
		// A new ReportsActivity each time, so the count follows the preference as it stands.
		ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
		return ((ListView) reports.findViewById(R.id.listReports)).getAdapter().getCount();
	}

	private static boolean fullVersion() {
		// False when the key was never written.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("fullversion", false);
	}

	@Test
	public void unpaidStaysLocked() {
		TestSupport.installBilling();
		UnlockActivity unlock = TestSupport.buyThroughUnlockScreen();

		// Reached from MainActivity's menu, the forced-limit panel is hidden, unlike on the
		// directly opened screen below.
		assertEquals(View.GONE, unlock.findViewById(R.id.unlock_forced).getVisibility());
		assertEquals(unlock.getString(R.string.unlock_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(unlock.isFinishing());
		assertFalse(fullVersion());
		assertEquals(3, reportRows());
	}

	@Test
	public void boughtUnlocksTheFullReportsListAndAddingPresets() {
		BillingServiceStandIn billing = TestSupport.installBilling();
		billing.setOwned("full_version");
		UnlockActivity unlock = TestSupport.buyThroughUnlockScreen();

		assertEquals(unlock.getString(R.string.unlock_success), ShadowToast.getTextOfLatestToast());
		assertTrue(unlock.isFinishing());
		assertTrue(fullVersion());
		assertEquals(12, reportRows());
		BehavioursActivity behaviours = Robolectric.buildActivity(BehavioursActivity.class).setup().get();
		TestSupport.clickMenu(behaviours, R.id.addBehaviour);
		assertEquals(ActivityEditBehaviour.class.getName(), shadowOf(behaviours).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutBillingTheScreenSaysSo() {
		UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
		// Runs posted work so the toast exists before it is read.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(unlock.getString(R.string.unlock_billing_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forcedScreenShowsTheLimitAndCancelCloses() {
		TestSupport.installBilling();
		UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
		assertEquals(View.VISIBLE, unlock.findViewById(R.id.unlock_forced).getVisibility());
		unlock.findViewById(R.id.buttonNotNow).performClick();
		assertTrue(unlock.isFinishing());
	}
}
