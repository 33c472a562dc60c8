// Plain stand-in for the real maps library's class of the same name.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        // Only stored; no controls are drawn.
        zoomControlsEnabled = enabled;
    }
}
