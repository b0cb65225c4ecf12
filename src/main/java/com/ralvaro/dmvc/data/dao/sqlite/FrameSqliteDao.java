/*
 * Stores Frame rows through the content provider at ReadDatabaseProvider.FRAME_URI, using the
 * ContentResolver of the Context held by BaseDao. Writes go through toContentValues, which maps a
 * Frame onto the frame_id, video_id, timestamp and location columns. Reads map those columns back,
 * either in cursorToFrame for BaseDao's generic fromCursor or inline in findByVideoId. Single
 * updates and deletes match rows by frame_id, while the per-video query and bulk delete match by
 * video_id.
 */
package com.ralvaro.dmvc.data.dao.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ralvaro.dmvc.data.dao.FrameDao;
import com.ralvaro.dmvc.data.model.Frame;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider;

import java.util.ArrayList;
import java.util.List;

public class FrameSqliteDao extends FrameDao {

	public FrameSqliteDao(Context context) {
		super(context);
	}

	@Override
	public int insert(Frame data) {
		ContentValues cv = toContentValues(data);
		Uri uri = context.getContentResolver().insert(ReadDatabaseProvider.FRAME_URI, cv);
		// The URI returned by the provider is expected to end in the new row's numeric id; that
		// segment is parsed and returned.
		return Integer.parseInt(uri.getLastPathSegment());
	}

	@Override
	public Object fromCursor(Cursor cursor) {
		return cursorToFrame(cursor);
	}

	@Override
	public List<Frame> findByVideoId(long id) {
		List<Frame> frames;
		Cursor c = context.getContentResolver().query(ReadDatabaseProvider.FRAME_URI, null,
				"video_id = ?", new String[] { id + "" }, null);
		try {
			frames = new ArrayList<Frame>();
			// moveToFirst is false on an empty cursor, so a video with no frames yields an empty
			// list; the finally block closes the cursor even if a column lookup throws.
			if (c.moveToFirst())
				do {
					Frame frame = new Frame();
					frame.setVideoId(c.getInt(c.getColumnIndex("video_id")));
					frame.setId(c.getInt(c.getColumnIndex("frame_id")));
					frame.setLocation(c.getString(c.getColumnIndex("location")));
					frame.setTimestamp(c.getString(c.getColumnIndex("timestamp")));
					frames.add(frame);
				} while (c.moveToNext());
		} finally {
			c.close();
		}
		return frames;
	}

	@Override
	public int deleteByVideoId(long id) {
		// Returns the number of rows the provider reports as removed, which is 0 when the video
		// has no frames.
		return context.getContentResolver().delete(ReadDatabaseProvider.FRAME_URI, "video_id=?",
				new String[] { id + "" });
	}

	@Override
	public int delete(Frame data) {
		return context.getContentResolver().delete(ReadDatabaseProvider.FRAME_URI, "frame_id=?",
				new String[] { data.getId() + "" });
	}

	@Override
	public int update(Object o) {
		return updateFrame((Frame) o);
	}

	public ContentValues toContentValues(Frame frame) {
		ContentValues contentValues = new ContentValues();
		// An id of -1, the default in Frame, marks a frame that has not been stored yet, so
		// frame_id is written as null.
		if (frame.getId() != -1)
			contentValues.put("frame_id", frame.getId());
		else
			contentValues.putNull("frame_id");
		contentValues.put("video_id", frame.getVideoId());
		contentValues.put("timestamp", frame.getTimestamp());
		contentValues.put("location", frame.getLocation());
		return contentValues;
	}

	public Frame cursorToFrame(Cursor cursor) {
		Frame frame = new Frame();
		frame.setId(cursor.getInt(cursor.getColumnIndex("frame_id")));
		frame.setVideoId(cursor.getInt(cursor.getColumnIndex("video_id")));
		frame.setLocation(cursor.getString(cursor.getColumnIndex("location")));
		frame.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
		return frame;
	}

	public int updateFrame(Frame f) {
		ContentValues update = toContentValues(f);
		// Every column, frame_id included, is rewritten on the row whose frame_id matches, and the
		// count of matched rows is returned.
		return context.getContentResolver().update(ReadDatabaseProvider.FRAME_URI, update,
				"frame_id=?", new String[] { f.getId() + "" });
	}
}
