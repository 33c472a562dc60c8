package br.com.belvenix.velotrack.app.Models;

import org.json.JSONObject;

/**
 * A button of the customer's menu: its icon and the address it opens, a "tel:" number or a page
 * (in the browser when isBrowser is set, otherwise inside the app).
 */
public class MenuItem {

    public String iconUrl;
    public String buttonUrl;
    public boolean isBrowser;

    public MenuItem(JSONObject json) {
        // isNull is true for a missing key and for JSON null, so both leave the field null rather
        // than text.
        this.iconUrl = json.isNull("icon_url") ? null : json.optString("icon_url");
        this.buttonUrl = json.isNull("button_url") ? null : json.optString("button_url");
        this.isBrowser = json.optBoolean("is_browser");
    }
}
