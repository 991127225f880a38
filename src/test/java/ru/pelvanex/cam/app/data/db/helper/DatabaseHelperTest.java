/*
 * Robolectric tests of DatabaseHelper against the real CamViewerDB file in the app's context. The
 * common and private lists share one camera table, which is why clearing one list keeps the
 * other's cameras and an insert through either list updates the same row. Favorites are looked up
 * by camera id against that table. Opening a version-6 file rebuilds the schema. Query observables
 * complete on success and pass SQLite errors on.
 */
package ru.pelvanex.cam.app.data.db.helper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelvanex.cam.app.data.model.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * A new helper for each test, built in setUp; it does not touch the file until first used.
     */
    private DatabaseHelper mDb;

    @Before
    public void setUp() {
        mDb = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Sets only the id, title, an archive address derived from the id, and a fixed latitude;
     * camera(9, "Gate") gets archive9.cam.example, which the first test reads back.
     */
    private static Camera camera(int id, String title) {
        Camera camera = new Camera();
        camera.setId(id);
        camera.setTitle(title);
        camera.setArchiveIp("archive" + id + ".cam.example");
        camera.setLatitude(55.5);
        return camera;
    }

    /**
     * Keeps the query's order, so comparing the result with a list also checks the sort.
     */
    private static List<String> titles(ArrayList<Camera> cameras) {
        List<String> res = new ArrayList<>();
        for (Camera camera : cameras) res.add(camera.getTitle());
        return res;
    }

    @Test
    public void listsAreSortedByTitleAndDeleteKeepsCamerasOfTheOtherList() {
        // Inserted unsorted so the query has to do the sorting. Camera 2 goes into both lists, so
        // one stored camera belongs to both.
        mDb.insertCommonCameras(new ArrayList<>(Arrays.asList(camera(3, "Park"), camera(1, "Bridge"), camera(2, "Square"))));
        mDb.insertPrivateCameras(new ArrayList<>(Arrays.asList(camera(2, "Square"), camera(9, "Gate"))));

        assertEquals(Arrays.asList("Bridge", "Park", "Square"), titles(mDb.queryCommonCameras().toBlocking().first()));
        assertEquals(Arrays.asList("Gate", "Square"), titles(mDb.queryPrivateCameras().toBlocking().first()));
        // After the title sort, Gate is at index 0, so this checks that a field other than the
        // title was stored.
        assertEquals("archive9.cam.example", mDb.queryPrivateCameras().toBlocking().first().get(0).getArchiveIp());

        // Clearing the private list must not remove Square from the common list, although both
        // lists hold camera 2.
        mDb.deletePrivateCameras();
        assertTrue(mDb.queryPrivateCameras().toBlocking().first().isEmpty());
        assertEquals(Arrays.asList("Bridge", "Park", "Square"), titles(mDb.queryCommonCameras().toBlocking().first()));

        mDb.insertPrivateCameras(new ArrayList<>(Arrays.asList(camera(2, "Square"))));
        // The reverse case: with Square back in the private list, clearing the common list leaves
        // it there.
        mDb.deleteCommonCameras();
        assertTrue(mDb.queryCommonCameras().toBlocking().first().isEmpty());
        assertEquals(Arrays.asList("Square"), titles(mDb.queryPrivateCameras().toBlocking().first()));
    }

    @Test
    public void privateInsertUpdatesAStoredCamera() {
        // Camera 4 enters only through the common list. The private insert with the same id then
        // overwrites its stored title and address, and a common query sees the new values.
        mDb.insertCommonCamera(camera(4, "Old title"));
        Camera renamed = camera(4, "New title");
        renamed.setArchiveIp("archive-new.cam.example");
        mDb.insertPrivateCamera(renamed);

        Camera stored = mDb.queryCommonCameras().toBlocking().first().get(0);
        assertEquals("New title", stored.getTitle());
        assertEquals("archive-new.cam.example", stored.getArchiveIp());
    }

    @Test
    public void favoritesAreListedWithTitlesAndRemoved() {
        mDb.insertCommonCameras(new ArrayList<>(Arrays.asList(camera(1, "Bridge"), camera(2, "Square"), camera(3, "Park"))));
        mDb.addCameraToFavorites(1);
        mDb.addCameraToFavorites(2);
        mDb.addCameraToFavorites(3);
        // No camera 42 is stored, and the expected map leaves it out, so only favorites that match
        // a stored camera are listed.
        mDb.addCameraToFavorites(42);

        HashMap<Integer, String> expected = new HashMap<>();
        expected.put(1, "Bridge");
        expected.put(2, "Square");
        expected.put(3, "Park");
        // getFavorites maps camera id to title, and the titles come from the stored cameras.
        assertEquals(expected, mDb.queryFavorites().getFavorites());

        mDb.removeCameraFromFavorites(2);
        expected.remove(2);
        assertEquals(expected, mDb.queryFavorites().getFavorites());

        mDb.removeCamerasFromFavorites(new int[]{1, 3});
        // An empty array must be accepted and change nothing.
        mDb.removeCamerasFromFavorites(new int[0]);
        assertTrue(mDb.queryFavorites().getFavorites().isEmpty());
    }

    @Test
    public void upgradeFromVersion6RebuildsTheTables() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The helper built in setUp has not opened the file yet, so its first use below finds this
        // hand-made version-6 database.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("CamViewerDB"), null);
        // A minimal old schema with one stale row and a common_cameras table that version 7 no
        // longer has.
        old.execSQL("CREATE TABLE cameras (id INTEGER PRIMARY KEY, title TEXT)");
        old.execSQL("CREATE TABLE common_cameras (camera_id INTEGER)");
        old.execSQL("INSERT INTO cameras (id, title) VALUES (1, 'Stale')");
        old.setVersion(6);
        old.close();

        // This first use triggers the upgrade. The stale row is gone afterwards, so only Fresh is
        // listed.
        mDb.insertCommonCameras(new ArrayList<>(Arrays.asList(camera(2, "Fresh"))));

        assertEquals(Arrays.asList("Fresh"), titles(mDb.queryCommonCameras().toBlocking().first()));
        assertEquals(7, mDb.getReadableDatabase().getVersion());
        // The upgrade drops old tables rather than only adding new ones, so common_cameras has no
        // entry in sqlite_master.
        try (android.database.Cursor c = mDb.getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE name = 'common_cameras'", null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void queriesCompleteAndPassDatabaseErrorsOn() {
        mDb.insertCommonCameras(new ArrayList<>(Arrays.asList(camera(1, "Bridge"))));
        // toList emits only when the stream completes, and the timeout turns a stream that never
        // completes into a failure instead of a hang.
        assertEquals(1, mDb.queryCommonCameras().toList().timeout(5, TimeUnit.SECONDS).toBlocking().single().size());

        // Dropping the table under the helper makes the next query fail inside SQLite.
        mDb.getWritableDatabase().execSQL("DROP TABLE cameras");
        try {
            // toBlocking rethrows the stream's error, and an unchecked SQLiteException comes out
            // as it is, so it can be caught directly.
            mDb.queryPrivateCameras().timeout(5, TimeUnit.SECONDS).toBlocking().first();
            fail("no error");
        } catch (SQLiteException e) {
            // The message doubles as the assertion text, so an unexpected SQLite error shows what
            // it said.
            assertTrue(e.getMessage(), e.getMessage().contains("no such table"));
        }
    }
}
