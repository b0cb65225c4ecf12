/*
 * Stores Snapshot rows through the content provider at ReadDatabaseProvider.SNAPSHOT_URI.
 * toContentValues maps a Snapshot onto the snapshot_id, file_name, time_stamp, recorder_id and
 * camera_id columns, and cursorToSnapshot reads them back for BaseDao's generic fromCursor.
 * Updates and deletes match rows by snapshot_id.
 */
package com.ralvaro.dmvc.data.dao.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ralvaro.dmvc.data.dao.SnapshotDao;
import com.ralvaro.dmvc.data.model.Snapshot;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider;

public class SnapshotSqliteDao extends SnapshotDao {
	public SnapshotSqliteDao(Context context) {
		super(context);
	}

	@Override
	public int insert(Snapshot data) {
		ContentValues cv = toContentValues(data);
		Uri uri = context.getContentResolver().insert(ReadDatabaseProvider.SNAPSHOT_URI, cv);
		// The new row's id is parsed from the last segment of the URI returned by the provider.
		return Integer.parseInt(uri.getLastPathSegment());
	}
	@Override
	public Object fromCursor(Cursor cursor) {
		return cursorToSnapshot(cursor);
	}
	@Override
	public int delete(Snapshot data) {
		return context.getContentResolver().delete(ReadDatabaseProvider.SNAPSHOT_URI, "snapshot_id=?", new String[]{data.getSnapshotId()+""});
	}
	@Override
	public int update(Object o) {
		return updateSnapshot((Snapshot) o);
	}
	public ContentValues toContentValues(Snapshot data){
		ContentValues contentValues = new ContentValues();

		// -1, set by the Snapshot constructor, marks an unsaved snapshot, so snapshot_id is
		// written as null.
		if (data.getSnapshotId() != -1)
			contentValues.put("snapshot_id", data.getSnapshotId());
		else 
			contentValues.putNull("snapshot_id");
		contentValues.put("file_name", data.getFileName());
		// This table's column is named time_stamp, unlike the timestamp column used for frames and
		// videos.
		contentValues.put("time_stamp", data.getTimestamp());
		contentValues.put("recorder_id", data.getRecorderId());
		contentValues.put("camera_id", data.getCameraId());
		return contentValues;
	}
	public Snapshot cursorToSnapshot(Cursor cursor) {
		Snapshot snapshot = new Snapshot();
		snapshot
				.setSnapshotId(cursor.getInt(cursor.getColumnIndex("snapshot_id")));
		snapshot
				.setCameraId(cursor.getInt(cursor.getColumnIndex("camera_id")));
		snapshot.setRecorderId(cursor
				.getInt(cursor.getColumnIndex("recorder_id")));
		snapshot
				.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
		snapshot
				.setTimestamp(cursor.getString(cursor.getColumnIndex("time_stamp")));
		return snapshot;
	}
	public int updateSnapshot(Snapshot s){
		ContentValues update = toContentValues(s);
		// All columns are rewritten on the row matching snapshot_id, and the number of matched
		// rows is returned.
		return context.getContentResolver().update(ReadDatabaseProvider.SNAPSHOT_URI, update, "snapshot_id=?", new String[]{s.getSnapshotId() + ""});
	}
}
