/*
 * Holds one behaviour given to a pupil: it takes the preset's name, score and date and adds a
 * comment and picture bytes. The picture is kept as compressed bytes. Those bytes are set directly
 * when loading, or from a Bitmap, and are decoded back only when getImage is called. toXml writes
 * the entry in the layout that MainActivity.readPupil parses.
 */
package uk.co.selritia.behaviour;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * A behaviour given to a pupil: a preset's name and score, with the time it happened, a comment
 * and an optional picture.
 */
public class Behaviour extends BehaviourPreset {
	private String comment;
	private byte[] imageBytes;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean hasImage() {
		return imageBytes != null;
	}

	public byte[] getImageBytes() {
		return imageBytes;
	}

	public void setImageBytes(byte[] imageBytes) {
		this.imageBytes = imageBytes;
	}

	public Bitmap getImage() {
		if (imageBytes != null) {
			return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		} else {
			return null;
		}
	}

	public void setImage(Bitmap image) {
		if (image != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Re-encodes the image as JPEG at quality 70, so a picture read back through getImage
			// is not pixel-identical to the one given.
			image.compress(Bitmap.CompressFormat.JPEG, 70, stream);
			this.imageBytes = stream.toByteArray();
		} else {
			this.imageBytes = null;
		}
	}

	public String toXml() {
		String xml = "\t<behaviour>\n";
		xml += "\t\t<name><![CDATA[" + getName() + "]]></name>\n";
		xml += "\t\t<score>" + getScore() + "</score>\n";
		// The date is written as milliseconds since the epoch, which readPreset parses back with
		// Long.parseLong.
		xml += "\t\t<date>" + getDate().getTime() + "</date>\n";
		if (getComment() != null) {
			xml += "\t\t<comment><![CDATA[" + getComment() + "]]></comment>\n";
		}
		if (hasImage()) {
			xml += "\t\t<imagebase64><![CDATA[" + Pupil.encodeImage(getImageBytes()) + "]]></imagebase64>\n";
		}
		xml += "\t</behaviour>\n";
		return xml;
	}
}
