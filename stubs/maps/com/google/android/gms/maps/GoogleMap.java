/*
 * Stand-in for Google Maps (play-services-maps is not served here and needs Google Play services
 * on a device): only the members that the app calls, with no drawing.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps its markers, listeners and camera position. */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0));
    /**
     * This listener is only stored, and nothing here ever calls it, whereas real Google Maps calls
     * it when a marker is tapped.
     */
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnCameraChangeListener mCameraChangeListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    /** The markers on the map, for a test to read. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** Moves the camera, then tells the camera-change listener on the main looper, as a map does. */
    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.apply(mCameraPosition);
        final CameraPosition position = mCameraPosition;
        mHandler.post(() -> {
            if (mCameraChangeListener != null) {
                mCameraChangeListener.onCameraChange(position);
            }
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /** A tap on a marker's info window. */
    public void clickInfoWindow(Marker marker) {
        // Real GoogleMap has no such method, since taps come from the user; this one calls the
        // listener at once, not through the handler.
        if (mInfoWindowClickListener != null) {
            mInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
