package br.com.belvenix.velotrack.app.Models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A point of interest: a circle of radius metres around a position, read from the same keys that
 * WebServiceVelotrack writes when adding or editing one.
 */
public class PointInterest implements Serializable {

    public long id;
    public String name;
    public double radius;
    public double latitude;
    public double longitude;
    public boolean deleted;
    public int speed;
    public boolean alertIn;
    public boolean alertOut;
    public boolean alertSpeed;
    public String alertEmail;
    public String alertSms;
    public String alertWhatsapp;

    public PointInterest(JSONObject json) {
        // The id is 0 when the key is missing.
        this.id = json.optLong("id");
        this.name = json.optString("interest_point");
        // A missing radius reads as 0 metres, which makes a circle of no size.
        this.radius = json.optDouble("radius", 0);
        // Edits send the position as text; optDouble reads both forms.
        this.latitude = json.optDouble("latitude", 0);
        this.longitude = json.optDouble("longitude", 0);
        this.deleted = json.optBoolean("deleted");
        this.speed = json.optInt("speed");
        this.alertIn = json.optBoolean("alert_in");
        this.alertOut = json.optBoolean("alert_out");
        this.alertSpeed = json.optBoolean("alert_speed");
        // Missing alert contacts read as empty strings, and the flags above default to false.
        this.alertEmail = json.optString("alert_email");
        this.alertSms = json.optString("alert_sms");
        this.alertWhatsapp = json.optString("alert_whatsapp");
    }
}
