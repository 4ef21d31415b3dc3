package uk.co.selritia.behaviour;

/**
 * A plain pair of strings; neither value is checked, and either may be null.
 */
public class ReportItem {
	
	String first;
	String second;
	
	public String getName() {
		return first;
	}
	public void setTitle(String first) {
		this.first = first;
	}
	
	public String getDescription() {
		return second;
	}
	public void setDescription(String second) {
		this.second = second;
	}
}
