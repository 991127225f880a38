/*
 * Stand-in for Google Maps (play-services-maps is not served here and needs Google Play services
 * on a device): only the members that the app calls, with no drawing.
 */
package com.google.android.gms.maps.model;

/** An icon; nothing is drawn here, so it holds nothing. */
public final class BitmapDescriptor {
}
