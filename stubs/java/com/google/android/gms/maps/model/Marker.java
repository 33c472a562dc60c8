// Plain stand-in for the real maps library's class of the same name.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker on a map; at most one marker of a map shows its info window at a time. */
public final class Marker {

    private final GoogleMap map;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private LatLng position;
    private float rotation;
    private float anchorU = 0.5f, anchorV = 1f;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        position = options.position;
        rotation = options.rotation;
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

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void showInfoWindow() {
        for (Marker m : map.getMarkers()) m.infoWindowShown = false;
        infoWindowShown = true;
    }

    /** False once the marker has left the map (remove or clear). */
    public boolean isInfoWindowShown() {
        return infoWindowShown && map.getMarkers().contains(this);
    }

    public void remove() {
        map.getMarkers().remove(this);
    }
}
