package br.com.belvenix.velotrack.app.bean;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tracked vehicle with its last known position and state. update merges later answers from
 * the server and queues each new position, so that criaRotas can hand the real-time follow the
 * path travelled since the previous call.
 */
public class Veiculo implements Serializable {

    private long idDevice;
    private String vehicleCode;
    private double latitude;
    private double longitude;
    private Integer angle = 0;
    private String connected = "";
    private String driveIcon;
    private Long offlineHours = 0L;
    private long idTransaction;
    private String bluetoothMac = "null";
    private String bluetoothPassword;
    private String driver;
    private String description;
    private String vehicleBattery;
    private String deviceBattery;
    private String commandDate;
    private String odometer;
    private String address;
    private String speed;

    /** Lock state last reported by the vehicle's Bluetooth device. */
    public boolean isBlocked;

    /** True when the last update that carried a position moved the vehicle. */
    public boolean move;

    /** Path built by criaRotas, oldest point first. LatLng is not Serializable. */
    public transient List<LatLng> mPolylineList = new ArrayList<LatLng>();

    /** Positions queued since the last criaRotas, starting at the one it ended on. */
    private transient List<LatLng> mFila;

    public Veiculo(JSONObject json) {
        read(json);
    }

    /**
     * Applies only the keys present in json. Of a wrapped reading ({"smc":[...]} and the like)
     * the first row, the newest, is applied; keys of no vehicle field change nothing. A position
     * different from the current one sets move and is queued after the previous position; the
     * same position clears move.
     */
    public void update(JSONObject json) {
        for (String reading : new String[] {"smc", "battery", "digital", "analog", "smpt", "temperature"}) {
            JSONArray rows = json.optJSONArray(reading);
            if (rows != null && rows.optJSONObject(0) != null) {
                read(rows.optJSONObject(0));
            }
        }
        if (json.has("latitude") && json.has("longitude")) {
            double lat = json.optDouble("latitude", latitude);
            double lng = json.optDouble("longitude", longitude);
            move = lat != latitude || lng != longitude;
            if (move) {
                if (mFila == null || mFila.isEmpty()) {
                    mFila = new ArrayList<LatLng>();
                    mFila.add(new LatLng(latitude, longitude));
                }
                mFila.add(new LatLng(lat, lng));
            }
        }
        read(json);
    }

    /**
     * Moves the queued positions into mPolylineList (previous position first, newest last) and
     * starts a new queue at the newest one. With nothing queued the list holds the current
     * position only, so it is never empty.
     */
    public void criaRotas() {
        if (mFila == null || mFila.isEmpty()) {
            mFila = new ArrayList<LatLng>();
            mFila.add(new LatLng(latitude, longitude));
        }
        mPolylineList = mFila;
        mFila = new ArrayList<LatLng>();
        mFila.add(mPolylineList.get(mPolylineList.size() - 1));
    }

    private void read(JSONObject json) {
        idDevice = json.optLong("iddevice", idDevice);
        vehicleCode = json.optString("vehicle_code", vehicleCode);
        latitude = json.optDouble("latitude", latitude);
        longitude = json.optDouble("longitude", longitude);
        angle = json.optInt("angle", angle);
        connected = json.optString("connected", connected);
        driveIcon = json.optString("drive_icon", driveIcon);
        offlineHours = json.optLong("offline_hours", offlineHours);
        idTransaction = json.optLong("idtransaction", idTransaction);
        bluetoothMac = json.optString("bluetooth_mac", bluetoothMac);
        bluetoothPassword = json.optString("bluetooth_password", bluetoothPassword);
        driver = json.optString("driver", driver);
        description = json.optString("description", description);
        vehicleBattery = json.optString("vehicle_battery", vehicleBattery);
        deviceBattery = json.optString("device_battery", deviceBattery);
        commandDate = json.optString("command_date", commandDate);
        odometer = json.optString("odometer", odometer);
        address = json.optString("address", address);
        speed = json.optString("speed", speed);
    }

    public long getIdDevice() {
        return idDevice;
    }

    public String getVehicleCode() {
        return vehicleCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Integer getAngle() {
        return angle;
    }

    /**
     * "SIM" or "true" when connected, "NAO" or "false" otherwise.
     */
    public String getConnected() {
        return connected;
    }

    public String getDriveIcon() {
        return driveIcon;
    }

    public Long getOfflineHours() {
        return offlineHours;
    }

    public long getIdTransaction() {
        return idTransaction;
    }

    /**
     * The literal "null" when the vehicle has no Bluetooth device.
     */
    public String getBluetoothMac() {
        return bluetoothMac;
    }

    public String getBluetoothPassword() {
        return bluetoothPassword;
    }

    public String getDriver() {
        return driver;
    }

    public String getDescription() {
        return description;
    }

    public String getVehicleBattery() {
        return vehicleBattery;
    }

    public String getDeviceBattery() {
        return deviceBattery;
    }

    public String getCommandDate() {
        return commandDate;
    }

    public String getOdometer() {
        return odometer;
    }

    public String getAddress() {
        return address;
    }

    public String getSpeed() {
        return speed;
    }

    /**
     * List text colour: the green of R.color.green when connected, the red of R.color.red
     * otherwise.
     */
    public int getColor() {
        return "SIM".equals(connected) || "true".equals(connected) ? 0xFF2E7D32 : 0xFFC62828;
    }

    public String getLocation() {
        return address;
    }
}
