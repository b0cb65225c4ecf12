/*
 * Holds a snapshot record: its id, camera and recorder ids, a timestamp string and a file name,
 * persisted by SnapshotSqliteDao.
 */
package com.ralvaro.dmvc.data.model;

public class Snapshot {
	private int snapshotId;
	private int cameraId;
	private int recorderId;
	private String timestamp;
	private String fileName;

	public Snapshot() {
		// -1 marks an unsaved snapshot, and SnapshotSqliteDao then writes a null snapshot_id.
		this.snapshotId = -1;
	}

	public int getSnapshotId() {
		return snapshotId;
	}

	public void setSnapshotId(int snapshotId) {
		this.snapshotId = snapshotId;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getRecorderId() {
		return recorderId;
	}

	public void setRecorderId(int recorderId) {
		this.recorderId = recorderId;
	}

	public int getCameraId() {
		return cameraId;
	}

	public void setCameraId(int cameraId) {
		this.cameraId = cameraId;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getFileName() {
		return fileName;
	}
}
