package uk.co.selritia.behaviour;

/**
 * A report's name and description for the reports list; neither value is checked, and either may
 * be null.
 */
public class ReportItem {
	
	String name;
	String description;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
