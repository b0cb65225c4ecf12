/*
 * Holds a daily track entry: a description and a time for a camera on a recorder, plus a row id.
 * Equality depends only on that id.
 */
package com.ralvaro.dmvc.data.model;

public class DailyTrack {
	/**
	 * Two string key constants that no code in this class reads.
	 */
	public static String TIME_KEY = "daily_track_time";
	public static String DESCRIPTION_KEY = "daily_track_description";

	private int cameraId;
	private String description;
	private String time;
	private int recorderId;
	/**
	 * -1 until setId is called.
	 */
	private int id = -1;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setDescription(String d){
		description = d;
	}
	 
	public int getCameraId(){
		return cameraId;
	}
	public void setTime(String time){
		this.time = time;
	}
	public void setCameraId(int cameraId){
		this.cameraId = cameraId;
	}
	public int getRecorderId(){
		return recorderId;
	}
	public void setRecorderId(int recorderId){
		this.recorderId = recorderId;
	}
	public String getDescription(){
		return description;
	}
	public String getTime(){
		return time;
	}
	@Override
	public boolean equals(Object o) {
		DailyTrack d = (DailyTrack) o;
		// Only id is compared, so two tracks that have never had setId called (both -1) are equal.
		return id == d.getId();
	}
}
