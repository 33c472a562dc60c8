/*
 * Checks that, once the map has loaded, tapping the navigate menu and then the ready button opens
 * a chooser whose first entry is Google Maps, and that choosing it starts a view intent aimed at
 * the map's camera centre.
 */
package br.com.belvenix.velotrack.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;

/** The map-app chooser that the map's navigate button opens. */
public class ChooseMapDialogFragmentTest extends AppTestCase {

    @Test
    public void navigateStartsTheChosenMapAppToThePoint() throws Exception {
        login();
        PrincipalActivity map = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // Waits until the map exists and at least one marker is placed, so the taps below act on a
        // loaded map.
        waitFor(() -> map.mMap != null && !map.mMarkers.isEmpty());
        map.findViewById(R.id.menu_navigate).performClick();
        map.findViewById(R.id.button_ready_to_navigate).performClick();
        // The expected destination is the camera centre as it is right after the ready tap; the
        // intent's query must carry its latitude and then its longitude, comma-separated.
        LatLng target = map.mMap.getCameraPosition().target;
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Google Maps", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("google.navigation:q=" + target.latitude + "," + target.longitude, intent.getDataString());
    }
}
