/*
 * Stand-in for Google Maps (play-services-maps is not served here and needs Google Play services
 * on a device): only the members that the app calls, with no drawing.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public String getTitle() {
        return mOptions.title;
    }

    public String getSnippet() {
        return mOptions.snippet;
    }

    public LatLng getPosition() {
        return mOptions.position;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
