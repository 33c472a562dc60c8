// Plain stand-in for the real maps library's class of the same name.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final GoogleMap map;
    private final List<LatLng> points;
    private boolean clickable;

    /**
     * Clickable always starts false here, whereas the real Polygon takes it from PolygonOptions.
     */
    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        map.getPolygons().remove(this);
    }
}
