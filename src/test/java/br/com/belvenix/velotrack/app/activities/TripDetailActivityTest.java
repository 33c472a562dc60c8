/*
 * Runs a trip's detail screen end to end against the test server. It first logs in and opens a
 * vehicle's panel on the map screen, then builds a detail screen from the first trip of device
 * 5001 with four optional fields removed. It checks the text fields, the hidden rows, and the
 * route and markers drawn from one coordinates request. It also checks that tapping the map brings
 * the same PrincipalActivity back with that route. The one map-screen controller is paused,
 * restarted and resumed between steps, so the order of those calls matters.
 */
package br.com.belvenix.velotrack.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.Models.Trip;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.fragments.VehicleFragment;

/** A trip's detail: its fields, its route, and the same route shown on the map screen. */
public class TripDetailActivityTest extends AppTestCase {

    @Test
    public void tripDetailShowsFieldsRouteAndMap() throws Exception {
        login();
        // The trip list is opened from a vehicle's panel on the map screen.
        ActivityController<PrincipalActivity> mainController = Robolectric.buildActivity(PrincipalActivity.class).setup();
        PrincipalActivity main = mainController.get();
        // Markers exist only after the first load has drawn the vehicles, so clicking earlier
        // would find nothing.
        waitFor(() -> !main.mMarkers.isEmpty());
        // The markers of the last drawing, where each vehicle has one.
        for (Marker m : main.mMarkers) {
            if ("FLK3A21".equals(m.getTitle())) main.mMap.performMarkerClick(m);
        }
        // The panel counts as open once the container holds a VehicleFragment.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VehicleFragment);
        // The map screen goes to the background and stays alive, so later intents can bring this
        // same instance back.
        mainController.pause().stop();

        // Rebuilding from the string gives a separate object, so the removals below leave the
        // server's stored trip untouched.
        JSONObject json = new JSONObject(server.data().getJSONObject("trips").getJSONArray("5001").getJSONObject(0).toString());
        // With these four fields gone, their rows must be hidden, as the GONE checks below show.
        json.remove("qty_harsh_accel");
        json.remove("fuel_estimate");
        json.remove("average_fuel_estimate");
        json.remove("on_moving_time");
        Intent open = new Intent(app, TripDetailActivity.class).putExtra("trip", new Trip(json));
        TripDetailActivity detail = Robolectric.buildActivity(TripDetailActivity.class, open).setup().get();
        assertEquals("Rua da Mooca, 1200 - Mooca, São Paulo - SP", text(detail, R.id.txt_start));
        assertEquals("08:00", text(detail, R.id.txt_start_time));
        assertEquals("18.4 km", text(detail, R.id.txt_distance));
        assertEquals("32.5km/h", text(detail, R.id.txt_speed));
        assertEquals("02:15", text(detail, R.id.txt_time_on));
        assertEquals(View.GONE, ((View) detail.findViewById(R.id.txt_acc).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) detail.findViewById(R.id.txt_time_gps_off).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) detail.findViewById(R.id.txt_time_running).getParent()).getVisibility());
        // The fuel-average text sits three parents deep, so the whole enclosing block is the part
        // that must be hidden.
        assertEquals(View.GONE, ((View) detail.findViewById(R.id.txt_fuel_average).getParent().getParent().getParent())
                .getVisibility());

        GoogleMap map = mapOf(detail);
        waitFor(() -> !map.getPolylines().isEmpty());
        // The route polyline carries the trip's four recorded points.
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        assertEquals(R.drawable.ic_start, map.getMarkers().get(0).getIcon().resourceId);
        assertEquals(R.drawable.ic_finish, map.getMarkers().get(1).getIcon().resourceId);
        // Exactly one coordinates request for trip 8001 proves the route was fetched once for this
        // screen.
        assertEquals(1, server.requests("GET", "/mobile/10/trip-device/8001/coordinates").size());

        detail.findViewById(R.id.map_layout).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), next.getComponent().getClassName());
        // A single-task screen: the intent brings the waiting map screen back, which draws the route.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode);
        // newIntent followed by restart delivers the intent to the same instance, so `main` is
        // still the screen under test.
        mainController.newIntent(next).restart();
        assertEquals(1, main.mMap.getPolylines().size());
        assertEquals(4, main.mMap.getPolylines().get(0).getPoints().size());
        assertEquals(4, main.mMap.getMarkers().size());
        // No reload (with its loading dialog) draws the vehicles over the route.
        mainController.resume();
        // Resume shows a loading dialog; once it closes, a single polyline shows the reload did
        // not replace the route.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, main.mMap.getPolylines().size());

        // The route shown again, with no panel left on the map screen.
        mainController.pause().stop();
        // Reuses the same intent, so the second screen shows the same trip.
        TripDetailActivity again = Robolectric.buildActivity(TripDetailActivity.class, open).setup().get();
        GoogleMap againMap = mapOf(again);
        waitFor(() -> !againMap.getPolylines().isEmpty());
        again.findViewById(R.id.map_layout).performClick();
        mainController.newIntent(shadowOf(again).getNextStartedActivity()).restart();
        assertEquals(4, main.mMap.getPolylines().get(0).getPoints().size());

        // A trip with no recorded positions opens with no route.
        server.data().getJSONObject("trips").getJSONArray("5001").getJSONObject(0).remove("coordinates");
        GoogleMap emptyMap = mapOf(Robolectric.buildActivity(TripDetailActivity.class, open).setup().get());
        // The count of 3 is one request from the first detail screen, one from the second and one
        // from this one.
        waitFor(() -> server.requests("GET", "/mobile/10/trip-device/8001/coordinates").size() == 3);
        // The drawing follows the response, so the empty check waits for things to settle first.
        settle();
        assertTrue(emptyMap.getPolylines().isEmpty());
    }

    /**
     * Asks the screen's map fragment for its GoogleMap and waits until the asynchronous callback
     * has delivered it.
     */
    private static GoogleMap mapOf(TripDetailActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * Reads a TextView's current text as a plain String.
     */
    private static String text(TripDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
