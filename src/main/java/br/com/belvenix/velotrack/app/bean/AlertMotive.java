package br.com.belvenix.velotrack.app.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A reason the user can give for muting an alert.
 */
public class AlertMotive implements Serializable {

    private long id;
    private String description;

    public AlertMotive(JSONObject json) {
        // The id is read from "idalertmotive" and is 0 when the key is missing.
        this.id = json.optLong("idalertmotive");
        this.description = json.optString("description");
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
