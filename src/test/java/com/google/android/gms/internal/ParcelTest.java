/*
 * Writes a jg$a into a Parcel, rewinds, and reads it back through CREATOR. It checks that all five
 * constructor values come back and that newArray gives an array of the asked-for length.
 */
package com.google.android.gms.internal;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
	@Test
	public void writesAndReadsBackEveryField() {
		jg$a original = new jg$a(3, "label", Arrays.asList("one", "two"), 7, "description");
		Parcel parcel = Parcel.obtain();
		original.writeToParcel(parcel, 0);
		// Writing leaves the position at the end, so without rewinding the read would start past
		// the data.
		parcel.setDataPosition(0);

		jg$a copy = jg$a.CREATOR.createFromParcel(parcel);

		assertEquals(3, copy.getVersionCode());
		assertEquals("label", copy.getLabel());
		assertEquals(Arrays.asList("one", "two"), copy.getValues());
		assertEquals(7, copy.getPriority());
		assertEquals("description", copy.getDescription());
		assertEquals(4, jg$a.CREATOR.newArray(4).length);
		parcel.recycle();
	}
}
