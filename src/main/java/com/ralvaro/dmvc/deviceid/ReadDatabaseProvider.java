/*
 * Stores recorders, cameras, favorites, videos, frames, daily tracks and snapshots in one SQLite
 * database, and serves the video, frame and snapshot tables through a content provider. The nested
 * helper creates and migrates the schema. It turns model objects into ContentValues and turns
 * cursor rows back into model objects. In each helper method an integer table index picks both the
 * table name and the mapping. App code calls the helper directly for typed lookups, inserts,
 * updates and deletes. Other components reach the three served tables through URIs, which the
 * provider resolves to table names before passing the caller's selection and arguments on to
 * SQLite.
 */
package com.ralvaro.dmvc.deviceid;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ralvaro.common.util.BitmapEncoder;
import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.data.model.Camera;
import com.ralvaro.dmvc.data.model.DailyTrack;
import com.ralvaro.dmvc.data.model.Frame;
import com.ralvaro.dmvc.data.model.Marker;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.data.model.Snapshot;
import com.ralvaro.dmvc.data.model.Video;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Content provider limited to the video, frame and snapshot tables; it resolves each URI to one of
 * them and runs the request against the helper's database without any entity mapping.
 */
public class ReadDatabaseProvider extends ContentProvider{

    /**
     * Helper built in onCreate; every provider operation gets its database from it.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Maps the three content paths to codes 0, 1 and 2, which tableForUri turns into table names.
     */
    private UriMatcher uriMatcher;
    /**
     * Provider context captured in onCreate, before the helper is built from it.
     */
    private Context context;

    /**
     * Content URIs for the served tables; their last path segment matches a path registered with
     * the matcher in onCreate.
     */
    public static final Uri VIDEO_URI = Uri.parse("content://com.ralvaro.dmvc.ReadDatabase/video");
    public static final Uri FRAME_URI = Uri.parse("content://com.ralvaro.dmvc.ReadDatabase/frame");
    public static final Uri SNAPSHOT_URI = Uri.parse("content://com.ralvaro.dmvc.ReadDatabase/snapshot");

    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Each index is a position in TABLE_NAMES and also selects the case in toContentValues,
         * readEntity and updateEntity, so the constants and the array order must stay in step.
         */
        public static final int RECORDER_INDEX = 0;
        public static final int CAMERA_INDEX = 1;
        public static final int FAVORITE_INDEX = 2;
        public static final int VIDEO_INDEX = 3;
        public static final int FRAME_INDEX = 4;
        public static final int DAILY_TRACK_INDEX = 5;
        public static final int SNAPSHOT_INDEX = 6;

        /**
         * Table names by index, e.g. TABLE_NAMES[SNAPSHOT_INDEX] is "snapshot"; the CREATE
         * statements below build their foreign key references from this array too.
         */
        public static final String[] TABLE_NAMES = {"recorder", "camera", "favorite", "video", "frame", "daily_track", "snapshot"};

        // statements
        public static final String CREATE_RECORDER_TABLE =
                "CREATE TABLE "
                        + TABLE_NAMES[RECORDER_INDEX]
                        + "("
                        + "recorder_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "name" + " TEXT NOT NULL, "
                        + "type_connect" + " TEXT, "
                        + "internal_ip" + " TEXT NOT NULL, "
                        + "username" + " TEXT NOT NULL, "
                        + "password" + " TEXT NOT NULL, "
                        + "server_ip" + " TEXT NOT NULL, "
                        + "server_port" + " INTEGER NOT NULL, "
                        + "fps_wifi" + " INTEGER NOT NULL, "
                        + "quality_wifi" + " INTEGER NOT NULL, "
                        + "fps_umts"  + " INTEGER NOT NULL, "
                        + "quality_umts"  + " INTEGER NOT NULL, "
                        + "update_status" + " INTEGER NOT NULL "
                        + ")";

        /**
         * Cameras have no generated id: rows are keyed by the (recorder_id, camera_id) pair, and
         * removing a recorder removes its cameras once foreign keys are enabled in onOpen.
         */
        public static final String CREATE_CAMERA_TABLE =
                "CREATE TABLE "
                        + TABLE_NAMES[CAMERA_INDEX]
                        + "("
                        + "camera_id" + " INTEGER NOT NULL, "
                        + "recorder_id" + " INTEGER NOT NULL, "
                        + "name" + " TEXT NOT NULL, "
                        + "track" + " TEXT NOT NULL, "
                        + "ptz" + " TEXT NOT NULL, "
                        + "io" + " TEXT NOT NULL, "
                        + "preview" + " BLOB, "
                        + "resolution" + " TEXT NOT NULL, "
                        + "resolution_umts" + " TEXT NOT NULL, "
                        + "FOREIGN KEY (recorder_id) REFERENCES "
                        + TABLE_NAMES[RECORDER_INDEX] + "(recorder_id) ON DELETE CASCADE,"
                        + "PRIMARY KEY (recorder_id, camera_id)"
                        + ")";

        /**
         * Favorites point at a camera by its two-column key, so deleting that camera cascades to
         * its favorites.
         */
        public static final String CREATE_FAVORITE_TABLE =
                "CREATE TABLE "
                        + TABLE_NAMES[FAVORITE_INDEX]
                        + "("
                        + "favorite_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "name" + " TEXT NOT NULL, "
                        + "camera_id" + " INTEGER NOT NULL, "
                        + "recorder_id" + " INTEGER NOT NULL, "
                        + "FOREIGN KEY (camera_id, recorder_id) REFERENCES "
                        + TABLE_NAMES[CAMERA_INDEX] + "(camera_id,recorder_id) ON DELETE CASCADE"
                        + ")";

        /**
         * Videos have no foreign key; frames reference them by video_id.
         */
        public static final String CREATE_VIDEO_TABLE =
                "CREATE TABLE "
                        + TABLE_NAMES[VIDEO_INDEX]
                        + "("
                        + "video_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "name" + " TEXT NOT NULL, "
                        + "preview" + " BLOG, "
                        + "timestamp" + " TEXT NOT NULL "
                        + ")";

        /**
         * Frames cascade with their video, so deleting a video row also removes its frames while
         * foreign keys are on.
         */
        public static final String CREATE_FRAME_TABLE =
                "CREATE TABLE "
                        + TABLE_NAMES[FRAME_INDEX]
                        + "("
                        + "frame_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "video_id" + " INTEGER NOT NULL, "
                        + "timestamp" + " TEXT NOT NULL, "
                        + "location" + " TEXT NOT NULL, "
                        + "FOREIGN KEY (video_id) REFERENCES "
                        + TABLE_NAMES[VIDEO_INDEX] + "(video_id) ON DELETE CASCADE "
                        + ")";
        /**
         * Two column names come from DailyTrack constants; toContentValues and readEntity use the
         * same constants, so renaming one keeps all three in step.
         */
        public static String CREATE_DAILY_TRACK_TABLE =
                "CREATE TABLE "
                        + TABLE_NAMES[DAILY_TRACK_INDEX]
                        + "("
                        + "daily_track_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + DailyTrack.DESCRIPTION_KEY + " TEXT NOT NULL, "
                        + DailyTrack.TIME_KEY + " TEXT NOT NULL, "
                        + "camera_id" + " INTEGER NOT NULL, "
                        + "recorder_id" + " INTEGER NOT NULL, "
                        + "FOREIGN KEY (camera_id, recorder_id) REFERENCES "
                        + TABLE_NAMES[CAMERA_INDEX] + "(camera_id,recorder_id) ON DELETE CASCADE"
                        + ")";

        /**
         * Created in onCreate for new databases and in onUpgrade for databases older than version
         * 3.
         */
        public static String CREATE_SNAPSHOT_TABLE =
                "CREATE TABLE "
                        + TABLE_NAMES[SNAPSHOT_INDEX]
                        + "("
                        + "snapshot_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "time_stamp" + " TEXT NOT NULL, "
                        + "file_name" + " TEXT NOT NULL, "
                        + "camera_id" + " INTEGER NOT NULL, "
                        + "recorder_id" + " INTEGER NOT NULL, "
                        + "FOREIGN KEY (camera_id, recorder_id) REFERENCES "
                        + TABLE_NAMES[CAMERA_INDEX] + "(camera_id,recorder_id) ON DELETE CASCADE"
                        + ")";

        /**
         * Shared helper handed out by getInstance; it stays null until the first call.
         */
        private static DatabaseHelper instance;

        /**
         * Application context used for dimension resources when scaling preview bitmaps.
         */
        private Context context;
        /**
         * Encodes scaled preview bitmaps to bytes before they are stored in BLOB columns.
         */
        private BitmapEncoder bitmapEncoder;

        /**
         * Opens the database file named in the super call at schema version 4; raising that number
         * makes SQLiteOpenHelper call onUpgrade with the stored and new versions.
         */
        private DatabaseHelper(Context context) {
            super(context, "ralvaro.dmvc", null, 4);
            this.context = context;
            this.bitmapEncoder = new BitmapEncoder(context);
        }

        /**
         * Lazily builds one helper from the application context rather than the caller's own
         * context, then returns that same object on later calls.
         */
        public static DatabaseHelper getInstance(Context context) {
            if (instance == null) {
                instance = new DatabaseHelper(context.getApplicationContext());
            }
            return instance;
        }

        /**
         * Runs only when no database file exists yet, and builds the full version 4 schema,
         * including type_connect and resolution_umts, so onUpgrade never runs for a fresh install.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_RECORDER_TABLE);
            db.execSQL(CREATE_CAMERA_TABLE);
            db.execSQL(CREATE_FAVORITE_TABLE);
            db.execSQL(CREATE_VIDEO_TABLE);
            db.execSQL(CREATE_FRAME_TABLE);
            db.execSQL(CREATE_DAILY_TRACK_TABLE);
            db.execSQL(CREATE_SNAPSHOT_TABLE);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if(!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }


        /**
         * Steps run in version order. Tracing 1 to 4: resolution_umts is added with default '4CIF'
         * to fill existing rows, then the snapshot table is created, then type_connect is added.
         * From 3 to 4 only type_connect is added.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(newVersion > oldVersion) {
                if(oldVersion < 2) {
                    db.execSQL("ALTER TABLE " + TABLE_NAMES[CAMERA_INDEX] + " ADD COLUMN resolution_umts TEXT NOT NULL DEFAULT '4CIF'");
                }
            }

            // No newVersion > oldVersion test here, but newVersion >= 3 with oldVersion < 3
            // already implies an upgrade.
            if(oldVersion < 3) {
                if(newVersion >= 3) {
                    db.execSQL(CREATE_SNAPSHOT_TABLE);
                }
            }

            if(newVersion > oldVersion) {
                // Keyed on the target version being exactly 4, so any upgrade that lands on 4 adds
                // type_connect whatever the starting version.
                if(newVersion == 4) {
                    db.execSQL("ALTER TABLE " + TABLE_NAMES[RECORDER_INDEX] + " ADD COLUMN type_connect TEXT DEFAULT null");
                }
            }
        }

        // Entities

        public ServerConfig findRecorder(int id) {
            // First recorder row whose recorder_id equals id, cast to ServerConfig, or null when
            // no row matches.
            return (ServerConfig)findFirst("recorder_id", id, RECORDER_INDEX);
        }

        /**
         * Builds a one-key equality filter and returns the first mapped row, or null when nothing
         * matches; callers cast the result to the type that index maps to.
         */
        public Object findFirst(String key, int id, int index) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(key, id);
            List<Object> list = queryEntities(contentValues, index);
            return (list != null && list.size() != 0) ? list.get(0) : null;
        }

        /**
         * Both key columns are given, so at most one row can match the composite primary key.
         */
        public Camera findCamera(int recorderId, int id) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("recorder_id", recorderId);
            contentValues.put("camera_id", id);
            return (Camera)findFirstMatching(contentValues, CAMERA_INDEX);
        }

        /**
         * The double cast only changes the static type; the list holds Camera objects because
         * CAMERA_INDEX selects the camera mapping, and it is empty when the recorder has no
         * cameras.
         */
        public List<Camera> findCameras(int recorderId) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("recorder_id", recorderId);
            return (List<Camera>)(List)queryEntities(contentValues, CAMERA_INDEX);
        }

        /**
         * Reads the camera preview on its own, because readEntity does not load the preview blob
         * for cameras; returns null when the row is missing, the blob is null or empty, or
         * BitmapFactory cannot decode the bytes.
         */
        public Bitmap loadPreview(int recorderId, int cameraId) {
            String query =
                    "SELECT preview FROM " + TABLE_NAMES[CAMERA_INDEX]
                            + " WHERE " + "camera_id = " + cameraId
                            + " AND " + "recorder_id = " + recorderId;

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            byte[] blob;
            Bitmap thumbnail = null;
            if (cursor.moveToFirst()) {
                blob = cursor.getBlob(cursor.getColumnIndex("preview"));
                if (blob != null && blob.length > 0) {
                    thumbnail = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                }
            }
            // Closed in every path, including when no row is found.
            cursor.close();
            return thumbnail;
        }

        /**
         * Returns the number of rows changed, or -1 when the object's type doesn't match the index
         * or the index has no case here. FRAME_INDEX is one such index and reaches default. Each
         * row is matched by that entity's own id column.
         */
        public int updateEntity(Object object, int index) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = toContentValues(object, index);
            switch (index) {
                case RECORDER_INDEX:
                    if (object instanceof ServerConfig) {
                        ServerConfig server = (ServerConfig) object;
                        // The id is written straight into the where clause; ContentValues also
                        // carries recorder_id, so the key column is rewritten with the same value.
                        return db.update(TABLE_NAMES[RECORDER_INDEX], contentValues, "recorder_id=" + server.getId(), null);
                    }
                    break;
                case CAMERA_INDEX:
                    if (object instanceof Camera) {
                        Camera camera = (Camera) object;
                        String whereClause = "recorder_id = ? AND camera_id = ?";
                        // The camera key uses bound arguments, e.g. recorder 3, camera 5 gives
                        // args {"3", "5"}.
                        String[] whereArgs = new String[]{"" + camera.getRecorderId(), "" + camera.getId()};
                        return db.update(TABLE_NAMES[CAMERA_INDEX], contentValues, whereClause, whereArgs);
                    }
                    break;
                case FAVORITE_INDEX:
                    if (object instanceof Marker) {
                        Marker marker = (Marker) object;
                        return db.update(TABLE_NAMES[FAVORITE_INDEX], contentValues, "favorite_id" + "=" + marker.getId(), null);
                    }
                    break;
                case DAILY_TRACK_INDEX:
                    if (object instanceof DailyTrack) {
                        DailyTrack dailyTrack = (DailyTrack) object;
                        return db.update(TABLE_NAMES[DAILY_TRACK_INDEX], contentValues, "daily_track_id" + "=" + dailyTrack.getId(), null);
                    }
                    break;

                case SNAPSHOT_INDEX:
                    if (object instanceof Snapshot) {
                        Snapshot snapshot = (Snapshot) object;
                        return db.update(TABLE_NAMES[SNAPSHOT_INDEX], contentValues, "snapshot_id" + "=" + snapshot.getSnapshotId(), null);
                    }
                    break;
                case VIDEO_INDEX:
                    if (object instanceof Video) {
                        Video video = (Video)object;
                        return db.update(TABLE_NAMES[VIDEO_INDEX], contentValues, "video_id" + "=" + video.getVideoId(), null);
                    }
                    break;
                default: return -1;
            }
            return -1;
        }

        /**
         * Every thread shares this one helper and its connection, so closing it here would break a
         * query that another thread is running; the database stays open while the process runs.
         */
        public void closeDatabase() {
        }

        /**
         * Builds SELECT * with one "key = ?" term per ContentValues entry, joined by AND in the
         * key set's iteration order. For example recorder_id=3 and camera_id=5 on the camera table
         * gives "SELECT * FROM camera WHERE recorder_id = ? AND camera_id = ?" with args {"3",
         * "5"}, or those two terms in the other order. Null or empty values select every row.
         */
        public List<Object> queryEntities(ContentValues contentValues, int index) {
            final String tableName = TABLE_NAMES[index];
            String rawQuery = "SELECT * FROM " + tableName;
            StringBuilder builder;
            List<String> selectionArgs = new ArrayList<String>();
            int i = 0;
            if (contentValues == null) {
                contentValues = new ContentValues();
            }
            if (contentValues != null) {
                Iterator<String> iter = contentValues.keySet().iterator();
                while (iter != null && iter.hasNext()) {
                    String key = iter.next();
                    // The first key opens the WHERE clause and each later key adds an AND term;
                    // each pass copies the query built so far and appends to the copy.
                    if (i == 0) {
                        builder = new StringBuilder();
                        builder.append(rawQuery);
                        builder.append(" WHERE ");

                    }else {
                        builder = new StringBuilder();
                        builder.append(rawQuery);
                        builder.append(" AND ");
                    }
                    builder.append(key);
                    builder.append(" = ?");
                    // String.valueOf turns a null value into the text "null", so a null filter
                    // value matches that string rather than SQL NULL.
                    selectionArgs.add(String.valueOf(contentValues.getAsString(key)));
                    rawQuery = builder.toString();
                    i++;
                }
            }
            return queryRawEntities(rawQuery, selectionArgs.toArray(new String[0]), index);
        }

        /**
         * Runs caller-supplied SQL with no bound arguments; the index only picks how rows are
         * mapped, so the selected columns must include the ones readEntity reads for that index.
         */
        public List<Object> queryRawEntities(String rawQuery, int index) {
            return queryRawEntities(rawQuery, null, index);
        }

        /**
         * Maps every row through readEntity in cursor order and closes the cursor; an empty result
         * gives an empty list, never null.
         */
        private List<Object> queryRawEntities(String rawQuery, String[] selectionArgs, int index) {
            List<Object> result = new ArrayList<Object>();
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(rawQuery, selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    Object object = readEntity(cursor, index);
                    result.add(object);
                }while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }

        /**
         * Deletes rows matching every ContentValues entry, joined by AND with bound arguments, and
         * returns what SQLiteDatabase.delete reports; null values bind as the text "null", as in
         * queryEntities.
         */
        public int deleteEntities(ContentValues contentValues, int index) {
            final String tableName = TABLE_NAMES[index];
            SQLiteDatabase db = getWritableDatabase();
            String where = "";
            List<String> whereArgs = new ArrayList<String>();
            if (contentValues == null) {
                contentValues = new ContentValues();
            }
            if(contentValues != null) {
                Iterator<String> iter = contentValues.keySet().iterator();
                int i = 0;
                while (iter != null && iter.hasNext()) {
                    String key = iter.next();
                    if (i > 0) {
                        where += " AND ";
                    }
                    where += key + " = ?";
                    whereArgs.add(String.valueOf(contentValues.getAsString(key)));
                    i++;
                }
                // No filter keys means the whole table is cleared.
                if(i == 0) {
                    return db.delete(tableName, null, null);
                }
            }

            return db.delete(tableName, where, whereArgs.toArray(new String[0]));
        }

        /**
         * Returns the first row matching all given columns, or null when there is none; the row
         * chosen among several follows SQLite's result order, since no ORDER BY is added.
         */
        public Object findFirstMatching(ContentValues contentValue, int index) {
            List<Object> list = queryEntities(contentValue, index);
            if(list.size() > 0) {
                return list.get(0);
            } else {
                return null;
            }
        }

        /**
         * Returns the new row id, or -1 when SQLiteDatabase.insert fails, e.g. on a NOT NULL or
         * foreign key violation.
         */
        public long insertEntity(Object entity, int index) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = toContentValues(entity, index);
            return db.insert(TABLE_NAMES[index], null, contentValues);
        }

        /**
         * Copies an entity's fields into column values for the table at index. A model id of -1
         * becomes NULL, so SQLite's AUTOINCREMENT assigns the next id on insert. If the entity's
         * type doesn't match the index, the values come back empty. An index with no case gives
         * null.
         */
        private ContentValues toContentValues(Object entity, int index) {
            ContentValues contentValues = new ContentValues();
            switch (index) {
                case RECORDER_INDEX:
                    if (entity instanceof ServerConfig) {
                        ServerConfig server = (ServerConfig) entity;
                        if(server.getId() != -1) {
                            contentValues.put("recorder_id", server.getId());
                        } else {
                            contentValues.putNull("recorder_id");
                        }
                        contentValues.put("name", server.getName());
                        contentValues.put("internal_ip", server.getAddress());
                        contentValues.put("username", server.getUsername());
                        contentValues.put("password", server.getPassword());
                        contentValues.put("server_ip", server.getHost());
                        contentValues.put("server_port", server.getPort());
                        contentValues.put("fps_wifi", server.getWifiFps());
                        contentValues.put("quality_wifi", server.getWifiQuality());
                        contentValues.put("fps_umts", server.getUmtsFps());
                        contentValues.put("quality_umts", server.getUmtsQuality());
                        contentValues.put("update_status", server.getUpdateStatus());
                        // Protocol maps to type_connect, the column added in schema version 4.
                        contentValues.put("type_connect", server.getProtocol());
                    }
                    break;
                case CAMERA_INDEX:
                    if (entity instanceof Camera) {
                        Camera camera = (Camera) entity;
                        contentValues.put("camera_id", camera.getId());
                        contentValues.put("recorder_id", camera.getRecorderId());
                        contentValues.put("name", camera.getName());
                        contentValues.put("track", camera.getTrack());
                        contentValues.put("ptz", camera.getPtz());
                        contentValues.put("io", camera.getIo());
                        if (camera.getThumbnail() == null) {
                            contentValues.putNull("preview");
                        } else {
                            // Previews are scaled to the snapshot_width by snapshot_height
                            // dimension resources before storage, without filtering, so every
                            // stored preview has that one size.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(camera.getThumbnail(), context.getResources().getDimensionPixelSize(R.dimen.snapshot_width), context.getResources().getDimensionPixelSize(R.dimen.snapshot_height), false);
                            // PNG is lossless, so Bitmap.compress ignores the 0 quality argument
                            // for it.
                            byte[] encodedImg = bitmapEncoder.encode(scaledBitmap, Bitmap.CompressFormat.PNG, 0);
                            contentValues.put("preview", encodedImg);
                        }
                        contentValues.put("resolution", camera.getWifiResolution());
                        contentValues.put("resolution_umts", camera.getMobileResolution());
                    }
                    break;
                case FAVORITE_INDEX:
                    if (entity instanceof Marker) {
                        Marker marker = (Marker) entity;
                        if(marker.getId() != -1) {
                            contentValues.put("favorite_id", marker.getId());
                        } else {
                            contentValues.putNull("favorite_id");
                        }
                        contentValues.put("camera_id", marker.getCameraId());
                        contentValues.put("recorder_id", marker.getRecorderId());
                        contentValues.put("name", marker.getName());
                    }
                    break;
                case VIDEO_INDEX:
                    if(entity instanceof Video) {
                        Video video = (Video)entity;
                        if(video.getVideoId() != -1) {
                            contentValues.put("video_id", video.getVideoId());
                        } else {
                            contentValues.putNull("video_id");
                        }
                        contentValues.put("name", video.getName());
                        if(video.getPreview() == null) {
                            contentValues.putNull("preview");
                        } else {
                            // Video previews get the same scaling and PNG encoding as camera
                            // previews.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(video.getPreview(), context.getResources().getDimensionPixelSize(R.dimen.snapshot_width), context.getResources().getDimensionPixelSize(R.dimen.snapshot_height), false);
                            byte[] encodedImg = bitmapEncoder.encode(scaledBitmap, Bitmap.CompressFormat.PNG, 0);
                            contentValues.put("preview", encodedImg);
                        }
                        // Timestamps are stored as text, matching the TEXT NOT NULL column.
                        contentValues.put("timestamp", video.getTimestamp());
                    }
                    break;
                case FRAME_INDEX:
                    if(entity instanceof Frame) {
                        Frame frame = (Frame)entity;
                        if(frame.getId() != -1) {
                            contentValues.put("frame_id", frame.getId());
                        } else {
                            contentValues.putNull("frame_id");
                        }
                        contentValues.put("video_id", frame.getVideoId());
                        contentValues.put("timestamp", frame.getTimestamp());
                        contentValues.put("location", frame.getLocation());
                    }
                    break;
                case DAILY_TRACK_INDEX:
                    if (entity instanceof DailyTrack) {
                        DailyTrack dailyTrack = (DailyTrack)entity;
                        if(dailyTrack.getId() != -1) {
                            contentValues.put("daily_track_id", dailyTrack.getId());
                        } else {
                            contentValues.putNull("daily_track_id");
                        }
                        contentValues.put(DailyTrack.DESCRIPTION_KEY, dailyTrack.getDescription());
                        contentValues.put(DailyTrack.TIME_KEY, dailyTrack.getTime());
                        contentValues.put("camera_id", dailyTrack.getCameraId());
                        contentValues.put("recorder_id", dailyTrack.getRecorderId());
                    }
                    break;
                case SNAPSHOT_INDEX:
                    if (entity instanceof Snapshot) {
                        Snapshot snapshot = (Snapshot)entity;
                        if(snapshot.getSnapshotId() != -1) {
                            contentValues.put("snapshot_id", snapshot.getSnapshotId());
                        } else {
                            contentValues.putNull("snapshot_id");
                        }
                        contentValues.put("time_stamp", snapshot.getTimestamp());
                        contentValues.put("file_name", snapshot.getFileName());
                        contentValues.put("camera_id", snapshot.getCameraId());
                        contentValues.put("recorder_id", snapshot.getRecorderId());
                    }
                    break;
                // Unknown indexes give null instead of an empty ContentValues.
                default:
                    return null;
            }
            return contentValues;
        }
        /**
         * Builds one model object from the cursor's current row by column name, so the query must
         * include every column read for that index; an unknown index yields null.
         */
        private Object readEntity(Cursor cursor, int index) {
            switch(index) {
                case RECORDER_INDEX:
                    ServerConfig server = new ServerConfig();
                    server.setId(cursor.getInt(cursor.getColumnIndex("recorder_id")));
                    server.setName(cursor.getString(cursor.getColumnIndex("name")));
                    server.setAddress(cursor.getString(cursor.getColumnIndex("internal_ip")));
                    server.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                    server.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    server.setHost(cursor.getString(cursor.getColumnIndex("server_ip")));
                    server.setPort(cursor.getInt(cursor.getColumnIndex("server_port")));
                    server.setWifiFps(cursor.getInt(cursor.getColumnIndex("fps_wifi")));
                    server.setWifiQuality(cursor.getInt(cursor.getColumnIndex("quality_wifi")));
                    server.setUmtsFps(cursor.getInt(cursor.getColumnIndex("fps_umts")));
                    server.setUmtsQuality(cursor.getInt(cursor.getColumnIndex("quality_umts")));
                    server.setUpdateStatus(cursor.getInt(cursor.getColumnIndex("update_status")));
                    server.setProtocol(cursor.getString(cursor.getColumnIndex("type_connect")));
                    return server;
                // The camera preview blob is not read here; loadPreview decodes it on demand.
                case CAMERA_INDEX:
                    Camera camera = new Camera();
                    camera.setId(cursor.getInt(cursor.getColumnIndex("camera_id")));
                    camera.setRecorderId(cursor.getInt(cursor.getColumnIndex("recorder_id")));
                    camera.setName(cursor.getString(cursor.getColumnIndex("name")));
                    camera.setTrack(cursor.getInt(cursor.getColumnIndex("track")));
                    camera.setPtz(cursor.getInt(cursor.getColumnIndex("ptz")));
                    camera.setIo(cursor.getInt(cursor.getColumnIndex("io")));
                    camera.setWifiResolution(cursor.getString(cursor.getColumnIndex("resolution")));
                    camera.setMobileResolution(cursor.getString(cursor.getColumnIndex("resolution_umts")));
                    return camera;
                case FAVORITE_INDEX:
                    Marker marker = new Marker();
                    marker.setId(cursor.getInt(cursor.getColumnIndex("favorite_id")));
                    marker.setCameraId(cursor.getInt(cursor.getColumnIndex("camera_id")));
                    marker.setRecorderId(cursor.getInt(cursor.getColumnIndex("recorder_id")));
                    marker.setName(cursor.getString(cursor.getColumnIndex("name")));
                    return marker;
                case VIDEO_INDEX:
                    Video video = new Video();
                    video.setVideoId(cursor.getInt(cursor.getColumnIndex("video_id")));
                    video.setName(cursor.getString(cursor.getColumnIndex("name")));
                    // A null or empty blob gives a null preview; other bytes are decoded, and
                    // BitmapFactory returns null for bytes it can't decode.
                    byte[] blob = cursor.getBlob(cursor.getColumnIndex("preview"));
                    if(blob == null || blob.length == 0) {
                        video.setPreview(null);
                    } else {
                        video.setPreview(BitmapFactory.decodeByteArray(blob, 0, blob.length));
                    }
                    video.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                    return video;
                case FRAME_INDEX:
                    Frame frame = new Frame();
                    frame.setId(cursor.getInt(cursor.getColumnIndex("frame_id")));
                    frame.setVideoId(cursor.getInt(cursor.getColumnIndex("video_id")));
                    frame.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                    frame.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                    return frame;
                case DAILY_TRACK_INDEX:
                    DailyTrack dailyTrack = new DailyTrack();
                    dailyTrack.setId(cursor.getInt(cursor.getColumnIndex("daily_track_id")));
                    dailyTrack.setDescription(cursor.getString(cursor.getColumnIndex(DailyTrack.DESCRIPTION_KEY)));
                    dailyTrack.setTime(cursor.getString(cursor.getColumnIndex(DailyTrack.TIME_KEY)));
                    dailyTrack.setCameraId(cursor.getInt(cursor.getColumnIndex("camera_id")));
                    dailyTrack.setRecorderId(cursor.getInt(cursor.getColumnIndex("recorder_id")));
                    return dailyTrack;
                case SNAPSHOT_INDEX:
                    Snapshot snapshot = new Snapshot();
                    snapshot.setSnapshotId(cursor.getInt(cursor.getColumnIndex("snapshot_id")));
                    snapshot.setTimestamp(cursor.getString(cursor.getColumnIndex("time_stamp")));
                    snapshot.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
                    snapshot.setCameraId(cursor.getInt(cursor.getColumnIndex("camera_id")));
                    snapshot.setRecorderId(cursor.getInt(cursor.getColumnIndex("recorder_id")));
                    return snapshot;
                // Unknown indexes map to null, which queryRawEntities adds to its list as it is.
                default:
                    return null;
            }
        }

    }

    /**
     * Resolves a URI to its table through the codes registered in onCreate. For example
     * ".../frame" gives code 1 and the frame table. Any unregistered path, such as ".../recorder"
     * or ".../video/7", throws IllegalArgumentException.
     */
    private String tableForUri(Uri uri) {
        int type = uriMatcher.match(uri);
        String tableName;
        switch(type) {
            case 0:
                tableName = DatabaseHelper.TABLE_NAMES[DatabaseHelper.VIDEO_INDEX];
                break;
            case 1:
                tableName = DatabaseHelper.TABLE_NAMES[DatabaseHelper.FRAME_INDEX];
                break;
            case 2:
                tableName = DatabaseHelper.TABLE_NAMES[DatabaseHelper.SNAPSHOT_INDEX];
                break;
            default:
                throw new IllegalArgumentException("Unkown uri: " + uri);
        }
        return tableName;
    }

    /**
     * Passes the caller's selection and arguments to SQLite unchanged and returns the deleted row
     * count; a null where deletes every row in the table.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        String tableName = tableForUri(uri);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        return database.delete(tableName, where, whereArgs);
    }

    /**
     * No MIME types are declared, so every URI reports a null type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts the values as given and returns the URI with the new row id appended, e.g.
     * ".../video" with id 7 gives ".../video/7".
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = tableForUri(uri);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        long id = database.insert(tableName, null, values);
        // SQLiteDatabase.insert signals failure with -1, which becomes an exception here instead
        // of a URI with -1 appended.
        if(id == -1) {
            throw new SQLiteException("Insert data: " + values + " into " + tableName + " error");
        }
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Registers the three paths before any request can reach tableForUri and builds the helper;
     * returning true reports the provider loaded.
     */
    @Override
    public boolean onCreate() {
        context = getContext();
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.ralvaro.dmvc.ReadDatabase", "video", 0);
        uriMatcher.addURI("com.ralvaro.dmvc.ReadDatabase", "frame", 1);
        uriMatcher.addURI("com.ralvaro.dmvc.ReadDatabase", "snapshot", 2);
        // Uses the private constructor, not getInstance, so this helper object is separate from
        // the one getInstance returns.
        databaseHelper = new DatabaseHelper(context);
        return true;
    }

    /**
     * Queries the resolved table with the caller's projection, selection and sort order, and no
     * grouping; the cursor is returned open for the caller to close.
     */
    @Override
    public Cursor query(Uri uri, String[] columns, String where, String[] whereArgs, String sortBy) {
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        // A writable connection is used even for reads, so onOpen has turned foreign keys on for
        // it.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String tableName = tableForUri(uri);
        sqlBuilder.setTables(tableName);
        return sqlBuilder.query(db, columns, where, whereArgs, null, null, sortBy);
    }

    /**
     * Updates rows in the resolved table and returns how many changed; a null selection updates
     * every row.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = tableForUri(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        return db.update(tableName, values, selection, selectionArgs);
    }
}
