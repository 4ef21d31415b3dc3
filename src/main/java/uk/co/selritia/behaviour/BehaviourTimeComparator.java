/*
 * Orders behaviours newest first: compare passes to compareByTime, which compares the second date
 * with the first, reversing natural order.
 */
package uk.co.selritia.behaviour;

import java.util.Comparator;

class BehaviourTimeComparator implements Comparator<Behaviour>{
	final ActivityBehaviourAssigner assigner;
	BehaviourTimeComparator(ActivityBehaviourAssigner assigner){
		this.assigner = assigner;
	}

	@Override
	public int compare(Behaviour first, Behaviour second) {
		return compareByTime(first, second);
	}
	
	public int compareByTime(Behaviour first, Behaviour second){
		// For example, a Monday first and a Tuesday second give a positive result, so Tuesday
		// sorts ahead.
		return second.getDate().compareTo(first.getDate());
	}

}
