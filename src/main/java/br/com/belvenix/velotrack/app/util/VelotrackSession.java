package br.com.belvenix.velotrack.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import br.com.belvenix.velotrack.app.activities.LoginActivity;
import br.com.belvenix.velotrack.app.bean.Usuario;

/**
 * Logged-in user, kept in the app's SharedPreferences as a serialized Usuario.
 */
public class VelotrackSession {

    private static final String PREFERENCES = "VelotrackSession";
    private static final String KEY_USUARIO = "usuario";

    private static VelotrackSession instance;

    private Context context;

    private VelotrackSession() {
    }

    /**
     * The context is refreshed on every call, so the session always reads the current app's
     * preferences.
     */
    public static synchronized VelotrackSession getInstance(Context context) {
        if (instance == null) {
            instance = new VelotrackSession();
        }
        // Only the application context is kept, so the singleton keeps no screen alive.
        instance.context = context.getApplicationContext();
        return instance;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void guardar(Usuario usuario) {
        byte[] bytes = new Serializador<Usuario>().serializarObjeto(usuario);
        // NO_WRAP keeps the text on one line; carregar must decode with the same flag.
        getPreferences().edit()
                .putString(KEY_USUARIO, Base64.encodeToString(bytes, Base64.NO_WRAP))
                .apply();
    }

    /**
     * Returns the stored user, or null when nobody is logged in.
     */
    public Usuario carregar() {
        String texto = getPreferences().getString(KEY_USUARIO, null);
        if (texto == null) {
            return null;
        }
        // This is also null when the stored bytes no longer deserialize, because Serializador
        // returns null then.
        return new Serializador<Usuario>().deserializarObjeto(Base64.decode(texto, Base64.NO_WRAP));
    }

    public void sair() {
        // apply writes in the background, but later reads through these preferences already see
        // the removal.
        getPreferences().edit().remove(KEY_USUARIO).apply();
    }

    /**
     * Opens the login screen when no user is stored.
     */
    public void check() {
        if (carregar() == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK is needed because the context held is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }
}
