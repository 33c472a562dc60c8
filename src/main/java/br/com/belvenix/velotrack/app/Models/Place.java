package br.com.belvenix.velotrack.app.Models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A point of a trip: where and when ("yyyy-MM-dd HH:mm:ss") the vehicle was there.
 */
public class Place implements Serializable {

    public double latitude;
    public double longitude;
    public String address;
    public String date;

    public Place(JSONObject json) {
        // The fallback of 0 turns a missing or unreadable coordinate into 0 rather than NaN.
        this.latitude = json.optDouble("latitude", 0);
        this.longitude = json.optDouble("longitude", 0);
        this.address = json.optString("address");
        this.date = json.optString("date");
    }
}
