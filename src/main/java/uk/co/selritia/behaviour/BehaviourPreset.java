/*
 * Holds a behaviour's name and score. The date starts as the moment the object is made and is
 * package-visible, so loading can replace it with the saved time.
 */
package uk.co.selritia.behaviour;

import java.util.Date;

/**
 * A named behaviour with a score (+1 positive, -1 negative) that can be given to pupils. The date
 * is when it was made.
 */
public class BehaviourPreset {
	private String name;
	private int score;
	Date date = new Date();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public Date getDate() {
		return date;
	}
}
