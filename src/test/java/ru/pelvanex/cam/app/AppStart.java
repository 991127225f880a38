/*
 * A single test that boots the app through AppTestBase.startApp and prints, rather than asserts,
 * what the map screen shows. It prints the API address, the activity and its title, the drawer's
 * camera and settings items, and each marker with its coordinates. It can still fail through
 * AppTestBase: a start that times out, a start that opens another activity, or a crash on the main
 * thread.
 */
package ru.pelvanex.cam.app;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import ru.pelvanex.cam.app.ui.googlemap.GoogleMapActivity;

/**
 * The README's start: the app's launcher under Robolectric, its host, against the API stand-in.
 * It follows the start to the map and prints what the screen shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        GoogleMapActivity map = startApp();
        System.out.println("API stand-in: " + API.endpoint());
        System.out.println("Screen: " + map.getClass().getSimpleName() + " \"" + map.getTitle() + "\"");
        System.out.println("Drawer cameras: " + drawerTitles(map, R.id.common_cameras_group));
        System.out.println("Drawer: " + drawerTitles(map, R.id.settings_group));
        // Prints only the markers that markers() collected before it returned; an empty list
        // prints nothing.
        for (Marker marker : markers(map)) {
            System.out.println("Marker: " + marker.getTitle() + " at "
                    + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
        }
    }
}
