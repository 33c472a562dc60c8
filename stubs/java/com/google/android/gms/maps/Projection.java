// Plain stand-in for the real maps library's class of the same name.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Web-Mercator snapshot of the camera: the world is 256 * 2^zoom pixels wide and the camera
 * target sits in the middle of a view of the given size.
 */
public final class Projection {

    static final double TILE_SIZE = 256;

    private final double centerX, centerY, worldSize;
    private final int width, height;

    /**
     * Bearing and tilt are not taken into account, unlike the real projection.
     */
    Projection(CameraPosition camera, int width, int height) {
        centerX = x(camera.target.longitude);
        centerY = y(camera.target.latitude);
        worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((x(location.longitude) - centerX) * worldSize + width / 2.0),
                (int) Math.round((y(location.latitude) - centerY) * worldSize + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = centerX + (point.x - width / 2.0) / worldSize;
        double wy = centerY + (point.y - height / 2.0) / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
    }

    /** Longitude as a fraction of the world width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world height, 0 at the top (about 85 degrees north). */
    static double y(double latitude) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
