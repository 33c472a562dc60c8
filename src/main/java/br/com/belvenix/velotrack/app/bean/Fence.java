/*
 * A geofence record that is serializable so it can travel between screens; its map polygon is
 * transient and is lost when the object is serialized. update fills fields from a JSON object,
 * setting only the keys that are present, and appends boundary points. getJson builds a payload
 * with the points under "fencePoints" and several fixed flags. getEditJson builds a smaller
 * payload with no points that reuses the stored type and general values.
 */
package br.com.belvenix.velotrack.app.bean;

import com.google.android.gms.maps.model.Polygon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fence  implements Serializable{

    /**
     * Set only from the "idfence" key; neither payload writes it.
     */
    private Long idfence;
    private String name;
    /**
     * Neither update nor the two payload builders touch latitude or longitude; they change only
     * through the setters.
     */
    private double latitude;
    private double longitude;
    private boolean alertIn;
    private boolean alertOut;
    private boolean alertSpeed;
    private Integer speed;
    /**
     * Starts empty, and update appends to it without clearing, so parsing the same JSON twice
     * doubles the points.
     */
    private List<Ponto> points = new ArrayList<Ponto>();
    private transient Polygon polygon;
    private String type;
    private String general;
    private String alertSms;
    private String alertEmail;

    private String whatsapp;

    public Fence(JSONObject json) {
        update(json);
    }

    public Fence() {

    }

    /**
     * A missing key leaves its field unchanged. A JSONException, for example a non-numeric
     * "idfence", stops parsing at that key; the fields set before it stay, and the error is only
     * printed.
     */
    public void update(JSONObject json) {

        try {

            if (json.has("idfence")) {
                setIdfence(json.getLong("idfence"));
            }

            if (json.has("fence")) {
                setName(json.getString("fence"));
            }

            if (json.has("type")) {
                setType(json.getString("type"));
            }

            if (json.has("general")) {
                setGeneral(json.getString("general"));
            }

            // Only speed is checked for JSON null, because an explicit null would make getInt
            // throw and skip every later key.
            if (json.has("speed") && !json.isNull("speed")) {
                setSpeed(json.getInt("speed"));
            }

            if (json.has("alert_in")) {
                setAlertIn(json.getBoolean("alert_in"));
            }

            if (json.has("alert_out")) {
                setAlertOut(json.getBoolean("alert_out"));
            }

            if (json.has("alert_speed")) {
                setAlertSpeed(json.getBoolean("alert_speed"));
            }

            if (json.has("alert_sms")) {
                setAlertSms(json.getString("alert_sms"));
            }

            if (json.has("alert_email")) {
                setAlertEmail(json.getString("alert_email"));
            }

            if (json.has("alert_whatsapp")) {
                setWhatsapp(json.getString("alert_whatsapp"));
            }

            // Each array element is turned into a Ponto by its constructor, in array order.
            if(json.has("points")) {
                JSONArray points = json.getJSONArray("points");

                for (int i = 0; i < points.length(); i++) {

                    JSONObject jsonPoint = points.getJSONObject(i);
                    Ponto p = new Ponto(jsonPoint);
                    this.points.add(p);

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Points are written under "fencePoints", not the "points" key that update reads. general,
     * priority, visibility, favorite and push are fixed values rather than field values. org.json
     * drops a key whose value is null, so a null name or whatsapp is left out. Speed is included
     * only when alertSpeed is true. An exception ends the filling silently, and the partly built
     * object is still returned.
     */
    public JSONObject getJson() {

        JSONObject json = new JSONObject();
        JSONArray points = new JSONArray();

        try {
            for (int i = 0; i < this.points.size(); i++) {

                JSONObject point = new JSONObject();

                point.put("latitude", this.points.get(i).getLatitude());
                point.put("longitude", this.points.get(i).getLongitude());
                points.put(point);

            }

            json.put("general", "Y");
            json.put("fence", this.name);
            json.put("priority", "L");
            json.put("fencePoints", points);

            json.put("alert_in", this.alertIn);
            json.put("alert_out", this.alertOut);

            json.put("alert_speed", this.alertSpeed);
            if (this.alertSpeed) json.put("speed", this.speed);

            json.put("visible_to_user", true);
            json.put("favorite", false);
            json.put("push_enabled", false );
            json.put("alert_whatsapp", this.whatsapp);

        } catch (Exception e) {

        }

        return json;
    }

    /**
     * Unlike getJson, this sends the stored type and general values and leaves out the points and
     * fixed flags; errors are likewise swallowed, returning a partial object.
     */
    public JSONObject getEditJson() {

        JSONObject json = new JSONObject();

        try {

            json.put("fence", this.name);
            json.put("type", this.type);
            json.put("general", this.general);

            if (this.alertSpeed) json.put("speed", this.speed);

            json.put("alert_in", this.alertIn);
            json.put("alert_out", this.alertOut);

            json.put("alert_speed", this.alertSpeed);
            json.put("alert_whatsapp", this.whatsapp);

        } catch (Exception e) {

        }

        return json;
    }

    public Long getIdfence() {
        return idfence;
    }

    public void setIdfence(Long idfence) {
        this.idfence = idfence;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public List<Ponto> getPoints() {
        return points;
    }

    public void setPoints(List<Ponto> points) {
        this.points = points;
    }

    public boolean isAlertIn() {
        return alertIn;
    }

    public boolean isAlertOut() {
        return alertOut;
    }

    public boolean isAlertSpeed() {
        return alertSpeed;
    }

    /**
     * Returns the same value as getSpeed.
     */
    public Integer isSpeed() {
        return speed;
    }

    public void setAlertIn(boolean alertIn) {
        this.alertIn = alertIn;
    }

    public void setAlertOut(boolean alertOut) {
        this.alertOut = alertOut;
    }

    public void setAlertSpeed(boolean alertSpeed) {
        this.alertSpeed = alertSpeed;
    }

    public void setSpeed(Integer speed) {
        this.speed = speed;
    }

    public String getWhatsapp() { return whatsapp; }

    public void setWhatsapp(String whatsapp) { this.whatsapp = whatsapp; }

    public Integer getSpeed() {
        return speed;
    }

    public Polygon getPolygon() {
        return polygon;
    }

    public void setPolygon(Polygon polygon) {
        this.polygon = polygon;
    }

    public String getType() {
        return type;
    }

    /**
     * The "is" getters for general, SMS and e-mail return the raw strings from the JSON, not
     * booleans.
     */
    public String isGeneral() {
        return general;
    }

    public String isAlertSms() {
        return alertSms;
    }

    public String isAlertEmail() {
        return alertEmail;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setGeneral(String general) {
        this.general = general;
    }

    public void setAlertSms(String alertSms) {
        this.alertSms = alertSms;
    }

    public void setAlertEmail(String alertEmail) {
        this.alertEmail = alertEmail;
    }

}
