/*
 * Stand-in for Google Maps (play-services-maps is not served here and needs Google Play services
 * on a device): only the members that the app calls, with no drawing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    /** Centres the camera on the bounds; without a screen there is no zoom to fit. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from) {
                // The padding is ignored here, whereas real Google Maps keeps that many pixels
                // clear around the bounds.
                return new CameraPosition(bounds.getCenter());
            }
        };
    }

    /** Without a screen a pixel has no size: the camera keeps its target. */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from) {
                return new CameraPosition(from.target);
            }
        };
    }

    private CameraUpdateFactory() {
    }
}
