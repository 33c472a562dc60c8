// Plain stand-in for the real maps library's class of the same name.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: a new target with a new zoom (NaN keeps the zoom), or bounds to fit. */
public final class CameraUpdate {

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** Bounds are centred with the largest zoom that fits them inside the padded view. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null) {
            return new CameraPosition.Builder().target(target)
                    .zoom(Float.isNaN(zoom) ? current.zoom : zoom).build();
        }
        double spanX = Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude);
        double spanY = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
        double zoomX = log2(Math.max(1, width - 2 * padding) / (Projection.TILE_SIZE * spanX));
        double zoomY = log2(Math.max(1, height - 2 * padding) / (Projection.TILE_SIZE * spanY));
        float fit = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        return new CameraPosition.Builder().target(bounds.getCenter()).zoom(fit).build();
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
