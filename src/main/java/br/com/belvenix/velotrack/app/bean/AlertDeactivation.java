/*
 * Collects the fields of an alert mute request through its setters and builds the JSON object from
 * them on demand. Nothing is checked here; each value goes out as it was set.
 */
package br.com.belvenix.velotrack.app.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to mute one alert type of a device until end_date ("dd/MM/yyyy HH:mm:59").
 */
public class AlertDeactivation implements Serializable {

    private long iddevice;
    private long idalerttype;
    private long iduser;
    private long idalertmotive;
    private String description;
    /**
     * Stored as passed; its format is not checked here.
     */
    private String end_date;

    /**
     * Payload for the server, keyed by the setters' names.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();

        // Unset ids go out as 0. org.json drops a key whose value is null, so an unset description
        // or end_date is left out of the payload.
        try {
            json.put("iddevice", iddevice);
            json.put("idalerttype", idalerttype);
            json.put("iduser", iduser);
            json.put("idalertmotive", idalertmotive);
            json.put("description", description);
            json.put("end_date", end_date);
        } catch (JSONException e) {
            // A failure is only printed, and the object is returned with the keys added so far.
            e.printStackTrace();
        }

        return json;
    }

    public void setIddevice(long iddevice) {
        this.iddevice = iddevice;
    }

    public void setIdalerttype(long idalerttype) {
        this.idalerttype = idalerttype;
    }

    public void setIduser(long iduser) {
        this.iduser = iduser;
    }

    public void setIdalertmotive(long idalertmotive) {
        this.idalertmotive = idalertmotive;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }
}
