/*
 * Stand-in for Google Maps (play-services-maps is not served here and needs Google Play services
 * on a device): only the members that the app calls, with no drawing.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Unlike real LatLng, nothing here clamps the latitude or wraps the longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
