// Plain stand-in for the real maps utility library's class of the same name.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

public final class SphericalUtil {

    private SphericalUtil() {
    }

    /** Initial great-circle bearing from one point to another, in degrees within [-180, 180). */
    public static double computeHeading(LatLng from, LatLng to) {
        double fromLat = Math.toRadians(from.latitude);
        double toLat = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double heading = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(toLat),
                Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLng)));
        return heading >= -180 && heading < 180 ? heading : ((heading + 180) % 360 + 360) % 360 - 180;
    }
}
