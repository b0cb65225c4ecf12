package com.ralvaro.dmvc.data.model;

import android.graphics.Bitmap;

public class Camera {
	private int id;
	private int channel;
	private int port;
	private int position;
	private int groupId;
	
	/**
	 * These defaults apply until a setter is called. The setters store any string without checks.
	 */
	private String mainResolution = "FullHD";
	private String subResolution = "4CIF";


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
	public void setChannel(int c){
		channel = c;
	}
	public void setMainResolution(String res){
		mainResolution = res;
	}
	public int getChannel(){
		return channel;
	}
	public void setPort(int p){
		port = p;
	}
	public void setSubResolution(String res){
		subResolution = res;
	}
	public int getPort(){
		return port;
	}
	public void setPosition(int i){
		position = i;
	}
	public int getPosition() {
		return position;
	}
	public void setGroupId(int gId){
		groupId = gId;
	}
	public int getGroupId(){
		return groupId;
	}
	public Bitmap getThumbnail(){
		return thumbnail;
	}
	public String getMainResolution(){
		return mainResolution;
	}
	public String getSubResolution(){
		return subResolution;
	}

	/**
	 * Equal only when both id and groupId match. o must be a non-null Camera.
	 */
	@Override
	public boolean equals(Object o){
		Camera c = (Camera) o;
		boolean result = id == c.getId() ? true : false;
		result = groupId != c.getGroupId() ? false:result;
		return result;
	}
	
}
