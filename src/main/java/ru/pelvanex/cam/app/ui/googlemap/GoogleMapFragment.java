/*
 * Shows cameras as markers on a Google map and redraws them when the login state changes. onCreate
 * loads the common cameras, plus the private ones when logged in, requests the map asynchronously
 * and registers for EventBus events; onDestroy unregisters. When the map arrives, onMapReady
 * stores it, attaches the click listeners and draws the markers. Login and logout events reload
 * the lists, clear the map and draw again. Markers link back to cameras only through their titles:
 * a marker click just logs analytics, while an info window click sets the active camera and opens
 * the player.
 */
package ru.pelvanex.cam.app.ui.googlemap;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.data.model.Camera;
import ru.pelvanex.cam.app.event.auth.LoginEvent;
import ru.pelvanex.cam.app.event.auth.LogoutEvent;
import ru.pelvanex.cam.app.manager.DataManager;
import ru.pelvanex.cam.app.ui.player.PlayerActivity;
import ru.pelvanex.cam.app.util.AnalyticsHelper;
import ru.pelvanex.cam.app.util.AuthUtils;
import ru.pelvanex.cam.app.util.LogUtils;

public class GoogleMapFragment extends MapFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {
    private static final String TAG = LogUtils.makeLogTag(GoogleMapFragment.class);
    private DataManager mDataManager;
    private ArrayList<Camera> mCommonCameras;
    /**
     * Null while logged out; filled on creation when logged in and on each login event.
     */
    private ArrayList<Camera> mPrivateCameras;
    /**
     * Null until onMapReady, and setupMap and clearMap do nothing before then.
     */
    private GoogleMap mMap;

    public static GoogleMapFragment newInstance() {
        return new GoogleMapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataManager = DataManager.getInstance(getActivity());
        mCommonCameras = mDataManager.getCommonCameras();
        if (AuthUtils.isLogin(getActivity())) {
            mPrivateCameras = mDataManager.getPrivateCameras();
        }
        // The map is delivered later to onMapReady, so nothing here can touch mMap yet.
        getMapAsync(this);
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        setupMap();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Camera activeCam = mDataManager.getCameraByTitle(marker.getTitle());
        AnalyticsHelper.setScreenName("GoogleMap");
        AnalyticsHelper.sendEvent(getString(R.string.ga_map_category),
                getString(R.string.ga_marker_click_action),
                activeCam.getTitle());
        // Returning false leaves the map's default handling in place, so the tap still centres on
        // the marker and opens its info window.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The info window is closed before the player starts.
        marker.hideInfoWindow();
        Camera activeCam = mDataManager.getCameraByTitle(marker.getTitle());
        mDataManager.setActiveCamera(activeCam);
        AnalyticsHelper.setScreenName("GoogleMap");
        AnalyticsHelper.sendEvent(getString(R.string.ga_map_category),
                getString(R.string.ga_info_window_click_action),
                activeCam.getTitle());
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        startActivity(intent);
    }

    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        mPrivateCameras = mDataManager.getPrivateCameras();
        clearMap();
        setupMap();

    }

    @Subscribe
    public void onLogoutEvent(LogoutEvent event) {
        mPrivateCameras = null;
        // Reloads the common list so the redraw below uses current data.
        mCommonCameras = mDataManager.getCommonCameras();
        clearMap();
        setupMap();
    }

    private void setupMap() {
        // Until onMapReady there is no map; onMapReady sets it up with the lists of that moment.
        if (mMap == null) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        ArrayList<Camera> cams = mCommonCameras;
        // When logged in, only the private list is drawn, not the common one.
        if (AuthUtils.isLogin(getActivity())) {
            cams = mPrivateCameras;
        }
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_camera);
        // Each camera adds a marker and also extends the bounds, so the final view spans every
        // drawn camera.
        for (Camera camera : cams) {
            // Anchoring at 0.5, 0.5 centres the icon on the camera's position rather than on its
            // bottom edge.
            MarkerOptions marker = new MarkerOptions().position(
                    new LatLng(camera.getLatitude(), camera.getLongitude()))
                    .title(camera.getTitle())
                    .snippet(getString(R.string.press_for_view))
                    .icon(icon)
                    .anchor(0.5f, 0.5f)
                    ;
            mMap.addMarker(marker);
            builder.include(new LatLng(camera.getLatitude(), camera.getLongitude()));
        }
        // With no cameras there are no bounds to show, and build() would throw.
        if (cams.isEmpty()) {
            return;
        }
        LatLngBounds bounds = builder.build();
        // Padding 0 fits the bounds exactly to the map edges.
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
        // Bounds can only be applied once the map has been laid out, so wait for the first camera change
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                mMap.moveCamera(cameraUpdate);
                // The listener removes itself after one use, so later user pans and zooms do not
                // snap the view back to the bounds.
                mMap.setOnCameraChangeListener(null);
            }
        });
        // The 1-pixel scroll forces a camera change, which fires the listener above and applies
        // the bounds update.
        mMap.moveCamera(CameraUpdateFactory.scrollBy(1, 1));
    }

    private void clearMap() {
        if (mMap != null) {
            // Removes every marker, so the following setupMap never draws duplicates.
            mMap.clear();
        }
    }
}
