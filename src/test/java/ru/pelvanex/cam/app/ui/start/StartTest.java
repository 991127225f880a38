/*
 * Robolectric tests of start-up and the map screen. StartActivity loads the cameras and opens the
 * map: public cameras come from the local API server or, within a day of the last update, from the
 * database, and a signed-in user also gets their own cameras. Otherwise it shows a toast and opens
 * nothing. The map then has a marker and a drawer item per camera; these set DataManager's active
 * camera and start the player. Other tests store sessions and tokens first to check how refused or
 * ended sessions are handled, or hold API while the start screen is recreated to check that the
 * map opens only once.
 */
package ru.pelvanex.cam.app.ui.start;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import ru.pelvanex.cam.app.AppTestBase;
import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.data.db.helper.DatabaseHelper;
import ru.pelvanex.cam.app.data.model.Camera;
import ru.pelvanex.cam.app.data.model.login.UserLoginResponse;
import ru.pelvanex.cam.app.data.service.ApiService;
import ru.pelvanex.cam.app.settings.SettingsUtils;
import ru.pelvanex.cam.app.util.AuthUtils;
import ru.pelvanex.cam.app.manager.DataManager;
import ru.pelvanex.cam.app.settings.SettingsActivity;
import ru.pelvanex.cam.app.ui.googlemap.GoogleMapActivity;
import ru.pelvanex.cam.app.ui.player.PlayerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
    /**
     * Kept sorted, because the drawer titles are sorted before they are compared with it.
     */
    private static final List<String> PUBLIC = Arrays.asList("Bus station", "Central square", "City park");

    /**
     * The app's DataManager for the test application, read after start-up to see what was loaded.
     */
    private static DataManager dataManager() {
        return DataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startLoadsPublicCamerasFromServerThenFromDatabase() {
        startApp();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // toBlocking().first() waits for the query's first result, so the count is read
        // synchronously.
        assertEquals(3, db.queryCommonCameras().toBlocking().first().size());
        assertEquals(3, dataManager().getCommonCameras().size());

        // Within 24 hours the next start reads the database, which now holds one camera more.
        Camera local = new Camera();
        local.setId(999);
        local.setTitle("Only in the database");
        db.insertCommonCamera(local);
        // The in-memory cameras are dropped, so the count below has to come from the second
        // start's own load.
        resetDataManager();
        GoogleMapActivity map = startApp();
        // 4 and not 3 shows that the database was read, because the server gave only three public
        // cameras.
        assertEquals(4, dataManager().getCommonCameras().size());
        assertEquals(4, markers(map).size());
    }

    @Test
    public void offlineStartShowsTheToastAndOpensNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app sees as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertStartOnlySays("No internet access");
    }

    /** Starts the app, which shows this toast and opens nothing. */
    private void assertStartOnlySays(String toast) {
        launch(StartActivity.class, new Intent(Intent.ACTION_MAIN));
        // Start-up reports asynchronously, so the test waits for a toast before checking.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity gives null when no activity was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void mapHasAMarkerPerCameraAndItsInfoWindowOpensThePlayer() {
        GoogleMapActivity map = startApp();
        List<Marker> markers = markers(map);
        assertEquals(3, markers.size());
        // get() throws if no marker has this title, which fails the test.
        Marker park = markers.stream().filter(m -> m.getTitle().equals("City park")).findFirst().get();
        assertEquals(55.729, park.getPosition().latitude, 1e-9);

        ((com.google.android.gms.maps.MapFragment) map.getFragmentManager()
                .findFragmentById(R.id.fragment_container)).getMapAsync(m -> m.clickInfoWindow(park));

        // The info window click made camera 103, City park, active before the player started.
        assertEquals(103, dataManager().getActiveCamera().getId());
        assertEquals(PlayerActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerListsTheCamerasAndOpensPlayerAndSettings() {
        GoogleMapActivity map = startApp();
        List<String> titles = drawerTitles(map, R.id.common_cameras_group);
        // Natural order, because the drawer's own order is not what is checked.
        titles.sort(null);
        assertEquals(PUBLIC, titles);
        MenuItem auth = ((NavigationView) map.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.settings_auth_item);
        // No session is stored, so the auth item offers to log in.
        assertEquals("Log in", auth.getTitle().toString());

        tapDrawerItem(map, 102);
        assertEquals("Bus station", dataManager().getActiveCamera().getTitle());
        assertEquals(PlayerActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        // The player start was already taken off the queue at 384, so this call sees only the
        // settings start.
        tapDrawerItem(map, R.id.settings_item);
        assertEquals(SettingsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void orgUserSignedInElsewhereIsSignedOutAtStart() {
        Context context = RuntimeEnvironment.getApplication();
        signInOrgUser();
        // A fresh update time would let start-up read cameras from the database, yet the ended
        // session is still noticed and cleared.
        SettingsUtils.setLastCamerasUpdateTime(context, System.currentTimeMillis());
        // The same resident signs in on another device; this one keeps its old token.
        String token = AuthUtils.getApiToken(context);
        signInOrgUser();
        AuthUtils.setApiToken(context, token);

        GoogleMapActivity map = startApp();

        assertFalse(AuthUtils.isLogin(context));
        // Only the three public cameras remain, on the map as well.
        assertEquals(3, dataManager().getCommonCameras().size());
        assertEquals(3, markers(map).size());
    }

    @Test
    public void userWithoutCamerasGetsAnEmptyMap() {
        // Signs in through the app's own ApiService against the local server; this account's
        // camera list is empty.
        UserLoginResponse user = new ApiService().getApi().authUser("newcomer", "first-day").toBlocking().first();
        storeSession("standalone", user.getId(), user.getApiToken());

        GoogleMapActivity map = startApp();

        assertTrue(markers(map).isEmpty());
        assertTrue(drawerTitles(map, R.id.private_cameras_group).isEmpty());
    }

    @Test
    public void refusedCameraRequestAtStartSaysSo() {
        // A standalone session that the server no longer knows: it refuses the user's cameras.
        storeSession("standalone", 7001, "ended-session");

        // The local server refuses a camera list whose token is not that user's latest, so
        // start-up shows the generic failure toast.
        assertStartOnlySays("The request failed. Please try again.");
    }

    @Test
    public void startScreenRecreatedWhileLoadingOpensTheMapOnce() {
        ActivityController<StartActivity> start;
        // The stand-in answers nothing while the test holds it, so the first load is still running
        // when the screen is recreated (and its retained fragment resumed again).
        synchronized (API) {
            start = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            start.recreate();
        }
        // peekNextStartedActivity waits for a start without taking it off the queue, so the checks
        // below still see it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Leaves time for a second, duplicate map start to appear if there is one.
        settle();

        assertEquals(GoogleMapActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A second map start would show here; null proves the map was opened once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The hand-built controller is taken through to destroy so the activity ends with the
        // test.
        start.pause().stop().destroy();
    }
}
