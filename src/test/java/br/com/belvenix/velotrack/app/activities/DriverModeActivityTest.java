/*
 * Opens the driver mode screen for the first vehicle in the test server's data and checks the
 * plate it shows. No login is needed, because the vehicle is sent in the intent. The test then
 * reads, by reflection, the callback registered on the Bluetooth helper's singleton and feeds it a
 * reported speed of 57. The screen must show this as "57 km/h".
 */
package br.com.belvenix.velotrack.app.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.Models.BluetoothResponse;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.interfaces.DeviceCallback;
import br.com.belvenix.velotrack.app.util.BluetoothUtil;

/** The driver mode read-out of the speed the Bluetooth device reports. */
public class DriverModeActivityTest extends AppTestCase {

    @Test
    public void showsTheSpeedTheDeviceReports() throws Exception {
        Veiculo veiculo = new Veiculo(server.data().getJSONArray("vehicles").getJSONObject(0));
        Intent intent = new Intent(app, DriverModeActivity.class).putExtra("veiculo", veiculo);
        DriverModeActivity screen = Robolectric.buildActivity(DriverModeActivity.class, intent).setup().get();
        assertEquals("FLK3A21", ((TextView) screen.findViewById(R.id.driver_mode_vehicle)).getText().toString());

        // The callback field is private. Reading it from the singleton returns whichever callback
        // was registered last, here the one set while the screen was created.
        Field field = BluetoothUtil.class.getDeclaredField("deviceCallback");
        field.setAccessible(true);
        DeviceCallback callback = (DeviceCallback) field.get(BluetoothUtil.getInstance());
        callback.onResponse(new BluetoothResponse(new JSONObject("{\"speed\":57}")));
        TextView speed = screen.findViewById(R.id.driver_mode_speed);
        // waitFor runs the main looper, so a post back to the text view is delivered before each
        // check.
        waitFor(() -> speed.getText().toString().equals("57 km/h"));
    }
}
