package uk.co.selritia.behaviour;

/**
 * A plain pair of strings; neither value is checked, and either may be null.
 */
public class ReportItem {
	
	String first;
	String second;
	
	public String getFirst() {
		return first;
	}
	public void setFirst(String first) {
		this.first = first;
	}
	
	public String getSecond() {
		return second;
	}
	public void setSecond(String second) {
		this.second = second;
	}
}
