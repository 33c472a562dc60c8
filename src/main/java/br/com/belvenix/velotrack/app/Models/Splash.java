package br.com.belvenix.velotrack.app.Models;

import org.json.JSONObject;

/**
 * The company's look for the screens: color is a hex colour such as "#1565C0", null when the
 * server sends none.
 */
public class Splash {

    public String color;

    public Splash(JSONObject json) {
        // A missing key or a JSON null gives null here, not a string.
        this.color = json.isNull("color") ? null : json.optString("color");
    }
}
