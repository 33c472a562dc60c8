package br.com.belvenix.velotrack.app.Models;

import org.json.JSONObject;

/**
 * A JSON message from the vehicle's Bluetooth device; speed is in km/h.
 */
public class BluetoothResponse {

    public int speed;

    public BluetoothResponse(JSONObject json) {
        // optInt returns 0 when "speed" is missing or not a number, so a bad message reads as 0
        // km/h.
        this.speed = json.optInt("speed");
    }
}
