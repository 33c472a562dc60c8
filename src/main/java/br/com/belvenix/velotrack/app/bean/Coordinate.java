package br.com.belvenix.velotrack.app.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One recorded position of a device, as drawn on a route. alert and driver are "" when the
 * position has none.
 */
public class Coordinate implements Serializable {

    private Double latitude;
    private Double longitude;
    private Integer speed;
    private boolean is_connected;
    private String alert;
    private String start_date;
    private String vehicle_code;
    private String driver;

    public Coordinate(JSONObject json) {
        this.latitude = json.optDouble("latitude", 0);
        this.longitude = json.optDouble("longitude", 0);
        this.speed = json.optInt("speed");
        this.is_connected = json.optBoolean("is_connected");
        this.alert = json.isNull("alert") ? "" : json.optString("alert");
        this.start_date = json.optString("start_date");
        this.vehicle_code = json.optString("vehicle_code");
        this.driver = json.isNull("driver") ? "" : json.optString("driver");
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Integer getSpeed() {
        return speed;
    }

    public boolean getIs_connected() {
        return is_connected;
    }

    public String getAlert() {
        return alert;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getVehicle_code() {
        return vehicle_code;
    }

    public String getDriver() {
        return driver;
    }
}
