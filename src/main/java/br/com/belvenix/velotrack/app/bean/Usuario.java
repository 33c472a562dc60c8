package br.com.belvenix.velotrack.app.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The logged-in user, built from the login answer. descUidRetorno is the "uid" header value the
 * server handed out, sent with every later call.
 */
public class Usuario implements Serializable {

    private long id;
    private long customerId;
    private String descUidRetorno;
    private boolean active;
    private String loginMessage;

    /**
     * Fields missing from json keep their defaults; a customer is active unless the server says
     * otherwise.
     */
    public Usuario(JSONObject json) {
        this.id = json.optLong("id");
        this.customerId = json.optLong("customer_id");
        this.descUidRetorno = json.optString("uid");
        this.active = json.optBoolean("customer_active", true);
        this.loginMessage = json.optString("customer_message");
    }

    public long getId() {
        return id;
    }

    public long getCustomerId() {
        return customerId;
    }

    public String getDescUidRetorno() {
        return descUidRetorno;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getLoginMessage() {
        return loginMessage;
    }

    public void setLoginMessage(String loginMessage) {
        this.loginMessage = loginMessage;
    }
}
