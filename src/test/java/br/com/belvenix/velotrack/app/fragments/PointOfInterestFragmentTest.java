/*
 * Drives the map screen's point-of-interest panels against the test server, checking both the
 * circles drawn on the map and the server's stored interest_points. openMap waits for the two
 * seeded circles before each test, openDetail opens one seed's panel by tapping its circle, and
 * panel reports which fragment fills the container, which is what each wait uses to tell that a
 * panel opened or closed.
 */
package br.com.belvenix.velotrack.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;

/** The point-of-interest panels of the map: add, edit and delete against the server. */
public class PointOfInterestFragmentTest extends AppTestCase {

    private static final String POINTS = "/customer/\\d+/interest-points";

    @Test
    public void addsAPointAtTheChosenPlace() throws Exception {
        PrincipalActivity map = openMap();
        map.findViewById(R.id.menu_logout).performClick();
        map.findViewById(R.id.button_ready_to_navigate).performClick();
        LatLng target = map.mMap.getCameraPosition().target;
        // The add panel draws a preview circle at the camera centre; with the two seed circles
        // already drawn, it is the third, at index 2.
        waitFor(() -> panel(map) instanceof PointOfInterestAddFragment);
        Circle preview = map.mMap.getCircles().get(2);
        assertEquals(target, preview.getCenter());

        map.findViewById(R.id.poi_add_save).performClick();
        // With the name still empty, saving raises this toast.
        assertEquals("Informe o nome do ponto de interesse.", ShadowToast.getTextOfLatestToast());

        ((EditText) map.findViewById(R.id.poi_add_name)).setText("Oficina Central");
        map.findViewById(R.id.poi_add_save).performClick();
        // A successful save closes the panel and redraws the circles: three remain, the two seeds
        // plus the new point, and the preview object is no longer among them.
        waitFor(() -> panel(map) == null && map.mMap.getCircles().size() == 3 && !map.mMap.getCircles().contains(preview));
        // The new point is appended to the server's list after the two seeds, so it sits at index
        // 2.
        JSONObject stored = server.data().getJSONArray("interest_points").getJSONObject(2);
        assertEquals("Oficina Central", stored.getString("interest_point"));
        assertEquals(target, new LatLng(stored.getDouble("latitude"), stored.getDouble("longitude")));
        assertFalse(map.poiFragmentIsShown);
    }

    @Test
    public void editsAndDeletesAPoint() throws Exception {
        PrincipalActivity map = openMap();
        openDetail(map);
        List<Circle> before = new ArrayList<>(map.mMap.getCircles());
        ((EditText) map.findViewById(R.id.poi_detail_name)).setText("Mercado Novo");
        map.findViewById(R.id.poi_detail_save).performClick();
        // Disjoint means every circle was replaced after the save, not only the renamed point's.
        waitFor(() -> panel(map) == null && Collections.disjoint(before, map.mMap.getCircles()));
        // The tapped seed is the first entry of the server's list, so its new name shows at index
        // 0.
        assertEquals("Mercado Novo", server.data().getJSONArray("interest_points").getJSONObject(0).getString("interest_point"));

        openDetail(map);
        map.findViewById(R.id.poi_detail_delete).performClick();
        // Deleting leaves one circle; the server keeps only the other seed, id 302, whose circle
        // is at -23.5166, -46.6253.
        waitFor(() -> panel(map) == null && map.mMap.getCircles().size() == 1);
        JSONArray left = server.data().getJSONArray("interest_points");
        assertEquals(1, left.length());
        assertEquals(302, left.getJSONObject(0).getLong("id"));
        assertEquals(new LatLng(-23.5166, -46.6253), map.mMap.getCircles().get(0).getCenter());
    }

    /** Logs in and opens the map once no thread runs the app's code any more. */
    private PrincipalActivity openMap() throws Exception {
        login();
        PrincipalActivity map = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // Two circles means both seeded points are drawn.
        waitFor(() -> map.mMap.getCircles().size() == 2);
        settle();
        return map;
    }

    /** Taps the circle of the first seed point, which opens its detail panel. */
    private static void openDetail(PrincipalActivity map) {
        // Iterates over a copy, so the loop does not depend on the map's own list if the click
        // changes it.
        for (Circle c : new ArrayList<>(map.mMap.getCircles())) {
            if (c.getCenter().equals(new LatLng(-23.5489, -46.6388))) map.mMap.performCircleClick(c);
        }
        waitFor(() -> panel(map) instanceof PointOfInterestDetailFragment);
    }

    /**
     * The fragment in the panel container, or null when none is shown.
     */
    private static Fragment panel(PrincipalActivity map) {
        return map.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
