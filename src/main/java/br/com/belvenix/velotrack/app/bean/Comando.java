package br.com.belvenix.velotrack.app.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A command the device model accepts. loading, blocked and buttonCollor start from the server
 * and are then changed by the screen while a command runs.
 */
public class Comando implements Serializable {

    private long idModelCommand;
    private String description;
    private String commandText;
    private String textConfirm;
    private String buttonCollor;
    private boolean blocked;
    private boolean loading;

    public Comando(JSONObject json) {
        // The id comes from "idmodelcommand", and the text sent is read from "command".
        this.idModelCommand = json.optLong("idmodelcommand");
        this.description = json.optString("description");
        this.commandText = json.optString("command");
        this.textConfirm = json.optString("text_confirm");
        // A null colour stays null, so the button keeps the layout's background.
        this.buttonCollor = json.isNull("button_color") ? null : json.optString("button_color");
        // Both flags are false when missing, and the screen overwrites them while a command runs.
        this.blocked = json.optBoolean("blocked");
        this.loading = json.optBoolean("loading");
    }

    public long getIdModelCommand() {
        return idModelCommand;
    }

    public String getDescription() {
        return description;
    }

    public String getCommandText() {
        return commandText;
    }

    public String getTextConfirm() {
        return textConfirm;
    }

    public String getButtonCollor() {
        return buttonCollor;
    }

    public void setButtonCollor(String buttonCollor) {
        this.buttonCollor = buttonCollor;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
