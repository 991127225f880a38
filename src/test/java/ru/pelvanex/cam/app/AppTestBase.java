package ru.pelvanex.cam.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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
import ru.pelvanex.cam.app.manager.DataManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the API stand-in, which is started once and set as the
 * app's endpoint before the app's classes load.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final ApiStubServer API;

    static {
        try {
            API = ApiStubServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("camviewer.api_endpoint", API.endpoint());
    }

    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Before
    public void resetDataManager() {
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
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    /** Creates, starts and resumes the activity, as Android does with the intent. */
    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** Launches the activity that the app asked Android to start, which must be of this class. */
    protected <T extends Activity> T launchStarted(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("started: " + intent, intent != null && intent.getComponent().getClassName().equals(cls.getName()));
        return launch(cls, intent);
    }

    /** Runs the main looper until the condition holds, waiting for the app's background work. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
