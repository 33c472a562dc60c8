package br.com.belvenix.velotrack.app.Models;

import java.io.Serializable;

/**
 * An installer's service order item, kept by BluetoothUtil.
 */
public class InstallerOrderItem implements Serializable {

}
