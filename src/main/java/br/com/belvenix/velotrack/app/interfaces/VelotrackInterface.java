package br.com.belvenix.velotrack.app.interfaces;

import android.os.Handler;

/**
 * Screen that hands out its UI-thread handler, used by TaskCustomizador.
 */
public interface VelotrackInterface {

    Handler getHandler();
}
