/*
 * Builds the vehicle list from the test server's data and passes it to the picker serialized as an
 * extra. It checks that both a screen restored from saved state and the original show all three
 * vehicles. It then types a search, taps the single match, and expects the screen to finish with
 * result code 100 and that vehicle's code.
 */
package br.com.belvenix.velotrack.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.util.Serializador;

/** The vehicle picker: the search narrows the list and a tap returns the vehicle's code. */
public class VeiculosActivityTest extends AppTestCase {

    @Test
    public void searchFiltersAndAPickReturnsTheCodeWith100() throws Exception {
        JSONArray vehicles = server.data().getJSONArray("vehicles");
        List<Veiculo> list = new ArrayList<>();
        for (int i = 0; i < vehicles.length(); i++) {
            list.add(new Veiculo(vehicles.getJSONObject(i)));
        }
        Intent intent = new Intent(app, VeiculosActivity.class)
                .putExtra("veiculos", new Serializador<Veiculo>().serializarLista(list));
        ActivityController<VeiculosActivity> controller = Robolectric.buildActivity(VeiculosActivity.class, intent).setup();
        // Restored from its saved state (as after the system ended the process), the screen shows the list.
        Bundle saved = new Bundle();
        // The live screen's state fills the bundle, and a second screen is then set up from it
        // with the same intent.
        controller.saveInstanceState(saved);
        VeiculosActivity restored = Robolectric.buildActivity(VeiculosActivity.class, intent).setup(saved).get();
        assertEquals(3, ((ListView) restored.findViewById(R.id.list_allvehicles)).getAdapter().getCount());

        VeiculosActivity screen = controller.get();
        ListView rows = screen.findViewById(R.id.list_allvehicles);
        assertEquals(3, rows.getAdapter().getCount());

        ((EditText) screen.findViewById(R.id.veiculos_busca)).setText("ght");
        // The lowercase "ght" narrows the three vehicles to one, the vehicle coded GHT5B87, so the
        // match ignores case.
        assertEquals(1, rows.getAdapter().getCount());
        // Passing the adapter's id for row 0 matches what a real tap would deliver.
        rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));

        assertTrue(screen.isFinishing());
        assertEquals(100, shadowOf(screen).getResultCode());
        assertEquals("GHT5B87", shadowOf(screen).getResultIntent().getStringExtra("vehicle_code"));
    }
}
