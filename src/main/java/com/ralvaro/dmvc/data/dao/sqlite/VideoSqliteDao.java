/*
 * Stores Video rows through the content provider at ReadDatabaseProvider.VIDEO_URI.
 * toContentValues maps a Video onto the video_id, name, preview and timestamp columns. The preview
 * bitmap is scaled and encoded into bytes on the way in, and cursorToVideo decodes it back into a
 * Bitmap. findAll passes an unfiltered query to BaseDao.toList, and updates and deletes match rows
 * by video_id.
 */
package com.ralvaro.dmvc.data.dao.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ralvaro.common.util.BitmapEncoder;
import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.data.dao.VideoDao;
import com.ralvaro.dmvc.data.model.Video;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider;

import java.util.List;

public class VideoSqliteDao extends VideoDao {

	public VideoSqliteDao(Context context) {
		super(context);
	}
	@Override
	public int insert(Video data) {
		ContentValues cv = toContentValues(data);
		Uri uri = context.getContentResolver().insert(ReadDatabaseProvider.VIDEO_URI, cv);
		// The new video's id is parsed from the last path segment of the URI returned by the
		// provider.
		return Integer.parseInt(uri.getLastPathSegment());
	}
	@Override
	public Object fromCursor(Cursor cursor) {
		return cursorToVideo(cursor);
	}
	@Override
	public List<Video> findAll() {
		Cursor c = context.getContentResolver().query(ReadDatabaseProvider.VIDEO_URI, null, null, null, null);
		// No selection, projection or sort order is given, so every video row comes back in the
		// provider's default order.
		return toList(c);
	}
	@Override
	public int delete(Video data) {
		return context.getContentResolver().delete(ReadDatabaseProvider.VIDEO_URI, "video_id=?", new String[]{data.getVideoId()+""});
	}
	@Override
	public int update(Object o) {
		return updateVideo((Video) o);
	}
	public ContentValues toContentValues(Video v){
		ContentValues contentValues = new ContentValues();
		// The encoder is built for each call and only used when a preview is present.
		BitmapEncoder encoder = new BitmapEncoder(context);
		// -1, the default in Video, marks an unsaved video, so video_id is written as null.
		if (v.getVideoId() != -1)
			contentValues.put("video_id", v.getVideoId());
		else 
			contentValues.putNull("video_id");
		contentValues.put("name", v.getName());
		// A null preview becomes a null blob, which cursorToVideo later reads back as a null
		// preview.
		if (v.getPreview() == null)
			contentValues.putNull("preview");
		else 
			// the preview is stored scaled down to snapshot size as PNG
			contentValues.put(
					"preview",
					encoder.encode(
							Bitmap.createScaledBitmap(
									v.getPreview(),
									context.getResources().getDimensionPixelSize(R.dimen.snapshot_width),
									context.getResources().getDimensionPixelSize(R.dimen.snapshot_height),
									false), Bitmap.CompressFormat.PNG, 0));
		contentValues.put("timestamp", v.getTimestamp());
		return contentValues;
	}
	public Video cursorToVideo(Cursor cursor) {
		Video video = new Video();
		video.setVideoId(cursor.getInt(cursor.getColumnIndex("video_id")));
		video.setName(cursor.getString(cursor.getColumnIndex("name")));
		video.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
		byte[] previewBytes = cursor.getBlob(cursor.getColumnIndex("preview"));
		// A null or zero-length blob becomes a null preview. Because the preview was scaled before
		// it was saved, the bitmap read back has the snapshot dimensions, not the original size.
		video.setPreview(previewBytes == null || previewBytes.length == 0 ? null:BitmapFactory.decodeByteArray(previewBytes, 0, previewBytes.length));
		return video;
	}
	public int updateVideo(Video v){
		ContentValues update = toContentValues(v);
		// Rewrites every column, including a freshly rescaled preview, on the row whose video_id
		// matches.
		return context.getContentResolver().update(ReadDatabaseProvider.VIDEO_URI, update, "video_id=?", new String[]{v.getVideoId() + ""});
		
	}
}
