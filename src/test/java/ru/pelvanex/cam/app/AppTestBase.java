/*
 * Base class that boots the app under Robolectric and lets tests drive it the way a user would.
 * The static block starts the API server once and points the app at it through a system property.
 * Before each test, a crash catcher is installed and DataManager is cleared. Tests launch
 * activities through launch so that they are torn down afterwards, and they wait for background
 * work with waitFor or settle. Helpers read the drawer and the map, and store sessions the way the
 * sign-in dialog would.
 */
package ru.pelvanex.cam.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import example.cam.api.ApiStubServer;
import ru.pelvanex.cam.app.data.model.login.OrgUserLoginResponse;
import ru.pelvanex.cam.app.data.service.ApiService;
import ru.pelvanex.cam.app.manager.DataManager;
import ru.pelvanex.cam.app.util.AuthUtils;
import ru.pelvanex.cam.app.ui.googlemap.GoogleMapActivity;
import ru.pelvanex.cam.app.ui.start.StartActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the API stand-in, which is started once and set as the
 * app's endpoint before the app's classes load.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Created in the static block and shared by every test in the class. Tests read issued codes
     * through lastCode, and synchronizing on it holds back its replies, as
     * cancelWhileSigningInDropsTheSignIn does.
     */
    protected static final ApiStubServer API;

    static {
        // A static initializer cannot throw a checked exception, so a failed start is rethrown
        // unchecked. The class then fails to load and every test in it errors.
        try {
            API = ApiStubServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("camviewer.api_endpoint", API.endpoint());
    }

    /**
     * Every activity started through launch, kept so destroyActivities can tear down the ones
     * still alive.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    /** What crashed the app's main thread, as it would end the app on a device. */
    private Throwable mCrash;

    @Before
    public void catchCrashes() {
        // Records an exception that escapes on the test's thread instead of leaving it to the
        // default handler; if several escape, only the last is kept.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> mCrash = e);
    }

    @Before
    public void resetDataManager() {
        // getInstance returns shared state that outlives a test's activities. Cached cameras, the
        // active camera, the lists and the date and time are cleared so one test's state does not
        // leak into the next.
        DataManager dm = DataManager.getInstance(RuntimeEnvironment.getApplication());
        dm.setCommonCameras(null);
        dm.setPrivateCameras(null);
        dm.setActiveCamera(null);
        dm.setOrganizations(null);
        dm.setBuildings(null);
        dm.setCurrentDate(null);
        dm.setCurrentTime(null);
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : mControllers) {
            // Activities that are already destroyed are skipped, since destroying twice is not a
            // valid lifecycle step; the others go through pause, stop and destroy in that order.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // Thrown only after teardown, so the activities are still cleaned up, and the recorded
        // crash becomes the cause of the failure.
        if (mCrash != null) throw new AssertionError("the app crashed", mCrash);
    }

    /** Creates, starts and resumes the activity, as Android does with the intent. */
    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() drives create, start, post-create, resume and visible, so the returned activity
        // is already on screen.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** Launches the activity that the app asked Android to start, which must be of this class. */
    protected <T extends Activity> T launchStarted(Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be launched only once; a second call sees the next intent or null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails with the intent in the message when nothing was started or when another class was
        // asked for.
        assertTrue("started: " + intent, intent != null && intent.getComponent().getClassName().equals(cls.getName()));
        return launch(cls, intent);
    }

    /** Starts the app from its launcher and opens the map that it starts. */
    protected GoogleMapActivity startApp() {
        launch(StartActivity.class, new Intent(Intent.ACTION_MAIN));
        // The map is started only after the start screen's background work, so the looper is
        // pumped until an intent is queued. Peeking leaves that intent for launchStarted to take.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return launchStarted(GoogleMapActivity.class);
    }

    protected static List<Marker> markers(GoogleMapActivity activity) {
        // Expects the map fragment in fragment_container; a different fragment there makes this
        // cast throw.
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        List<Marker> res = new ArrayList<>();
        // The list is filled inside the callback, so callers get only the markers added before
        // this method returns; a map that is not ready yet gives an empty list.
        fragment.getMapAsync(map -> res.addAll(map.getMarkers()));
        return res;
    }

    /** Titles of the drawer's visible items in a group. */
    protected static List<String> drawerTitles(Activity activity, int group) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        List<String> res = new ArrayList<>();
        // Only the menu's top-level items are scanned, so items inside a submenu are never
        // counted.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group && item.isVisible()) res.add(item.getTitle().toString());
        }
        return res;
    }

    /** Taps the drawer item, as a user does. */
    protected static void tapDrawerItem(Activity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        // Idling runs what the tap posted, such as showing a dialog or starting work, before the
        // caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs resident 5004 (Lesnaya 12) in through the API and stores the session, as the sign-in
     * dialog's code tab does.
     */
    protected static void signInOrgUser() {
        // Uses the app's own ApiService, so the requests match the ones the app sends.
        ApiService.Api api = new ApiService().getApi();
        // The code has to be requested first. Blocking until the reply arrives makes sure the
        // server has issued the code before lastCode reads it.
        api.sendAuthCode(2, 21, 40, "9265550011").toBlocking().first();
        // lastCode returns the code the server issued for this number, in place of reading an SMS.
        OrgUserLoginResponse user = api.authOrgUser(2, 21, 40, "9265550011", API.lastCode("9265550011"))
                .toBlocking().first();
        storeSession("org", user.getId(), user.getApiToken());
    }

    /** Stores a session as the sign-in dialog does. */
    protected static void storeSession(String userType, int userId, String token) {
        Context context = RuntimeEnvironment.getApplication();
        // login marks the session as active; the user type, id and token are stored after it.
        AuthUtils.login(context);
        AuthUtils.setUserType(context, userType);
        AuthUtils.setUserId(context, userId);
        AuthUtils.setApiToken(context, token);
    }

    /**
     * Lets the replies to every request that the stand-in has had reach the app and be handled:
     * the stand-in answers in turn, so once it answers this request it has answered those.
     */
    protected static void settle() {
        // getPublicCameras is only a cheap request that queues behind the others; its result is
        // discarded.
        new ApiService().getApi().getPublicCameras().toBlocking().first();
        try {
            // The pause gives background threads time to post their handling of those replies to
            // the main looper. Work that is posted later than this is missed by the idle below.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, waiting for the app's background work. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time from the first call.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper is idled before each check, so work that is already posted counts. The 10
            // ms sleep between rounds lets background threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Checked only after the condition fails, so a condition that becomes true right at
            // the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
