package br.com.belvenix.velotrack.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;

/**
 * Registers this device's push token with the server. Runs on a background thread.
 */
public class GCMUtil {

    private static final String KEY_TOKEN = "token";

    /**
     * Sends the token only when it differs from the last one sent, which is kept in the given
     * preferences.
     */
    public static void sendRegistrationToken(Context context, SharedPreferences sharedPreferences) {
        try {
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            if (token == null || token.equals(sharedPreferences.getString(KEY_TOKEN, null))) {
                return;
            }
            Usuario usuario = VelotrackSession.getInstance(context).carregar();
            WebServiceVelotrack.getInstance(context)
                    .registraToken(token, String.valueOf(usuario.getId()), usuario.getDescUidRetorno());
            sharedPreferences.edit().putString(KEY_TOKEN, token).apply();
            Log.i("GCMUtil", "token enviado");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
