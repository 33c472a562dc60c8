/*
 * Read-only view of one alert parsed from the server's JSON. The constructor reads each key once,
 * and the getters return those values unchanged. isReaded derives the read state from readDate.
 */
package br.com.belvenix.velotrack.app.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An alert raised for a vehicle. readDate is "" while the alert is unread.
 */
public class Alerta implements Serializable {

    private long id;
    private long iddevice;
    private long idalerttype;
    private String date;
    private String type;
    private String alert;
    private String readDate;
    private String vehicleCode;
    private String vehiclePlate;
    private String vehicleDescription;
    private String vehicleDriver;
    private String address;
    private boolean muted;

    /**
     * Missing texts become "", and a missing or null read_date marks the alert unread.
     */
    public Alerta(JSONObject json) {
        // The id comes from "idalert"; a missing key gives 0.
        this.id = json.optLong("idalert");
        this.iddevice = json.optLong("iddevice");
        this.idalerttype = json.optLong("idalerttype");
        this.date = json.optString("date");
        this.type = json.optString("type");
        this.alert = json.optString("alert");
        // isNull is true for both a missing key and a JSON null. Without this check, a JSON null
        // would become the text "null" through optString and count as read.
        this.readDate = json.isNull("read_date") ? "" : json.optString("read_date");
        this.vehicleCode = json.optString("vehicle_code");
        this.vehiclePlate = json.optString("vehicle_plate");
        this.vehicleDescription = json.optString("vehicle_description");
        this.vehicleDriver = json.optString("vehicle_driver");
        this.address = json.optString("address");
        // A missing "muted" key reads as false.
        this.muted = json.optBoolean("muted");
    }

    public long getId() {
        return id;
    }

    public long getIddevice() {
        return iddevice;
    }

    public long getIdalerttype() {
        return idalerttype;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getAlert() {
        return alert;
    }

    public String getReadDate() {
        return readDate;
    }

    public String getVehicleCode() {
        return vehicleCode;
    }

    public String getVehiclePlate() {
        return vehiclePlate;
    }

    public String getVehicleDescription() {
        return vehicleDescription;
    }

    public String getVehicleDriver() {
        return vehicleDriver;
    }

    public String getAddress() {
        return address;
    }

    public boolean isReaded() {
        // Any non-empty read_date counts as read, whatever its form; this relies on the
        // constructor never leaving readDate null.
        return !readDate.equals("");
    }

    public boolean isMuted() {
        return muted;
    }
}
