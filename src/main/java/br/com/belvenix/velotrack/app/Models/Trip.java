/*
 * Holds one trip read from a JSON object and formats its numbers for display. The constructor
 * copies each key into a field inside its own try block, so a missing or mistyped key only leaves
 * that field at its default while the rest still load. The getters then turn those raw values into
 * strings: currency amounts, km/h speeds, HH:MM durations, and start and end clock times taken
 * from the two Place objects.
 */
package br.com.belvenix.velotrack.app.Models;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Trip implements Serializable {

    /**
     * Raw values are kept private and reached only through the formatting getters below; the
     * count, distance, id and place fields are public and read directly.
     */
    private double averageSpeed;
    private double maxSpeed;
    private double averageMovingSpeed;
    private double costEstimate;
    private double fuelEstimate;
    private double averageFuelEstimate;
    private long speedExceededTime;
    private long durationTime;
    private long movingTime;
    private long noGpsTime;
    private long stoppedTime;

    public int harshAccelQuantity;
    public int transactionQuantity;
    public int harshBreakQuantity;
    public double distance;
    public Long id;
    public Place startPlace;
    public Place endPlace;

    /**
     * The order of the blocks does not matter, since no field depends on another; a JSON null or a
     * string that cannot be read as a number fails its getter and is skipped like a missing key.
     */
    public Trip(JSONObject jsonObject) {

        try {
            // When the key is absent, id stays null. The time fields below stay 0.
            this.id = jsonObject.getLong("idtripdevice");
        } catch (JSONException e) {
        }

        try {
            // Catching Exception rather than JSONException also covers anything the Place
            // constructor throws, leaving startPlace null.
            this.startPlace = new Place(jsonObject.getJSONObject("start"));
        } catch (Exception e) {
        }

        try {
            this.endPlace = new Place(jsonObject.getJSONObject("end"));
        } catch (Exception e) {
        }


        try {
            this.distance = jsonObject.getDouble("distance");
        } catch (Exception e) {
        }

        try {
            this.harshBreakQuantity = jsonObject.getInt("qty_harsh_break");
        } catch (JSONException e) {
        }
        try {
            this.transactionQuantity = jsonObject.getInt("qty_transaction");
        } catch (JSONException e) {
        }
        try {
            this.harshAccelQuantity = jsonObject.getInt("qty_harsh_accel");
        } catch (JSONException e) {
        }

        try {
            // A missing cost stays 0, which getCostEstimate then shows as an empty string.
            this.costEstimate = jsonObject.getDouble("cost_estimate");
        } catch (Exception e) {
        }
        try {
            this.fuelEstimate = jsonObject.getDouble("fuel_estimate");
        } catch (Exception e) {
        }

        try {
            this.averageFuelEstimate = jsonObject.getDouble("average_fuel_estimate");
        } catch (Exception e) {
        }

        try {
            this.averageSpeed = jsonObject.getDouble("average_speed");
        } catch (Exception e) {
        }
        try {
            this.maxSpeed = jsonObject.getDouble("speed_max");
        } catch (Exception e) {
        }
        try {
            this.averageMovingSpeed = jsonObject.getDouble("average_speed_on_moving");
        } catch (Exception e) {
        }

        try {
            this.durationTime = jsonObject.getLong("duration_time");
        } catch (Exception e) {
        }
        try {
            // Read from the "qty_speed_exceeded" key but stored and formatted as a number of
            // seconds, like the other durations.
            this.speedExceededTime = jsonObject.getLong("qty_speed_exceeded");
        } catch (JSONException e) {
        }

        try {
            this.noGpsTime = jsonObject.getLong("on_no_gps_time");
        } catch (JSONException e) {
        }

        try {
            this.stoppedTime = jsonObject.getLong("on_idle_time");
        } catch (JSONException e) {
        }
        try {
            this.movingTime = jsonObject.getLong("on_moving_time");
        } catch (JSONException e) {
        }
    }

    /**
     * Zero, whether missing or real, gives an empty string; otherwise the amount is formatted as
     * Brazilian reais, so 12.5 shows with a comma decimal as R$ 12,50. The two fuel getters below
     * follow the same rule.
     */
    public String getCostEstimate() {

        if (costEstimate == 0) {
            return "";
        }

        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(costEstimate);

    }

    public String getFuelEstimate() {
        if (fuelEstimate == 0) {
            return "";
        }

        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(fuelEstimate);

    }

    public String getAverageFuelEstimate() {
        if (averageFuelEstimate == 0) {
            return "";
        }
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(averageFuelEstimate);
    }

    /**
     * Zero gives an empty string; any other value is appended to its default double text with no
     * space, so 60 shows as "60.0km/h" and 72.35 as "72.35km/h". The other two speed getters do
     * the same.
     */
    public String getAverageSpeed() {

        if (averageSpeed == 0) {
            return "";
        }

        return averageSpeed + "km/h";
    }

    public String getMaxSpeed() {

        if (maxSpeed == 0) {
            return "";
        }

        return maxSpeed + "km/h";
    }

    public String getAverageMovingSpeed() {

        if (averageMovingSpeed == 0) {
            return "";
        }

        return averageMovingSpeed + "km/h";
    }

    /**
     * Times are in seconds and are shown as HH:MM with the seconds dropped. For example, 3725
     * gives "01:02". Hours are not wrapped at 24. If the key was missing, the time is 0 and gives
     * "00:00". The other duration getters work the same way.
     */
    public String getMovingTime() {
        long horas = movingTime / 3600;
        long minutos = (movingTime % 3600) / 60;

        return String.format("%02d:%02d", horas, minutos);
    }

    public String getNoGpsTime() {
        long horas = noGpsTime / 3600;
        long minutos = (noGpsTime % 3600) / 60;

        return String.format("%02d:%02d", horas, minutos);
    }

    public String getSpeedExceededTime() {
        long horas = speedExceededTime / 3600;
        long minutos = (speedExceededTime % 3600) / 60;

        return String.format("%02d:%02d", horas, minutos);
    }

    public String getDurationTime() {
        long horas = durationTime / 3600;
        long minutos = (durationTime % 3600) / 60;

        return String.format("%02d:%02d", horas, minutos);
    }


    /**
     * Gives the same text as getSpeedExceededTime, since both read speedExceededTime.
     */
    public String getMaxSpeedTime() {
        long horas = speedExceededTime / 3600;
        long minutos = (speedExceededTime % 3600) / 60;

        return String.format("%02d:%02d", horas, minutos);
    }

    /**
     * Gives the same text as getMovingTime.
     */
    public String getRunningTime() {
        long horas = movingTime / 3600;
        long minutos = (movingTime % 3600) / 60;

        return String.format("%02d:%02d", horas, minutos);
    }

    public String getStoppedTime() {
        long horas = stoppedTime / 3600;
        long minutos = (stoppedTime % 3600) / 60;

        return String.format("%02d:%02d", horas, minutos);
    }

    /**
     * Gives the same text as getNoGpsTime.
     */
    public String getWithoutGpsTime() {
        long horas = noGpsTime / 3600;
        long minutos = (noGpsTime % 3600) / 60;

        return String.format("%02d:%02d", horas, minutos);
    }

    /**
     * Needs startPlace set and its date in the "yyyy-MM-dd HH:mm:ss" form, otherwise parse throws
     * ParseException; both formats use the device's default time zone, so the clock time passes
     * through unchanged.
     */
    public String getStartHour() throws ParseException {
        // "HH" is the 0–23 hour of the day, as in the server's time, so "14:30:00" shows as "14:30".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = simpleDateFormat.parse(startPlace.date);
        simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(date);
    }

    /**
     * Mirrors getStartHour for endPlace.date, with the same pattern and the same ParseException
     * when the text does not match.
     */
    public String getEndHour() throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = simpleDateFormat.parse(endPlace.date);

        simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(date);
    }
}
