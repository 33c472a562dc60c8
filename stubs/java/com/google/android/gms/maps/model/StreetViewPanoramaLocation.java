// Plain stand-in for the real maps library's class of the same name.
package com.google.android.gms.maps.model;

/** Where a street-level panorama stands. */
public final class StreetViewPanoramaLocation {

    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
