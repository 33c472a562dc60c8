package br.com.belvenix.velotrack.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Locale;

/**
 * Small helpers shared by the screens and the web service.
 */
public class AppHelper {

    /**
     * Newest last-known location among the enabled providers; null when there is none or the
     * location permission is missing.
     */
    public static Location getLastBestLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    /**
     * Device language tag, sent to the server as the "lang" header.
     */
    public static String getLang() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Puts a line break after every n words.
     */
    public static String wrapText(String texto, int n) {
        String[] palavras = texto.split(" ");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < palavras.length; i++) {
            sb.append(palavras[i]);
            if (i < palavras.length - 1) {
                sb.append((i + 1) % n == 0 ? "\n" : " ");
            }
        }
        return sb.toString();
    }

    public static void showMessage(String message, String title, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
