/*
 * Holds a named marker image for a camera on a recorder. Identity is the id alone.
 */
package com.ralvaro.dmvc.data.model;

import android.graphics.Bitmap;

public class Marker {
	private int cameraId;
	private int recorderId;
	private String name;
	private Bitmap image;
	private int id;
	
	public Marker(){
		// -1 until setId is called.
		id = -1;
	}
	public int getId(){
		return id;
	}
	public void setImage(Bitmap b){
		image = b;
	}
	public void setName(String name){
		this.name = name;
	}
	public void setId(int id){
		this.id = id;
	}
	public int getCameraId(){
		return cameraId;
	}
	public void setCameraId(int c){
		cameraId = c;
	}
	public int getRecorderId(){
		return recorderId;
	}
	public void setRecorderId(int r){
		recorderId = r;
	}
	public String getName(){
		return name;
	}
	public Bitmap getImage(){
		return image;
	}
	@Override
	public boolean equals(Object o){
		Marker m = (Marker) o;
		// Only id is compared, so two markers that have never had setId called are equal
		// regardless of camera, name or image.
		return id == m.getId();
	}
}
