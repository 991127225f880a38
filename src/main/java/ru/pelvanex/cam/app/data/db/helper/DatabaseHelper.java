/*
 * Stores camera records in a local SQLite database and serves them as common or private lists and
 * as a favorites map. One cameras table holds each camera's fields once, keyed by id. The
 * common_cameras_ids and private_cameras_ids tables only record which ids belong to each list, and
 * favorites records starred ids. Reads join cameras with one of those id tables and turn the rows
 * into Camera objects or an id-to-title map through the two cursor wrappers. List reads run inside
 * an Observable on the io scheduler, while inserts and deletes run synchronously on the calling
 * thread.
 */
package ru.pelvanex.cam.app.data.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import ru.pelvanex.cam.app.data.model.Camera;
import ru.pelvanex.cam.app.settings.SettingsUtils;
import ru.pelvanex.cam.app.util.LogUtils;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import static ru.pelvanex.cam.app.util.LogUtils.LOGD;
import static ru.pelvanex.cam.app.util.LogUtils.LOGE;

/**
 * The database is opened lazily by SQLiteOpenHelper on the first getReadableDatabase or
 * getWritableDatabase call, and onCreate or onUpgrade runs at that moment.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = LogUtils.makeLogTag(DatabaseHelper.class);

    private static final String DB_NAME = "CamViewerDB";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs; any stored version
     * below 7 loses all of its tables there.
     */
    private static final int DB_VERSION = 7;

    private static final String CAMERAS_TABLE = "cameras";
    /**
     * These two names are only dropped in onUpgrade; createTables does not create them.
     */
    private static final String COMMON_CAMERAS_TABLE = "common_cameras";
    private static final String PRIVATE_CAMERAS_TABLE = "private_cameras";
    /**
     * Membership tables: each row holds only a camera_id, and one camera may be listed in both
     * while its data is stored once in cameras.
     */
    private static final String COMMON_CAMERAS_IDS_TABLE = "common_cameras_ids";
    private static final String PRIVATE_CAMERAS_IDS_TABLE = "private_cameras_ids";
    private static final String FAVORITES_TABLE = "favorites";

    private static final String COLUMN_CAMERA_ID = "id";
    private static final String COLUMN_CAMERA_TITLE = "title";
    private static final String COLUMN_CAMERA_SUBTITLE = "subtitle";
    private static final String COLUMN_CAMERA_ARCHIVE_DURATION = "archive_duration";
    private static final String COLUMN_CAMERA_LATITUDE = "latitude";
    private static final String COLUMN_CAMERA_LONGITUDE = "longitude";
    private static final String COLUMN_CAMERA_MARKER = "marker";
    private static final String COLUMN_CAMERA_ONLINE_APP = "online_app";
    private static final String COLUMN_CAMERA_ONLINE_IP = "online_ip";
    private static final String COLUMN_CAMERA_ARCHIVE_IP = "archive_ip";

    /**
     * Column name used by the membership and favorites tables to point at cameras.id.
     */
    private static final String COLUMN_CAMERA_REF_ID = "camera_id";

    /**
     * Kept only so the bulk inserts can write the last update time through SettingsUtils.
     */
    private Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        LOGD(TAG, "onCreate");

        createTables(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        LOGD(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);

        // Every version below 7 is rebuilt from scratch, so stored cameras and favorites are
        // discarded. DROP TABLE IF EXISTS lets names that never existed in an old schema pass. A
        // later version bump needs its own branch here, or existing data stays in the version 7
        // layout.
        if (oldVersion < 7) {
            dropTable(sqLiteDatabase, CAMERAS_TABLE);
            dropTable(sqLiteDatabase, COMMON_CAMERAS_TABLE);
            dropTable(sqLiteDatabase, PRIVATE_CAMERAS_TABLE);
            dropTable(sqLiteDatabase, COMMON_CAMERAS_IDS_TABLE);
            dropTable(sqLiteDatabase, PRIVATE_CAMERAS_IDS_TABLE);
            dropTable(sqLiteDatabase, FAVORITES_TABLE);

            createTables(sqLiteDatabase);
        }
    }

    /**
     * Wraps a cursor over rows carrying all cameras columns, as produced by queryCameras; columns
     * are looked up by name, so their order in the select does not matter.
     */
    public static class CameraCursor extends CursorWrapper {
        public CameraCursor(Cursor cursor) {
            super(cursor);
        }

        public Camera getCamera() {
            // Returns null when the cursor is not on a row, which is how getCameras copes with an
            // empty result.
            if (isBeforeFirst() || isAfterLast())
                return null;

            Camera camera = new Camera();
            camera.setId(getInt(getColumnIndex(COLUMN_CAMERA_ID)));
            camera.setTitle(getString(getColumnIndex(COLUMN_CAMERA_TITLE)));
            camera.setSubtitle(getString(getColumnIndex(COLUMN_CAMERA_SUBTITLE)));
            camera.setArchiveDuration(getInt(getColumnIndex(COLUMN_CAMERA_ARCHIVE_DURATION)));
            camera.setLatitude(getDouble(getColumnIndex(COLUMN_CAMERA_LATITUDE)));
            camera.setLongitude(getDouble(getColumnIndex(COLUMN_CAMERA_LONGITUDE)));
            camera.setOnlineApp(getString(getColumnIndex(COLUMN_CAMERA_ONLINE_APP)));
            camera.setOnlineIp(getString(getColumnIndex(COLUMN_CAMERA_ONLINE_IP)));
            camera.setArchiveIp(getString(getColumnIndex(COLUMN_CAMERA_ARCHIVE_IP)));
            camera.setMarker(getString(getColumnIndex(COLUMN_CAMERA_MARKER)));

            return camera;
        }

        public ArrayList<Camera> getCameras() {
            ArrayList<Camera> res = new ArrayList<Camera>();

            // On an empty cursor moveToFirst fails and leaves it off any row, so the single pass
            // through the loop gets null and the result is an empty list. The cursor's earlier
            // position is lost.
            moveToFirst();

            do {
                Camera camera = getCamera();
                if (camera != null)
                    res.add(camera);
            } while(moveToNext());

            return res;
        }
    }

    /**
     * Reads rows shaped by queryFavorites: the favorite's camera_id and the camera's title.
     */
    public class FavoriteCursor extends CursorWrapper {
        public FavoriteCursor(Cursor cursor) {
            super(cursor);
        }

        public Bundle getFavorite() {
            Bundle res = new Bundle();

            // The Bundle created above is discarded here, and the caller gets null.
            if (isBeforeFirst() || isAfterLast())
                return null;

            int camera_id = getInt(getColumnIndex(COLUMN_CAMERA_REF_ID));
            String camera_title = getString(getColumnIndex(COLUMN_CAMERA_TITLE));

            res.putInt("id", camera_id);
            res.putString("title", camera_title);

            return res;
        }

        /**
         * Keyed by camera id, so repeated favorites rows for one camera collapse into one entry;
         * an empty cursor yields an empty map, as in CameraCursor.getCameras.
         */
        public HashMap<Integer, String> getFavorites() {
            HashMap<Integer, String> res = new HashMap<Integer, String>();

            moveToFirst();

            do {
                Bundle favorite = getFavorite();
                if (favorite != null)
                    res.put(favorite.getInt("id"), favorite.getString("title"));
            } while(moveToNext());

            return res;
        }
    }

    public Observable<ArrayList<Camera>> queryCommonCameras() {
        // Nothing runs until subscription; each subscription reruns the query on an io thread and
        // closes the cursor before emitting the list.
        return makeObservable(queryCommonCamerasCallable())
                .subscribeOn(Schedulers.io());
    }

    public Observable<ArrayList<Camera>> queryPrivateCameras() {
        return makeObservable(queryPrivateCamerasCallable())
                .subscribeOn(Schedulers.io());
    }

    /**
     * Removes cameras listed only as common, keeps those also listed as private, then empties the
     * common membership table.
     */
    public void deleteCommonCameras() {
        deleteCameras("common");
    }

    public void deletePrivateCameras() {
        deleteCameras("private");
    }

    /**
     * The update time is stored before any row is written, even for an empty list; a null list
     * throws when the loop starts. Rows are written one call at a time with no enclosing
     * transaction.
     */
    public void insertCommonCameras(ArrayList<Camera> cameras) {
        SettingsUtils.setLastCamerasUpdateTime(mContext, System.currentTimeMillis());

        for (Camera camera : cameras) {
            insertCommonCamera(camera);
        }
    }

    public void insertPrivateCameras(ArrayList<Camera> cameras) {
        SettingsUtils.setLastCamerasUpdateTime(mContext, System.currentTimeMillis());

        for (Camera camera : cameras) {
            insertPrivateCamera(camera);
        }
    }

    /**
     * An existing row with this id is left unchanged and only the membership row is added, whereas
     * insertPrivateCamera overwrites it. A membership row is added on every call, so inserting the
     * same camera twice makes queryCommonCameras return it twice. Returns the camera id, not the
     * SQLite row id.
     */
    public long insertCommonCamera(Camera camera) {
        ContentValues cv = toContentValues(camera);

        String[] selectionArgs = { Integer.toString(camera.getId()) };
        Cursor cur = getReadableDatabase().query(CAMERAS_TABLE,
                null, COLUMN_CAMERA_ID + "=?", selectionArgs, null, null, null);
        if (cur.getCount() == 0) {
            getWritableDatabase().insert(DatabaseHelper.CAMERAS_TABLE, null, cv);
            cv.clear();
        }
        cur.close();

        // The same ContentValues is reused for the one-column membership row, so the camera fields
        // must be cleared first.
        cv.clear();
        cv.put(COLUMN_CAMERA_REF_ID, camera.getId());
        getReadableDatabase().insert(COMMON_CAMERAS_IDS_TABLE, null, cv);

        return camera.getId();
    }

    public long insertPrivateCamera(Camera camera) {
        ContentValues cv = toContentValues(camera);

        String[] selectionArgs = { Integer.toString(camera.getId()) };
        Cursor cur = getReadableDatabase().query(CAMERAS_TABLE,
                null, COLUMN_CAMERA_ID + "=?", selectionArgs, null, null, null);
        // New ids are inserted; for an existing id every column is replaced with this camera's
        // values, including rows first stored through the common path.
        if (cur.getCount() == 0) {
            getWritableDatabase().insert(DatabaseHelper.CAMERAS_TABLE, null, cv);
        } else {
            getWritableDatabase().update(
                    CAMERAS_TABLE,
                    cv,
                    COLUMN_CAMERA_ID+"=?",
                    new String[]{ Integer.toString(camera.getId()) }
            );
        }
        cur.close();

        cv.clear();
        cv.put(COLUMN_CAMERA_REF_ID, camera.getId());
        getReadableDatabase().insert(PRIVATE_CAMERAS_IDS_TABLE, null, cv);

        return camera.getId();
    }

    /**
     * The LEFT JOIN plus the NOT NULL test keeps only cameras that have a favorites row, so a
     * favorite whose id has no cameras row does not appear. The caller owns the returned cursor
     * and must close it.
     */
    public FavoriteCursor queryFavorites() {
        String queryFormat = "SELECT t1.%s, t2.%s FROM %s AS t1 LEFT JOIN %s AS t2 ON t1.%s = t2.%s " +
                "WHERE t2.%s IS NOT NULL";

        String query = String.format(queryFormat,
                COLUMN_CAMERA_TITLE,
                COLUMN_CAMERA_REF_ID,
                CAMERAS_TABLE,
                FAVORITES_TABLE,
                COLUMN_CAMERA_ID,
                COLUMN_CAMERA_REF_ID,
                COLUMN_CAMERA_REF_ID
        );

        Cursor c = getReadableDatabase().rawQuery(query, null);
        return new FavoriteCursor(c);
    }

    /**
     * No check for an existing row, so adding the same id twice stores two rows;
     * removeCameraFromFavorites deletes both.
     */
    public void addCameraToFavorites(int cameraId) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CAMERA_REF_ID, cameraId);

        getWritableDatabase().insert(FAVORITES_TABLE, null, cv);
    }

    public void removeCameraFromFavorites(int cameraId) {
        String reqFormat = "DELETE FROM %s WHERE %s=%d";
        // %d writes the int straight into the SQL: id 42 gives DELETE FROM favorites WHERE
        // camera_id=42.
        String req = String.format(reqFormat, FAVORITES_TABLE, COLUMN_CAMERA_REF_ID, cameraId);

        getWritableDatabase().execSQL(req);
    }

    public void removeCamerasFromFavorites(int[] cameraIds) {
        StringBuilder builder = new StringBuilder();
        // An empty array issues no statement at all.
        if (cameraIds.length > 0) {
            for (int cam : cameraIds) {
                builder.append(cam).append(",");
            }

            String cams = builder.toString();
            // Drops the trailing comma: for {3, 7} the builder holds "3,7," and the statement
            // becomes DELETE FROM favorites WHERE camera_id IN (3,7).
            cams = cams.substring(0, cams.length()-1);

            String reqFormat = "DELETE FROM %s WHERE %s IN (%s)";

            String req = String.format(reqFormat, FAVORITES_TABLE, COLUMN_CAMERA_REF_ID, cams);

            getWritableDatabase().execSQL(req);
        }
    }

    /**
     * Creates the four tables used at version 7. The membership and favorites tables have no key
     * or constraint, so they accept repeated ids.
     */
    private void createTables(SQLiteDatabase db) {
        // The marker default applies only when an insert omits the column; toContentValues always
        // supplies it.
        String cmd = "CREATE TABLE " + CAMERAS_TABLE + " ("
                + COLUMN_CAMERA_ID+ " INTEGER PRIMARY KEY,"
                + COLUMN_CAMERA_TITLE + " TEXT,"
                + COLUMN_CAMERA_SUBTITLE + " TEXT,"
                + COLUMN_CAMERA_ARCHIVE_DURATION + " INTEGER,"
                + COLUMN_CAMERA_LATITUDE + " REAL,"
                + COLUMN_CAMERA_LONGITUDE + " REAL,"
                + COLUMN_CAMERA_ONLINE_APP + " TEXT,"
                + COLUMN_CAMERA_ONLINE_IP + " TEXT,"
                + COLUMN_CAMERA_ARCHIVE_IP + " TEXT,"
                + COLUMN_CAMERA_MARKER + " TEXT DEFAULT '.');";
        db.execSQL(cmd);

        cmd = "CREATE TABLE " + COMMON_CAMERAS_IDS_TABLE + " ("
                + COLUMN_CAMERA_REF_ID + " INTEGER);";
        db.execSQL(cmd);

        cmd = "CREATE TABLE " + PRIVATE_CAMERAS_IDS_TABLE + " ("
                + COLUMN_CAMERA_REF_ID + " INTEGER);";
        db.execSQL(cmd);

        cmd = "CREATE TABLE " + FAVORITES_TABLE + " ("
                + COLUMN_CAMERA_REF_ID + " INTEGER);";
        db.execSQL(cmd);
    }

    private Callable<ArrayList<Camera>> queryCommonCamerasCallable() {
        return new Callable<ArrayList<Camera>>() {
            @Override
            public ArrayList<Camera> call() throws Exception {
                // try-with-resources closes the cursor once the list is built, and also when
                // reading throws.
                try (CameraCursor cursor = queryCameras("common")) {
                    return cursor.getCameras();
                }
            }
        };
    }

    private Callable<ArrayList<Camera>> queryPrivateCamerasCallable() {
        return new Callable<ArrayList<Camera>>() {
            @Override
            public ArrayList<Camera> call() throws Exception {
                try (CameraCursor cursor = queryCameras("private")) {
                    return cursor.getCameras();
                }
            }
        };
    }

    private void dropTable(SQLiteDatabase db, String table) {
        // IF EXISTS turns dropping an absent table into a no-op, which onUpgrade relies on.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", table));
    }

    /**
     * Builds the values for one cameras row.
     */
    private ContentValues toContentValues(Camera camera) {
        // Uses the same column names CameraCursor reads, so each field written here comes back
        // through getCamera.
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_CAMERA_ID, camera.getId());
        cv.put(COLUMN_CAMERA_TITLE, camera.getTitle());
        cv.put(COLUMN_CAMERA_SUBTITLE, camera.getSubtitle());
        cv.put(COLUMN_CAMERA_ARCHIVE_DURATION, camera.getArchiveDuration());
        cv.put(COLUMN_CAMERA_LATITUDE, camera.getLatitude());
        cv.put(COLUMN_CAMERA_LONGITUDE, camera.getLongitude());
        cv.put(COLUMN_CAMERA_ONLINE_APP, camera.getOnlineApp());
        cv.put(COLUMN_CAMERA_ONLINE_IP, camera.getOnlineIp());
        cv.put(COLUMN_CAMERA_ARCHIVE_IP, camera.getArchiveIp());
        cv.put(COLUMN_CAMERA_MARKER, camera.getMarker());

        return cv;
    }

    /**
     * prefix is formatted into the join table name, so "common" joins common_cameras_ids and
     * "private" joins private_cameras_ids. A camera listed more than once in that table appears
     * once per listing.
     */
    private CameraCursor queryCameras(String prefix) {
        String queryFormat = "SELECT "
                + CAMERAS_TABLE + ".* "
                + "FROM %s "
                + "LEFT OUTER JOIN %s_cameras_ids as t2 ON %s.%s = t2.%s "
                + "WHERE t2.%s IS NOT NULL ORDER BY %s";

        // Arguments fill the placeholders in order; the last one sorts the result by title.
        String query = String.format(queryFormat,
                CAMERAS_TABLE,
                prefix,
                CAMERAS_TABLE,
                COLUMN_CAMERA_ID,
                COLUMN_CAMERA_REF_ID,
                COLUMN_CAMERA_REF_ID,
                COLUMN_CAMERA_TITLE
        );

        Cursor c = getReadableDatabase().rawQuery(query, null);
        return new CameraCursor(c);
    }

    /**
     * Any prefix other than "private" picks private as the other list.
     */
    private void deleteCameras(String prefix) {
        String otherPrefix = "private";
        if (prefix.equals("private"))
            otherPrefix = "common";

        // ids of cameras of this type that are not referenced by the other type
        String idsToDelete = "SELECT "
                + CAMERAS_TABLE + "." + COLUMN_CAMERA_ID + " "
                + "FROM %s "
                + "LEFT OUTER JOIN %s_cameras_ids as t2 ON %s.%s = t2.%s "
                + "WHERE t2.%s NOT IN (SELECT %s FROM %s_cameras_ids)";

        // Example with common ids {1, 2} and private ids {2}: for prefix common the inner select
        // yields 1, so camera 1 is deleted and camera 2 stays because it is still listed as
        // private. If the other membership table is empty, NOT IN matches every id, and all
        // cameras of this type go.
        idsToDelete = String.format(idsToDelete,
                CAMERAS_TABLE,
                prefix,
                CAMERAS_TABLE,
                COLUMN_CAMERA_ID,
                COLUMN_CAMERA_REF_ID,
                COLUMN_CAMERA_REF_ID,
                COLUMN_CAMERA_REF_ID,
                otherPrefix
        );

        String delRequestFormat = "DELETE FROM %s WHERE %s.%s IN (%s)";

        String delRequest = String.format(delRequestFormat,
                CAMERAS_TABLE,
                CAMERAS_TABLE,
                COLUMN_CAMERA_ID,
                idsToDelete
        );

        // Favorites rows are not removed here; a favorite whose camera is deleted simply stops
        // appearing in queryFavorites.
        getWritableDatabase().execSQL(delRequest);
        // This runs after the cameras delete because the select above reads this table to find
        // ids; emptying it first would delete nothing.
        getWritableDatabase().delete(prefix + "_cameras_ids", null, null);
    }

    /**
     *
     * Static wrapper for Observable.create(), generates a Observable from <T>
     *
     * @param func The {@link Callable} to invoke
     * @param <T>  The return type of the function and Observable
     * @return The generated {@link Observable}
     */
    private static <T> Observable<T> makeObservable(final Callable<T> func) {
        // Runs the callable once per subscription, emits its result as a single item and
        // completes. Exceptions are logged and passed to the subscriber's onError.
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                try {
                    // onCompleted runs only after onNext returns. An exception from the callable,
                    // or one thrown by the subscriber's onNext, lands in the catch and is
                    // delivered as onError.
                    subscriber.onNext(func.call());
                    subscriber.onCompleted();
                } catch(Exception ex) {
                    LOGE(TAG, ex.getMessage());
                    subscriber.onError(ex);
                }
            }
        });
    }
}
