/*
 * Orders pupils by id from largest to smallest. Swapping the compareTo operands reverses natural
 * order, and a null id on either pupil throws NullPointerException.
 */
package uk.co.selritia.behaviour;

import java.util.Comparator;

/**
 * Sort the records in descending order.
 */
class DescendingRecordComparator implements Comparator<Pupil>
{
	final ReportViewActivity activity;
	
	DescendingRecordComparator(ReportViewActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public int compare(Pupil obj1, Pupil obj2)
	{
		return compareKeys(obj1, obj2);
	}
	
	public int compareKeys(Pupil r1, Pupil r2)
	{
		return r2.getId().compareTo(r1.getId());
	}
}
