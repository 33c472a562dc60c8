/*
 * Shows a large live speed for one vehicle, read through the shared BluetoothUtil instance that
 * another screen has already connected. onResume installs this screen's DeviceCallback and asks
 * for speed only when the link is in STATE_CONNECTED; otherwise it warns the user. onPause stops
 * the readings, so speed is requested only while the screen is in the foreground. Every response
 * and failure callback is relayed through a main-looper Handler, because views may only be touched
 * on the main thread.
 */
package br.com.belvenix.velotrack.app.activities;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.Models.BluetoothResponse;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.interfaces.DeviceCallback;
import br.com.belvenix.velotrack.app.util.BluetoothUtil;

/**
 * Large speed read-out for the vehicle in the "veiculo" extra, fed by the Bluetooth device that
 * VehicleFragment connected. Speed readings are asked for while the screen is shown.
 */
public class DriverModeActivity extends AppCompatActivity {

    /**
     * Rewritten on each reading as "<speed> km/h"; for example, a response with speed 62 shows "62
     * km/h".
     */
    private TextView mTextViewSpeed;

    private BluetoothUtil mBluetooth;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_mode);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created in onCreate, before onResume installs the callback, so every post from the
        // Bluetooth thread finds a handler bound to the main looper.
        mHandler = new Handler(Looper.getMainLooper());
        mBluetooth = BluetoothUtil.getInstance();

        // The extra is required, because the vehicle code is read from it on the next line.
        Veiculo veiculo = (Veiculo) getIntent().getSerializableExtra("veiculo");

        ((TextView) findViewById(R.id.driver_mode_vehicle)).setText(veiculo.getVehicleCode());
        mTextViewSpeed = findViewById(R.id.driver_mode_speed);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // VehicleFragment takes the callback back in its onStart when the map is shown again.
        mBluetooth.setDeviceCallback(mDeviceCallback);

        // Speed is asked for only on a live link; any other state gets the "no connection" toast
        // instead.
        if (mBluetooth.getState() == BluetoothUtil.STATE_CONNECTED) {
            mBluetooth.askSpeed();
        } else {
            semConexao();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with askSpeed in onResume, so readings are requested only while this screen is
        // visible.
        mBluetooth.stopSpeed();
    }

    private void semConexao() {
        Toast.makeText(this, "Sem conexão com o dispositivo bluetooth.", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen and returns to the one beneath it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Device callbacks arrive on the Bluetooth thread, so view work is posted to the main looper.
     */
    private DeviceCallback mDeviceCallback = new DeviceCallback() {

        @Override
        public void onResponse(final BluetoothResponse bluetoothResponse) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTextViewSpeed.setText(bluetoothResponse.speed + " km/h");
                }
            });
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, String message) {
            mHandler.post(DriverModeActivity.this::semConexao);
        }

        @Override
        public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        }

        @Override
        public void onConnectError(BluetoothDevice bluetoothDevice, String message) {
            mHandler.post(DriverModeActivity.this::semConexao);
        }

        @Override
        public void onError(int errorCode) {
            mHandler.post(DriverModeActivity.this::semConexao);
        }
    };
}
