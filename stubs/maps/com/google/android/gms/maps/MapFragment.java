/*
 * Stand-in for Google Maps (play-services-maps is not served here and needs Google Play services
 * on a device): only the members that the app calls, with no drawing.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment with a plain view that hands its GoogleMap over once the view is made. */
public class MapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();
    private OnMapReadyCallback mCallback;

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            // Only one waiting callback is kept, so a second call made before the view exists
            // replaces the first, whereas real MapFragment answers every callback.
            callback.onMapReady(mMap);
        } else {
            mCallback = callback;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mCallback != null) {
            mCallback.onMapReady(mMap);
            mCallback = null;
        }
    }
}
