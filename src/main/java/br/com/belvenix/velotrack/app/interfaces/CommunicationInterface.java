package br.com.belvenix.velotrack.app.interfaces;

import android.content.Intent;

/**
 * Calls from VehicleFragment back to its host activity.
 */
public interface CommunicationInterface {

    /** A route filter was chosen ("iddevice", "startDate", "endDate"). */
    void onSuccess(Intent data);

    /** Follow mode was asked for a vehicle ("vehicle_code"). */
    void onFollowVehicle(Intent data);
}
