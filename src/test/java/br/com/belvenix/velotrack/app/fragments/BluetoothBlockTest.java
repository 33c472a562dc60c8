package br.com.belvenix.velotrack.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.util.BluetoothUtil;

/**
 * The Bluetooth block of the vehicle panel, with the first vehicle of the data file (it has a
 * Bluetooth MAC and password "4321") and Robolectric's socket standing in for the device.
 */
public class BluetoothBlockTest extends AppTestCase {

    private PipedInputStream sink;
    private String sent = "";

    @Test
    public void connectsLogsInAndBlocksAndUnblocks() throws Exception {
        // The adapters are on before the panel opens, because the panel starts connecting at once.
        // The finally block turns them off again for later tests.
        setAdapters(true);
        try {
            PrincipalActivity map = openPanel();
            TextView status = map.findViewById(R.id.textview_statusbluetooth);
            Button block = map.findViewById(R.id.button_blockbluetooth);
            assertEquals("Conectando", status.getText().toString());

            // The socket exists once connecting has begun. Its sink and feeder stand in for the
            // device's two directions.
            ShadowBluetoothSocket socket = shadowOf(BluetoothUtil.getInstance().getMmSocket());
            sink = socket.getOutputStreamSink();
            PipedOutputStream device = socket.getInputStreamFeeder();
            // The password from the data file is the first thing sent.
            expect("BTSENHA: 4321\n");
            // The device's greeting carries the key of the login: md5("oIbAfXbXx ABCD xBxCx").
            device.write("BT+AUTENTICADO:1.0*123456/ABCD".getBytes());
            // The reply to the greeting follows the password in the same stream, so the expected
            // text holds both.
            expect("BTSENHA: 4321\nBTCSENHA: e59de2c8cd");
            expect("AT+CRWP=9,54,8");
            assertEquals("Conectado", status.getText().toString());

            // The last field of the reply is the block state: 0 offers to block and 1 offers to
            // unblock.
            device.write("OK/54/0".getBytes());
            waitFor(() -> block.getText().toString().equals("Bloquear Veiculo BT"));
            // sent is cleared before each command so that only what that command writes is
            // checked.
            sent = "";
            block.performClick();
            device.write("OK".getBytes());
            // After the device answers OK, the block command is followed by a new status query.
            expect("AT+CRWP=9,71,1,1AT+CRWP=9,54,8");
            device.write("OK/54/1".getBytes());
            waitFor(() -> block.getText().toString().equals("Desbloquear Veiculo BT"));
            sent = "";
            block.performClick();
            expect("AT+CRWP=9,71,1,0");
            // The device gave no OK this time, so no status query may follow; equality proves
            // nothing else was written.
            assertEquals("AT+CRWP=9,71,1,0", sent);

            // The device hangs up: the connection ends and the panel offers to reconnect.
            device.close();
            waitFor(() -> status.getText().toString().equals("Sem conexão"));
            assertEquals(View.VISIBLE, map.findViewById(R.id.button_reconnectbluetooth).getVisibility());
        } finally {
            setAdapters(false);
        }
    }

    @Test
    public void adapterOffAsksToTurnItOn() throws Exception {
        setAdapters(false);
        PrincipalActivity map = openPanel();
        assertEquals("Ligue o bluetooth e tente novamente",
                ((TextView) map.findViewById(R.id.textview_statusbluetooth)).getText().toString());
        assertEquals(View.GONE, map.findViewById(R.id.button_blockbluetooth).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.button_reconnectbluetooth).getVisibility());

        // With the adapter off no socket can be made: the attempt ends as a failed connection.
        BluetoothUtil.getInstance().connect();
        waitFor(() -> ((TextView) map.findViewById(R.id.textview_statusbluetooth)).getText().toString()
                .equals("Falha na conexão"));
    }

    private PrincipalActivity openPanel() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        login();
        PrincipalActivity map = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // Both the map and the drawn markers must exist before a marker can be clicked.
        waitFor(() -> map.mMap != null && !map.mMarkers.isEmpty());
        map.mMap.getMarkers().stream().filter(m -> "FLK3A21".equals(m.getTitle()))
                .findFirst().ifPresent(map.mMap::performMarkerClick);
        // The status view exists only once the vehicle panel is attached.
        waitFor(() -> map.findViewById(R.id.textview_statusbluetooth) != null);
        return map;
    }

    /**
     * BluetoothUtil keeps the adapter it found first, which outlives the test that found it; the
     * device's socket checks the current default adapter.
     */
    private static void setAdapters(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        shadowOf(BluetoothUtil.getBluetoothAdapter()).setEnabled(on);
    }

    /** Waits until the app has written the text to the device, reading only what is there. */
    private void expect(String text) {
        waitFor(() -> {
            try {
                // Reading only the available bytes means read never blocks waiting for more. When
                // none are there, it reads zero bytes.
                byte[] bytes = new byte[sink.available()];
                sent += new String(bytes, 0, sink.read(bytes, 0, bytes.length));
            } catch (Exception e) {
                // The wait's lambda cannot throw checked exceptions, so the read's IOException is
                // wrapped.
                throw new RuntimeException(e);
            }
            return sent.contains(text);
        });
    }
}
