package com.ralvaro.dmvc.data.model;

public class DailyTrack {
	/**
	 * String keys named after the time and description fields.
	 */
	public static String TIME_KEY = "daily_track_time";
	public static String DESCRIPTION_KEY = "daily_track_description";

	private int time;
	private String description;
	private String title;
	private int duration;
	/**
	 * -1 marks a track with no id assigned. Because equals compares only id, two such tracks are
	 * equal.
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
	 
	public int getTime(){
		return time;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public void setTime(int time){
		this.time = time;
	}
	public int getDuration(){
		return duration;
	}
	public void setDuration(int duration){
		this.duration = duration;
	}
	public String getDescription(){
		return description;
	}
	public String getTitle(){
		return title;
	}
	/**
	 * o must be a non-null DailyTrack.
	 */
	@Override
	public boolean equals(Object o) {
		DailyTrack d = (DailyTrack) o;
		return id == d.getId();
	}
}
