// Plain stand-in for the real maps library's class of the same name.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/** A street-level panorama; it only remembers the position it was asked to show. */
public final class StreetViewPanorama {

    private StreetViewPanoramaLocation location;

    StreetViewPanorama() {
    }

    public void setPosition(LatLng position) {
        // Always set here; the real panorama may find no imagery.
        location = new StreetViewPanoramaLocation(position);
    }

    /** Null until a position was set. */
    public StreetViewPanoramaLocation getLocation() {
        return location;
    }
}
