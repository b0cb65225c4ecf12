/*
 * Deletes expired recordings and snapshot files when alarms fire. scheduleVideoClean and
 * scheduleFileClean each set a wake-up alarm that broadcasts back to this receiver with either a
 * video id or a file path as an extra. onReceive then removes that file and its snapshot row, or
 * starts a thread that deletes a video's frame files and its frame and video rows. Both paths
 * notify EventDispatcher so listeners can react to the change.
 */
package com.ralvaro.dmvc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvaro.dmvc.camera.StorageHelper;
import com.ralvaro.dmvc.data.model.Frame;
import com.ralvaro.dmvc.data.model.Video;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;
import com.ralvaro.dmvc.event.EventDispatcher;

import java.io.File;
import java.util.List;

public class CleanDataReceiver extends BroadcastReceiver {

	/**
	 * The work runs on a new thread, so onReceive returns without waiting for the queries and
	 * deletions. Frames are read before any row is deleted, since their locations are needed to
	 * remove the files. The database is closed in finally even if a step throws.
	 */
	private static void cleanVideoData(final int videoId,
			final Context context) {
		final StorageHelper storageHelper = new StorageHelper(context);
		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				DatabaseHelper dbHelper = DatabaseHelper
						.getInstance(context);
				try {
					ContentValues cv = new ContentValues();
					cv.put("video_id",
							videoId);
					List<Object> frames = dbHelper.queryEntities(
							cv, DatabaseHelper.FRAME_INDEX);
					Video video = (Video) dbHelper
							.findFirstMatching(cv, DatabaseHelper.VIDEO_INDEX);
					EventDispatcher
							.getInstance().notifyRecording(video);
					for (Frame frame : (List<Frame>) (List) frames) {
						storageHelper.deleteVideo(frame
								.getLocation());
					}
					dbHelper.deleteEntities(cv, DatabaseHelper.FRAME_INDEX);
					dbHelper.deleteEntities(cv, DatabaseHelper.VIDEO_INDEX);
				} finally {
					dbHelper.closeDatabase();
				}
			}
		});
		thread.start();
	}

	public static void scheduleVideoClean(Context context, int videoId, long interval) {
		long now = System.currentTimeMillis();
		// saturate instead of overflowing for very long intervals
		long triggerTime = interval > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + interval;
		
		Intent intent = new Intent(context, CleanDataReceiver.class);
		intent.putExtra("video_clean_id", videoId);
		// The video id is the request code; with FLAG_CANCEL_CURRENT a second schedule for the
		// same id replaces the earlier pending alarm instead of adding one.
		PendingIntent sender = PendingIntent.getBroadcast(context, videoId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
	}
	
	public static void scheduleFileClean(Context context, String filePath, long interval) {
		long now = System.currentTimeMillis();
		// saturate instead of overflowing for very long intervals
		long triggerTime = interval > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + interval;
		
		Intent intent = new Intent(context, CleanDataReceiver.class);
		intent.putExtra("file_clean_path", filePath);
		// The path's hash serves as the request code, so rescheduling the same path replaces its
		// earlier alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, filePath.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String fileCleanPath = intent.getExtras().getString(
				"file_clean_path", null);
		final int videoCleanId = intent.getExtras().getInt(
				"video_clean_id", -1);

		Log.i("CleanDataReceiver", "fileCleanPath: " + fileCleanPath);
		Log.i("CleanDataReceiver", "videoCleanId: " + videoCleanId);

		// A file path takes precedence; -1 means no video id was sent, so an intent with neither
		// extra does nothing.
		if (fileCleanPath != null) {
			File file = new File(fileCleanPath);
			if (file.exists()) {
				if (file.delete()) {
					Log.i("CleanDataReceiver", "Clean file: " + fileCleanPath
							+ " success!");
					
					final DatabaseHelper dbHelper = DatabaseHelper
							.getInstance(context);
					ContentValues cv = new ContentValues();
					// Snapshot rows are matched by the bare file name, not the full path.
					cv.put("file_name", file.getName());
					dbHelper.deleteEntities(cv, DatabaseHelper.SNAPSHOT_INDEX);
					dbHelper.closeDatabase();
					
					EventDispatcher.getInstance().notifyFile(file);
				} else {
					Log.i("CleanDataReceiver", "Clean file: " + fileCleanPath
							+ " failure!");
				}
			}
		} else if (videoCleanId != -1) {
			cleanVideoData(videoCleanId, context);
		}
	}
}
