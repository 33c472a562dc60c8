// Plain stand-in for the real maps library's class of the same name.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** Id 0 (what getIdentifier returns for an unknown name) is rejected like a missing resource. */
    public static BitmapDescriptor fromResource(int resourceId) {
        if (resourceId == 0) throw new IllegalArgumentException("Resource not found: 0");
        // This works before any map exists, unlike the real factory.
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0, image);
    }
}
