package uk.co.selritia.behaviour;

import java.util.Comparator;

/**
 * Sort the records in ascending order.
 */
class AscendingRecordComparator implements Comparator<Pupil>
{
	final ReportViewActivity activity;
	
	AscendingRecordComparator(ReportViewActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public int compare(Pupil obj1, Pupil obj2)
	{
		// obj1's sort key must be non-null.
		return compareKeys(obj1, obj2);
	}
	
	public int compareKeys(Pupil r1, Pupil r2)
	{
		return r1.getId().compareTo(r2.getId());
	}
}
