/*
 * Opens the Street View screen with a point passed as the text extra "coordenadas", then checks
 * that the panorama ends up placed at that point's latitude and longitude.
 */
package br.com.belvenix.velotrack.app.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.R;

/** The street-level panorama at the point the map passes. */
public class StreetViewActivityTest extends AppTestCase {

    @Test
    public void showsThePanoramaAtTheGivenPoint() {
        Intent intent = new Intent(app, StreetViewActivity.class).putExtra("coordenadas", "pos,-23.5614,-46.6559");
        StreetViewActivity screen = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        // The one-element array lets the callback lambda store the panorama, because a lambda can
        // only capture effectively final locals.
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((SupportStreetViewPanoramaFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.street_view_panorama)).getStreetViewPanoramaAsync(p -> panorama[0] = p);
        // The panorama arrives asynchronously and its location is set later still, so both must be
        // non-null before the position is read.
        waitFor(() -> panorama[0] != null && panorama[0].getLocation() != null);
        assertEquals(new LatLng(-23.5614, -46.6559), panorama[0].getLocation().position);
    }
}
