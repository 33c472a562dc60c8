package br.com.belvenix.velotrack.app.Models;

import org.json.JSONObject;

/**
 * The server's answer to a password recovery link.
 */
public class RecoverPasswordResponse {

    /**
     * No key is read from the answer, and the object holds no data.
     */
    public RecoverPasswordResponse(JSONObject json) {

    }
}
