package uk.co.selritia.behaviour;

import java.util.Comparator;

/**
 * Sort the records in ascending order.
 */
class AscendingRecordComparator implements Comparator
{
	final ReportViewActivity activity;
	
	AscendingRecordComparator(ReportViewActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public int compare(Object obj1, Object obj2)
	{
		// Both arguments must be Pupil, or the casts throw ClassCastException; r1's sort key must
		// be non-null.
		return compareKeys((Pupil)obj1, (Pupil)obj2);
	}
	
	public int compareKeys(Pupil r1, Pupil r2)
	{
		return r1.getId().compareTo(r2.getId());
	}
}
