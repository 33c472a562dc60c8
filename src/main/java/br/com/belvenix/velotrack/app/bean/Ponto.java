package br.com.belvenix.velotrack.app.bean;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One vertex of a fence, with the "latitude"/"longitude" keys that Fence.getJson writes.
 */
public class Ponto implements Serializable {

    private double latitude;
    private double longitude;

    public Ponto() {

    }

    public Ponto(JSONObject json) {
        this.latitude = json.optDouble("latitude", 0);
        this.longitude = json.optDouble("longitude", 0);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
