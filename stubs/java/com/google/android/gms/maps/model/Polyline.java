// Plain stand-in for the real maps library's class of the same name.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final GoogleMap map;
    private final List<LatLng> points;
    private float zIndex;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setZIndex(float zIndex) {
        // Only stored in this stub; the maps library also redraws lines by z-index.
        this.zIndex = zIndex;
    }

    public void remove() {
        map.getPolylines().remove(this);
    }
}
