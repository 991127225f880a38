/*
 * Stand-in for Google Maps (play-services-maps is not served here and needs Google Play services
 * on a device): only the members that the app calls, with no drawing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A move of the map's camera: the position it leads to from a given one. */
public abstract class CameraUpdate {
    /**
     * Unlike the real class, which is opaque, this one works out the new position itself.
     */
    abstract CameraPosition apply(CameraPosition from);
}
