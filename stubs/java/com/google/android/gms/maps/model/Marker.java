// Plain stand-in for the real maps library's class of the same name.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker on a map. Rotation, anchor and info window are drawing matters: the plain map draws none. */
public final class Marker {

    private final GoogleMap map;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private LatLng position;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setRotation(float rotation) {
    }

    public void setAnchor(float anchorU, float anchorV) {
    }

    public void showInfoWindow() {
    }

    public void remove() {
        map.getMarkers().remove(this);
    }
}
