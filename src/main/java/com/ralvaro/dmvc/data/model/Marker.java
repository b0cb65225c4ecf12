package com.ralvaro.dmvc.data.model;

import android.graphics.Bitmap;

public class Marker {
	private int position;
	private int duration;
	private String label;
	private Bitmap image;
	private int id;
	
	/**
	 * -1 marks a marker with no id assigned yet.
	 */
	public Marker(){
		id = -1;
	}
	public int getId(){
		return id;
	}
	public void setImage(Bitmap b){
		image = b;
	}
	public void setLabel(String label){
		this.label = label;
	}
	public void setId(int id){
		this.id = id;
	}
	public int getPosition(){
		return position;
	}
	public void setPosition(int p){
		position = p;
	}
	public int getDuration(){
		return duration;
	}
	public void setDuration(int d){
		duration = d;
	}
	public String getLabel(){
		return label;
	}
	public Bitmap getImage(){
		return image;
	}
	/**
	 * Compares id only, so any two markers still at -1 count as equal. o must be a non-null
	 * Marker.
	 */
	@Override
	public boolean equals(Object o){
		Marker m = (Marker) o;
		return id == m.getId();
	}
}
