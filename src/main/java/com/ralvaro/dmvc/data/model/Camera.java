/*
 * Holds one camera's settings: its id, the recorder it belongs to, integer ptz, io and track
 * values, a name, a thumbnail bitmap and the resolution names for wifi and mobile links. Identity
 * is the pair of id and recorderId.
 */
package com.ralvaro.dmvc.data.model;

import android.graphics.Bitmap;

public class Camera {
	private int id;
	private int ptz;
	private int io;
	private int track;
	private int recorderId;
	
	/**
	 * These resolution names apply until the setters replace them.
	 */
	private String wifiResolution = "FullHD";
	private String mobileResolution = "4CIF";


	/**
	 * Null until setThumbnail is called.
	 */
	private Bitmap thumbnail = null;
	private String name;
	
	public int getId(){
		return id;
	}
	public void setId(int i){
		id = i;
	}
	public void setThumbnail(Bitmap b){
		thumbnail = b;
	}
	public void setName(String n){
		name = n;
	}
	public String getName(){
		return name;
	}
	public void setPtz(int p){
		ptz = p;
	}
	public void setWifiResolution(String res){
		wifiResolution = res;
	}
	public int getPtz(){
		return ptz;
	}
	public void setIo(int i){
		io = i;
	}
	public void setMobileResolution(String res){
		mobileResolution = res;
	}
	public int getIo(){
		return io;
	}
	public void setTrack(int t){
		track = t;
	}
	public int getTrack() {
		return track;
	}
	public void setRecorderId(int r){
		recorderId = r;
	}
	public int getRecorderId(){
		return recorderId;
	}
	public Bitmap getThumbnail(){
		return thumbnail;
	}
	public String getWifiResolution(){
		return wifiResolution;
	}
	public String getMobileResolution(){
		return mobileResolution;
	}

	/**
	 * Equal only when both id and recorderId match. o must be a non-null Camera.
	 */
	@Override
	public boolean equals(Object o){
		Camera c = (Camera) o;
		// A matching id sets the result to true, and the next line forces it to false on a
		// recorderId mismatch. For example, id 3 with recorder 1 against id 3 with recorder 2
		// gives false.
		boolean result = id == c.getId() ? true : false;
		result = recorderId != c.getRecorderId() ? false:result;
		return result;
	}
	
}
