/*
 * Feeds a vehicle a series of positions and checks when it counts as moving and what path
 * criaRotas leaves in mPolylineList.
 */
package br.com.belvenix.velotrack.app.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import br.com.belvenix.velotrack.app.util.Serializador;

/** The real-time follow's path: update queues each new position, criaRotas hands them over. */
@RunWith(RobolectricTestRunner.class)
public class VeiculoTest {

    @Test
    public void updatesQueueNewPositionsForTheRoute() throws Exception {
        Veiculo v = new Veiculo(position(1, 1).put("vehicle_code", "ABC1D23"));
        // Repeating the starting position leaves move false.
        v.update(position(1, 1));
        assertFalse(v.move);
        v.update(position(2, 2));
        // A position different from the last one sets move.
        assertTrue(v.move);
        v.update(position(3, 3));
        v.criaRotas();
        // The first path holds the starting point and every queued position.
        assertEquals(Arrays.asList(new LatLng(1, 1), new LatLng(2, 2), new LatLng(3, 3)), v.mPolylineList);
        v.update(position(4, 4));
        v.criaRotas();
        // The next path starts from the last point already handed over, (3,3), so consecutive
        // segments join.
        assertEquals(Arrays.asList(new LatLng(3, 3), new LatLng(4, 4)), v.mPolylineList);
        // The path is left out when the vehicle is saved with the screen's state.
        assertNotNull(new Serializador<Veiculo>().serializarObjeto(v));
    }

    private static JSONObject position(double lat, double lng) throws Exception {
        return new JSONObject().put("latitude", lat).put("longitude", lng);
    }
}
