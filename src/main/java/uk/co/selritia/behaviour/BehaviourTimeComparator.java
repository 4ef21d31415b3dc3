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
	
	public int compareByTime(Behaviour ID1, Behaviour ID2){
		// The arguments are swapped, so later dates sort first and the list runs newest first.
		int retval = ID2.getDate().compareTo(ID1.getDate());
		return retval;
	}

}
