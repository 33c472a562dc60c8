package br.com.belvenix.velotrack.app.Models;

import org.json.JSONObject;

/**
 * A seller's contact, added to the device's contacts.
 */
public class CompanyContacts {

    public String name;
    public String phone;

    public CompanyContacts(JSONObject json) {
        // A missing key reads as an empty string, so neither field is ever null.
        this.name = json.optString("name");
        this.phone = json.optString("phone");
    }
}
