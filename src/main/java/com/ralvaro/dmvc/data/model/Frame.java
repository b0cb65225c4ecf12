/*
 * Holds one frame of a video: its own id, the id of its video, and timestamp and location strings,
 * persisted by FrameSqliteDao.
 */
package com.ralvaro.dmvc.data.model;

public class Frame {
	/**
	 * -1 marks a frame that has not been stored yet, and FrameSqliteDao then writes a null
	 * frame_id.
	 */
	private int id = -1;
	private int videoId;
	private String timestamp;
	private String location;

	public Frame() {
	}

	/**
	 * Leaves id at -1, so a frame built here counts as unsaved.
	 */
	public Frame(int videoId, String timestamp, String location) {
		this.videoId = videoId;
		this.timestamp = timestamp;
		this.location = location;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getVideoId() {
		return videoId;
	}

	public void setVideoId(int videoId) {
		this.videoId = videoId;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getLocation() {
		return location;
	}
}
