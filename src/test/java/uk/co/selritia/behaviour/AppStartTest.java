/*
 * Checks that the main screen, started with the static pupil list empty, lists the pupils held in
 * saved data.
 */
package uk.co.selritia.behaviour;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startsOnSavedDataAndListsThosePupils() {
		MainActivity.pupils.clear();
		MainActivity.pupils.add(new Pupil("Zoe", "5B", null));
		MainActivity.pupils.add(new Pupil("Adam", "5B", null));
		MainActivity.saveData(RuntimeEnvironment.getApplication());
		// Clearing after saving means the rows can only come from what the screen loads from
		// storage.
		MainActivity.pupils.clear();

		MainActivity main = TestSupport.startMain();

		ListView list = (ListView) main.findViewById(R.id.listPupils);
		assertEquals(2, list.getChildCount());
		// Adam is expected first although Zoe was added first, so the rows do not follow the order
		// saved.
		assertEquals("Adam", ((TextView) list.getChildAt(0).findViewById(R.id.row_pupil_name)).getText().toString());
		assertEquals("Zoe", ((TextView) list.getChildAt(1).findViewById(R.id.row_pupil_name)).getText().toString());
	}
}
