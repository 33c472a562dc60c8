/*
 * Opens a vehicle's trip list and checks that opening it sends one request. It then picks 15 March
 * 2024 in the date dialog and checks the device and date sent in the second request. Finally it
 * checks the rows built from the server's trips and that tapping the second row starts the detail
 * screen with that trip.
 */
package br.com.belvenix.velotrack.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.Models.Trip;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Veiculo;

/** A vehicle's trips of the chosen day and the detail of one of them. */
public class TripListActivityTest extends AppTestCase {

    @Test
    public void listsTheTripsOfTheChosenDayAndOpensOne() throws Exception {
        login();
        // The server's times are in 24-hour form; an afternoon end keeps it.
        server.data().getJSONObject("trips").getJSONArray("5001").getJSONObject(0).getJSONObject("end")
                .put("date", "2024-03-15 14:30:00");
        Veiculo veiculo = new Veiculo(server.data().getJSONArray("vehicles").getJSONObject(0));
        Intent intent = new Intent(app, TripListActivity.class).putExtra("veiculo", veiculo);
        TripListActivity screen = Robolectric.buildActivity(TripListActivity.class, intent).setup().get();
        // Opening the screen alone makes the first request, before any date is chosen.
        waitFor(() -> server.requests("GET", "/mobile/\\d+/trip-device").size() == 1);

        screen.findViewById(R.id.trip_list_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is March, which the request sends as
        // "15/03/2024".
        picker.updateDate(2024, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = screen.findViewById(R.id.trip_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Index 1 is the request made after the date was confirmed, not the one made on opening.
        assertEquals("5001", server.requests("GET", "/mobile/\\d+/trip-device").get(1).param("iddevice"));
        assertEquals("15/03/2024", server.requests("GET", "/mobile/\\d+/trip-device").get(1).param("start_date"));
        TextView start = list.getAdapter().getView(0, null, list).findViewById(R.id.item_trip_start);
        assertEquals("Rua da Mooca, 1200 - Mooca, São Paulo - SP", start.getText().toString());
        TextView end = list.getAdapter().getView(0, null, list).findViewById(R.id.item_trip_end_time);
        assertEquals("14:30", end.getText().toString());

        // Position 1 is the second trip of the day, expected to be trip 8002.
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(TripDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(Long.valueOf(8002), ((Trip) detail.getSerializableExtra("trip")).id);
    }
}
