/*
 * Holds one pupil's name, class, notes, optional image and behaviour list, and writes them as an
 * XML fragment. The image is kept as compressed bytes. setImage stores them as JPEG, and getImage
 * decodes them again on each call. encodeImage wraps the bytes in a fixed data-URI prefix for the
 * XML, and setImageFromBase64 skips that prefix when reading it back. toXml adds each behaviour's
 * own XML after the pupil fields.
 */
package uk.co.selritia.behaviour;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * An object representing a Pupil in the class
 */
public class Pupil {
	private String name;
	private String className;
	private String notes;
	private byte[] imageBytes;
	private Integer id;
	
	/**
	 * getBehaviours returns this list itself, so callers that add, remove or sort entries change
	 * this pupil's data.
	 */
	private ArrayList<Behaviour> behaviours = new ArrayList<Behaviour>();
	
	public Pupil(){}
	
	public Pupil(String name, String className, String notes){
		this.setName(name);
		this.setClassName(className);
		this.setNotes(notes);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public ArrayList<Behaviour> getBehaviours() {
		return behaviours;
	}

	public boolean hasImage(){
		if(imageBytes != null){
			return true;
		}else{
			return false;
		}
	}
	
	public byte[] getImageBytes(){
		return imageBytes;
	}
	
	public Bitmap getImage(){
		if(imageBytes != null){
			// Decodes a new Bitmap on every call, so showing the same image twice decodes it
			// twice.
			return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		}else{
			return null;
		}
	}

	public void setImage(Bitmap image){
		if(image != null){
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
			// Quality 70 of 100; getImageBytes then returns these compressed bytes, not the
			// original pixels.
			image.compress(Bitmap.CompressFormat.JPEG, 70, stream);
			this.imageBytes = stream.toByteArray();
		}else{
			this.imageBytes = null;
		}
	}
	
	public void setImageFromBase64(String imageBase64){
		// An empty string leaves any existing image in place. Otherwise the input must begin with
		// the exact prefix encodeImage writes, because only that prefix's length is cut off, not
		// checked.
		if(imageBase64.length() > 0){
			this.imageBytes = Base64.decode(imageBase64.substring("data:image/png;base64,".length()), Base64.DEFAULT);
		}
	}
	
	public String toXml(){
		String xml = "<pupil>\n";
		// CDATA keeps markup characters in the text from breaking the XML. A null name is written
		// as the text null, while null notes or class omit their element.
		xml += "\t<name><![CDATA[" + getName() + "]]></name>\n";
		if(getNotes() != null){
			xml += "\t<notes><![CDATA[" + getNotes() + "]]></notes>\n";
		}
		if(getClassName() != null){
			xml += "\t<class><![CDATA[" + getClassName() + "]]></class>\n";
		}
		
		if(hasImage()){
			xml += "   <imagebase64><![CDATA["+ encodeImage(getImageBytes()) +"]]></imagebase64>\n";
		}
		
		for(Behaviour behaviour:getBehaviours()){
			xml += behaviour.toXml();
		}
		
		xml += "</pupil>\n";
		
		return xml;
	}
	
	static String encodeImage(byte[] imageByteArray) {
		return "data:image/png;base64,"+Base64.encodeToString(imageByteArray, Base64.DEFAULT);
	 }

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
