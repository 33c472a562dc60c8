// Plain stand-in for the real maps library's class of the same name.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {

    private final GoogleMap map;
    private final LatLng center;
    private final boolean clickable;
    private final boolean visible;

    /**
     * Only the centre, clickable and visible are kept, so radius, stroke and fill are dropped, and
     * unlike the real Circle none of these can be changed after adding.
     */
    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        center = options.center;
        clickable = options.clickable;
        visible = options.visible;
    }

    public LatLng getCenter() {
        return center;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        map.getCircles().remove(this);
    }
}
