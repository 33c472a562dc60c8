package br.com.belvenix.velotrack.app.interfaces;

import android.bluetooth.BluetoothDevice;

import br.com.belvenix.velotrack.app.Models.BluetoothResponse;

/**
 * Events of the Bluetooth connection held by BluetoothUtil.
 */
public interface DeviceCallback {

    void onResponse(BluetoothResponse bluetoothResponse);

    void onMessage(String message);

    void onDeviceDisconnected(BluetoothDevice device, String message);

    void onDeviceConnected(BluetoothDevice device);

    void onConnectError(BluetoothDevice device, String message);

    void onError(int errorCode);
}
