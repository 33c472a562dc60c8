// Plain stand-in for the real maps library's class of the same name.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/** A fragment with a plain grey view that hands out one panorama. */
public class SupportStreetViewPanoramaFragment extends Fragment {

    private final StreetViewPanorama panorama = new StreetViewPanorama();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xffb0b0b0);
        return view;
    }

    /** The callback runs on the main thread. */
    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        // The caller's thread is not checked; the real method must be called on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onStreetViewPanoramaReady(panorama));
    }
}
