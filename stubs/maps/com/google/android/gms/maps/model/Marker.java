/*
 * Stand-in for Google Maps (play-services-maps is not served here and needs Google Play services
 * on a device): only the members that the app calls, with no drawing.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public String getTitle() {
        return mOptions.title;
    }

    public LatLng getPosition() {
        return mOptions.position;
    }

    /** No info window is drawn here. */
    public void hideInfoWindow() {
    }
}
